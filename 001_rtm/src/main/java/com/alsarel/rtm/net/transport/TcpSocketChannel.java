/*
 * Wraps a connected socket and builds data streams over it, each with its own 1024-byte buffer.
 * Every getter call makes a fresh wrapper, so a caller should fetch each stream once and keep it,
 * as TcpTransport.setChannel does.
 */
package com.alsarel.rtm.net.transport;

import com.alsarel.rtm.exception.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class TcpSocketChannel {
	private static int BUFFER_LEN = 1024;

	private Socket socket = null;

	public TcpSocketChannel(Socket socket) {
		this.socket = socket;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Any failure to get the socket's stream is rethrown as ConnectionException, with the cause
	 * kept.
	 */
	public DataInputStream getInputStream() throws ConnectionException {
		try {
			return new DataInputStream( new BufferedInputStream(socket.getInputStream(), BUFFER_LEN) );
		} catch (Exception e) {
			throw new ConnectionException("Cannot open socket input stream.", e);
		}
	}

	public DataOutputStream getOutputStream() throws ConnectionException {
		try {
			return new DataOutputStream( new BufferedOutputStream(socket.getOutputStream(), BUFFER_LEN) );
		} catch (Exception e) {
			throw new ConnectionException("Cannot open socket output stream.", e);
		}
	}
}
