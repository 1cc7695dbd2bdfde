/*
 * Contract with a single call that stops a manager.
 */
package com.rendador;

public interface ManagerStopper {
	void stop();
}
