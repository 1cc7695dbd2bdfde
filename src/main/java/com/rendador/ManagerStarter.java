/*
 * Contract for starting a manager, reporting its startup status through four states, and reaching
 * its stopper.
 */
package com.rendador;

public interface ManagerStarter {
	public static enum Status {NOTSTARTED, STARTING, STARTED, FAILED};
	void startMZ(boolean b);
	Status getManagerStatus();
	void updateStartupStatus(Status status, String msg);
	ManagerStopper getStopper();
	void startBoundServices();
	void notifyAboutServerConnection(boolean connectionAvailable);
}
