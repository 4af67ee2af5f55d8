/*
 * Loads the properties file named after AppConfig.DEVICE_TYPE, e.g. "devicetype_X.properties", and
 * serves its raw string values by key.
 */
package app.resources;

import app.config.AppConfig;

import java.util.Hashtable;

public class DeviceTypeResources extends PropertiesResource {

	/**
	 * Static, so the table is shared across instances and is replaced whenever initTable runs
	 * during a load.
	 */
	protected static Hashtable entries;

	protected static DeviceTypeResources instance;

	private DeviceTypeResources(String filename) {
		super(filename);
	}

	public static DeviceTypeResources getInstance() {
		if (instance == null) {
			instance = new DeviceTypeResources("devicetype_" + AppConfig.DEVICE_TYPE
					+ ".properties");
		}
		return instance;
	}

	protected void finishLoad() {
	}

	protected void storeValue(String key, String value) {
		entries.put(key, value);
	}

	protected void initTable() {
		entries = new Hashtable();
	}

	/**
	 * A null key returns null early, because Hashtable.get would throw on it.
	 */
	public String getValue(String key) {
		if (key == null) {
			return null;
		}
		return (String) entries.get(key);
	}

}
