/*
 * Stores a boolean in a private preferences file named after the key and writes it at once with
 * commit.
 */
package app.util;

import android.content.Context;

import com.brasatix.device.BackgroundService;

/**
 * Writes a flag into the shared preferences file of the same name (read back with
 * getSharedPreferences(name).getBoolean(name, ...)).
 */
public class PreferenceWriter {

	public static void saveBoolean(String name, Boolean value) {
		// value is unboxed, so a null value throws NullPointerException.
		BackgroundService.appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
				.putBoolean(name, value.booleanValue()).commit();
	}
}
