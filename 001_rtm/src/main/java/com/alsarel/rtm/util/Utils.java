package com.alsarel.rtm.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	private static final int BUFFER_SIZE = 4096;

	public static long copyLarge(InputStream in, OutputStream out) throws IOException {
		return copyLarge(in, out, Long.MAX_VALUE);
	}

	/**
	 * Copies exactly <code>length</code> bytes, or to the end of the stream when
	 * <code>length</code> is <code>Long.MAX_VALUE</code>.
	 */
	public static long copyLarge(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		long count = 0;
		while( count < length ) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, length - count));
			if( n == -1 ) {
				if( length == Long.MAX_VALUE ) break;
				throw new EOFException("Stream ended after " + count + " of " + length + " bytes");
			}
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	public static void closeQuietly(Closeable c) {
		try {
			if( c != null )
				c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Quotes an argument that holds a space or a quote, so that it stays one word on a command
	 * line: it is put between double quotes, and each '"' and '\' in it is escaped with a '\'.
	 */
	public static String quoteArgument(String arg) {
		if( !arg.isEmpty() && arg.indexOf(' ') < 0 && arg.indexOf('"') < 0 ) return arg;

		return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
