/*
 * Plain holder for three strings set together by setValues; until setValues is called, all three
 * getters return null.
 */
package app.util;

/**
 * A configured item read from a properties resource: a name, a url and a label (for fonts: the
 * face, the style and the size).
 */
public class BaseItem {
	protected String name;
	protected String url;
	protected String label;

	public void setValues(String name, String url, String label) {
		this.name = name;
		this.url = url;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}
}
