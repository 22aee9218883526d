/*
 * Callback that serves one accepted client socket; DefaultServer passes it each socket inside a
 * ConnectionWorker.
 */
package com.alsarel.rtm.server;

import java.io.IOException;
import java.net.Socket;

public interface ConnectionHandler {
	void handleConnection(Socket socket) throws IOException;
}
