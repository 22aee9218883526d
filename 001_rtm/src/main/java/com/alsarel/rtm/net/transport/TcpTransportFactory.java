/*
 * Opens a socket from the connection source within the connect timeout, sets the read timeout and
 * a linger of 0 so that close resets the connection, and wraps the socket in a ready TcpTransport;
 * failures while setting options are ignored.
 */
package com.alsarel.rtm.net.transport;

import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.rmi.TcpConnectionSource;

import java.net.Socket;

public class TcpTransportFactory {
	public TcpTransport getTransport(TcpConnectionSource cs, int connectionTimeout, int soTimeout) throws ConnectionException {
		Socket socket = cs.getSocket(connectionTimeout);
		try {
			socket.setSoTimeout(soTimeout);
			socket.setSoLinger(true, 0);
		} catch (Exception e) {
		}

		TcpTransport trans = new TcpTransport();
		TcpSocketChannel channel = new TcpSocketChannel(socket);
		trans.setChannel(channel);

		return trans;
	}
}
