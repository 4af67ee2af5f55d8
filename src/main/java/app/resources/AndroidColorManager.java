/*
 * Parses color entries from the colors properties resource into hex strings and turns them into
 * Android color ints on request. The superclass constructors load the file, so initTable and then
 * storeValue for each entry run before this constructor's body. getColor prepends "#" to the
 * stored hex, parses it, and falls back to black.
 */
package app.resources;

import app.util.Logger;

import android.graphics.Color;

public class AndroidColorManager extends ColorProperties {

	private static AndroidColorManager instance;
	private static final Logger LOG = Logger.getLogger("UIInfo");

	protected AndroidColorManager() {
	}

	public static AndroidColorManager getInstance() {
		if (instance == null) {
			instance = new AndroidColorManager();
		}
		return instance;
	}

	protected void finishLoad() {
	}

	protected void storeValue(String key, String value) {
		int len = value.length();
		// Accepts "0x" followed by 6 to 8 characters. A 10-character value keeps all eight digits
		// after the prefix, so alpha is included. Otherwise the six characters after the prefix
		// are kept, e.g. "0xFF8800" gives "FF8800".
		if (len >= 8 && len <= 10 && value.startsWith("0x")) {
			if (len == 10) {
				colors.put(key, value.substring(2, 10));
			} else {
				colors.put(key, value.substring(2, 8));
			}
		} else {
			throw new RuntimeException(
					"Color is not properly formatted as '0xRRGGBB' or '0xAARRGGBB': Key: "
							+ key + " Value: " + value);
		}
	}

	/**
	 * A missing key concatenates to "#null", which parseColor rejects, so it also ends in the
	 * logged black fallback.
	 */
	public int getColor(String key) {
		try {
			return Color.parseColor("#" + (String) colors.get(key));
		} catch (IllegalArgumentException iae) {
			LOG.errorWithThrowable("AndroidColorManager",
					"Error getting color with key " + key, iae);
		}
		return Color.BLACK;
	}

}
