/*
 * Protocol error for a bad command; each constructor passes its message, Response or nothing
 * straight to ProtocolException.
 */
package com.alsarel.rtm.exception;

import com.alsarel.rtm.rmi.Response;

public class BadCommandException extends ProtocolException {

	private static final long serialVersionUID = -2106169251809156158L;

	public BadCommandException() {
		super();
	}

	public BadCommandException(String message) {
		super(message);
	}

	public BadCommandException(Response r) {
		super(r);
	}

}
