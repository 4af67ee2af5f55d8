/*
 * Collects face, style and size entries from fonts.properties into three staging tables, keyed by
 * font name. finishLoad then merges them into one item of fontClass per name. Subclasses must set
 * fontClass in initTable, because the merge runs inside the constructor's load.
 */
package app.resources;

import app.util.BaseItem;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class FontProperties extends PropertiesResource {

	public static Class fontClass;
	protected Hashtable fonts;

	protected Hashtable faces;
	protected Hashtable styles;
	protected Hashtable sizes;

	protected FontProperties() {
		super("fonts.properties");
	}

	/**
	 * Iterates over faces only, so a name with a style or size but no face gets no font. A face
	 * lacking a style or size passes null for it. Clearing the staging tables afterwards leaves
	 * just the merged fonts.
	 */
	protected void finishLoad() {
		String name;
		for (Enumeration e = faces.keys(); e.hasMoreElements();) {
			name = (String) e.nextElement();
			fonts.put(
					name,
					createFont((String) faces.get(name),
							(String) styles.get(name), (String) sizes.get(name)));
		}
		faces.clear();
		styles.clear();
		sizes.clear();
	}

	/**
	 * The prefix plus one separator character is stripped, e.g. "face.title" stores into faces
	 * under "title" and "size.title" into sizes under "title". Any other prefix throws and aborts
	 * the load.
	 */
	protected void storeValue(String key, String value) {
		Hashtable destTable;
		int lengthToSkip;
		if (key.startsWith("face")) {
			destTable = faces;
			lengthToSkip = 5;
		} else if (key.startsWith("style")) {
			destTable = styles;
			lengthToSkip = 6;
		} else if (key.startsWith("size")) {
			destTable = sizes;
			lengthToSkip = 5;
		} else {
			throw new RuntimeException(
					"Unsupported font type: Key: " + key + " Value: " + value);
		}
		destTable.put(key.substring(lengthToSkip), value);
	}

	protected void initTable() {
		fonts = new Hashtable();
		faces = new Hashtable();
		styles = new Hashtable();
		sizes = new Hashtable();
	}

	/**
	 * instantiate returns null on failure, in which case setValues throws.
	 */
	BaseItem createFont(String face, String style, String size) {
		BaseItem font = (BaseItem) instantiate(fontClass);
		font.setValues(face, style, size);
		return font;
	}

	public BaseItem getFont(String name) {
		return (BaseItem) fonts.get(name);
	}

}
