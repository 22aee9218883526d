package com.alsarel.rtm.rmi;

import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnectionSource {
	private String host = null;
	private int port = -1;
	private Socket socket = null;

	public TcpConnectionSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public Socket getSocket(int connectionTimeout) throws ConnectionException {
		Socket soc = new Socket();
		try {
			soc.connect(new InetSocketAddress(host, port), connectionTimeout);
		} catch (IOException e) {
			Utils.closeQuietly(soc);
			throw new ConnectionException("Cannot connect to " + host + ":" + port, e);
		}

		this.socket = soc;
		return soc;
	}

	public void close() {
		Utils.closeQuietly(socket);
		socket = null;
	}
}
