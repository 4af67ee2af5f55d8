/*
 * Base for resources read from property files under AppConfig.RESOURCE_PATH. load resets the
 * subclass table through initTable, reads the file, and parse hands each key=value line to
 * storeValue before calling finishLoad. The constructor loads at once, so subclass overrides run
 * before the subclass constructor bodies and field initializers.
 */
package app.resources;

import app.config.AppConfig;
import app.util.IOUtils;
import app.util.Logger;

public abstract class PropertiesResource {

	private static final Logger LOG = Logger.getLogger("UIInfo");
	
	protected String fileName;

	/**
	 * A null filename skips loading entirely, leaving the subclass tables unset until load is
	 * called.
	 */
	protected PropertiesResource(String filename) {		
		if (filename != null) {
			load(filename);
		}
	}

	/**
	 * Any failure is logged and yields null, so callers must cope with a null instance.
	 */
	public static Object instantiate(Class c) {
		try {
			return c.newInstance();
		} catch (Throwable t) {
			LOG.errorWithThrowable("ResourceManager",
					"Exception instantiating class " + c + " ", t);
			return null;
		}
	}

	protected abstract void finishLoad();

	protected abstract void storeValue(String key, String value);

	protected abstract void initTable();

	/**
	 * Splits on CR, or on LF only when the text has no CR further on; a final line without a
	 * terminator runs to the end of the text.
	 */
	protected void parse(byte[] propStream) {
		// Missing content returns without calling finishLoad, leaving the table empty as initTable
		// left it.
		if( propStream == null ) {
		  return;	
		}
		
		// Bytes are decoded with the platform default charset.
		String propData = new String(propStream);
		int endOfLineIndex;
		int equalsIndex;
		String line;
		int startOfNextLine = 0;
		int length = propData.length();

		try {
			while (startOfNextLine < length) {
				// With CRLF endings, the CR ends the line and the LF begins the next one, which
				// trimming then removes, e.g. "a=1\r\nb=2" yields keys "a" and "b".
				endOfLineIndex = propData.indexOf('\r', startOfNextLine);
				if (endOfLineIndex < 0) {
					endOfLineIndex = propData.indexOf('\n', startOfNextLine);
					if (endOfLineIndex >= 0) {
						line = propData.substring(startOfNextLine,
								endOfLineIndex).trim();
					} else {
						endOfLineIndex = length;
						line = propData.substring(startOfNextLine,
								endOfLineIndex).trim();
					}
				} else {
					line = propData.substring(startOfNextLine, endOfLineIndex)
							.trim();
				}
				// skip blank lines and comments
				if (!"".equals(line) && line.charAt(0) != '#') {
					// The '=' is searched in the raw text from the line start, not within the
					// trimmed line. A line with no '=' makes a substring throw, which aborts the
					// load below.
					equalsIndex = propData.indexOf('=', startOfNextLine);
					storeValue(
							propData.substring(startOfNextLine, equalsIndex)
									.trim(),
							propData.substring(equalsIndex + 1, endOfLineIndex)
									.trim());
				}
				// Skips the single terminator character.
				startOfNextLine = endOfLineIndex + 1;
			}
			finishLoad();
		} catch (Exception e) {
			LOG.errorWithThrowable("ResourceManager",
					"Load properties file error in " + fileName, e);
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	protected void load(String filename) {
		this.fileName = filename;

		// Resetting the table before parsing makes a reload replace every entry instead of merging
		// into the old ones.
		initTable();
		byte[] fileContents = IOUtils.loadResource(AppConfig.RESOURCE_PATH
				+ filename);
		parse(fileContents);
	}
	
}
