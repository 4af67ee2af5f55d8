/*
 * Checks the app's handling of the system search box. It covers prefixed and plain ACTION_SEARCH
 * queries, the suggestion content provider, and ACTION_VIEW intents for a chosen suggestion.
 * Queries are sent as new intents to the running activity. Results are read from the latest
 * AlertDialog that has a list, and suggestions from the provider's cursor rows. The assertions
 * depend on the jobs, locations and messages the bridge server syncs at login.
 */
package com.brasatix.biz.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import app.job.JobSummaryController;
import app.job.JobTest;
import com.brasatix.device.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The search the system search box hands to the app: typed queries, suggestions and chosen suggestions. */
public class SearchTest extends AppTestBase {

	/** The first text of each row the search results dialog lists for the query. */
	private List<String> searchDialog(String query) throws Exception {
		// The query goes to the running activity as a new intent, the way the search box hands it
		// over.
		activityController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		// A sync's summary dialog may come up meanwhile: the results are the latest dialog with a list.
		waitFor("search results", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
		// The adapter builds each row itself, and the row's text is read from the child view with
		// id 2.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((android.widget.TextView) row.findViewById(2)).getText().toString());
		}
		return rows;
	}

	private List<String> suggestions(String text) {
		List<String> names = new ArrayList<String>();
		// Queries the provider at search_suggest_query with the encoded text appended;
		// try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.brasatix.ffm.search/search_suggest_query/" + Uri.encode(text)), null, null, null, null)) {
			// Columns 1, 3 and 4 are joined with slashes into name/type code/id, the form the
			// assertions compare.
			while (c.moveToNext())
				names.add(c.getString(1) + "/" + c.getString(3) + "/" + c.getString(4));
		}
		return names;
	}

	private static void assertOnly(String expected, List<String> rows) {
		// There must be exactly one row and it must begin with expected; rows.toString() serves as
		// the failure message.
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.toString(), rows.get(0).startsWith(expected));
	}

	@Test
	public void prefixedSearchesSuggestionsAndChosenResults() throws Exception {
		loginToHome();
		// The synced jobs must be in before searching, or every query would find nothing.
		waitFor("synced jobs", () -> visibleTexts().contains("2 Jobs"));
		// Each prefix keeps the search to one kind of record; no prefix searches them all.
		assertOnly("JOB-1001", searchDialog("JOB: pump"));
		// Prefixes are matched whatever their case: JOB, location and MESSAGE each select their
		// kind.
		assertOnly("North Plant", searchDialog("location:north"));
		assertOnly("Road works", searchDialog("MESSAGE:bridge"));
		// Without a prefix every kind is searched, yet only the job matches pump.
		assertOnly("JOB-1001", searchDialog("pump"));
		// Under a prefix the other kinds are not searched: nothing to list, a notice instead.
		activityController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MANAGEDWORKER:pump"));
		// A prefix with no hits shows a notice through PageNavigator instead of a results list. It
		// is dismissed so the later dialogs are found.
		waitFor("no results notice", () -> com.brasatix.device.ui.PageNavigator.getInstance().dialog != null
				&& com.brasatix.device.ui.PageNavigator.getInstance().dialog.isShowing());
		com.brasatix.device.ui.PageNavigator.getInstance().dialog.dismiss();

		// Suggestions carry the type code and id that showResult opens.
		Robolectric.setupContentProvider(SearchDataProvider.class, "com.brasatix.ffm.search");
		// JOB:seal yields just the one job, with type code 1 and id 1001. North without a prefix
		// includes the location, with code 2 and id LOC-1.
		assertEquals(java.util.Arrays.asList("JOB-1001 - Replace pump seal/1/1001"), suggestions("JOB:seal"));
		assertTrue(suggestions("North").contains("North Plant/2/LOC-1"));

		// A chosen job suggestion opens its summary; a location one starts navigation.
		activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("1")).putExtra(SearchManager.EXTRA_DATA_KEY, "1001"));
		// Data 1 with id 1001 opens the job's summary screen.
		waitForScreen(JobSummaryController.class);
		activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("2")).putExtra(SearchManager.EXTRA_DATA_KEY, "LOC-1"));
		// Navigation leaves the app as a started activity rather than a screen, so the shadow
		// application's next started activity holds it.
		Intent geo = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The geo URI queries the location's street address, URL-encoded, at 0,0.
		assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:0,0?q=12%20Mill%20Road"));
	}
}
