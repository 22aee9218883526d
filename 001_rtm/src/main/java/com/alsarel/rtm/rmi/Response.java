package com.alsarel.rtm.rmi;

public class Response {
	private String line = null;

	public Response(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}

	public boolean isOK() {
		return is("OK");
	}

	public boolean isNO() {
		return is("NO");
	}

	public boolean isBAD() {
		return is("BAD");
	}

	private boolean is(String word) {
		return line != null && line.split(" ", 2)[0].equals(word);
	}
}
