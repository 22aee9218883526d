package com.alsarel.rtm.io;

import com.alsarel.rtm.util.Utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads from a socket's stream; closing it closes the socket.
 */
public class SocketInputStream extends FilterInputStream {
	private Socket socket = null;

	public SocketInputStream(Socket socket, InputStream in) {
		super(in);
		this.socket = socket;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			Utils.closeQuietly(socket);
		}
	}
}
