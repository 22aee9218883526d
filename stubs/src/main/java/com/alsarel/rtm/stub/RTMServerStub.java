/*
 * A stand-in for the RTM server, which this code base does not hold. It serves one folder over the
 * protocol that RTMClient speaks, through the core's own DefaultServer and TcpTransport: GET sends a
 * file of the folder, PUT stores one, and any other command runs as a local process in the folder.
 */
package com.alsarel.rtm.stub;

import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.net.DEFAULT;
import com.alsarel.rtm.net.transport.TcpSocketChannel;
import com.alsarel.rtm.net.transport.TcpTransport;
import com.alsarel.rtm.server.Configuration;
import com.alsarel.rtm.server.ConnectionHandler;
import com.alsarel.rtm.server.DefaultServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class RTMServerStub implements ConnectionHandler {
	private static final byte[] MAGIC = new byte[] { 0x01, 0x05, 0x0A };

	private File folder = null;

	public RTMServerStub(File folder) {
		this.folder = folder;
	}

	/**
	 * Usage: RTMServerStub folder [port]
	 */
	public static void main(String[] args) {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT.PORT);
	}

	public static DefaultServer start(File folder, int port) {
		Configuration config = new Configuration();
		config.setProperty("name", "RTM server stand-in for " + folder.getAbsolutePath());
		config.setProperty("port", String.valueOf(port));
		config.setProperty("bind", "127.0.0.1");

		DefaultServer server = new DefaultServer();
		server.configure(config);
		server.setConnectionHandler(new RTMServerStub(folder));
		server.setTaskExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	@Override
	public void handleConnection(Socket socket) throws IOException {
		TcpTransport trans = new TcpTransport();
		try {
			trans.setChannel(new TcpSocketChannel(socket));
		} catch (ConnectionException e) {
			throw new IOException(e);
		}

		byte[] magic = new byte[MAGIC.length];
		trans.getInputStream().readFully(magic);
		List<String> words = Arrays.equals(magic, MAGIC) ? split(trans.readLine()) : new ArrayList<String>();
		if( words.isEmpty() ) {
			trans.writeLine("BAD no magic header or empty command line");
		} else if( "GET".equals(words.get(0)) ) {
			get(trans, words.get(1));
		} else if( "PUT".equals(words.get(0)) ) {
			put(trans, words.get(1), words.size() > 2 ? words.get(2) : null);
		} else {
			run(trans, words);
		}
	}

	private void get(TcpTransport trans, String remote) throws IOException {
		File file = new File(folder, remote);
		if( !file.isFile() ) {
			trans.writeLine("NO no such file: " + remote);
			return;
		}

		trans.writeLine("OK");
		trans.sendFile(file);
	}

	private void put(TcpTransport trans, String remote, String name) throws IOException {
		File file = new File(folder, remote);
		if( name != null && file.isDirectory() ) {
			file = new File(file, name);
		}
		if( !file.getAbsoluteFile().getParentFile().isDirectory() ) {
			trans.writeLine("NO no such folder for: " + remote);
			return;
		}

		trans.writeLine("OK");
		trans.receiveFile(file);
		trans.writeLine("OK stored " + file.length() + " bytes");
	}

	private void run(TcpTransport trans, List<String> words) throws IOException {
		byte[] output;
		int exit;
		try {
			Process p = new ProcessBuilder(words).directory(folder).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			p.getOutputStream().close();
			output = p.getInputStream().readAllBytes();
			exit = p.waitFor();
		} catch (IOException | InterruptedException e) {
			trans.writeLine("NO cannot run " + words.get(0) + ": " + e.getMessage());
			return;
		}
		if( exit != 0 ) {
			trans.writeLine("NO " + words.get(0) + " exited with " + exit);
			return;
		}

		trans.writeLine("OK");
		DataOutputStream out = trans.getOutputStream();
		out.write(output);
		out.flush();
	}

	/**
	 * Splits a command line into words at spaces; a part between double quotes, where '\' escapes
	 * the next character, stays in one word (the form of Utils.quoteArgument).
	 */
	static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean inWord = false, quoted = false;
		for (int i = 0; line != null && i < line.length(); i++) {
			char c = line.charAt(i);
			if( quoted && c == '\\' && i + 1 < line.length() ) {
				word.append(line.charAt(++i));
			} else if( c == '"' ) {
				quoted = !quoted;
				inWord = true;
			} else if( c == ' ' && !quoted ) {
				if( inWord ) words.add(word.toString());
				word.setLength(0);
				inWord = false;
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if( inWord ) words.add(word.toString());
		return words;
	}
}
