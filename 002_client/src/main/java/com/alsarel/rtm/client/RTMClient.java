package com.alsarel.rtm.client;

import com.alsarel.rtm.exception.BadCommandException;
import com.alsarel.rtm.exception.CommandFailedException;
import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.exception.ProtocolException;
import com.alsarel.rtm.io.SocketInputStream;
import com.alsarel.rtm.net.transport.TcpTransport;
import com.alsarel.rtm.rmi.Response;
import com.alsarel.rtm.rmi.StubBase;
import com.alsarel.rtm.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A conduit between clients and server interactions.
 */
public class RTMClient extends StubBase {
	
	/**
	 * Magic header of RTM tunneling protocol
	 */
	private static final byte[] MAGIC = new byte[] { 0x01, 0x05, 0x0A };
	/**
	 * Creates a transport and sends the magic header over it.
	 * 
	 * @return a {@link TcpTransport}.
	 * @throws ConnectionException
	 *             connection is refused
	 */
	@Override
	public TcpTransport createTransport() throws ConnectionException {
		TcpTransport trans = super.createTransport();
		try {
			// send magic bytes!
			trans.write(MAGIC, 0, MAGIC.length);
		} catch (IOException e) {
			// A failed header write is reported as a connection failure, like a refused
			// connection.
			throw new ConnectionException(e);
		}
		
		return trans;
	}

	/**
	 * Executes a command and returns the output.
	 */
	public <T> String execute(String command, T... args) throws ProtocolException {
		try {
			TcpTransport trans = createTransport();
			Response r = command(command, args);
			handleResponse(r);
			// Output is read only after an OK response. NO or BAD throws before anything is read.
			return trans.readAll();
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}

	/**
	 * Executes a command without reading its output.
	 */
	public <T> void executeWithoutResult(String command, T... args) throws ProtocolException {
		try {
			createTransport();
			Response r = command(command, args);
			handleResponse(r);
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}
	
	/**
	 * Executes a command and retrieves the output as a stream.
	 * The transport is left open for the returned stream.
	 */
	public <T> InputStream retrieveExecStream(String command, T... args) throws ProtocolException {
		try {
			TcpTransport trans = createTransport();
			Response r = command(command, args);
			handleResponse(r);
			
			// No finally block releases the transport here, because the returned stream keeps
			// reading from this socket after the method returns. The caller owns the stream and
			// must close it. Only a failure releases it.
			Socket socket = trans.getChannel().getSocket();
			return new SocketInputStream(socket, trans.getInputStream());
		} catch (Exception e) {
			releaseTransport();
			throw translateException(e);
		}
	}
	
	/**
	 * Transfer the specified RTM file to local file.
	 * 
	 * @param remote
	 * @param local
	 * @throws ProtocolException
	 */
	public void retrieveFile(String remote, String local) throws ProtocolException {
		try {
			TcpTransport trans = createTransport();
			
			Response r = command("GET", Utils.quoteArgument(remote));
			handleResponse(r);
			
			File file = new File(local);
			// If the local path is an existing directory, the file is saved inside it under the
			// remote file's name.
			if ( file.isDirectory() ) {
				file = new File(file, Utils.getFileName(remote));
			}
			
			trans.receiveFile(file);
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}
	
	/**
	 * Transfer the specified local file to RTM file.
	 * 
	 * @param remote
	 * @param local
	 * @throws ProtocolException
	 */
	public void storeFile(String remote, String local) throws ProtocolException {
		try {
			File file = new File(local);
			// Checked before a transport is created, so a bad local path never opens a connection.
			if ( !file.isFile() ) {
				throw new BadCommandException("Invalid file path");
			}
			
			TcpTransport trans = createTransport();
			
			// Only the local file's name is sent, never its directory.
			Response r = command("PUT", remote, file.getName());
			handleResponse(r);
			
			trans.sendFile(file);
			trans.readLine();	// confirm by response message from server
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}
	
	/**
	 * Transfer the specified RTM file to string object
	 * 
	 * @param remote
	 * @param encoding
	 * @throws ProtocolException
	 */
	public String readFileToString(String remote, String encoding) throws ProtocolException {
		try {
			TcpTransport trans = createTransport();
			
			Response r = command("GET", remote);
			handleResponse(r);
			
			return trans.readString(encoding);
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}
	
	/**
	 * Write the specified string to RTM file.
	 * 
	 * @param remote
	 * @param data
	 * @param encoding
	 * @throws ProtocolException
	 */
	public void writeStringToFile(String remote, String data, String encoding) throws ProtocolException {
		try {
			TcpTransport trans = createTransport();
			
			Response r = command("PUT", remote);
			handleResponse(r);
			
			trans.writeString(data, encoding);
			trans.readLine();	// confirm by response message from server
		} catch (Exception e) {
			throw translateException(e);
		} finally {
			releaseTransport();
		}
	}
	
	/* helper methods */
	protected void handleResponse(Response response) throws ProtocolException {
		if ( response.isOK() ) return;
		
		// Only NO and BAD throw. A response that is neither OK, NO nor BAD returns normally, and
		// the caller goes on to read or send data.
		if ( response.isNO() ) {
			throw new CommandFailedException(response);
		} else if ( response.isBAD() ) {
			throw new BadCommandException(response);
		}
	}

}
