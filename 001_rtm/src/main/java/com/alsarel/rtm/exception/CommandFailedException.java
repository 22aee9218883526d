/*
 * Protocol error for a command that failed; each constructor passes its message, Response or
 * nothing straight to ProtocolException.
 */
package com.alsarel.rtm.exception;

import com.alsarel.rtm.rmi.Response;

public class CommandFailedException extends ProtocolException {

	private static final long serialVersionUID = -2486411937617286123L;

	public CommandFailedException() {
		super();
	}

	public CommandFailedException(String message) {
		super(message);
	}

	public CommandFailedException(Response r) {
		super(r);
	}

}
