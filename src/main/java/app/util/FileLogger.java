/*
 * Maps Logger's level bits to platform log priorities and writes one line per entry, joining the
 * prefix and the message and appending the stack trace when a throwable is given.
 */
package app.util;

import android.util.Log;

/**
 * The log provider Logger writes through: each entry goes to the system log (logcat), which is
 * what the debug data export collects.
 */
public class FileLogger implements LogProvider {

	public void write(int level, String tag, String message, Throwable throwable, String prefix) {
		int priority;
		// Levels 1, 2, 4 and 8 map one to one; 16 and any other value are logged as ERROR.
		switch (level) {
			case 1:
				priority = Log.VERBOSE;
				break;
			case 2:
				priority = Log.DEBUG;
				break;
			case 4:
				priority = Log.INFO;
				break;
			case 8:
				priority = Log.WARN;
				break;
			default:
				priority = Log.ERROR;
				break;
		}
		String text = prefix + " " + message;
		if (throwable != null) {
			text = text + "\n" + Log.getStackTraceString(throwable);
		}
		Log.println(priority, tag, text);
	}
}
