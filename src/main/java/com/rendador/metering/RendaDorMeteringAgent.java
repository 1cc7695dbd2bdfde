/*
 * Records plays of artist-station and song-station tracks under the RENDADOR owner and reports
 * them to Server through addPlayData. An OPEN event stores a row and then sends the backlog. INIT
 * sends whatever rows earlier runs left behind. Failed reports are retried by the base class.
 */
package com.rendador.metering;

import com.rendador.metering.MeteringWorker.AgentType;
import com.rendador.metering.MeteringWorker.EventData;
import com.rendador.music.MediaPlaybackService.PlaybackEvent;
import com.rendador.rhapsody.data.Station;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;
import com.rendador.util.Server.PlaylistType;

public class RendaDorMeteringAgent extends BaseMeteringAgent {

	private final Server server;
	
	public RendaDorMeteringAgent(MeteringWorker worker) {
		super(worker);
		
		server = Server.getInstance();
	}

	@Override
	public void onEvent(EventData event) {
		PlaybackEvent type = event.event;
		
		if (type == PlaybackEvent.OPEN) {
			Track track = event.track;
			Source source = track.getSource();
			// Tracks from other sources or other playlist types store nothing.
			if (source instanceof Station) {
				Station station = (Station)source;
				PlaylistType ptype = station.getType();
				if (ptype == PlaylistType.ARTIST_STATION || ptype == PlaylistType.SONG_STATION) {
					// userId, accountType and clientType are left null; the track id is the gsid
					// as text, and the duration is narrowed to int.
					MeterData data = new MeterData(
						null,
						null,
						null,
						ptype.name(),
						track.getIdkey(),
						Long.toString(track.getGsid()),
						track.getFormat(),
						Integer.toString(track.getBitrate()),
						false,
						event.time,
						(int)track.getDuration()
					);
					
					worker.insertData(AgentType.RENDADOR, data);
					// Sends every pending RENDADOR row, not just this one.
					send();
				}
			}
		} else if (type == PlaybackEvent.INIT) {
			send();
		}
	}

	@Override
	public SendResult sendData(MeterData data) {
		// Rounds the millisecond start to the nearest second; for example, 1499 gives 1 and 1500
		// gives 2.
		long start = (data.getStarted() + 500) / 1000;
		boolean success = server.addPlayData(data.getTrackId(), data.getSourceType(), data.getSourceId(), start);
		// A false result keeps the row and makes the base class retry the batch in a minute.
		return success ? SendResult.FINISHED : SendResult.RETRY;
	}

	@Override
	public AgentType getAgentType() {
		return AgentType.RENDADOR;
	}

}
