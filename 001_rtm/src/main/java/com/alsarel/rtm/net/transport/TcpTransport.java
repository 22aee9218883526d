/*
 * Carries two kinds of framing over one socket: UTF-8 text lines ended by CR LF, and blocks that
 * hold a string or a file's bytes after an 8-byte big-endian length. setChannel must run first,
 * because it stores the one input stream and one output stream that every read and write shares.
 * writeLine, writeString and sendFile flush before they return.
 */
package com.alsarel.rtm.net.transport;

import com.alsarel.rtm.exception.ConnectionException;
import com.alsarel.rtm.net.DEFAULT;
import com.alsarel.rtm.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

public class TcpTransport {
	private final static String EMPTY_STRING = "";
	private final static int BUFFER_SIZE = 1024;

	private TcpSocketChannel channel = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	public TcpTransport() {
	}

	public TcpSocketChannel getChannel() {
		return channel;
	}

	/**
	 * Fetches the streams only once, because each call on the channel builds new buffered
	 * wrappers, and bytes already buffered in an old one would be lost.
	 */
	public void setChannel(TcpSocketChannel channel) throws ConnectionException {
		this.channel = channel;
		this.in = channel.getInputStream();
		this.out = channel.getOutputStream();
	}

	public InetAddress getRemoteAddress() {
		return this.channel.getSocket().getInetAddress();
	}

	public DataInputStream getInputStream() {
		return this.in;
	}

	public DataOutputStream getOutputStream() {
		return this.out;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return this.in.read(b, off, len);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.out.write(b, off, len);
	}

	private byte[] byteBuffer = null;

	/**
	 * Keeps bytes until a CR LF pair, which is dropped; a bare LF throws, and a CR followed by any
	 * other byte is dropped while that byte is kept. The buffer is reused across calls: sizes
	 * double from 128 up to 1024, then grow by 1024 at a time (2048, 3072).
	 */
	public String readLine() throws IOException {
		byte[] buf = byteBuffer;
		if( buf == null ) {
			buf = byteBuffer = new byte[128];
		}

		int room = buf.length;
		int offset = 0;
		int c;

	    loop: while ((c = in.read()) != -1) {
	        switch (c) {
	        case '\r':
	            if ((c = in.read()) == '\n')
	                break loop;
	              break;
	        case '\n': throw new IOException("Bad line terminator");
	        }

	        if (--room < 0) {
	        	if( buf.length < BUFFER_SIZE )
	        		buf = new byte[buf.length*2];
	        	else
	        		buf = new byte[buf.length+BUFFER_SIZE];

	        	// Minus one because the current byte takes a slot now: with 128 bytes copied into
	        	// a 256-byte array, room = 256 - 128 - 1 = 127.
	        	room = buf.length-offset-1;
	        	// byteBuffer still names the old array here, so it serves as the copy source.
	        	System.arraycopy(byteBuffer, 0, buf, 0, offset);

	        	byteBuffer = buf;
	        }
	        buf[offset++] = (byte)c;
	    }

	    // Null only when the stream ended before any byte; a last line without CR LF is still
	    // returned.
	    if( c == -1 && offset == 0 ) return null;

		return new String(Arrays.copyOf(buf, offset), DEFAULT.CHARSET);
	}

	public void writeLine(String str) throws IOException {
		byte[] bytes = str.getBytes(DEFAULT.CHARSET);
		this.out.write(bytes,0,bytes.length);
		this.out.write(DEFAULT.CRLF,0,DEFAULT.CRLF.length);
		this.out.flush();
	}

	public String readAll() throws IOException {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream(BUFFER_SIZE);
			Utils.copyLarge(this.in, bos);
			return bos.toString(DEFAULT.CHARSET);
		} finally {
			Utils.closeQuietly(bos);
		}
	}

	/**
	 * Reads the 8-byte length that writeString sends, then that many bytes; a zero or negative
	 * length returns an empty string without reading further.
	 */
	public String readString(String charsetName) throws IOException {
		ByteArrayOutputStream bos = null;

		try {
			long len = this.in.readLong();
			if( len <= 0 ) return EMPTY_STRING;

			bos = new ByteArrayOutputStream(BUFFER_SIZE);
			Utils.copyLarge(this.in, bos, len);
			return bos.toString(charsetName);
		} finally {
			Utils.closeQuietly(bos);
		}
	}

	public void writeString(String data, String charsetName) throws IOException {
		ByteArrayInputStream bis = null;
		try {
			// Null data is sent as length 0, so readString on the other end returns an empty
			// string, not null.
			byte[] bytes = data != null ? data.getBytes(charsetName) : null;
			long len = bytes != null ? bytes.length : 0;
			this.out.writeLong(len);
			if( len > 0 ) {
				bis = new ByteArrayInputStream(bytes);
				Utils.copyLarge(bis, this.out, len);
			}
			this.out.flush();
		} finally {
			Utils.closeQuietly(bis);
		}
	}

	/**
	 * Reads the 8-byte length that sendFile writes and copies that many bytes into local, which is
	 * created or truncated; a length of 0 leaves an empty file.
	 */
	public void receiveFile(File local) throws IOException {
		OutputStream fos = null;
		try {
			long len = this.in.readLong();
			if( len >= 0 ) {
				fos = new FileOutputStream(local);
				Utils.copyLarge(this.in, fos, len);
			}
			fos.flush();
		} finally {
			Utils.closeQuietly(fos);
		}
	}

	public void sendFile(File local) throws IOException {
		InputStream fis = null;
		try {
			// A missing path or a directory is sent as length 0.
			long len = local.isFile() ? local.length() : 0;
			this.out.writeLong(len);
			if( len > 0 ) {
				fis = new FileInputStream(local);
				Utils.copyLarge(fis, this.out, len);
			}
			this.out.flush();
		} finally {
			Utils.closeQuietly(fis);
		}
	}

	public void flush() {
		try {
			if (out != null)
				out.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Closing these socket streams also closes the socket beneath them.
	 */
	public void close() {
		Utils.closeQuietly(in);
		Utils.closeQuietly(out);
	}
}
