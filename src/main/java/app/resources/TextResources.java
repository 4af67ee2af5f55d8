/*
 * Localized UI text loaded from text.properties or a language-specific file. Values marked with
 * terminology keys are expanded at load time using the current terms. Switching language through
 * setLocale or reloadForLanguage reloads the whole table.
 */
package app.resources;

import app.collect.SortableList;
import app.util.StringUtil;
import app.util.UserSettings;

import java.util.Hashtable;

public class TextResources extends PropertiesResource {

	protected Hashtable texts;
	private String locale = "en";

	protected static TextResources instance;

	private TextResources(String fileName) {
		super(fileName);
	}

	public static TextResources getInstance() {

		if (instance == null) {
			// Created first so that storeValue can resolve terminology keys while the file loads.
			Terminology.getInstance();

			instance = new TextResources("text.properties");
		}
		return instance;
	}

	/**
	 * Only "sp" has its own file, and every other code loads text.properties, e.g. "sp" gives
	 * text_sp.properties and "fr" gives text.properties. The locale field is not updated here.
	 */
	public static void reloadForLanguage() {
		String language = UserSettings.getStringOrDefault(
				"device.brew.language", "en");

		if (language.equals("en")
				|| (!language.equals("en") && !language.equals("sp"))) {
			instance.load("text.properties");
		} else {
			instance.load("text_" + language + ".properties");
		}
	}

	protected void finishLoad() {
	}

	// Marked segments start with a terminology key that is replaced by its term.
	protected void storeValue(String key, String value) {
		// E.g. "Pay >!X!<terminology.job>*X*< rate" splits into "Pay " and "terminology.job>*X*<
		// rate". The first sub-piece of the second is replaced by the term "Job", giving "Pay Job
		// rate". Pieces without the inner marker are copied unchanged.
		if (!StringUtil.isBlank(value) && value.indexOf(">!X!<") != -1) {
			StringBuffer buf = new StringBuffer();
			SortableList list = StringUtil.splitByString(value, ">!X!<");
			for (int i = 0; i < list.size(); i++) {
				String val = (String) list.get(i);
				if (val.indexOf(">*X*<") != -1) {
					SortableList termList = StringUtil.splitByString(val,
							">*X*<");

					for (int j = 0; j < termList.size(); j++) {
						val = (String) termList.get(j);

						if (j == 0) {
							buf.append(Terminology.getInstance().getTerm(val));
						} else {
							buf.append(val);
						}
					}
				} else {
					buf.append(val);
				}
			}

			value = buf.toString();

		}
		texts.put(key, value);
	}

	protected void initTable() {
		texts = new Hashtable();
	}

	/**
	 * A null key returns null early, because Hashtable.get would throw on it.
	 */
	public String getText(String key) {
		if (key == null) {
			return null;
		}
		return (String) texts.get(key);
	}

	/**
	 * Returns true only when the locale changes and the table is reloaded, with null treated as
	 * "en". Since the locale starts as "en", setLocale("fr") returns true yet reloads
	 * text.properties again.
	 */
	public boolean setLocale(String l) {
		if (l == null) {
			l = "en";
		}

		if (!l.equals(locale)) {
			locale = l;

			if (l.equals("en")
					|| (!l.equals("en") && !l.equals("sp"))) {
				load("text.properties");
			} else {
				load("text_" + l + ".properties");
			}

			return true;
		} else {
			return false;
		}
	}
}
