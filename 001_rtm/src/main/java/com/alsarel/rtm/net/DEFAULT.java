/*
 * Shared wire defaults: the text charset, the listening port and the line terminator.
 */
package com.alsarel.rtm.net;

public interface DEFAULT {
	String CHARSET = "UTF-8";
	int PORT = 7571;
	byte[] CRLF = { '\r', '\n' };
}
