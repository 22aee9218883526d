package com.alsarel.rtm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alsarel.rtm.exception.BadCommandException;
import com.alsarel.rtm.exception.CommandFailedException;
import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.exception.ProtocolException;
import com.alsarel.rtm.rmi.TcpConnectionSource;
import com.alsarel.rtm.server.DefaultServer;
import com.alsarel.rtm.stub.RTMServerStub;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTMClientTest {
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static File remote;
	private static File local;
	private static DefaultServer server;
	private static RTMClient client = new RTMClient();

	@BeforeClass
	public static void startServer() throws Exception {
		remote = temp.newFolder("remote");
		local = temp.newFolder("local");
		int port = freePort();
		server = RTMServerStub.start(remote, port);
		client.setConnectionSource(new TcpConnectionSource("127.0.0.1", port));
		for (int i = 0; ; i++) {
			try {
				client.executeWithoutResult("true");
				return;
			} catch (ConnectionException e) {
				if( i == 50 ) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void executeReturnsTheOutput() throws Exception {
		assertEquals("hello world\n", client.execute("echo", "hello", "world"));
	}

	@Test
	public void executeWithoutResultIsDoneWhenItReturns() throws Exception {
		client.executeWithoutResult("mkdir", "made");
		assertTrue(new File(remote, "made").isDirectory());
	}

	@Test
	public void retrieveExecStreamHoldsAllTheOutput() throws Exception {
		String expected = IntStream.rangeClosed(1, 250).mapToObj(i -> i + "\n").collect(Collectors.joining());
		try (InputStream in = client.retrieveExecStream("seq", 250)) {
			assertEquals(expected, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void retrieveFileIntoAFileOrADirectory() throws Exception {
		Files.writeString(new File(remote, "my notes.txt").toPath(), "notes");
		client.retrieveFile("my notes.txt", local.getPath());
		client.retrieveFile("my notes.txt", new File(local, "copy.txt").getPath());
		assertEquals("notes", Files.readString(new File(local, "my notes.txt").toPath()));
		assertEquals("notes", Files.readString(new File(local, "copy.txt").toPath()));
	}

	@Test
	public void storeFileIntoARemoteDirectory() throws Exception {
		File file = new File(local, "up.txt");
		Files.writeString(file.toPath(), "uploaded");
		client.storeFile(".", file.getPath());
		assertEquals("uploaded", Files.readString(new File(remote, "up.txt").toPath()));
	}

	@Test
	public void readFileToString() throws Exception {
		Files.writeString(new File(remote, "read.txt").toPath(), "gr\u00fc\u00dfe");
		assertEquals("gr\u00fc\u00dfe", client.readFileToString("read.txt", "UTF-8"));
	}

	@Test
	public void writeStringToFile() throws Exception {
		client.writeStringToFile("written.txt", "gr\u00fc\u00dfe", "UTF-8");
		assertEquals("gr\u00fc\u00dfe", Files.readString(new File(remote, "written.txt").toPath()));
	}

	@Test
	public void noAndBadAnswersBecomeTheirExceptions() throws Exception {
		assertFails(CommandFailedException.class, "NO false exited with 1", () -> client.execute("false"));
		assertFails(CommandFailedException.class, "NO no such file: missing.txt", () -> client.readFileToString("missing.txt", "UTF-8"));
		assertFails(BadCommandException.class, "BAD", () -> client.executeWithoutResult(""));
		assertFails(CommandFailedException.class, "NO false exited with 1", () -> client.retrieveExecStream("false"));
		assertNull("transport left open", client.getTransport());
	}

	@Test
	public void refusedConnectionAndBadLocalPath() throws Exception {
		RTMClient nowhere = new RTMClient();
		nowhere.setConnectionSource(new TcpConnectionSource("127.0.0.1", freePort()));
		assertFails(ConnectionException.class, "Cannot connect", () -> nowhere.execute("echo"));
		assertFails(BadCommandException.class, "Invalid file path", () -> nowhere.storeFile(".", local.getPath()));
	}

	interface Call {
		void run() throws ProtocolException;
	}

	private static void assertFails(Class<? extends ProtocolException> type, String message, Call call) {
		try {
			call.run();
			fail("no " + type.getSimpleName());
		} catch (ProtocolException e) {
			assertEquals(type, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
