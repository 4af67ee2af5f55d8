/*
 * Singleton uncaught-exception handler that keeps the default handler present at the first
 * getInstance call, logs the crash and then delegates to that handler.
 */
package app.util;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger LOG = Logger.getLogger("UIInfo");
	private static CrashHandler instance;

	private final Thread.UncaughtExceptionHandler previous;

	private CrashHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
		}
		return instance;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			// Logging is skipped when no logger provider is set. Any failure while logging is
			// swallowed, so the previous handler still runs.
			if (Logger.isProviderSet()) {
				LOG.errorWithThrowable("CrashHandler", "Uncaught exception in thread " + thread.getName(), throwable);
			}
		} catch (Throwable ignored) {
		}
		// With no previous handler, the exception is only logged.
		if (previous != null && previous != this) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
