/*
 * Holds the color table that subclasses fill while colors.properties loads during construction.
 */
package app.resources;

import java.util.Hashtable;

public abstract class ColorProperties extends PropertiesResource {

	protected Hashtable colors;

	protected ColorProperties() {
		super("colors.properties");
	}

	protected void initTable() {
		colors = new Hashtable();
	}

}
