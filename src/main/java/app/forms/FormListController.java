/*
 * Builds the forms page from the ad-hoc forms in storage, sorted by title, under a header that
 * holds two tab buttons. Only the saved-forms button gets a listener, and it swaps this page for
 * the drafts list. Rows show each form's title and description in themed fonts and colours, a tap
 * opens the chosen form, and a sync that changed forms or language refreshes the page. The header
 * is built in createHeaderView and kept in tabLayout.
 */
package app.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.ui.list.BaseController;
import app.util.FlurryUtil;
import persistence.Record;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The ad-hoc forms list. A tab bar above it switches to the saved drafts, whose tab shows their
 * count. Picking a form opens it empty in the FormController.
 */
public class FormListController extends BaseController {

	private LinearLayout tabLayout;

	public FormListController() {
		super("FormListController");
		setMenuDisabled(true);
		setFooterDisabled(true);
	}

	@Override
	public String getEmptyText() {
		return TextResources.getInstance().getText("forms.list.noformsitem");
	}

	@Override
	public String getKey() {
		return TextResources.getInstance().getText("forms.title");
	}

	@Override
	protected View createHeaderView(Context context) {
		// With a null root, the layout params on the layout's own root element are not applied
		// here.
		tabLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tab_view_saveform_layout, null);
		Button formsTabButton = (Button) tabLayout.findViewById(R.id.forms_tabbutton);
		Button savedFormsTabButton = (Button) tabLayout.findViewById(R.id.SavedForms_tabButton);
		// The forms tab is marked selected because this page is the forms list.
		formsTabButton.setSelected(true);

		// The saved tab shows the number of drafts, e.g. "Saved(3)".
		int drafts = ServiceManager.getInstance().getPollingService().count(FormDraft.descriptor);
		// The count is read once, when the header is built, and appended to the button's existing
		// text.
		savedFormsTabButton.setText(savedFormsTabButton.getText() + "(" + drafts + ")");
		savedFormsTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryUtil.logEvent("FormsList.Tab.Saved.Select.Tap");
				// back runs before push, so the drafts list takes this page's place rather than
				// sitting on top of it.
				PageNavigator.getInstance().back();
				PageNavigator.getInstance().push(new DraftFormListController());
			}
		});
		return tabLayout;
	}

	@Override
	public ArrayAdapter createAdapter(Context context) {
		// String.valueOf turns a null title into "null", so compare never sees null. Titles sort
		// without regard to case, for example "alpha" before "Beta".
		SortableList forms = ServiceManager.getInstance().getPollingService().queryAll(Form.formSchema, Form.adHocFilter).sortedCopy(new SortComparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return String.valueOf(((Form) o1).getTitle()).compareToIgnoreCase(String.valueOf(((Form) o2).getTitle()));
			}
		});
		return new FormAdapter(context, new ArrayList<Form>(forms));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		FlurryUtil.logEvent("FormsList.Select.Tap");
		// adapter is the inherited list adapter returned by createAdapter, so position follows the
		// sorted order.
		Form form = (Form) adapter.getItem(position);
		PageNavigator.getInstance().push(new FormController(form, null, null, null, false, false));
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult result) {
		// Any other sync result leaves the page as it is.
		if (result.isFormsChanged() || result.isLanguageChanged()) {
			PageNavigator.getInstance().refresh();
		}
	}

	@Override
	public Comparator<? extends Record> createComparator(TabItem item, boolean order) {
		// The forms are already ordered by title in createAdapter.
		return null;
	}

	/**
	 * One row per form: its title and its description.
	 */
	private static class FormAdapter extends ArrayAdapter<Form> {
		FormAdapter(Context context, ArrayList<Form> forms) {
			// text1 is the view the base adapter fills from each form's toString; getView then
			// overwrites it with the title.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, forms);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class inflates or recycles the two-line row, so this method only restyles
			// it.
			View row = super.getView(position, convertView, parent);
			// Background, fonts and colours are reapplied on every call, so a recycled row never
			// keeps another row's look.
			row.setBackgroundResource(R.drawable.list_background);
			Form form = getItem(position);
			TextView title = (TextView) row.findViewById(android.R.id.text1);
			TextView description = (TextView) row.findViewById(android.R.id.text2);
			title.setText(form.getTitle());
			AndroidFontManager.getInstance().applyToTextView(title, "formlist.itemname");
			title.setTextColor(AndroidColorManager.getInstance().getColor("formlist.itemname"));
			String text = form.getString("DESCRIPTION");
			// A null or empty description shows the translated fallback text instead.
			description.setText((text == null || text.length() == 0) ? TextResources.getInstance().getText("forms.description.unavailable") : text);
			AndroidFontManager.getInstance().applyToTextView(description, "formlist.item.text");
			description.setTextColor(AndroidColorManager.getInstance().getColor("formlist.item.text"));
			return row;
		}
	}
}
