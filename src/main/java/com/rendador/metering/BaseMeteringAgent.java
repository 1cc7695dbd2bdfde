/*
 * Sends an agent's stored meter rows oldest-first through the subclass's sendData, deleting each
 * row the subclass reports FINISHED. On RETRY it stops and tries the whole batch again a minute
 * later. Sends and retries run on the MeteringWorker's looper, since the handler is bound to it.
 */
package com.rendador.metering;

import android.os.Handler;

import com.rendador.log.Logger;
import com.rendador.metering.MeteringWorker.EventData;
import com.rendador.metering.MeteringWorker.MeteringAgent;

import java.util.List;

public abstract class BaseMeteringAgent implements MeteringAgent {

	protected static final Logger log = Logger.getRootLogger();
	/**
	 * Delay in milliseconds before a retried send, here 60 s.
	 */
	private static final long RETRY_DELAY = 60000;
	
	public static enum SendResult { SUCCESS, FINISHED, RETRY };

	protected final MeteringWorker worker;
	protected final Handler handler;
	
	private final Runnable retry = new Runnable() {
		
		@Override
		public void run() {
			send();
		}
		
	};
	
	public BaseMeteringAgent(MeteringWorker worker) {
		this.worker = worker;
		
		handler = new Handler(worker.getLooper());
	}

	protected void send() {
		// Drops any pending retry so a send started by an event does not run alongside a scheduled
		// one.
		handler.removeCallbacks(retry);
		
		List<MeterData> dataList = worker.getData(getAgentType());
		// Null means the query failed; no retry is scheduled in that case.
		if (dataList == null) {
			return;
		}
		
		for (MeterData data : dataList) {
			SendResult result = sendData(data);
			// SUCCESS leaves the row in place and moves on to the next one.
			if (result == SendResult.FINISHED) {
				int rows = worker.deleteData(data);
				if (rows != 1) {
					log.error(getClass(), "send: failed to delete: " + data);
				}
			} else if (result == SendResult.RETRY) {
				// Later rows wait for the retry, so they keep their order.
				handler.postDelayed(retry, RETRY_DELAY);
				break;
			}
		}
	}
	
	public abstract MeteringWorker.AgentType getAgentType();
	
	public abstract SendResult sendData(MeterData data);
	
	@Override
	public abstract void onEvent(EventData event);
		
}
