/*
 * Shows the supervisor's workers as a sortable list, with each row giving the worker's name,
 * current status text and a relative time from the worker's timestamp, and an optional header bar
 * of either four or two action buttons. A bar tap maps the button's generated view id to a
 * timecard action with code 1 to 4. ManagedTimecardTask then picks the workers that action fits,
 * and after a confirmation dialog the task is submitted through the UI provider.
 * WorkerActionCallback then reports failure, opens an existing form, shows status messages or
 * refreshes the page. The header bar appears only once the adapter holds workers, and the button
 * ids recorded while building it are what onClick compares against. Tapping a row opens that
 * worker's timesheet, and sort choices are saved to user settings and applied through
 * createComparator.
 */
package supervisor.workerlist;

import app.ui.list.BaseController;
import app.collect.SortableList;
import app.controller.NotificationSettingsController;
import app.di.ServiceManager;
import app.forms.AbstractFormComponent;
import app.forms.Form;
import app.forms.FormController;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.timecard.ManagedTimecardTask;
import app.timecard.ManagedWorker;
import app.timecard.TimecardAction;
import app.timecard.TimecardActionManager;
import app.timecard.TimecardActionTask;
import app.timecard.TimesheetController;
import app.util.DateUtil;
import app.util.Logger;
import app.util.UiUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import persistence.Record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * List of Workers a supervisor is responsible for along with their statuses and next scheduled shifts.
 */
public class WorkerListController extends BaseController {

	/**
	 * The label "workers.sort.name" is what createComparator matches to choose name ordering, so
	 * it must stay distinct from the status option's label.
	 */
	private final TabItem sortByNameOption = new TabItem(0, nextMenuId(), "workers.sort.name", R.drawable.menu_sort_az, "workers.sort.name", R.drawable.menu_sort_za);
	private final TabItem sortByStatusOption = new TabItem(1, nextMenuId(), "workers.sort.status", R.drawable.menu_status, "workers.sort.status", R.drawable.menu_status);
	/**
	 * Created or refilled by createAdapter; it is null until then, and createHeaderView treats
	 * null as "no bar".
	 */
	protected WorkerAdapter adapter;
	/**
	 * Generated ids of the bar buttons, recorded by createActionViews and matched in onClick. The
	 * two break ids are only assigned when breakEnabled is true.
	 */
	private int startShiftId;
	private int startBreakId;
	private int endBreakId;
	private int endShiftId;
	/**
	 * Set by createActionBar just before createActionViews reads it, so it decides whether the two
	 * break buttons are built.
	 */
	private boolean breakEnabled;

	/**
	 * Both sort options are registered first, and restoreSortState runs last, once both exist.
	 */
	public WorkerListController() {
		super("WorkerListController");
		addOption(sortByNameOption);
		addOption(sortByStatusOption);
		restoreSortState();
	}

	/**
	 * Thin divider placed between two bar buttons; the padding offsets it slightly downward.
	 */
	private View createSeparator(Context context) {
		ImageView img = new ImageView(context);
		img.setPadding(0, UiUtil.scaleIntToPixels(6), 0, UiUtil.scaleIntToPixels(1));
		img.setImageResource(R.drawable.divider_thin);
		img.setId(R.id.workerListControllerImageSeparator);
		return img;
	}

	/**
	 * Builds the bar buttons in order: start shift, then start break and end break when breaks are
	 * enabled, then end shift. Each button has a fresh menu id that is stored in the matching
	 * field so that onClick can tell them apart.
	 */
	private ArrayList<TextView> createActionViews(Context context) {
		// The first state set that matches wins, so the empty default set has to come last; if it
		// came first it would match every state and the focused and pressed colours would never
		// show.
		ColorStateList colorStateList = new ColorStateList(new int[][]{
				{android.R.attr.state_focused},
				{android.R.attr.state_pressed},
				new int[]{}
		}, new int[]{
				AndroidColorManager.getInstance().getColor("menubar.item.focussed"),
				AndroidColorManager.getInstance().getColor("menubar.item.pressed"),
				AndroidColorManager.getInstance().getColor("menubar.item.default")
		});
		ArrayList<TextView> views = new ArrayList<>();
		
		TextView choiceTextView = new TextView(context);
		choiceTextView.setGravity(Gravity.CENTER);
		choiceTextView.setPadding(0, UiUtil.scaleIntToPixels(13), 0, UiUtil.scaleIntToPixels(1));
		choiceTextView.setText(TextResources.getInstance().getText("timecardaction.startshift.name"));
		// The id must be set before it is read into startShiftId below; reading it earlier would
		// store the previous id.
		choiceTextView.setId(nextMenuId());
		AndroidFontManager.getInstance().applyToTextView(choiceTextView, "action.text");
		choiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.supervisor_start, 0, 0);
		choiceTextView.setFocusable(true);
		choiceTextView.setClickable(true);
		choiceTextView.setSingleLine();
		choiceTextView.setEllipsize(TextUtils.TruncateAt.END);
		choiceTextView.setTextColor(colorStateList);
		// All buttons share this controller as their click listener, and onClick separates them by
		// id.
		choiceTextView.setOnClickListener(this);
		views.add(choiceTextView);
		startShiftId = choiceTextView.getId();

		// With breaks disabled, only start shift and end shift are returned, giving two buttons
		// instead of four.
		if (breakEnabled) {
			choiceTextView = new TextView(context);
			choiceTextView.setGravity(Gravity.CENTER);
			choiceTextView.setPadding(0, UiUtil.scaleIntToPixels(13), 0, UiUtil.scaleIntToPixels(1));
			choiceTextView.setText(TextResources.getInstance().getText("timecardaction.startbreak.name"));
			AndroidFontManager.getInstance().applyToTextView(choiceTextView, "action.text");
			choiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.supervisor_pause, 0, 0);
			choiceTextView.setFocusable(true);
			choiceTextView.setClickable(true);
			choiceTextView.setTextColor(colorStateList);
			choiceTextView.setId(nextMenuId());
			choiceTextView.setSingleLine();
			choiceTextView.setEllipsize(TextUtils.TruncateAt.END);		
			choiceTextView.setOnClickListener(this);
			views.add(choiceTextView);
			startBreakId = choiceTextView.getId();

			choiceTextView = new TextView(context);
			choiceTextView.setGravity(Gravity.CENTER);
			choiceTextView.setPadding(0, UiUtil.scaleIntToPixels(13), 0, UiUtil.scaleIntToPixels(1));
			choiceTextView.setText(TextResources.getInstance().getText("timecardaction.endbreak.name"));
			AndroidFontManager.getInstance().applyToTextView(choiceTextView,"action.text");
			choiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.supervisor_stop, 0, 0);
			choiceTextView.setFocusable(true);
			choiceTextView.setClickable(true);
			choiceTextView.setSingleLine();
			choiceTextView.setEllipsize(TextUtils.TruncateAt.END);
			choiceTextView.setTextColor(colorStateList);
			choiceTextView.setOnClickListener(this);
			choiceTextView.setId(nextMenuId());
			views.add(choiceTextView);
			endBreakId = choiceTextView.getId();
		}
		

		choiceTextView = new TextView(context);
		choiceTextView.setGravity(Gravity.CENTER);
		choiceTextView.setPadding(0, UiUtil.scaleIntToPixels(13), 0, UiUtil.scaleIntToPixels(1));
		choiceTextView.setText(TextResources.getInstance().getText("timecardaction.endshift.name"));
		AndroidFontManager.getInstance().applyToTextView(choiceTextView, "action.text");
		choiceTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.supervisor_stop, 0, 0);
		choiceTextView.setFocusable(true);
		choiceTextView.setClickable(true);
		choiceTextView.setTextColor(colorStateList);
		choiceTextView.setSingleLine();
		choiceTextView.setEllipsize(TextUtils.TruncateAt.END);
		choiceTextView.setId(nextMenuId());
		choiceTextView.setOnClickListener(this);
		views.add(choiceTextView);
		// Whatever the break setting, end shift is always the last button, so no separator follows
		// it.
		endShiftId = choiceTextView.getId();
		
		return views;
	}

	/**
	 * Single-button dialog that closes on OK or on a touch outside it.
	 */
	private void showMessageDialog(String title, String message) {
		DialogInterface.OnClickListener listener = WorkerListController::dismissDialog; 
		ConfirmDialog dialog = new ConfirmDialog(title, message, "confirm.ok", listener);
		dialog.setFullWidth(true);
		dialog.setDismissOnTouchOutside(true);
		PageNavigator.getInstance().showDialog(dialog);
	}

	private void requestEndBreak() {
		
		// Code 3 is end break, the same code describeAction shows as the end-break description.
		performAction(TimecardActionManager.getInstance().findOrCreateAction(3, "timecardaction.endbreak.name", "timecardaction.endbreak.description"));
		
	}

	private void requestEndShift() {
		// Code 4 is end shift; requestStartShift and requestStartBreak use codes 1 and 2.
		performAction(TimecardActionManager.getInstance().findOrCreateAction(4,"timecardaction.endshift.name", "timecardaction.endshift.description"));
	}

	private LinearLayout createActionBar(Context context) {
		// The setting defaults to true, so breaks are enabled unless a user setting turns them
		// off.
		breakEnabled = app.util.UserSettings.getBoolean("100074", true);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The minimum height is the intrinsic height of the background drawable, so the bar is
		// never shorter than its background image.
		layout.setMinimumHeight(context.getResources().getDrawable(R.drawable.menu_bar_background_inverse,
				null).getIntrinsicHeight());
		layout.setBackgroundResource(R.drawable.menu_bar_background_inverse);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The weights split the width evenly: four buttons at 0.25 each, or two buttons at 0.5
		// each when breaks are off.
		if (breakEnabled){
			params.weight = 0.25f;
		} else {
			params.weight = 0.5f;
		}
		// An explicit iterator is used so that hasNext can tell whether another button follows.
		// With four buttons this adds three separators, and with two buttons it adds one.
		for (Iterator<TextView> iter = createActionViews(context).iterator(); iter.hasNext();) {
			TextView view = iter.next();
			layout.addView(view, params);
			if (iter.hasNext()) {
				layout.addView(createSeparator(context));
			}
		}
		return layout;
	}

	/**
	 * Turns a worker's status code into display text; getView reaches it through describeStatus.
	 */
	private String describeAction(int statusId) {
		TextResources txtResources = TextResources.getInstance();
		String parsedText;
		// The status and action codes share one numbering: status 2 (on break) shows the
		// start-break description. Any code not listed falls back to the "unknown" text.
		switch(statusId) {
			case 1:
				parsedText = txtResources.getText("timecardaction.startshift.description");
				break;
			case 2:
				parsedText = txtResources.getText("timecardaction.startbreak.description");
				break;
			case 4:
				parsedText = txtResources.getText("timecardaction.endshift.description"); 
				break;
			case 3:
				parsedText = txtResources.getText("timecardaction.endbreak.description");
				break;
			default:
				parsedText = txtResources.getText("timecards.unknown");
		}
		return parsedText;
	}

	/**
	 * Dismiss the alert.
	 *
	 * @param dialog
	 *            Dialog
	 * @param button
	 *            Button
	 */
	private static void dismissDialog(final DialogInterface dialog, final int button) {
		dialog.dismiss();
	}

	@Override
	public String getEmptyText() {
		// Text shown when the list has no workers.
		return TextResources.getInstance().getText("supervisor.viewStatus.nomessagesitem");
	}

	/**
	 * When reverse is true, a and b are swapped, which flips the sign of the result. For example,
	 * "Ann" against "bob" gives a negative value, so Ann comes first without case sensitivity;
	 * with reverse set, bob comes first.
	 */
	private static int compareByName(boolean reverse, ManagedWorker a, ManagedWorker b){
		if(reverse) {
			ManagedWorker tmp=a;
			a=b;
			b=tmp;
		}
		return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
	}

	/**
	 * Compares the decimal text of the status codes rather than their numeric values. For the
	 * single-digit codes 1 to 4 handled by describeAction, this gives the same order as comparing
	 * the numbers.
	 */
	private static int compareByStatus(boolean reverse, ManagedWorker a, ManagedWorker b){
		if(reverse) {
			ManagedWorker tmp=a;
			a=b;
			b=tmp;
		}
		return String.valueOf(a.getStatusId()).compareTo(String.valueOf(b.getStatusId()));
	}

	/**
	 * Static bridge used by WorkerActionCallback.setStatus to reach this controller's dialog
	 * helper.
	 */
	static void showMessage(WorkerListController controller, String title, String message){
		controller.showMessageDialog(title, message);
	}

	/**
	 * Static bridge used by WorkerAdapter.getView to turn a status code into text.
	 */
	static String describeStatus(WorkerListController controller, int statusId) {
		return controller.describeAction(statusId);
	}

	/**
	 * Submit handler of the confirmation dialog. Any exception from the submission is logged and
	 * the log entries are flushed at once; the user then sees a generic error dialog instead of
	 * the failure propagating.
	 */
	private void submitTimeCard(final ManagedTimecardTask task, final DialogInterface dialog, final int button) {
		try  {
			ServiceManager.getInstance().getUiProvider().submit(task);
		} catch (Exception e) {
			LOG.errorWithThrowable("WorkerListController", "Error while submitting the timecard event..", e);
			Logger.flushEntries(true);
			showMessageDialog("error.title", TextResources.getInstance().getText("dd.error.unknown"));
		}
	}

	private static void cancelDialog(final DialogInterface dialog, final int button) {
		dialog.dismiss();
	}

	/**
	 * Shared path for all four bar buttons. It builds a task whose callback carries the action,
	 * asks the task which workers the action's id applies to, and only offers the confirmation
	 * dialog when at least one worker fits.
	 */
	private void performAction(TimecardAction timecardAction) {
		if (LOG.isLevelEnabled(2))
			LOG.debug("WorkerListController","About to perform TimeCardAction - ActionId [" + timecardAction.getId() + "]");
		ServiceManager.getInstance().getStateProvider().beep(-2);
		// The callback holds the same action, so onExisting can use its name as the form title and
		// onComplete can use its id for notifications.
		final ManagedTimecardTask task = new ManagedTimecardTask(timecardAction, new WorkerActionCallback(
				timecardAction));
		SortableList workersForAction = task.fetchWorkersForAction(timecardAction.getId());
		if (workersForAction.size() > 0) {
			// ask for confirmation, listing the workers the action applies to
			DialogInterface.OnClickListener submit = (DialogInterface dialog, int button) ->  submitTimeCard(task, dialog, button);
			// Cancel only closes the dialog, so nothing is submitted.
			DialogInterface.OnClickListener cancel = WorkerListController::cancelDialog;
			StringBuilder message = new StringBuilder().append(timecardAction.getName())
				 .append(" ")
				 .append(TextResources.getInstance().getText("supervisor.alert.perform.action"))
				 .append("\n\n");
				// Workers are listed one per line and numbered from 1. For two workers the message
				// ends with "1) <first name>" and "2) <second name>" on separate lines.
				for (int i = 0; i < workersForAction.size(); i++) {
					ManagedWorker worker = (ManagedWorker) workersForAction.get(i);
					message.append(i+1).append(") ").append(worker.getDisplayName()).append("\n");
				}								
			ConfirmDialog dialog = new ConfirmDialog("confirm.title", message.toString(),
				"confirm.ok", "confirm.cancel", submit, cancel);
			PageNavigator.getInstance().showDialog(dialog);
		} else {
			LOG.debug("WorkerListController", "NO Workers found suitable for ActionId [" + timecardAction.getId()
					+ "] NOT APPLYING ANY ACTION ... ");
			showMessageDialog("error.title",TextResources.getInstance().getText(
							"supervisor.alert.nosuitableworkers"));
		}
	}

	private void requestStartBreak() {
		performAction( TimecardActionManager.getInstance().findOrCreateAction(2, "timecardaction.startbreak.name", "timecardaction.startbreak.description"));
	}
	
	private void requestStartShift() {
		performAction(TimecardActionManager.getInstance().findOrCreateAction(1, "timecardaction.startshift.name", "timecardaction.startshift.description"));
	}

	/**
	 * Receives the progress of one submitted timecard task and turns each event into navigation or
	 * a dialog. An inner class, so setStatus can pass its enclosing controller to showMessage.
	 */
	protected class WorkerActionCallback implements TimecardActionTask.TimecardActionListener {

		final TimecardAction action;

		public WorkerActionCallback(TimecardAction action) {
			this.action = action;
		}

		private static void dismissDialog(final DialogInterface dialog, final int button) {
			dialog.dismiss();
		}

		@Override
		public void onFailure() {
			// Error dialog that is scrollable and carries an error icon; the OK button only
			// dismisses it.
			DialogInterface.OnClickListener listener = WorkerActionCallback::dismissDialog;
            ConfirmDialog dialog = new ConfirmDialog("error.title", TextResources.getInstance().getText(
            		"error.serverError.message"), "confirm.ok", listener);
            dialog.setScrollable(true);
            dialog.setErrorIcon();
            PageNavigator.getInstance().showDialog(dialog);
		}

		@Override
		public void onExisting(Form form, AbstractFormComponent record) {
			// Pushes a form page, titled with the action's name, for the form and record that the
			// task reports as already existing.
			PageNavigator.getInstance().push(new FormController(form, action.getName(), null, record, true, false));
		}

		@Override
		public void onPrepared(Form form) {
			// Once the form is prepared, the callback navigates back one page.
			PageNavigator.getInstance().back();
		}

		@Override
		public void setStatus(String status) {
			// Status text from the task is shown in an info dialog on the enclosing controller.
			WorkerListController.showMessage(WorkerListController.this,"info.title", status);
		}

		@Override
		public void onComplete() {
		// The timecard status change is announced with the action's id, and then the current page
		// is refreshed to show the new statuses.
		new NotificationSettingsController(NativeActivity.instance).notifyTimecardStatusChanged(action.getId());
			PageNavigator.getInstance().refresh();
		}
	}

	@Override
	public String getKey() {
		// The localized page title also serves as the key; onClick appends ".sort.option" to it to
		// form the sort setting's name.
		return TextResources.getInstance().getText("supervisor.viewStatus.title");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
	protected View createHeaderView(Context context) {
        // No bar is built before the adapter exists, while it has no workers, or when the hide
        // setting is on; the setting defaults to false, so the bar shows otherwise.
        if (adapter == null || adapter.isEmpty() || app.util.UserSettings.getBoolean("hide.supervisor.start.end.all", false)){
            return null;
        } else {
            return createActionBar(context);
        }
	}

    @Override
	public void onPause() {
		super.onPause();
		// Leaving the page cancels notification 7.
		NotificationHelper.cancel(7);
	}

	/**
	 * Sort taps save the chosen option's index under getKey() + ".sort.option", the key
	 * restoreSortState reads, before applying it.
	 */
	@Override
	public void onClick(View v) {
		// Stays null for the four bar buttons, so a sort is only applied after a sort option was
		// tapped.
		TabItem selected = null;
		if(v.getId()==sortByNameOption.getId()){
			app.util.UserSettings.setLong(getKey() + ".sort.option", sortByNameOption.getKey());
			selected = sortByNameOption;
		}
		else if(v.getId()==sortByStatusOption.getId()){
			app.util.UserSettings.setLong(getKey() + ".sort.option", sortByStatusOption.getKey());
			selected = sortByStatusOption;
		} else if (v.getId() == startShiftId) {
			requestStartShift();
		} else if (v.getId() == startBreakId) {
			requestStartBreak();
		} else if (v.getId() == endBreakId) {
			requestEndBreak();
		} else if (v.getId() == endShiftId) {
			requestEndShift();
		} else{
			LOG.info("WorkerListController", "Something else was clicked ...");
		}
		// Sorting runs after the choice has been saved, so the stored setting and the visible
		// order agree.
		if(selected!=null) {
			selectSortOption(selected.getKey());
		}
	}

	/**
	 * When a supervisor's subordinate is clicked, opens the timesheet of that worker.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// The position indexes the adapter directly, and the item there is opened in a new
		// timesheet page.
		PageNavigator.getInstance().push(new TimesheetController((ManagedWorker)adapter.getItem(pos)));
	}

	@Override
	public ArrayAdapter createAdapter(Context context) {
		// query the supervisor's workers
		SortableList records = ServiceManager.getInstance().getPollingService().queryAll(ManagedWorker.SCHEMA);
		if (records != null) {
			if (LOG.isLevelEnabled(2))
				LOG.debug("WorkerListController", "Number of workers for supervisor is [" + records.size() + "]");

			// Loops only to log each worker's name, id and status code when that log level is on.
			for (Object o : records) {
				ManagedWorker worker = (ManagedWorker) o;
				if (LOG.isLevelEnabled(2))
					LOG.debug("WorkerListController", " Worker name [" + worker.getDisplayName() + "] and WorkerId [" + worker.getId() + " and Worker StatusId [" + worker.getStatusId() + "]");
			}

		} else {
			LOG.info("WorkerListController","No Workers....haha");
		}

		// If in case Adapter is already available, clear it and load it with new data
		if (adapter != null) {
			LOG.info("WorkerListController", "Clearing adapter....");
			// The old adapter is emptied first, so an empty new query does not leave stale rows.
			adapter.clear();
		}
		if (records != null && records.size() > 0) {
			// A non-empty result always gets a fresh adapter, which replaces the cleared one.
			adapter = new WorkerAdapter(context, records);
			// The saved sort option orders the list from the start, as on the other list screens.
			applySort(selected, adapter, descending);
		} else if (adapter == null) {
			LOG.info("WorkerListController", "Adapter is null - Creating a new adapter....");
			adapter = new WorkerAdapter(context, new ArrayList());
		}
		return adapter;
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult sr) {
		// A refresh happens only when timecards or the language changed; other sync results leave
		// the page as it is.
		if (sr.isTimeCardsChanged() || sr.isLanguageChanged()){
			PageNavigator.getInstance().refresh();
		}
	}

	/**
	 * Returns the comparator for the given sort option, or null if the option is unknown.
	 */
	@Override
	public Comparator<? extends Record> createComparator(TabItem option, boolean dir) {
		// Options are matched by label, ignoring case, and dir is passed on as the reverse flag of
		// the chosen comparison.
		if (option == null)
			return null;
		else if (option.getLabel().equalsIgnoreCase(sortByNameOption.getLabel())) {
			return (Comparator<ManagedWorker>) (a, b) -> WorkerListController.compareByName(dir, a, b);
		}else if (option.getLabel().equalsIgnoreCase(sortByStatusOption.getLabel())) {
			return (Comparator<ManagedWorker>) (a, b) -> WorkerListController.compareByStatus(dir, a, b);
		}
		return null;
	}

	/**
	 * Custom adapter to depict worker information into the list
	 */
	class WorkerAdapter extends ArrayAdapter<ManagedWorker> {

		/**
		 * Ids for the name text, the details table and its rows. The layout rules and the refill
		 * step at the end of getView look up views by these ids.
		 */
		final int workerIconId = 10;
		final int nameViewId = 15;
		final int detailsTableId = 19;

		final int statusRowId = 20;
		final int statusTextId = 21;
		final int scheduleRowId = 24;
		final int scheduleTextId = 25;
		final int statusIconId = 30;
		final int scheduleIconId = 35;

		public WorkerAdapter(Context context, ArrayList<ManagedWorker> values) {
			super(context, android.R.layout.simple_list_item_1, values);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			RelativeLayout rowLayout;
			// reuse view
			if (convertView != null) {
				rowLayout = (RelativeLayout) convertView;
			} else { // just create a new one to use.
				StateListDrawable stateList = new StateListDrawable();
				// Selector background: the standard list selector for the selected and pressed
				// states, and the app's list background otherwise.
				stateList.addState(new int[] {android.R.attr.state_selected},
						NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background, null));// selected
				stateList.addState(new int[] {android.R.attr.state_pressed}, 
						NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background, null));// pressed
				stateList.addState(new int[]{0}, 
						NativeActivity.instance.getResources().getDrawable(R.drawable.list_background, null));// default
				rowLayout = new RelativeLayout(context);
				// The minimum height is the height of the list background drawable, so rows never
				// shrink below it.
				rowLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background,
						null).getIntrinsicHeight());
				rowLayout.setBackground(stateList);

				ImageView workerIconView = new ImageView(context);
				// The id must be set before the name's RIGHT_OF rule below refers to it.
				workerIconView.setId(workerIconId);
				final int initialPadLeftRight = Dimens.initialPad;
				final int halfPadLeftRight = Dimens.halfPad;
				workerIconView.setPadding(initialPadLeftRight, initialPadLeftRight, halfPadLeftRight, 0);
				workerIconView.setImageResource(R.drawable.worker);
                rowLayout.addView(workerIconView);

				TextView workerNameView = new TextView(context);
				workerNameView.setSingleLine(true);
				AndroidFontManager.getInstance().applyToTextView(workerNameView, "inputfield.label");
				workerNameView.setEllipsize(TextUtils.TruncateAt.END);
				workerNameView.setPadding(initialPadLeftRight, initialPadLeftRight, halfPadLeftRight, 0);
				workerNameView.setId(nameViewId);
				TableLayout workerDetailsView = new TableLayout(context);
				// The id must be set before the name's LEFT_OF rule refers to it.
				workerDetailsView.setId(detailsTableId);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


				params.addRule(RelativeLayout.CENTER_VERTICAL);
				// The details table sits at the right edge, centred vertically in the row.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


				rowLayout.addView(workerDetailsView, params);
				params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The name fills the space between the icon and the details table, aligned to the
				// top, and ellipsizes when it runs out of room.
				params.addRule(RelativeLayout.RIGHT_OF, workerIconView.getId());
				params.addRule(RelativeLayout.LEFT_OF, workerDetailsView.getId());
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rowLayout.addView(workerNameView, params);

				// status row
				float maxWidth = AndroidFontManager.getInstance().measureTextWidth("88 xxxxxxx xxx", "joblist.subitem.text");
				int minimumWidthOfIcon = UiUtil.scaleIntToPixels(23);

				TableRow currentStatusView = new TableRow(context);
				currentStatusView.setId(statusRowId);
				ImageView statusIconView = new ImageView(context);
				statusIconView.setImageResource(R.drawable.jobs_status);
				statusIconView.setId(statusIconId);
				final int finalPadRight = Dimens.finalPad;
				final int allAround = Dimens.allAroundPad;

				statusIconView.setPadding(allAround, allAround, finalPadRight, allAround);	
				statusIconView.setMinimumWidth(minimumWidthOfIcon);
				statusIconView.setScaleType(ScaleType.CENTER);
				TextView statusView = new TextView(context);
				statusView.setPadding(initialPadLeftRight, initialPadLeftRight - 1, halfPadLeftRight, 0);
				statusView.setId(statusTextId);				
				statusView.setGravity(Gravity.END);
				AndroidFontManager.getInstance().applyToTextView(statusView, "joblist.subitem.text");
				statusView.setTextColor(AndroidColorManager.getInstance().getColor("joblist.subitem.text"));
				statusView.setMaxWidth(UiUtil.scaleToPixels(maxWidth));
				statusView.setSingleLine();				
				statusView.setEllipsize(TextUtils.TruncateAt.END);
				currentStatusView.addView(statusView);
				// The text is added before the icon, so in each table row the icon sits to the
				// right of its text.
				currentStatusView.addView(statusIconView);
				workerDetailsView.addView(currentStatusView);

				// next shift row
				TableRow nextShiftView = new TableRow(context);
				nextShiftView.setId(scheduleRowId);
				ImageView scheduleIconView = new ImageView(context);
				scheduleIconView.setImageResource(R.drawable.jobs_schedule);
				scheduleIconView.setId(scheduleIconId);
				// Same as above
				scheduleIconView.setPadding(allAround, allAround, finalPadRight, allAround);
				scheduleIconView.setMinimumWidth(minimumWidthOfIcon);
				scheduleIconView.setScaleType(ScaleType.CENTER);
				TextView nextShiftTextView = new TextView(context);
				nextShiftTextView.setPadding(initialPadLeftRight, finalPadRight, halfPadLeftRight, 0);
				nextShiftTextView.setId(scheduleTextId);
				nextShiftTextView.setGravity(Gravity.END);
				AndroidFontManager.getInstance().applyToTextView(nextShiftTextView, "joblist.subitem.text");
				nextShiftTextView.setTextColor(AndroidColorManager.getInstance().getColor("joblist.subitem.text"));
				nextShiftTextView.setMaxWidth(UiUtil.scaleToPixels(maxWidth));
				nextShiftTextView.setSingleLine();
				nextShiftTextView.setEllipsize(TextUtils.TruncateAt.END);
				nextShiftView.addView(nextShiftTextView);
				nextShiftView.addView(scheduleIconView);
				workerDetailsView.addView(nextShiftView);

			}

			// From here on every row, new or recycled, gets the name, status text and time of the
			// worker at this position.
			ManagedWorker w = getItem(position);
			String workerName = w.getDisplayName();
			int statusId = w.getStatusId();
			String workerStatus = describeStatus(WorkerListController.this, statusId);
			if (LOG.isLevelEnabled(2))
				LOG.debug("WorkerListController", " Adding [" + workerName + "] with Status [" + workerStatus + "] to List.... ");
			String nextScheduledShiftTime;
			// A null timestamp shows the localized unknown text instead of a time.
			if(w.getTimeStamp()!=null) {
				Date workerDate = w.getTimeStamp();
				// The time is relative to the current clock, as from
				// DateUtils.getRelativeTimeSpanString, and is then passed through
				// DateUtil.parseDateString.
				nextScheduledShiftTime = DateUtil.parseDateString(DateUtils.getRelativeTimeSpanString(workerDate.getTime(), System.currentTimeMillis(), 0).toString());
			}
			else{
				nextScheduledShiftTime = TextResources.getInstance().getText("timecards.unknown");
			}
			((TextView)rowLayout.findViewById(nameViewId)).setText(workerName);
			((TextView)rowLayout.findViewById(statusTextId)).setText(workerStatus);
			((TextView)rowLayout.findViewById(scheduleTextId)).setText(nextScheduledShiftTime);
			// The same row layout object is returned whether it was created here or recycled.
			return rowLayout;
		}
	}
}
