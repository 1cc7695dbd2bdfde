/*
 * Reports track playback starts and stops to the Rhapsody notify service. onEvent turns a PLAY
 * into a MeterData record stored through the worker and kept in curData, and turns a STOP into an
 * update of that record's duration and stop time. For PLAY, STOP and INIT it then calls the base
 * class's send(). sendData posts a record as a start or a stop depending on getStopped; after a
 * start is accepted, the record is marked and saved so the same row is later posted as a stop. The
 * tries counter is shared across records.
 */
package com.rendador.rhapsody.net;

import com.rendador.log.Logger;
import com.rendador.metering.BaseMeteringAgent;
import com.rendador.metering.MeterData;
import com.rendador.metering.MeteringWorker;
import com.rendador.music.MediaPlaybackService;
import com.rendador.rhapsody.data.RhapsodyUser;
import com.rendador.rhapsody.data.Station;
import com.rendador.ui.data.Source;
import com.rendador.ui.data.Track;
import com.rendador.util.Server;
import com.rendador.util.Web;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class RhapsodyMeteringAgent extends BaseMeteringAgent {

	private static final int MAX_TRIES = 2;
	private final RhapsodyUser user = RhapsodyUser.getInstance();
	private final RhapsodyUrlManager urlMgr = RhapsodyServer.getInstance().getUrlMgr();
	/**
	 * Timestamps carry milliseconds and a numeric zone offset; Locale.US keeps the digits ASCII.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	private MeterData curData;
	/**
	 * Counts consecutive client-error responses and is reset on success or when a record is given
	 * up.
	 */
	private int tries;

	private static final String ON_DEMAND_SOURCE_TYPE = "ALBUM";
	private static final String DMCA_SOURCE_TYPE = "STATION";
	private static final String ARTIST_STATION_SOURCE_ID = "sas.000001";
	private static final String SONG_STATION_SOURCE_ID = "mas.000001";

	public RhapsodyMeteringAgent(MeteringWorker worker) {
		super(worker);
	}

	@Override
	public void onEvent(MeteringWorker.EventData event) {
		switch (event.event) {
		case PLAY:
			Track track = event.track;
			Source source = track.getSource();
			String sourceId = null;
			String sourceType = null;
			// Subscribers are always metered as ALBUM with the lowercased vendor album id.
			// Non-subscribers are metered only for Station sources, for example an artist station
			// gives STATION and sas.000001. Anything else leaves sourceId null, and nothing is
			// stored.
			if (user.isSubscriber()) {
				sourceType = ON_DEMAND_SOURCE_TYPE;
				String tmpSrcId = track.getVendorAlbumId();
				if (tmpSrcId != null)
					sourceId = tmpSrcId.toLowerCase(Locale.US);
			} else if (source instanceof Station) {
				Station station = (Station) source;
				sourceType = DMCA_SOURCE_TYPE;
				Server.PlaylistType type = station.getType();
				if (type == Server.PlaylistType.VENDOR_STATION)
					sourceId = station.getStationId();
				else if (type == Server.PlaylistType.ARTIST_STATION)
					sourceId = ARTIST_STATION_SOURCE_ID;
				else if (type == Server.PlaylistType.SONG_STATION)
					sourceId = SONG_STATION_SOURCE_ID;
			}
			if (sourceId != null) {
				curData = new MeterData(user.getId(), user.getAccountTypeName(), "partner_android_rendador", sourceType, sourceId, track.getId(), track.getFormat(), Integer.toString(track.getBitrate()), false, event.time, (int) track.getDuration());
				worker.insertData(MeteringWorker.AgentType.RHAPSODY, curData);
			} else {
				log.error(getClass(), "onEvent: no source for track: " + track);
			}
			break;
		case STOP: {
			if (curData != null) {
				// Position is in milliseconds and is cut to whole seconds, so 95400 becomes 95.
				// Under one second gives 0, which keeps the duration taken from the track length.
				int duration = (int) (event.position / 1000);
				if (duration != 0)
					curData.setDuration(duration);
				// Once getStopped is non-zero, sendData posts this record as a stop.
				curData.setStopped(event.time);
				int rows = worker.updateData(curData);
				// Zero updated rows is logged only when selective logging is on; more than one row
				// is always logged.
				if (rows == 0)	{
					if (Logger.shouldSelectivelyLog())
						log.error(getClass(), "onEvent: failed to update: event = " + event + ", data = " + curData);
				}
				else if (rows != 1)	
					log.error(getClass(), "onEvent: updated " + rows + " rows, event = " + event + ", data = " + curData);
			}else {
				log.error(getClass(), "onEvent: no prior data for event: " + event);
			}
			} break;
		case INIT:
			break;
		default:
			// Event types other than PLAY, STOP and INIT return here without triggering a send.
			return;
		}
		send();
	}

	@Override
	public SendResult sendData(MeterData data) {
		// A zero stop time means the start is still pending; any other value means the stop is
		// due.
		final boolean stop = data.getStopped() != 0;
		final String presenter = stop ? RhapsodyUrlManager.NOTIFY_STOP_URL : RhapsodyUrlManager.NOTIFY_START_URL;
		final String body = getBody(data, stop);
		final Web.Response resp = Web.post(presenter, body, urlMgr.getNotifyHeaders(), 30000, 2);
		// Only 202 counts as accepted.
		final boolean success = resp.status == 202;

		SendResult result;
		if (success) {
			tries = 0;
			if (stop)
				result = SendResult.FINISHED;
			else {
				result = SendResult.SUCCESS;

				// mark the start as sent so the stop event is sent next
				data.setStopped(1L);
				// The marker is saved so that a later send posts the stop rather than repeating
				// the start.
				worker.updateData(data);

				// curData is swapped for this record only when both share a row id, so a later
				// STOP updates the object carrying the marker.
				if (curData != null && curData.getRowId() == data.getRowId())
					curData = data;
			}
		} else if (resp.statusType == com.rendador.util.Web.StatusType.CLIENT_ERROR) {
			++tries;
			if (tries >= MAX_TRIES) {
				result = SendResult.FINISHED;
				tries = 0;
				try {
					log.error(getClass(), "sendData: status = " + resp.status + ", content = " + new String(resp.content, "UTF-8")
							+ ", data = " + data + ", body = " + body);
				} catch (Exception e) {
				}
			} else
				result = SendResult.RETRY;
		} else
			result = SendResult.RETRY;

		return result;
	}

	private String getBody(MeterData data, boolean stop) {
		String body = null;
		try {
			JSONObject userInfo = new JSONObject();
			userInfo.put("userId", data.getUserId());
			userInfo.put("accountType", data.getAccountType());
			userInfo.put("clientType", data.getClientType());
			JSONObject playback = new JSONObject();
			playback.put("format", data.getFormat());
			// started holds epoch milliseconds and is formatted with dateFormat.
			playback.put("started", dateFormat.format(new Date(data.getStarted())));
			playback.put("trackId", data.getTrackId());
			playback.put("bitrate", data.getBitrate());
			JSONObject event = new JSONObject();
			event.put("userInfo", userInfo);
			event.put("playback", playback);
			// Only the stop body carries the source, the offline flag and the duration, sent as a
			// string. The start body has just user info, the basic playback fields and the type.
			if (stop) {
				event.put("type", "playbackStop");
				JSONObject source = new JSONObject();
				source.put("type", data.getSourceType());
				source.put("id", data.getSourceId());
				playback.put("source", source);
				playback.put("offline", data.isOffline());
				event.put("duration", Integer.toString(data.getDuration()));
			} else
				event.put("type", "playbackStart");
			body = event.toString();
		} catch (Exception e) {
			// On failure the method logs the error and returns null, and sendData posts that null
			// body.
			log.error(getClass(), "getBody: data = " + data, e);
		}
		return body;
	}

	@Override
	public MeteringWorker.AgentType getAgentType() {
		return MeteringWorker.AgentType.RHAPSODY;
	}

}
