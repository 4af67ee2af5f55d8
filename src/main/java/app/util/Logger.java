/*
 * Category loggers share one global level mask, and each has its own filter and enabled flag;
 * entries that pass go to a single LogProvider, which must be set first. Every write also lands in
 * a shared 70-slot ring; when the ring is full, flushEntries clears it and may send a copy through
 * SendLogTask on a background thread. refreshLogLevel reads the device.log.enddate, level and
 * filter settings to raise logging or restore it, through setLevel and applyFilter. The static
 * helpers build JSON GPS tracing events and log them at DEBUG under GpsTracingStats, so they
 * appear only when DEBUG is enabled.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import com.brasatix.device.ApplicationController;

import app.di.ServiceManager;
import app.gps.GpsCollector;
import app.gps.GpsFix;
import app.gps.GpsSamplingProvider;
import app.sync.SendLogTask;

public final class Logger {
	
	/**
	 * Each entry pairs a level bit with its display name; the bits are powers of two so they can
	 * be combined in enabledLevels and filter.
	 */
	public static final Object LEVEL_NAMES[] = {
		new Object[] {
			new Integer(1), "TRACE"
		}, new Object[] {
			new Integer(2), "DEBUG"
		}, new Object[] {
			new Integer(4), "INFO"
		}, new Object[] {
			new Integer(8), "WARN"
		}, new Object[] {
			new Integer(16), "ERROR"
		}
	};
	/**
	 * Shared output for all loggers; it is null until setProvider runs, and write throws while it
	 * is null.
	 */
	private static LogProvider provider;
	/**
	 * Bit mask of enabled levels, one bit per LEVEL_NAMES entry; 28 = 4+8+16 enables INFO, WARN
	 * and ERROR but not TRACE or DEBUG.
	 */
	private static int enabledLevels = 28;
	/**
	 * Maps a category name to its Logger; getLogger adds to it, and applyFilter and setLevel walk
	 * all of its entries.
	 */
	private static Hashtable loggers = new Hashtable();
	/**
	 * Ring of the last 70 formatted entries; entryIndex is the next slot to fill.
	 */
	private static String recentEntries[] = new String[70];
	
	/**
	 * Snapshot size used by flushEntries; it equals the ring length of 70.
	 */
	private static final int MAX_ENTRIES = 70;
	/**
	 * Next ring slot; write advances it under the Logger class lock and clearEntries resets it to
	 * 0.
	 */
	static int entryIndex = 0;
	/**
	 * End of raised logging in milliseconds since the epoch, or -1 when none is active;
	 * flushEntries sends without force only while this time lies ahead.
	 */
	private static long logEndTime = -1L;
	/**
	 * Last applied level and filter values, cached so refreshLogLevel can skip unchanged settings;
	 * -1 means none has been applied.
	 */
	private static int levelSetting = -1;
	private static int filterSetting = -1;
	private String category;
	/**
	 * Per-logger level mask, ANDed with enabledLevels in isLevelEnabled; setLevel and
	 * enableAndSetLevel copy the global mask into it.
	 */
	private int filter;
	/**
	 * Cleared by disableLogger and applyFilter; while it is false nothing is written for this
	 * category.
	 */
	private boolean enabled;
	
	static {
		// Pre-registers the categories that applyFilter names, so filters 2 to 5 find their
		// logger; any other category exists only after its first getLogger call.
		loggers.put("GPSInfo", new Logger("GPSInfo"));
		loggers.put("NetworkIO", new Logger("NetworkIO"));
		loggers.put("UIInfo", new Logger("UIInfo"));
		loggers.put("Persistence", new Logger("Persistence"));
		loggers.put("GpsTracingStats", new Logger("GpsTracingStats"));
	}
	
	/**
	 * New loggers start enabled with the default INFO|WARN|ERROR filter, whatever enabledLevels
	 * currently is, until setLevel or applyFilter runs.
	 */
	private Logger(String s) {
		filter = 28;
		category = s;
		enabled = true;
	}
	
	/**
	 * Example: with mask 28, toggleLevel(2) gives 30 and toggleLevel(4) gives 24; setLevel then
	 * stores the new mask and copies it into every logger.
	 */
	public static void toggleLevel(int i) {
		// Flips one level bit; this assumes i is a single bit, since a multi-bit value that only
		// partly overlaps would be subtracted or added wrongly.
		if ((enabledLevels & i) > 0) {
			enabledLevels -= i;
		} else {
			enabledLevels += i;
		}
		setLevel(enabledLevels);
	}
	
	public static void clearEntries() {
		// Drops the entries without sending them; flushEntries calls this after taking its copy.
		recentEntries = new String[70];
		entryIndex = 0;
	}
	
	/**
	 * Throws NullPointerException for a category that was never registered through getLogger or
	 * the static block.
	 */
	public static void disableLogger(String s) {
		((Logger) loggers.get(s)).enabled = false;
	}
	
	/**
	 * Throws the same NullPointerException as disableLogger for a category that was never
	 * registered.
	 */
	public static void enableLogger(String s) {
		((Logger) loggers.get(s)).enabled = true;
	}
	
	/**
	 * Filter 1 enables every logger; 2 to 6 keep only one category on and disable all others; any
	 * other value leaves loggers unchanged.
	 */
	private static void applyFilter(int i) {
		// The switch runs once per logger, so each logger is matched against the filter's single
		// category; the matching one gets the current global mask as its filter.
		for (Enumeration enumeration = loggers.keys(); enumeration.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			switch (i) {
			default:
				break;
				
			case 1:
				enableAndSetLevel(s);
				break;
				
			case 2:
				if (!s.equals("GPSInfo")) {
					disableLogger(s);
				} else {
					enableAndSetLevel(s);
				}
				break;
				
			case 3:
				if (!s.equals("NetworkIO")) {
					disableLogger(s);
				} else {
					enableAndSetLevel(s);
				}
				break;
				
			case 4:
				if (!s.equals("UIInfo")) {
					disableLogger(s);
				} else {
					enableAndSetLevel(s);
				}
				break;
				
			case 5:
				if (!s.equals("Persistence")) {
					disableLogger(s);
				} else {
					enableAndSetLevel(s);
				}
				break;
				
			// No "Peripheral" logger exists until getLogger creates one, so with filter 6 and no
			// such logger every category is disabled.
			case 6:
				if (!s.equals("Peripheral")) {
					disableLogger(s);
				} else {
					enableAndSetLevel(s);
				}
				break;
			}
		}
		
	}
	
	/**
	 * Resets the filter to the current global mask, so a logger that is re-enabled here loses any
	 * narrower filter it had.
	 */
	private static void enableAndSetLevel(String s) {
		enableLogger(s);
		((Logger) loggers.get(s)).filter = enabledLevels;
	}
	
	/**
	 * sampleId, fixId and timeReceived all carry the fix timestamp, so waitTime is the fix
	 * timestamp minus timeRequested.
	 */
	public static void logFixReceived(long timeRequested, GpsFix fix) {
		// The JSON is built by hand: numbers and booleans are appended unquoted, strings are
		// wrapped in quotes.
		StringBuffer buffer = new StringBuffer("{\"eventType\":\"FixReceived\",");
		buffer.append("\"sampleId\":");
		buffer.append(fix.getTimestamp());
		buffer.append(",");
		buffer.append("\"fixId\":");
		buffer.append(fix.getTimestamp());
		buffer.append(",");
		buffer.append("\"timeRequested\":");
		buffer.append(timeRequested);
		buffer.append(",");
		buffer.append("\"timeReceived\":");
		buffer.append(fix.getTimestamp());
		buffer.append(",");
		buffer.append("\"waitTime\":");
		// Example: a fix timestamp of 1000500 and timeRequested of 1000000 give a waitTime of 500.
		buffer.append(fix.getTimestamp() - timeRequested);
		buffer.append(",");
		buffer.append("\"isValid\":");
		buffer.append(fix.hasValidPosition());
		buffer.append(",");
		buffer.append("\"accuracy\":");
		buffer.append(fix.getHorizontalAccuracy());
		buffer.append(",");
		buffer.append("\"samplingParameters\":");
		// Nests the sampling settings as they are when the fix is logged, not as they were when it
		// was requested.
		buffer.append(buildSamplingJson());
		buffer.append(",");
		// A non-zero status code marks a failed fix; its message is inserted between quotes
		// without escaping.
		if (fix.getStatusCode() != 0) {
			buffer.append("\"success\":\"Failure\",");
			buffer.append("\"failureReason\":\"");
			buffer.append(fix.get("STATUS_MESSAGE"));
			buffer.append("\",");
			buffer.append("\"failureCode\":");
			buffer.append(fix.getStatusCode());
		} else {
			buffer.append("\"success\":\"Success\"");
		}
		StringBuffer buf = buffer.append("}");
		
		// Written under tag FixReceived; with the default mask 28 this DEBUG entry is dropped.
		getLogger("GpsTracingStats").debug("FixReceived", buf.toString());
	}
	
	/**
	 * Creates and registers a logger on first request, so any category name is accepted.
	 */
	public static Logger getLogger(String s) {
		// Repeated calls with the same name return the same instance, so enabled and filter
		// changes stay with the category.
		if (loggers.containsKey(s)) {
			return (Logger) loggers.get(s);
		} else {
			Logger logger = new Logger(s);
			loggers.put(s, logger);
			return logger;
		}
	}
	
	/**
	 * The current global mask, e.g. 28 by default or 31 when every level is on.
	 */
	public static int getLevelMask() {
		return enabledLevels;
	}
	
	/**
	 * Returns the live array, not a copy, and slots from entryIndex on are null; a caller that
	 * holds it keeps the old array once clearEntries replaces it.
	 */
	public static String[] getEntries() {
		return recentEntries;
	}
	
	/**
	 * Expects exactly eight characters as yyyyMMdd, read as midnight GMT; e.g. "20240131" sets
	 * year 2024, month index 0, day 31. Any other length, or non-numeric parts, returns -1.
	 */
	private static long parseLogEndTime(String s) {
		// -1 also means no end time, and refreshLogLevel treats it as a time already passed.
		long l = -1L;
		if (!StringUtil.isBlank(s) && s.length() == 8) {
			try {
				int i = Integer.parseInt(s.substring(0, 4));
				int j = Integer.parseInt(s.substring(4, 6)) - 1;
				int k = Integer.parseInt(s.substring(6, 8));
				// GMT makes the stored date the same instant on every device; the time fields are
				// zeroed so the end falls at the start of that day.
				Calendar calendar = DateUtil.getGmtCalendar();
				calendar.set(Calendar.YEAR, i);
				calendar.set(Calendar.MONTH, j);
				calendar.set(Calendar.DAY_OF_MONTH, k);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				l = calendar.getTime().getTime();
			} catch (Exception exception) {
				System.out.println("Error in formatting the log end time.");
			}
		}
		return l;
	}
	
	public static String buildSamplingJson() {
		StringBuffer buffer1 = new StringBuffer("{");
		String s = GpsCollector.getLocationScope();
		buffer1.append("\"samplingMode\":\"");
		buffer1.append(s);
		buffer1.append("\",");
		// Only the "global" and "local" scopes add frequency fields; any other scope gets just
		// samplingMode and maxAccuracy.
		if (s.equals("global")) {
			buffer1.append("\"samplingFrequency\":");
			buffer1.append(UserSettings.getInt("device.gps.sampling.frequency", 60));
			buffer1.append(",");
		} else if (s.equals("local")) {
			buffer1.append("\"samplingFrequency\":");
			buffer1.append(GpsSamplingProvider.getSettingInt("gps.localsample.frequency", 2));
			buffer1.append(",");
			buffer1.append("\"maxSamplePoints\":");
			buffer1.append(GpsSamplingProvider.getSettingInt("gps.localsample.max.points", 20));
			buffer1.append(",");
			buffer1.append("\"acceptableAccuracy\":");
			buffer1.append(GpsSamplingProvider.getSettingLong("gps.localsample.acceptable.accuracy", 50L));
			buffer1.append(",");
		}
		// Always comes last, which is why each branch ends its fields with a comma; e.g. scope
		// global with neither setting stored yields
		// {"samplingMode":"global","samplingFrequency":60,"maxAccuracy":100}.
		buffer1.append("\"maxAccuracy\":").append(UserSettings.getInt("device.gps.max.accuracy", 100)).append("}");
		return buffer1.toString();
	}
	
	/**
	 * FlurryUtil checks this before logging, because write throws while no provider is set.
	 */
	public static boolean isProviderSet() {
		return provider != null;
	}
	
	/**
	 * Synchronized on this logger; updates to the shared recentEntries ring are additionally
	 * synchronized on the class so different categories do not interleave.
	 */
	private synchronized void write(int i, String s, String s1, Throwable throwable) {
		// Checked before the level, so a missing provider throws even for entries that would be
		// filtered out.
		if (provider == null) {
			throw new RuntimeException("Logging provider not set");
		}
		if (!isLevelEnabled(i)) {
			return;
		}
		StringBuffer buffer = new StringBuffer();
		// The timestamp comes first in both the ring entry and the provider prefix.
		buffer.append(DateUtil.formatLocalTimestamp(new Date()));
		// Only ERROR (16) and WARN (8) entries get the free-memory percentage, e.g. 3 MB free of
		// 12 MB total gives "%free=25".
		if (i == 16 || i == 8) {
			buffer.append(", %free=");
			// Multiplying by 100 before dividing keeps the percentage under integer division; the
			// 100L literal keeps the product a long.
			buffer.append((100L * Runtime.getRuntime().freeMemory()) / Runtime.getRuntime().totalMemory());
		}
		// s2 holds only the timestamp and the optional memory part, and is passed to the provider
		// separately from the full entry.
		String s2 = buffer.toString();
		// Ring entry format, e.g. "<time>, %free=25, [8] [NetworkIO]  [Sync], timeout", with two
		// spaces because the category part ends in a space and the tag part begins with one.
		buffer.append(", [");
		buffer.append(i);
		buffer.append("] [");
		buffer.append(category);
		buffer.append("] ");
		buffer.append(" [");
		buffer.append(s);
		buffer.append("]");
		buffer.append(", ");
		buffer.append(s1);
		if (throwable != null) {
			buffer.append("   Exception : ");
			// Only the throwable's toString goes into the ring; the stack trace goes to the
			// provider and to standard error.
			buffer.append(throwable.toString());
		}
		synchronized (Logger.class) {
			recentEntries[entryIndex] = buffer.toString();
			// When the last slot (69) is filled, the ring is flushed and cleared, and entryIndex
			// returns to 0.
			if (entryIndex < 69) {
				entryIndex++;
			} else {
				// Runs with the class lock held, so its copy and clear cannot interleave with
				// other writers; any send runs on a new thread, outside this lock.
				flushEntries(false);
			}
		}
		// The provider gets category/tag, the bare message and the timestamp part as prefix, not
		// the ring text; with FileLogger this becomes e.g. tag "NetworkIO/Sync" and text "<time>
		// timeout".
		provider.write(i, category + "/" + s, s1, throwable, s2);
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}
	
	/**
	 * Logging stays raised only while device.log.enddate lies in the future; once it has passed,
	 * the level falls back to 28 (INFO|WARN|ERROR).
	 */
	public static void refreshLogLevel() {
		// When no end date is stored, the current level and filters stay as they are and only the
		// end time is cleared.
		String s = UserSettings.getStringOrDefault("device.log.enddate", null);
		if (s == null) {
			logEndTime = -1L;
		} else {
			long l = parseLogEndTime(s);
			// An unparseable date gives -1 and so takes this branch, just as a past date does.
			if (l <= DateUtil.getGmtCalendar().getTime().getTime()) {
				// Falls back to mask 28 with all loggers on; with levelSetting and logEndTime both
				// -1, the next future end date reapplies its settings even if they match the old
				// ones.
				logEndTime = -1L;
				setLevel(28);
				applyFilter(1);
				levelSetting = -1;
			} else {
				int i = UserSettings.getInt("device.log.level", -1);
				int j = UserSettings.getInt("device.log.filter", -1);
				// Levels and filters are only reapplied when the end time, level or filter setting
				// has changed, so repeated calls are cheap.
				if (logEndTime != l || levelSetting != i || filterSetting != j) {
					logEndTime = l;
					levelSetting = i;
					filterSetting = j;
					// Maps a stored level code to a bit mask: codes 2 to 5 are shorthand for masks
					// 24, 28, 30 and 31, and any unknown code gives ERROR only (16).
					switch (i) {
					default:
						// Also covers -1, the value when device.log.level is unset, so a future
						// end date with no level leaves only ERROR on.
						setLevel(16);
						levelSetting = 16;
						break;
						
					case 31:
						setLevel(31);
						levelSetting = 31;
						break;
						
					case 3:
						// setLevel stores the mask under device.log.level, so a code such as 3 is
						// replaced by 28 and the next call reads a value equal to levelSetting.
						setLevel(28);
						levelSetting = 28;
						break;
						
					case 2:
						setLevel(24);
						levelSetting = 24;
						break;
						
					case 4:
						setLevel(30);
						levelSetting = 30;
						break;
						
					case 5:
						setLevel(31);
						levelSetting = 31;
						break;
						
					case 30:
						setLevel(30);
						levelSetting = 30;
						break;
						
					case 28:
						setLevel(28);
						levelSetting = 28;
						break;
						
					case 24:
						setLevel(24);
						levelSetting = 24;
						break;
					}
					// A filter outside 1..6 falls back to 1, which enables all loggers.
					int k = j <= 6 && j >= 1 ? j : 1;
					applyFilter(k);
				}
			}
		}
	}
	
	/**
	 * In each wrapper, the first argument is the tag written in brackets and passed to the
	 * provider, and the second is the message.
	 */
	public void trace(String s, String s1) {
		write(1, s, s1, null);
	}
	
	public void warn(String s, String s1) {
		write(8, s, s1, null);
	}
	
	public void warnWithThrowable(String s, String s1, Throwable throwable) {
		write(8, s, s1, throwable);
	}
	
	public void debug(String s, String s1) {
		write(2, s, s1, null);
	}
	
	public void debugWithThrowable(String s, String s1, Throwable throwable) {
		write(2, s, s1, throwable);
	}
	
	public void error(String s, String s1) {
		write(16, s, s1, null);
	}
	
	public void errorWithThrowable(String s, String s1, Throwable throwable) {
		write(16, s, s1, throwable);
	}
	
	public void info(String s, String s1) {
		write(4, s, s1, null);
	}
	
	public void infoWithThrowable(String s, String s1, Throwable throwable) {
		write(4, s, s1, throwable);
	}
	
	/**
	 * Logs a sample received event to the GPS tracing stats logger.
	 */
	public static void logSampleReceived(long sampleId, boolean isSuccess, float accuracy, int callbackStatus) {
		StringBuffer buffer = new StringBuffer("{\"eventType\":\"SampleReceived\",");
		
		buffer.append("\"sampleId\":").append(sampleId).append(",");
		buffer.append("\"isValid\":").append(isSuccess).append(",");
		buffer.append("\"accuracy\":").append(accuracy).append(",");
		// The sampleId argument is also written as the timestamp.
		buffer.append("\"timestamp\":").append(sampleId).append(",");
		
		// build and append the sampling JSON object
		buffer.append("\"samplingParameters\":").append(buildSamplingJson()).append(",");
		
		// sampleCount carries the callbackStatus argument.
		buffer.append("\"sampleCount\":").append(callbackStatus).append("}");
		
		getLogger("GpsTracingStats").debug("SampleReceived", buffer.toString());
	}
	
	/**
	 * Always clears the ring, even when nothing is sent; the snapshot is sent on a background
	 * thread only if there is an active session and the GPS service is enabled.
	 */
	public static void flushEntries(boolean force) {
		// The snapshot always holds all 70 slots, so unfilled slots are null.
		final String[] copy = new String[MAX_ENTRIES < recentEntries.length ? MAX_ENTRIES : recentEntries.length];
		// The copy gives the send thread its own array, and later writes go to the fresh array
		// that clearEntries creates.
		System.arraycopy(recentEntries, 0, copy, 0, copy.length);
		clearEntries();
		// entries are only sent when forced or while the configured log end time has not passed
		if (force || (logEndTime != -1L && logEndTime > DateUtil.getGmtCalendar().getTime().getTime())) {
			try {
				// The whole send decision is inside the try, so an exception from the session or
				// service lookup drops this snapshot without any log.
				if (ApplicationController.getInstance().getSession().isActive()
					&& ServiceManager.getInstance().getGpsService().isActive()) {
					(new Thread(new Runnable() {
						
						public void run() {
							try {
								// The task runs on this new thread, so the caller (often write,
								// holding the class lock) does not wait for the send.
								new SendLogTask(copy).run();
							} catch (Exception exception) {
								System.out.println("Error while sending logs.");
							}
						}
					})).start();
				}
			} catch (Exception exception) {
			}
		}
	}
	
	/**
	 * Also persists the mask as device.log.level and overwrites every logger's filter, so any
	 * per-category filter is lost.
	 */
	public static void setLevel(int i) {
		// Example: setLevel(31) turns all five levels on for every logger and stores "31".
		enabledLevels = i;
		UserSettings.setString("device.log.level", String.valueOf(i));
		for (Enumeration enumeration = loggers.keys(); enumeration.hasMoreElements();) {
			String s = (String) enumeration.nextElement();
			((Logger) loggers.get(s)).filter = enabledLevels;
		}
		
	}
	
	/**
	 * A level is written only if the logger is enabled and the level bit is set in both the global
	 * mask and this logger's filter.
	 */
	public boolean isLevelEnabled(int i) {
		// Example: a global mask of 28 and a filter of 30 give 28, so WARN (8) passes and DEBUG
		// (2) does not.
		return enabled && (i & (enabledLevels & filter)) > 0;
	}
	
	/**
	 * Must be called before the first entry is written; replacing the provider later redirects all
	 * loggers at once.
	 */
	public static void setProvider(LogProvider provider) {
		Logger.provider = provider;
	}
	
	/**
	 * Logs a stitch performed event to the GPS tracing stats logger.
	 */
	public static void logStitchPerformed(long eventTime, long fixId, long lastValidFixId, long lastValidApproxFixId) {
		StringBuffer buffer = new StringBuffer("{\"eventType\":\"StitchPerformed\",");
		
		buffer.append("\"eventTime\":").append(eventTime).append(",");
		buffer.append("\"fixId\":").append(fixId).append(",");
		buffer.append("\"lastValidFixId\":").append(lastValidFixId).append(",");
		// The lastValidApproxFixId argument is written under the key lastApproxFixId.
		buffer.append("\"lastApproxFixId\":").append(lastValidApproxFixId).append("}");
		
		getLogger("GpsTracingStats").debug("StitchPerformed", buffer.toString());
	}
}
