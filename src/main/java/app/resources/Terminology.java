/*
 * Holds the default wording for terminology keys, which user settings can override. refresh pulls
 * overrides and, if any term changed, reloads the text resources so that marked texts are rebuilt
 * with the new wording. TextResources.getInstance creates this object first, because loading text
 * looks up terms here.
 */
package app.resources;

import app.collect.EnumerableMap;
import app.util.UserSettings;

import java.util.Enumeration;

public class Terminology {

	private static Terminology instance;

	private EnumerableMap terms = new EnumerableMap();

	private Terminology() {

		terms.put("terminology.timesheet", "Timesheet");
		terms.put("terminology.timesheets", "Timesheets");
		terms.put("terminology.shift", "Shift");
		terms.put("terminology.break", "Break");

		terms.put("terminology.job", "Job");
		terms.put("terminology.jobs", "Jobs");
		terms.put("terminology.worker", "Worker");
		terms.put("terminology.workers", "Workers");
		terms.put("terminology.location", "Location");
		terms.put("terminology.locations", "Locations");

		terms.put("terminology.invoices", "Invoices");
		terms.put("terminology.street", "Address Line 1");
		terms.put("terminology.apt", "Address Line 2");
		terms.put("terminology.city", "City");
		terms.put("terminology.state", "State");
		terms.put("terminology.postalcode", "Zip Code");

	}

	public static Terminology getInstance() {
		if (instance == null) {
			instance = new Terminology();
		}
		return instance;
	}

	/**
	 * Each term is compared with its user setting, using the current term as the fallback. An
	 * unchanged setting therefore never triggers a reload.
	 */
	public void refresh() {
		boolean reload = false;

		String term;
		for (Enumeration e = terms.keys(); e.hasMoreElements();) {
			term = (String) e.nextElement();
			String value = UserSettings.getStringOrDefault(term,
					(String) terms.get(term));

			if (!value.equals(terms.get(term))) {
				terms.put(term, value);
				reload = true;
			}
		}

		// Reloading reruns TextResources.storeValue on every entry, which substitutes the updated
		// terms.
		if (reload == true) {
			TextResources.reloadForLanguage();
		}
	}

	public String getTerm(String term) {
		return (String) terms.get(term);

	}
}
