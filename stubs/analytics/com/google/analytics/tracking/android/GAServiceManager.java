/*
 * Stand-in for Google Analytics v2's GAServiceManager, which no registry serves: there is no
 * queue of hits and no server, so dispatch has nothing to send. Not the real client.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	public void dispatch() {
	}
}
