/*
 * Caches device settings from the polling service's DeviceSetting table and serves them through
 * getters that take defaults. The constructor refuses to run until that table is valid, so callers
 * need isDownloaded to be true before getInstance. saveProperty writes only to storage and leaves
 * the cache alone, so loadProperties must run again before the new value is seen.
 */
package app.resources;

import app.collect.SortableList;
import app.config.DeviceSetting;
import app.di.ServiceManager;
import app.util.Logger;

import java.util.Hashtable;

public class DeviceProperties {

	private static DeviceProperties instance;
	private static final Logger LOG = Logger.getLogger("UIInfo");
	private Hashtable properties;

	/**
	 * If the table is invalid, the throw leaves instance null, so a later getInstance tries again.
	 */
	private DeviceProperties() {
		if (isDownloaded() == false) {
			throw new RuntimeException("Device properties not downloaded....");
		}

		initProperties();
		loadProperties();
	}

	public static DeviceProperties getInstance() {
		if (instance == null) {
			instance = new DeviceProperties();
		}
		return instance;
	}

	public static boolean isDownloaded() {
		return ServiceManager.getInstance().getPollingService()
				.isTableValid(DeviceSetting.SCHEMA.name);
	}

	public static void saveProperty(String key, String value) {
		ServiceManager.getInstance().getPollingService()
				.insertRecord(new DeviceSetting(key, value));
	}

	protected void putValue(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * A missing or non-numeric value yields the default, e.g. "abc" with default 5 returns 5.
	 */
	public int getInt(String key, int defaultVal) {
		int nValue = defaultVal;
		String propValue = getValue(key);
		if (propValue != null) {
			try {
				nValue = Integer.parseInt(propValue);
			} catch (NumberFormatException ex) {
			}
		}
		return nValue;
	}

	public long getLong(String key, long defaultVal) {
		long nValue = defaultVal;
		String propValue = getValue(key);
		if (propValue != null) {
			try {
				nValue = Long.parseLong(propValue);
			} catch (NumberFormatException ex) {
			}
		}
		return nValue;
	}

	public String getValue(String key) {
		return (String) properties.get(key);
	}

	public String getValueOrDefault(String key, String defaultValue) {
		String value = getValue(key);
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Only the exact string "1" reads as true, so a stored "true" gives false. The default is
	 * turned into "1" or "0" so that a missing key returns it unchanged.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getValueOrDefault(key, defaultValue ? "1" : "0");
		return (value.equals("1"));
	}

	protected void initProperties() {
		properties = new Hashtable();
	}

	/**
	 * Entries are put into the existing table without clearing it. A reload therefore overwrites
	 * matching keys but keeps keys that have since been removed from storage.
	 */
	public void loadProperties() {
		SortableList configEntries = ServiceManager.getInstance()
				.getPollingService().queryAll(DeviceSetting.SCHEMA);

		DeviceSetting entry;

		for (int i = 0; i < configEntries.size(); i++) {
			entry = (DeviceSetting) configEntries.get(i);
			putValue(entry.getKey(), entry.getValue());
		}
	}

}
