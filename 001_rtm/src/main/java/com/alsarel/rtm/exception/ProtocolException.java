package com.alsarel.rtm.exception;

import com.alsarel.rtm.rmi.Response;

public class ProtocolException extends Exception {

	private static final long serialVersionUID = 4620512387211457712L;

	public ProtocolException() {
		super();
	}

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(Response r) {
		super(r.getLine());
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProtocolException(Throwable cause) {
		super(cause);
	}

}
