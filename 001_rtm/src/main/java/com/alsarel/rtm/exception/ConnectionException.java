package com.alsarel.rtm.exception;

public class ConnectionException extends ProtocolException {

	private static final long serialVersionUID = 7931580236629412071L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

}
