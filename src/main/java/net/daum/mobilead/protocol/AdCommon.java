/*
 * Loads a properties file from this class's own package once, when the class is first used, and
 * returns its values by key; get gives null for a key that is not there.
 */
package net.daum.mobilead.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import android.util.Log;

/**
 * The library's settings, read from mobilead.properties beside this class, and its debug log.
 */
public final class AdCommon {

	private static final Properties settings = new Properties();

	static {
		try (InputStream is = AdCommon.class.getResourceAsStream("mobilead.properties")) {
			settings.load(is);
		} catch (IOException e) {
			// Failing in the static initializer makes every later use of the class fail, instead
			// of running with empty settings.
			throw new IllegalStateException("mobilead.properties can't be read", e);
		}
	}

	private AdCommon() {}

	public static String get(String key) {
		return settings.getProperty(key);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
