/*
 * Caches string settings in a static Hashtable mirrored to records of the polling service.
 * loadSettings fills the cache once from queryAll while it is empty; getters read only the cache,
 * so stored values appear only after loading. Setters build a UserSetting, insert it, then cache
 * it; removeSetting deletes in both places, while clearSettings empties just the cache so the next
 * loadSettings reloads.
 */
package app.util;

import java.util.Hashtable;

import app.activation.UserSetting;
import app.collect.SortableList;
import app.di.ServiceManager;

public class UserSettings {
	
	private static Hashtable settings = new Hashtable();
	private static final Logger uiLogger = Logger.getLogger("UIInfo");
	
	public static void removeSetting(String s) {
		ServiceManager.getInstance().getPollingService().deleteByKey(UserSetting.DESCRIPTOR, s);
		settings.remove(s);
	}
	
	public static void clearSettings() {
		settings.clear();
	}
	
	public static int getInt(String s, int i) {
		// Narrows with a cast, so stored values beyond int range wrap.
		return (int) getLong(s, i);
	}
	
	public static long getLong(String s, long l) {
		String s1 = getString(s);
		if (s1 != null) {
			try {
				l = Long.parseLong(s1);
			} catch (NumberFormatException e) {
				uiLogger.error("UserSettingManager", "Number format exception parsing Long user setting.  Will use default user setting");
			}
		}
		return l;
	}
	
	public static String getString(String s) {
		return (String) settings.get(s);
	}
	
	public static String getStringOrDefault(String s, String s1) {
		String s2 = getString(s);
		return s2 != null ? s2 : s1;
	}
	
	public static boolean getBoolean(String s, boolean flag) {
		// Only "1" reads as true; a missing key falls back to the default's encoding.
		String s1 = getStringOrDefault(s, (flag ? "1" : "0"));
		return s1.equals("1");
	}
	
	public static void loadSettings() {
		// Any cached entry, even one saved before the first load, makes this a no-op.
		if (!settings.isEmpty()) {
			return;
		}
		uiLogger.debug("UserSettingManager", "PersistenceManager.loadPersistentUserSettings");
		SortableList sortablelist = ServiceManager.getInstance().getPollingService().queryAll(UserSetting.DESCRIPTOR);
		for (int i = 0; i < sortablelist.size(); i++) {
			cacheSetting((UserSetting) sortablelist.get(i));
		}
		
	}
	
	public static void cacheSetting(UserSetting usersetting) {
		settings.put(usersetting.get("KEY"), usersetting.get("VALUE"));
	}
	
	public static void setLong(String s, long l) {
		UserSetting usersetting = new UserSetting(s, Long.toString(l));
		saveSetting(usersetting);
	}
	
	public static void setString(String s, String s1) {
		UserSetting usersetting = new UserSetting(s, s1);
		saveSetting(usersetting);
	}
	
	public static void setBoolean(String s, boolean flag) {
		UserSetting usersetting = new UserSetting(s, (flag ? "1" : "0"));
		saveSetting(usersetting);
	}
	
	public static void saveSetting(UserSetting usersetting) {
		ServiceManager.getInstance().getPollingService().insertRecord(usersetting);
		cacheSetting(usersetting);
	}
}
