/*
 * Receives playback events, drops repeated PLAY reports, and hands each remaining event to every
 * registered metering agent on a dedicated worker thread. onEvent updates the last track, position
 * and started flag on the caller's thread, then queues an EventData. handleMessage runs on the
 * worker looper, snapshots the agent list and posts one runnable per agent. The class also fronts
 * MeteringDatabase for the agents, mapping each AgentType to its ordinal as the stored owner.
 */
package com.rendador.metering;

import android.os.Handler;
import android.os.Message;

import com.rendador.log.Logger;
import com.rendador.music.MediaPlaybackService.PlaybackEvent;
import com.rendador.ui.data.Track;
import com.rendador.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class MeteringWorker extends Handler {

	private static final int MSG_EVENT = 1;
	
	private static final Logger log = Logger.getRootLogger();
	/**
	 * Created when the class loads, with its own Worker thread and looper.
	 */
	private static final MeteringWorker instance = new MeteringWorker(new Worker("MeteringWorker"));
	
	private static final long INIT_DELAY = 5 * 1000;
	
	/**
	 * Ordinals are stored as row owners (RENDADOR 0, RHAPSODY 1), so reordering or inserting
	 * constants reassigns existing rows.
	 */
	public static enum AgentType { RENDADOR, RHAPSODY };
	
	private final MeteringDatabase db;
	private final ArrayList<MeteringAgent> agents;
	
	private Track lastTrack;
	private long lastPosition;
	private boolean started;
	
	private MeteringWorker(Worker worker) {
		super(worker.getLooper());

		db = new MeteringDatabase();
		agents = new ArrayList<MeteringAgent>(2);
	}
	
	public static MeteringWorker getInstance() {
		return instance;
	}
	
	public void init() {
		// INIT reaches the agents 5 s after this call, with position 0 and no track;
		// RendaDorMeteringAgent uses it to send rows left from earlier runs.
		EventData event = new EventData(PlaybackEvent.INIT, 0, null);
		Message msg = Message.obtain(this, MSG_EVENT, event);
		sendMessageDelayed(msg, INIT_DELAY);
	}

	public void addAgent(MeteringAgent agent) {
		synchronized (agents) {
			if (!agents.contains(agent)) {
				agents.add(agent);
			}
		}
	}
	
	public void removeAgent(MeteringAgent agent) {
		synchronized (agents) {
			agents.remove(agent);
		}
	}
	
	private ArrayList<MeteringAgent> getAgents() {
		synchronized (agents) {
			// Returns a copy taken under the lock, so handleMessage can iterate while agents are
			// added or removed.
			return (ArrayList<MeteringAgent>)agents.clone();
		}
	}
	
	public void onEvent(PlaybackEvent event, Track track, long position) {
		switch (event) {
			case OPEN:
				// When a new track opens while one is tracked, a STOP with the old position and no
				// track is queued first, so agents see STOP before this OPEN.
				if (lastTrack != null) {
					EventData stopEvent = new EventData(PlaybackEvent.STOP, lastPosition, null);
					Message stop = Message.obtain(this, MSG_EVENT, stopEvent);
					sendMessage(stop);
				}
				
				lastTrack = track;
				lastPosition = position;
				started = false;
			break;
			
			case PLAY:
				// Suppresses a PLAY for the track already playing unless the position moved back.
				// For example, a PLAY at 30000 after 20000 only updates lastPosition, while a PLAY
				// at 5000 is passed on as a restart.
				if (started && lastTrack != null && lastTrack.getGsid() == track.getGsid()) {
					if (position >= lastPosition) {
						lastPosition = position;
						return;
					}
				}
				
				lastTrack = track;
				lastPosition = position;
				started = true;
			break;
			
			case PAUSE:
				lastPosition = position;
			break;
			
			case STOP:
				lastTrack = null;
				lastPosition = 0;
				started = false;
			break;
			
			default:
			break;
		}
		
		EventData e = new EventData(event, position, track);
		Message msg = Message.obtain(this, MSG_EVENT, e);
		sendMessage(msg);
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_EVENT) {
			final EventData event = (EventData)msg.obj;
			ArrayList<MeteringAgent> copy = getAgents();
			
			for (final MeteringAgent agent : copy) {
				// Each agent call runs as its own queued message, after any messages already
				// waiting.
				post(new Runnable() {
					
					@Override
					public void run() {
						agent.onEvent(event);
					}
					
				});
			}
		}
	}
	
	public List<MeterData> getData(AgentType agent) {
		return db.getData(agent.ordinal());
	}
	
	public long insertData(AgentType agent, MeterData data) {
		return db.insertData(agent.ordinal(), data);
	}
	
	public int updateData(MeterData data) {
		return db.updateData(data);
	}
	
	public int deleteData(MeterData data) {
		return db.delete(data.getRowId());
	}
	
	public static interface MeteringAgent {
		public void onEvent(EventData event);
	}
	
	public static class EventData {
		
		public final PlaybackEvent event;
		public final long time;
		public final long position;
		public final Track track;
		
		private EventData(PlaybackEvent event, long position, Track track) {
			this.event = event;
			// Stamped when onEvent queues the event, not when an agent handles it.
			this.time = System.currentTimeMillis();
			this.position = position;
			this.track = track;
		}

		@Override
		public String toString() {
			return super.toString() +
				": event = " + event +
				", pos = " + position +
				", track = " + track;
		}
		
	}
	
}
