package com.alsarel.rtm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class DefaultServerTest {

	@Test
	public void runsEachConnectionThroughItsHandlerOnTheExecutorDropsIdleOnesAndStops() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Configuration config = new Configuration();
		config.setProperty("name", "Test server");
		config.setProperty("port", String.valueOf(port));
		config.setProperty("bind", "127.0.0.1");
		config.setProperty("socketTimeout", "200");

		DefaultServer server = new DefaultServer();
		server.configure(config);
		server.setConnectionHandler(socket -> {
			socket.getOutputStream().write(Thread.currentThread().getName().getBytes());
			socket.getInputStream().read();	// the idle client is dropped after socketTimeout
		});
		ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "worker"));
		server.setTaskExecutor(executor);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			server.start();
			Socket idle = connect(port);
			idle.setSoTimeout(5000);
			assertEquals("worker", new String(idle.getInputStream().readAllBytes()));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("Test server has started on port " + port));

		server.stop();
		try {
			new Socket("127.0.0.1", port).close();
			fail("connection accepted after stop");
		} catch (ConnectException expected) {
		}
		executor.shutdown();
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if( i == 50 ) throw e;
				Thread.sleep(100);
			}
		}
	}
}
