package com.alsarel.rtm.rmi;

import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.exception.ProtocolException;
import com.alsarel.rtm.net.DEFAULT;
import com.alsarel.rtm.net.transport.TcpTransport;
import com.alsarel.rtm.net.transport.TcpTransportFactory;

import java.io.IOException;

public class StubBase {
	private static final char SPACE = ' ';
	private static final int DEF_CONNECTION_TIMEOUT = 3000;
	private static final int DEF_SO_TIMEOUT = 3600000;

	private static TcpTransportFactory defaultFactory = new TcpTransportFactory();
	protected static TcpConnectionSource defaultConnectionSource = new TcpConnectionSource("127.0.0.1", DEFAULT.PORT);

	protected TcpConnectionSource connectionSource = null;
	protected TcpTransport transport = null;

	protected int connectionTimeout = DEF_CONNECTION_TIMEOUT;
	protected int soTimeout = DEF_SO_TIMEOUT;

	public StubBase() {
	}

	public TcpConnectionSource getConnectionSource() {
		return connectionSource;
	}

	public void setConnectionSource(TcpConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int timeout) {
		this.soTimeout = timeout;
	}

	/**
	 * Stores the shared default source when none is set, so releaseTransport will later close that
	 * same shared source.
	 */
	public TcpTransport createTransport() throws ConnectionException {
		if( this.connectionSource == null ) {
			this.connectionSource = defaultConnectionSource;
		}

		this.transport = defaultFactory.getTransport(this.connectionSource, this.connectionTimeout, this.soTimeout);
		return this.transport;
	}

	public TcpTransport getTransport() {
		return transport;
	}

	/**
	 * Nulls the transport so a second call skips it; the connection source is closed on every
	 * call.
	 */
	public void releaseTransport() {
		if( transport != null ) {
			transport.close();
			transport = null;
		}

		if( connectionSource != null ) {
			connectionSource.close();
		}
	}

	public <T> Response command(String command, T...args) throws IOException {
		writeCommand(command, args);
		return readResponse();
	}

	/**
	 * Arguments are appended as text, so a null argument prints as "null"; command GET with args 1
	 * and x sends "GET 1 x" followed by CR LF.
	 */
	public <T> void writeCommand(String command, T...args) throws IOException {
		StringBuilder buf = new StringBuilder(command);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				buf.append(SPACE).append(args[i]);
			}
		}

		this.transport.writeLine(buf.toString());
	}

	/**
	 * At end of stream readLine returns null, and that null is passed to Response as it is.
	 */
	public Response readResponse() throws IOException {
		return new Response(this.transport.readLine());
	}

	/**
	 * ProtocolException instances are returned unchanged; any other throwable is wrapped in a new
	 * one.
	 */
	public ProtocolException translateException(Throwable t) {
		if ( t instanceof ProtocolException)
			return (ProtocolException) t;

		return new ProtocolException(t);
	}

}
