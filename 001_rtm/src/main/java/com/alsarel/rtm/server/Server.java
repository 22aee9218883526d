/*
 * Server lifecycle: configure from settings, then start, and later stop.
 */
package com.alsarel.rtm.server;

public interface Server {
	public void configure(Configuration config);
	public void start();
	public void stop();
}
