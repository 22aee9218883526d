package com.alsarel.rtm.server;

import java.util.Properties;

/**
 * A server's settings, as string properties.
 */
public class Configuration extends Properties {

	private static final long serialVersionUID = -3170285318812540245L;

	public String getString(String key) {
		return getProperty(key);
	}

	public int getInt(String key, int def) {
		String value = getProperty(key);
		return value == null || value.trim().isEmpty() ? def : Integer.parseInt(value.trim());
	}

	public boolean getBool(String key, boolean def) {
		String value = getProperty(key);
		return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
	}
}
