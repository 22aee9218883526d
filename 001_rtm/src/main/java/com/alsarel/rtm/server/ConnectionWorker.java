package com.alsarel.rtm.server;

import com.alsarel.rtm.util.Utils;

import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link ConnectionHandler} on one accepted socket, and closes the socket when done.
 */
public class ConnectionWorker implements Runnable {
	static Logger logger = LoggerFactory.getLogger(ConnectionWorker.class);

	private ConnectionHandler handler = null;
	private Socket socket = null;

	public ConnectionWorker(ConnectionHandler handler, Socket socket) {
		this.handler = handler;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			handler.handleConnection(socket);
		} catch (Exception e) {
			logger.error("Cannot handle connection from {}", socket.getRemoteSocketAddress(), e);
		} finally {
			Utils.closeQuietly(socket);
		}
	}
}
