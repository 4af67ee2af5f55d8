/*
 * Holds compile-time constants plus two mutable fallbacks for values that are otherwise read from
 * settings at run time. A field left null, blank or 0 falls back to a value read at run time, as
 * its own comment says.
 */
package app.config;

/**
 * Build-time configuration of the application. No server address is fixed here: the setting
 * "device.bootp.bridgeurl" points the app at its bridge server, bridgeUrl is only the fallback a
 * deployment may fill in.
 */
public class AppConfig
{
	/** Fallback bridge URL, used when the bootp setting is absent. */
	public static String bridgeUrl = null;

	/** Device type sent on activation and naming the devicetype_X.properties resource. */
	public static final String DEVICE_TYPE = "android";

	/** Numeric device type sent with configuration downloads and push registrations. */
	public static final int DEVICE_TYPE_ID = 1;

	/**
	 * BUILD and VERSION together form the version text that AuthScreen and DebugScreen show as
	 * "1.0.0 (1)".
	 */
	public static final String BUILD = "1";

	public static final String VERSION = "1.0.0";

	/** Blank means the model reported by the phone is used. */
	public static final String DEVICE_MODEL = "";

	/** Media chunk size in KB; below 1 the "device.max.media.chunk.size" setting applies. */
	public static int mediaChunkSize = 0;

	public static final String flavor = "ffm";

	/** Prefix of the resource files (the assets folder root). */
	public static final String RESOURCE_PATH = "";

	/** Application type; type 60 takes 15-character activation PINs, the others 13. */
	public static final int appType = 1;
}
