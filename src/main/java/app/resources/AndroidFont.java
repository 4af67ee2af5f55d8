/*
 * Font item that the Android font manager creates for each configured font.
 */
package app.resources;

import app.util.BaseItem;

public class AndroidFont extends BaseItem {
	public void onConfigured() {
	}
}
