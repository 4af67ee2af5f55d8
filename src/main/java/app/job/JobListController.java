/*
 * Shows the list of jobs with a search box, five sort options, a distance column that follows GPS
 * fixes, and a slide-out action strip under the selected row. createAdapter and refreshJobList
 * query Job.searchJobs with the search text, fill a JobListAdapter, sort it with the current
 * option, and then pass the same order to the map fragment as markers; createComparator builds one
 * ordering per option. The selected row is kept in the static selectedIndex and selectedJob, which
 * are shared by every instance, and getView compares each row against them so that
 * JobItemView.bindJob attaches the slide-out strip only to that row. onShow registers the
 * controller for GPS fixes and onHide removes it, and onFix stores each new fix and re-sorts only
 * under the distance option. The source origin decides what a row tap does: pick a job for a trip,
 * pick one for an invoice, or select it in place.
 */
package app.job;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.BaseViewController.Origin;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import app.collect.SortableList;
import app.config.AppConfig;
import app.ui.list.BaseController;
import app.directions.NavigationRequest;
import app.di.ServiceManager;
import app.gps.FixListener;
import app.gps.GpsFix;
import app.location.Address;
import app.location.Location;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.trip.TripSession;
import app.util.DateUtil;
import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UnitConverter;
import app.util.UserSettings;
import persistence.Condition;
import persistence.Record;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class JobListController extends BaseController implements FixListener {
	
	/**
	 * Compared with ISFROM_TRIPS and ISFROM_INVOICE to hide the add button, grey out jobs already
	 * on an invoice, and change what a row tap does.
	 */
	protected BaseViewController.Origin source;
	/**
	 * Records the row most recently selected on a touchscreen device.
	 */
	protected int lastPosition;
	/**
	 * Reads the id of the adapter's item at position i. ArrayAdapter.getItem throws when i is
	 * outside the list, so callers pass positions that the list view reported.
	 */
	private int getJobIdAt(int i) {
	    return ((Job)adapter.getItem(i)).getId();
	}
	
	/**
	 * Static, so it is shared by every instance; each constructor call resets it, and
	 * createAdapter checks that it still matches the job at selectedIndex.
	 */
	protected static Job selectedJob;
	/**
	 * Lets the inner row and adapter classes compare a row position with the selection. The value
	 * -1 means nothing is selected, so no row position can match it.
	 */
	private static int getSelectedPosition() {
		return selectedIndex;
	}
	
	private static int selectedIndex;
	/**
	 * Most recent GPS fix. The constructor seeds it with the last known fix and onFix replaces it;
	 * while it is null, every distance reads as unavailable.
	 */
	protected GpsFix locator;
	protected JobMapFragment mapFragment;
	/**
	 * Buffer that is reused by onClick: it is cleared on every click and refilled in adapter order
	 * before being handed to the map.
	 */
	protected SortableList<Job> selectedJobs;
	
	/**
	 * Trimmed search text. It starts empty, so the first createAdapter lists every job, and it is
	 * written back into the search box whenever the header is rebuilt.
	 */
	protected String searchText = "";
	
	/**
	 * Non-null only for the split-screen constructor. In that case the search header is not built
	 * here, and refreshJobList updates the owner's map fragment rather than this one.
	 */
	private JobsSplitScreen owner;
	/**
	 * The split-screen owner shows the title, the search header and the sort menu itself, so the
	 * list leaves out its own header and menu, and createHeaderView then returns no search header.
	 */
	public JobListController(JobsSplitScreen owner)
	{
		// Delegating first means the sort options, the saved sort state and the GPS fix are
		// already set up before the header and menu flags change.
		this();
		this.owner = owner;
		setHeaderDisabled(true);
		setMenuDisabled(true);
	}
	
	public JobListController() {
		super("JobListController");
		setMenuDisabled(false);
		
		// Java runs the TabItem field initializers before this constructor body, so all five
		// options already exist when they are registered here, in the same 0 to 4 order as their
		// first argument.
		addOption(sortNameOption);
		addOption(sortDistanceOption);
		addOption(sortScheduleOption);
		addOption(sortStatusOption);
		addOption(sortPriorityOption);
		
		restoreSortState();
		// Seeding the fix here lets distances appear before the first onFix callback arrives.
		locator = ServiceManager.getInstance().getGpsPollingService().getLastFix();
		
		// Clears any selection left behind by an earlier instance, because the selection fields
		// are static.
		selectedIndex = -1;
		selectedJob = null;
		selectedJobs = new SortableList<Job>();
	}
	
	/**
	 * Options created with two label and icon pairs, such as name, distance and priority, carry a
	 * separate descending form; schedule and status carry only one.
	 */
	private TabItem sortNameOption = new TabItem(0, nextMenuId(), "jobs.sort.name", R.drawable.menu_sort_az,
			"jobs.sort.name", R.drawable.menu_sort_za);
	
	private TabItem sortDistanceOption = new TabItem(1, nextMenuId(), "jobs.sort.distance.asc", R.drawable.menu_distance,
			"jobs.sort.distance.desc", R.drawable.menu_distance);
	
	private TabItem sortScheduleOption = new TabItem(2, nextMenuId(), "jobs.sort.schedule", R.drawable.menu_schedule);
	
	private TabItem sortStatusOption = new TabItem(3, nextMenuId(), "jobs.sort.status", R.drawable.menu_status);
	
	private TabItem sortPriorityOption = new TabItem(4, nextMenuId(), "jobs.sort.priority", R.drawable.menu_highpriority, 
			"jobs.sort.priority", R.drawable.menu_lowpriority);
	
	/**
	 * A single field shared by all rows. Each createSlideOutMenu call overwrites it, and its click
	 * handler passes it as the view that gets focus back after the error dialog.
	 */
	private TextView tripButton;
	
	/**
	 * Static entry point that the search box's text watcher uses to refresh the given instance.
	 */
	static void updateSearchFilter(JobListController instance, String text)
	{
		instance.refreshJobList(text);
	}
	
	/**
	 * Clears the selection, because row positions change once the list is filtered again. It then
	 * queries, refills and sorts the adapter, and sends the sorted result to the owner's map.
	 */
	private void refreshJobList(String text)
	{
		selectedIndex = -1;
		selectedJob = null;
		// searchJobs matches the plain text, so nothing is escaped.
		SortableList<Job> jobs = Job.searchJobs(text);
		// Picks the empty-list text from the trimmed length. For example, "  " trims to length 0
		// and gives "jobs.list.nojobsitem", while "ab" gives "jobs.list.nojobsfound".
		setEmptyText(TextResources.getInstance().getText(TextUtils.getTrimmedLength(text) > 0 ? "jobs.list.nojobsfound" : "jobs.list.nojobsitem"));
		if (adapter != null)
		{
			adapter.clear();
			adapter.addAll(jobs);
			listView.setVisibility(adapter.getCount() != 0 ? View.VISIBLE : View.GONE);
			// Sorting before notifyDataSetChanged means the single redraw already shows the final
			// order.
			applySort(selected, adapter, descending);
			adapter.notifyDataSetChanged();
		}
		
		// Reuses the query list to hold the adapter's sorted order for the map. When adapter is
		// null, the loop adds nothing and the map receives an empty list.
		jobs.clear();
		for(int i = 0; adapter != null && i < adapter.getCount(); i++)
			jobs.add((Job)adapter.getItem(i));
		if(owner != null && owner.mapFragment != null && JobsSplitScreen.isJobMapEnabled())
			owner.mapFragment.updateMarkers(jobs);
		
	}
	
	/**
	 * Looks for open trips (END_TIME missing) that also came from auto-detection. If no trip is
	 * started or no such trip exists, it stores jobId as the trip's job and goes back; onBack
	 * passes -1 here. Otherwise it goes back and shows a dialog whose OK button goes back again
	 * and opens the first matching trip.
	 */
	private void startTripForJob(int jobId)
	{
		Condition condition = new Condition("END_TIME", 1, Condition.MISSING);
    	Condition condition2 = new Condition("EVENT_SOURCE", 1, Integer.valueOf(MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()));
    	// Combines the missing END_TIME condition with the auto-detect event source condition into
    	// one filter for the query.
    	Condition filter = new Condition(condition, 7, condition2);
    	final SortableList<MileageTrip> trips = (SortableList<MileageTrip>)ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, filter);
        
		if(!app.trip.TripSession.isTripStarted() || trips.size() <= 0)
		{
			UserSettings.setLong("mileage.trip.job.id", jobId);
			PageNavigator.getInstance().back();
		}
		else
		{
			// Going back before the dialog is shown puts the dialog over the previous page. The OK
			// handler then goes back once more before pushing the trip page.
			PageNavigator.getInstance().back();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PageNavigator.getInstance().back();
							// trips is non-empty here, because this branch is reached only when
							// trips.size() > 0.
							PageNavigator.getInstance().push(new TripController(trips.get(0).getClientId(), Origin.ISFROM_JOBS));
						}
					};
			ConfirmDialog dialog = new ConfirmDialog("job.list.trip.error.title", TextResources.getInstance().getText("job.list.trip.error.message"),
					"confirm.ok", listener);
			
			dialog.setFullWidth(true);
			dialog.setDismissOnTouchOutside(true);
			PageNavigator.getInstance().showDialog(dialog);
		}
	}
	
	@Override
	public String getEmptyText() {
		// Reads the searchText field, whereas refreshJobList uses the text passed to it. Both
		// decide by trimmed length in the same way.
		return TextResources.getInstance().getText((TextUtils.getTrimmedLength(searchText) > 0 ? "jobs.list.nojobsfound" : "jobs.list.nojobsitem"));
	}
	
	@Override
	protected View createHeaderView(Context context) {
		if(owner != null)
			return null;
		else
			return createSearchHeader(context);
	}

	@Override
	public String getKey() {
		return TextResources.getInstance().getText("jobs.title");
	}

	/**
	 * Returns distance in miles from the current fix. It returns null when the job, its location,
	 * the fix or the address is missing, or when the address has no coordinates. The comparator
	 * and bindJob both treat null as "unavailable".
	 */
	protected Double getJobDistance(Job job){
		
		if(job == null)
			return null;
		
		JobLocation obj = job.getLocation();
		Double distance = null;
		if (obj == null || locator == null || obj.getAddress() == null || !obj.getAddress().hasCoordinates())
			distance = null;
		else
			distance = Double.valueOf(locator.distanceMiles(obj.getAddress().getLatitude(),obj.getAddress().getLongitude()));

		
		return distance;
	}

	/**
	 * Builds the search header and puts the saved search text back into the box. The add button is
	 * hidden when there are no job types or when the list was opened from trips or invoices. It is
	 * disabled when the "device.mjc" setting is on and the stored job count has reached the
	 * MaxJobs limit.
	 */
	public View createSearchHeader(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int resId = R.layout.job_search_layout;
		LinearLayout layout = (LinearLayout)inflater.inflate(resId, null);

		final EditText searchBox = (EditText)layout.findViewById(R.id.et_search);
		
		searchBox.setText(searchText);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Refreshes only when the new text or the previous text is non-blank. For example,
				// typing spaces into an empty box skips the query, while clearing "ab" to ""
				// refreshes to the full list.
				if(TextUtils.getTrimmedLength(s) > 0 || TextUtils.getTrimmedLength(searchText) > 0)
				{
					// The trimmed text is stored before refreshing, so getEmptyText and any
					// rebuilt header see the same value.
					searchText = s.toString().trim();
					updateSearchFilter(JobListController.this, searchText);
				}
				else
					return;

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		final ImageButton btnAdd = (ImageButton)layout.findViewById(R.id.img_btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v != null){
					// Hides the soft keyboard before the create-job page is pushed, so the
					// keyboard does not stay open over it.
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
				}
				PageNavigator.getInstance().push(new CreateJobController());
			}
		});
		
		final persistence.PersistenceService context2 = ServiceManager.getInstance().getPollingService();
		// Only the size of this job type collection is used: zero hides the add button and gates
		// the job limit check.
		final AbstractCollection templistOfNewJobs = context2.queryAll(JobType.JOB_TYPE);
		
		if(templistOfNewJobs.size() == 0 || source == Origin.ISFROM_TRIPS || source == Origin.ISFROM_INVOICE)
			btnAdd.setVisibility(View.GONE);
		
		final int locCount = ServiceManager.getInstance().getPollingService().count(Location.schema, Location.deletedDateField);

		if(UserSettings.getBoolean("device.mjc", false) && templistOfNewJobs.size() > 0){
			// For one build flavor, when no location records exist, the limit check is skipped and
			// the button stays enabled.
			if(AppConfig.flavor.equals("vfm") && locCount <=0){
			}
			else{
				long count = context2.count(Job.JOB_TABLE);	
				// With MaxJobs unset, the limit defaults to 50, so 50 or more stored jobs swap in
				// the disabled image and disable the button.
				int maxJobs = UserSettings.getInt("MaxJobs", 50);
				if(count >= maxJobs){
					btnAdd.setImageResource(R.drawable.job_create_disabled);
					btnAdd.setEnabled(false);
				}
			}


		}
		return layout;
	}
	
	/**
	 * Goes through performItemClick, so the normal onItemClick selection logic runs, using a row
	 * view freshly built by the adapter. It then scrolls smoothly to the row. A null position
	 * throws when it is unboxed.
	 */
	protected void scrollToItem(Integer position)
	{
		listView.performItemClick(listView.getAdapter().getView(position.intValue(), null, null), position.intValue(), listView.getAdapter().getItemId(position.intValue()));
		listView.smoothScrollToPosition(position.intValue());
	}

	@Override
	public View createView(Context context) {
			return super.createView(context);
	}

	@Override
	public void onHide() {
		super.onHide();
		// Removing the callback stops onFix while the page is hidden; onShow installs it again.
		ServiceManager.getInstance().getGpsPollingService().setFixCallback(null);
	}

	@Override
	public void onBack() {
		// Passing -1 through startTripForJob means leaving the page stores no job for a new trip,
		// unless an auto-detected trip is running.
		startTripForJob(-1);
	}
	
	@Override
	public void onShow() {
		super.onShow();
		NotificationHelper.cancel(1);
		ServiceManager.getInstance().getGpsPollingService().setFixCallback(this);
	}

	@Override
	public void onClick(View v) {
		// Every branch below stores the chosen option's key under the localized list title plus
		// ".sort.option", then applies that option.
		BaseController.LOG.debug("ListController", "Clicked view with id : " + v.getId());
		boolean used = false;
		// Emptied on every click, so the map always receives only the adapter's current contents.
		selectedJobs.clear();
		
		if(v.getId() == sortNameOption.getId())
		{
			// Logs an analytics event for the tap before the option is saved and applied.
			FlurryUtil.logEvent("JobsList.SortName.Tap");
			UserSettings.setLong(getKey() + ".sort.option", sortNameOption.getKey());
			selectSortOption(sortNameOption.getKey());
			used = true;
		}
		else if(v.getId() == sortDistanceOption.getId())
		{
			FlurryUtil.logEvent("JobsList.SortDistance.Tap");
			UserSettings.setLong(getKey() + ".sort.option", sortDistanceOption.getKey());
			selectSortOption(sortDistanceOption.getKey());
			used = true;
		}
		else if(v.getId() == sortScheduleOption.getId())
		{
			FlurryUtil.logEvent("JobsList.SortSchedule.Tap");
			UserSettings.setLong(getKey() + ".sort.option", sortScheduleOption.getKey());
			selectSortOption(sortScheduleOption.getKey());
			used = true;
		}
		else if(v.getId() == sortStatusOption.getId())
		{
			FlurryUtil.logEvent("JobsList.SortStatus.Tap");
			UserSettings.setLong(getKey() + ".sort.option", sortStatusOption.getKey());
			selectSortOption(sortStatusOption.getKey());
			used = true;
		}
		else if(v.getId() == sortPriorityOption.getId())
		{
			FlurryUtil.logEvent("JobsList.SortPriority.Tap");
			UserSettings.setLong(getKey() + ".sort.option", sortPriorityOption.getKey());
			selectSortOption(sortPriorityOption.getKey());
			used = true;
		}
		
		// Clears the selection after a re-sort, because the selected position would now point at a
		// different job.
		if(used && selectedIndex > -1)
		{
			selectedIndex = -1;
			selectedJob = null;
		}
		
		// Runs for any click while the map is enabled, not only for sort options, and sends the
		// jobs in adapter order.
		if (JobsSplitScreen.isJobMapEnabled() && mapFragment != null)
		{
			for (int i = 0; i < adapter.getCount(); i++)
				selectedJobs.add((Job)adapter.getItem(i));
			mapFragment.updateMarkers(selectedJobs);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		if(view != null){
			InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
		}
		
		Job job = (Job)adapter.getItem(position);
		final int jobIdAt = getJobIdAt(position);
			
			if(job.isAttachedToInvoice() && source == Origin.ISFROM_INVOICE)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface inf, int which)
					{
						inf.dismiss();
					}
				};
				
				ConfirmDialog errDialog = new ConfirmDialog("error.title",
						TextResources.getInstance().getText("invoices.job.select.error"), "confirm.ok", listener);
				errDialog.setErrorIcon();
				PageNavigator.getInstance().showDialog(errDialog);
			}
			else
			{
				// The default -1 falls into the "<= 0" case below, meaning no job is linked to the
				// invoice yet.
				final int invoiceJobId = UserSettings.getInt("invoice.trip.job.id", -1);
				if(source == Origin.ISFROM_TRIPS)
				{
					startTripForJob(job.getId());
				}
				else if(source == Origin.ISFROM_INVOICE)
				{
					if(invoiceJobId <= 0)
					{
						UserSettings.setLong("invoice.trip.job.id", jobIdAt);
						PageNavigator.getInstance().back();
					}
					else
					{
						if(invoiceJobId != job.getId())
						{
							// Confirming the change stores the new job id and goes back; the
							// second listener only closes the dialog and leaves the stored id as
							// it was.
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface inf, int which)
								{
									UserSettings.setLong("invoice.trip.job.id", jobIdAt);
									PageNavigator.getInstance().back();
								}
							};
							
							DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface inf, int which)
								{
									inf.dismiss();
								}
							};
							
							ConfirmDialog errDialog = new ConfirmDialog("invoices.job.change.title",
									TextResources.getInstance().getText("invoices.job.change.message"), "confirm.yes", "confirm.no",
									listener, listener2);
							errDialog.setErrorIcon();
							PageNavigator.getInstance().showDialog(errDialog);
						}
						else if(invoiceJobId == job.getId())
						{
							PageNavigator.getInstance().back();
						}
					}
				}
				else
				{
					String jobStatus = TextResources.getInstance().getText("jobs.status.new");
					// Compares the localized status texts. A job showing the "new" status is
					// marked viewed and saved, so its row redraws with the updated status.
					if(jobStatus.equals(job.getStatusText()))
					{
						job.setBoolean("IS_VIEWED", true);
						job.save();
						adapter.notifyDataSetChanged();
					}
					
					if(NativeActivity.instance.hasTouchscreen())
					{
						// Tapping the selected row again deselects it.
						if(selectedIndex == position)
						{
							selectedIndex = -1;
							selectedJob = null;
						}
						else
						{
							lastPosition = position;
							selectedIndex = position;
							selectedJob = job;
							FlurryUtil.logEvent("JobsList.Select.Tap");
							// Handles rows near the edges of the screen. For example, with rows 3
							// to 9 visible, a tap on 8, 9 or 3 asks for the row's rectangle to be
							// brought on screen.
							if ((position >= listView.getLastVisiblePosition() - 1) || position == listView.getFirstVisiblePosition())
							{
								if (position == listView.getLastVisiblePosition())
								{
									adapter.notifyDataSetChanged();
									// For the last visible row, the row is placed two row heights
									// above the bottom, so the slide-out strip added below it
									// fits. The early return means marker selection and redraw
									// happen only here.
									listView.setSelectionFromTop(position, listView.getHeight() - (view.getHeight() *2));
									view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
									if (mapFragment != null)
										mapFragment.selectMarker(selectedJob, position);
									return;
								}
								view.requestRectangleOnScreen(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
							}
						}
						
						if (mapFragment != null)
							mapFragment.selectMarker(selectedJob, position);
						adapter.notifyDataSetChanged();
					}
					else
					{
						// Devices without a touchscreen open a separate menu page for the job
						// instead of expanding the row.
						PageNavigator.getInstance().push(new JobContextMenuListController(job));
					}
				}
			}
		
		
	}

	@Override
	public void onFix(GpsFix fix) {
		this.locator = fix;
		
		final com.brasatix.device.ui.MainController provider = ServiceManager.getInstance().getUiProvider();
		provider.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
					if(selected == sortDistanceOption)
						applySort(selected, adapter, descending);
				}
			}
		});

	}

	/**
	 * Row view made of a content layout with fixed child ids. When the row is selected, a
	 * slide-out strip sits below it. The row keeps the job it currently shows, and bindJob
	 * replaces that job when the view is recycled.
	 */
	private class JobItemView extends RelativeLayout
	{
		private Job job;
		private RelativeLayout contentLayout;
		private LinearLayout slideOutMenu;
		
		public JobItemView(Context context, int position) {
			super(context);
			JobListAdapter adapter = (JobListAdapter)JobListController.this.adapter;
			job = (Job)adapter.getItem(position);
			contentLayout = this.createRowLayout();
			// Selected and pressed states use the platform list selector; every other state uses
			// list_background.
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_selected},
					NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			states.addState(new int[] {android.R.attr.state_pressed},
		            NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
			states.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
			this.setBackgroundDrawable(states);
			
			// Binding before the content is added, so the row is attached already filled in, with
			// the strip present if it is the selected row.
			bindJob(position, getSelectedPosition() == position);
			this.addView(contentLayout);
		}
		
		/**
		 * Summary and Actions are always added. Navigation is added when the address formats to
		 * something other than the no-address text or has coordinates, Call when the contact phone
		 * is non-blank, and Trip when both trip settings are on. The strip is wrapped so an entry
		 * animation can play.
		 */
		private LinearLayout createSlideOutMenu()
		{
			LinearLayout slideout = new LinearLayout(getContext());
			slideout.setOrientation(LinearLayout.HORIZONTAL);
			int resourceId = R.drawable.common_orange_layer;
			slideout.setBackgroundResource(resourceId);
			int minHeight = getContext().getResources().getDrawable(resourceId).getIntrinsicHeight();
			slideout.setMinimumHeight(minHeight);
			slideout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			slideout.setLayoutParams(layout);
			// Each button gets weight .25, so the buttons share the strip's width evenly.
			LinearLayout.LayoutParams slideOutViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
	                .25f);
			
			TextView slideoutSummary = new TextView(getContext());
			
			slideoutSummary.setText(TextResources.getInstance().getText("jobs.list.summary"));
		
			int iconId = R.drawable.slidout_job_summary;
			slideoutSummary.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
			slideoutSummary.setPadding(0, com.brasatix.device.ui.Dimens.paddingTop, 0, 0);
			slideoutSummary.setGravity(Gravity.CENTER);
			AndroidFontManager.getInstance().applyToTextView(slideoutSummary, "joblist.slidout.text");
			slideoutSummary.setTextColor(AndroidColorManager.getInstance().getColor("joblist.slidout.text"));
			slideoutSummary.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlurryUtil.logEvent("JobsList.Summary.Tap");
					// getJob reads the row's job when the button is tapped, so a recycled and
					// rebound row acts on the job it now shows.
					PageNavigator.getInstance().push(new JobSummaryController(getJob(JobItemView.this)));
				}
			});
			slideout.addView(slideoutSummary, slideOutViewLayout);
			slideout.addView(createDivider(getContext()));

			TextView slideoutAction = new TextView(getContext());
			slideoutAction.setText(TextResources.getInstance().getText("jobs.actions"));
			iconId = R.drawable.slidout_job_action;
			slideoutAction.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
			slideoutAction.setPadding(0, com.brasatix.device.ui.Dimens.paddingTop, 0, 0);
			slideoutAction.setGravity(Gravity.CENTER);
			AndroidFontManager.getInstance().applyToTextView(slideoutAction, "joblist.slidout.text");
			slideoutAction.setTextColor(AndroidColorManager.getInstance().getColor("joblist.slidout.text"));
			slideoutAction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FlurryUtil.logEvent("JobsList.Actions.Tap");
					JobActionController.openJobActions(getJob(JobItemView.this), false, source);
				}
			});
			slideout.addView(slideoutAction, slideOutViewLayout);
			
			JobLocation obj = job.getLocation();
			if(obj != null)
			{
				final Address address = obj.getAddress();
				// Navigation needs either a readable address or coordinates; an address with
				// neither gets no button.
				if(address != null && (!address.format(false).equals(TextResources.getInstance().getText("address.noaddress"))
						|| address.hasCoordinates()))
				{
					slideout.addView(createDivider(getContext()));
					TextView slideoutNav = new TextView(getContext());
					slideoutNav.setText(TextResources.getInstance().getText("navigation.title"));
					iconId = R.drawable.slidout_job_marker;
					slideoutNav.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
					slideoutNav.setPadding(0, com.brasatix.device.ui.Dimens.paddingTop, 0, 0);
					slideoutNav.setGravity(Gravity.CENTER);
					AndroidFontManager.getInstance().applyToTextView(slideoutNav, "joblist.slidout.text");
					slideoutNav.setTextColor(AndroidColorManager.getInstance().getColor("joblist.slidout.text"));
					slideoutNav.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							FlurryUtil.logEvent("JobsList.Nav.Tap");
							ServiceManager.getInstance().getDataService().selectHandler().dispatch(new NavigationRequest("", address));
						}
					});
					slideout.addView(slideoutNav, slideOutViewLayout);
				}
				
				// The phone is read from the job's location record. An empty default means no Call
				// button.
				final String contactPhone = obj.getStringOr("CONTACT_PHONE", "");
				if(!StringUtil.isBlank(contactPhone))
				{
					slideout.addView(createDivider(getContext()));
					TextView slideoutCall = new TextView(getContext());
					slideoutCall.setText(TextResources.getInstance().getText("call.title"));
					iconId = R.drawable.slidout_job_call;
					slideoutCall.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
					slideoutCall.setPadding(0, com.brasatix.device.ui.Dimens.paddingTop, 0, 0);
					slideoutCall.setGravity(Gravity.CENTER);
					AndroidFontManager.getInstance().applyToTextView(slideoutCall, "joblist.slidout.text");
					slideoutCall.setTextColor(AndroidColorManager.getInstance().getColor("joblist.slidout.text"));
					slideoutCall.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							FlurryUtil.logEvent("JobsList.Call.tap");
							ServiceManager.getInstance().getStateProvider().placeCall(contactPhone, true);
						}
					});
					slideout.addView(slideoutCall, slideOutViewLayout);
				}
			}
			
			slideout.addView(createDivider(getContext()));
			
			if(UserSettings.getBoolean("show.triplinkjob", false) && UserSettings.getBoolean("show.trip", false))
			{
				tripButton = new TextView(getContext());
				tripButton.setTextColor(AndroidColorManager.getInstance().getColor("joblist.slidout.text"));
				// A trip running for another job shows the start label with a warning color and a
				// disabled icon. A trip running for this job shows the end label. With no trip
				// running, the start label is shown.
				if(TripSession.isTripStarted())
				{
					if(!(job.getId() == UserSettings.getInt("mileage.trip.job.id", -1)))
					{
						tripButton.setText(TextResources.getInstance().getText("jobs.list.trip.start"));
						tripButton.setTextColor(Color.parseColor("#bb5745"));
						tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip_disabled, 0, 0);
					}
					else
					{
						tripButton.setText(TextResources.getInstance().getText("jobs.list.trip.end"));
						tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip, 0, 0);
					}
				}
				else
				{
					tripButton.setText(TextResources.getInstance().getText("jobs.list.trip.start"));
					tripButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_trip, 0, 0);
				}
				tripButton.setPadding(0, com.brasatix.device.ui.Dimens.paddingTop, 0, 0);
				tripButton.setGravity(Gravity.CENTER);
				AndroidFontManager.getInstance().applyToTextView(tripButton, "joblist.slidout.text");
				tripButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//open or start a trip unless a trip for another job is running
						if(!TripSession.isTripStarted() || UserSettings.getInt("mileage.trip.job.id", -1) == getJob(JobItemView.this).getId())
						{
							FlurryUtil.logEvent("Trips.Tap");
							final persistence.PersistenceService context = ServiceManager.getInstance().getPollingService();
							// Unlike startTripForJob, this query matches any open trip, whatever
							// its event source.
							Condition condition = new Condition("END_TIME", 1, Condition.MISSING);
							final SortableList<MileageTrip> trips = (SortableList<MileageTrip>)context.queryAll(MileageTrip.tripTable, condition);
							if(trips.size() > 0)
							{
								PageNavigator.getInstance().push(new TripController(trips.get(0).getClientId(), Origin.ISFROM_JOBS));
							}
							else
							{
								// The job id is stored before the new trip page is pushed, so that
								// page starts with this job stored as the trip's job.
								UserSettings.setLong("mileage.trip.job.id", getJob(JobItemView.this).getId());
								PageNavigator.getInstance().push(new TripController(true));
							}
						}
						else
						{
							showErrorAndFocus(JobItemView.this, TextResources.getInstance().getText("job.list.trip.error.message"), tripButton);
						}
					}
				});
				slideout.addView(tripButton, slideOutViewLayout);
			}
			
			LinearLayout wrapper = new LinearLayout(getContext());
			wrapper.addView(slideout);
			// A layout animation applies to a group's children, which is why the strip is placed
			// inside a wrapper.
			wrapper.setLayoutAnimation(createEntryAnimation());
			return wrapper;
		}
		
		private void showErrorAndFocus(JobItemView instance, String message, View focus)
		{
			instance.showErrorDialog(message, focus);
		}
		
		private Job getJob(JobItemView instance)
		{
			return instance.job;
		}
		
		/**
		 * The ids set here (1, 2, 3, 3333, 4, 20 to 42 and 1111) are the ones bindJob and getView
		 * look up. Changing any of them breaks those lookups.
		 */
		private RelativeLayout createRowLayout()
		{
			Context context = getContext();
			RelativeLayout layout = new RelativeLayout(context);
			int minHeight = context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight();
			layout.setMinimumHeight(minHeight);
			
			
			//left part: job icon
			ImageView icon = new ImageView(context);
			icon.setId(1);
			icon.setPadding(com.brasatix.device.ui.Dimens.paddingLeft,com.brasatix.device.ui.Dimens.paddingTop, com.brasatix.device.ui.Dimens.textPadding, 0);
			icon.setImageResource(R.drawable.jobs_icon);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			layout.addView(icon, params);
			
			//left core part: TextView, Line1
			TextView line1 = new TextView(context);
			
			line1.setId(2);
			line1.setPadding(com.brasatix.device.ui.Dimens.textPadding, 0, com.brasatix.device.ui.Dimens.textPadding, 0);
			AndroidFontManager.getInstance().applyToTextView(line1, "joblist.item.title");
			line1.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.title"));
			line1.setMaxLines(1);
			line1.setSingleLine();
			line1.setEllipsize(TruncateAt.END);
			
			//left bottom part: TextView, Line2
			TextView line2 = new TextView(context);
			line2.setId(3);
			line2.setPadding(com.brasatix.device.ui.Dimens.textPadding, 0,com.brasatix.device.ui.Dimens.textPadding, 0);
			AndroidFontManager.getInstance().applyToTextView(line2, "joblist.item.text");
			line2.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.text"));
			line2.setMaxLines(1);
			line2.setSingleLine();
			line2.setEllipsize(TruncateAt.END);
			
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(line1);
			ll.addView(line2);
			
			TextView text3 = new TextView(context);
			text3.setId(3333);
			text3.setPadding(com.brasatix.device.ui.Dimens.textPadding, 0,com.brasatix.device.ui.Dimens.textPadding, 0);
			AndroidFontManager.getInstance().applyToTextView(text3, "joblist.item.text");
			text3.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.text"));
			text3.setMaxLines(1);
			text3.setSingleLine();
			text3.setEllipsize(TruncateAt.END);
			// Hidden by default; getView shows it only on the row whose job has the running trip.
			text3.setVisibility(View.GONE);
			text3.setText(TextResources.getInstance().getText("jobs.list.trip.progress"));
			ll.addView(text3);
			
			TableLayout table = new TableLayout(context);
			table.setId(4);
			RelativeLayout.LayoutParams lpLeftCore = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			// The text column sits between the icon on the left and the status table on the right.
			lpLeftCore.addRule(RelativeLayout.LEFT_OF, table.getId());
			lpLeftCore.addRule(RelativeLayout.RIGHT_OF, icon.getId());
			layout.addView(ll, lpLeftCore);
			
			RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lpRight.addRule(RelativeLayout.CENTER_VERTICAL);
			lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(table, lpRight);
			
			// The width of this sample text in the subitem font caps each value column, so long
			// values are ellipsized rather than pushing the icons aside.
			float subitemTextWidth = AndroidFontManager.getInstance().measureTextWidth("88 xxxxxxx xxx", "joblist.subitem.text");
			int iconWidth = UiUtil.scaleIntToPixels(23);
			
			TableRow tblRow = new TableRow(context);
			tblRow.setId(20);
			ImageView smLeft = new ImageView(context);
			smLeft.setId(21);
			smLeft.setPadding(com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPaddingRight, com.brasatix.device.ui.Dimens.iconPadding);
			smLeft.setMinimumWidth(iconWidth);
			smLeft.setScaleType(ImageView.ScaleType.CENTER);
			smLeft.setImageResource(R.drawable.common_distance);
			
			TextView smRight = new TextView(context);
			smRight.setId(22);
			smRight.setGravity(Gravity.RIGHT);
			AndroidFontManager.getInstance().applyToTextView(smRight, "joblist.subitem.text");
			smRight.setTextColor(AndroidColorManager.getInstance().getColor("joblist.subitem.text"));
			smRight.setMaxWidth(UiUtil.scaleToPixels(subitemTextWidth));
			smRight.setSingleLine();
			smRight.setEllipsize(TruncateAt.END);
			// The text is added before the icon, so the icon ends up at the right end of each
			// table row.
			tblRow.addView(smRight);
			tblRow.addView(smLeft);
			table.addView(tblRow);
			
			tblRow = new TableRow(context);
			tblRow.setId(30);
			smLeft = new ImageView(context);
			smLeft.setId(31);
			smLeft.setPadding(com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPaddingRight, com.brasatix.device.ui.Dimens.iconPadding);
			smLeft.setMinimumWidth(iconWidth);
			smLeft.setScaleType(ImageView.ScaleType.CENTER);
			smLeft.setImageResource(R.drawable.jobs_schedule);
			
			smRight = new TextView(context);
			smRight.setId(32);
			smRight.setGravity(Gravity.RIGHT);
			AndroidFontManager.getInstance().applyToTextView(smRight, "joblist.subitem.text");
			smRight.setTextColor(AndroidColorManager.getInstance().getColor("joblist.subitem.text"));
			smRight.setMaxWidth(UiUtil.scaleToPixels(subitemTextWidth));
			smRight.setSingleLine();
			smRight.setEllipsize(TruncateAt.END);
			tblRow.addView(smRight);
			tblRow.addView(smLeft);
			table.addView(tblRow);
			
			tblRow = new TableRow(context);
			tblRow.setId(40);
			smLeft = new ImageView(context);
			smLeft.setId(41);
			smLeft.setPadding(com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPadding, com.brasatix.device.ui.Dimens.iconPaddingRight, com.brasatix.device.ui.Dimens.iconPadding);
			smLeft.setMinimumWidth(iconWidth);
			// This row's icon starts empty; bindJob sets it from the job's status key.
			smLeft.setScaleType(ImageView.ScaleType.CENTER);
			
			smRight = new TextView(context);
			smRight.setId(42);
			smRight.setGravity(Gravity.RIGHT);
			AndroidFontManager.getInstance().applyToTextView(smRight, "joblist.subitem.text");
			smRight.setTextColor(AndroidColorManager.getInstance().getColor("joblist.subitem.text"));
			smRight.setMaxWidth(UiUtil.scaleToPixels(subitemTextWidth));
			smRight.setSingleLine();
			smRight.setEllipsize(TruncateAt.END);
			tblRow.addView(smRight);
			tblRow.addView(smLeft);
			table.addView(tblRow);
			
			// bindJob uses this id in its BELOW rule to place the slide-out strip under the
			// content.
			layout.setId(1111);
			return layout;
		}
		
		private ImageView createDivider(Context context)
		{
			ImageView divider = new ImageView(context);
			divider.setImageResource(R.drawable.common_divider_black);
			divider.setPadding(0, com.brasatix.device.ui.Dimens.dividerPadding, 0, com.brasatix.device.ui.Dimens.dividerPadding);
			return divider;
		}
		
		private void showErrorDialog(String message, final View focus)
		{
			// OK closes the dialog and gives focus back to the view passed in, if there is one.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface inf, int which)
				{
					inf.dismiss();
					if(focus != null)
						focus.requestFocus();
				}
			};
			
			ConfirmDialog errDialog = new ConfirmDialog("job.list.trip.error.title",
					message, "confirm.ok", listener);
			errDialog.setFullWidth(true);
			errDialog.setDismissOnTouchOutside(true);
			
			PageNavigator.getInstance().showDialog(errDialog);
		}
		
		/**
		 * Re-reads the job from the adapter at this position, so recycled views show the right
		 * job. A null item returns before any text is changed.
		 */
		public void bindJob(int position, boolean isSelected)
		{
			JobListAdapter listAdapter = ((JobListAdapter)adapter);
			Job job = (Job)listAdapter.getItem(position);
			this.job = job;
			if(job == null)
				return;
			
			String refNum = job.getDisplayId();
			String desc = job.getString("NAME");
			
			TextView line1 = (TextView)contentLayout.findViewById(2);
			line1.setText(refNum);
			
			AndroidFontManager fontManager = AndroidFontManager.getInstance();
			
			if(refNum.equals(TextResources.getInstance().getText("job.reference.num.not.available")))
				fontManager.applyToTextView(line1, "joblist.item.title.greyed");
			else
				fontManager.applyToTextView(line1, "joblist.item.title");
			
			TextView line2 = (TextView)contentLayout.findViewById(3);
			line2.setText(desc);
			
			TextView s1 = (TextView)contentLayout.findViewById(22);
			Double distance = getJobDistance(job);
			String distText = "";
			if(distance == null)
				distText = TextResources.getInstance().getText("list.unavailable");
			else
			{
				
				// Locale.US keeps '.' as the decimal separator. For example, 2.346 miles rounds
				// half up to "2.3 mi"; with the km setting, the miles are converted first and then
				// rounded to one decimal place.
				DecimalFormat formatter = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
				distText = formatter.format(UiUtil.roundHalfUp(distance.doubleValue(), 1));
				if(UserSettings.getBoolean("distance", false))
					distText = formatter.format(UiUtil.roundHalfUp(UnitConverter.milesToKm(distance.doubleValue()), 1)) + " km";
				else
					distText = distText + " mi";
			}
			
			s1.setText(distText);
			
			TextView s2 = (TextView)contentLayout.findViewById(32);
			Date d = job.getDate("SCHEDULED_START");
			// The relative span string, such as "in 2 hours", is passed through
			// DateUtil.parseDateString before it is shown.
			String scheduled = d == null? TextResources.getInstance().getText("list.unavailable") : 
				DateUtil.parseDateString(android.text.format.DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(), 0).toString());
			s2.setText(scheduled);
			
			ImageView im = (ImageView)contentLayout.findViewById(41);
			String imageId = job.getStatusKey();
			// The status key is used as a drawable name. getIdentifier returns 0 when no drawable
			// matches, which leaves the icon empty.
			int resource = getResources().getIdentifier(imageId, "drawable", NativeActivity.instance.getPackageName());
			im.setImageResource(resource);
			
			TextView s3 = (TextView)contentLayout.findViewById(42);
			String status = job.getStatusText();
			// A job with an actual end time always shows the completed status text, whatever its
			// stored status.
			if(job.getActualEnd() != null)
				status =  TextResources.getInstance().getText("jobs.status.completed");
			s3.setText(status);
			
			if(isSelected)
			{
				// The strip is rebuilt on every bind of the selected row, so it reflects the
				// current trip state, address and settings.
				if(slideOutMenu != null)
				{
					slideOutMenu.setVisibility(View.GONE);
					this.removeView(slideOutMenu);
					slideOutMenu = null;
				}
				//only create the menu when needed
				slideOutMenu = createSlideOutMenu();
				slideOutMenu.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, contentLayout.getId());
				this.addView(slideOutMenu, params);
				
			}
			else
			{
				// A row that is not selected keeps any old strip attached but hidden.
				if(slideOutMenu != null)
					slideOutMenu.setVisibility(View.GONE);
			}
		}
	}
	
	private class JobListAdapter extends ArrayAdapter<Job>
	{
		private JobListAdapter(Context context, ArrayList<Job> list) {
			super(context, android.R.layout.simple_list_item_1, list);
		}
		
		/**
		 * Reuses the convert view when one is given, hiding the trip label and rebinding it. The
		 * label is then shown again only for the running trip's job. Invoiced jobs in invoice mode
		 * get a disabled background. Without a touchscreen, other rows return early and keep the
		 * state-list background.
		 */
		@Override
		public View getView(final int position, View convert, ViewGroup parent) {
			JobItemView view = null;
			if(convert == null)
			{
				view = new JobItemView(getContext(), position);
			}
			else
			{
				view = (JobItemView)convert;
				((TextView)view.findViewById(3333)).setVisibility(View.GONE);
				view.bindJob(position, getSelectedPosition() == position);
			}
			if(UserSettings.getBoolean("show.triplinkjob", false) && UserSettings.getBoolean("show.trip", false))
			{
				// The trip label appears only when both trip settings are on, a trip is started,
				// and this job's id equals the stored trip job id.
				if(TripSession.isTripStarted() && ((Job)adapter.getItem(position)).getId() == UserSettings.getInt("mileage.trip.job.id", -1))
					((TextView)view.findViewById(3333)).setVisibility(View.VISIBLE);
			}
			
			
			Job job = (Job)JobListController.this.adapter.getItem(position);
			view.setTag(job);
			int resId = 0;
			if(job != null)
			{
				if(job.isAttachedToInvoice() && source == Origin.ISFROM_INVOICE)
					resId = NativeActivity.instance.hasTouchscreen() ? R.drawable.list_background_disabled : R.drawable.job_list_disabled_background;
				else if(NativeActivity.instance.hasTouchscreen())
					resId = R.drawable.list_background;
				else
					return view;
			}
			else
			{
				if(NativeActivity.instance.hasTouchscreen())
					resId = R.drawable.list_background;
				else
					return view;
			}
			
			// On touchscreen devices this replaces the state-list background that the row set in
			// its constructor.
			view.setBackgroundResource(resId);
			return view;
		}
	}
	

	@Override
	public ArrayAdapter createAdapter(final Context context) {
		// Same plain search text as refreshJobList, which keeps the initial list and later
		// searches consistent.
		SortableList<Job> jobs = Job.searchJobs(searchText);
		
		if(adapter != null)
			adapter.clear();
		
		if(jobs.size() > 0)
		{
			adapter = new JobListAdapter(context, jobs);
			applySort(selected, adapter, descending);
		}
		else
		{
			if(adapter != null && adapter.getCount() != 0)
				;//do nothing
			else
			{
				selectedIndex = -1;
				selectedJob = null;
				adapter = new JobListAdapter(context, new ArrayList<Job>());
			}
		}
		// Keeps the selection only while the job at selectedIndex still equals selectedJob. Any
		// exception, such as an index past the end of a shorter list, clears it.
		if(selectedIndex >= 0)
		{
			try
			{
				if(!((Job)adapter.getItem(selectedIndex)).equals(selectedJob))
				{
					selectedIndex = -1;
					selectedJob = null;
				}
			}
			catch(Exception e)
			{
				selectedIndex = -1;
				selectedJob = null;
			}
		}
		
		if(mapFragment != null)
		{
			// Replaces the markers with the query result, so the map and the list show the same
			// set of jobs.
			mapFragment.markers.clear();
			mapFragment.markers.addAll(jobs);
		}
		return adapter;
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult result) {
		// Any change to trips, jobs or language refreshes the whole page, which rebuilds the list
		// and its texts.
		if(result.isTripsChanged() || result.isJobsChanged() || result.isLanguageChanged()) {
			PageNavigator.getInstance().refresh();
		}
		
		
	}

	@Override
	public Comparator<? extends Record> createComparator(final TabItem selectedOption,
			final boolean ascending) {

		if(selectedOption == null)
			return null;
		if(selectedOption.getLabel().equalsIgnoreCase(sortNameOption.getLabel()))
		{
			return new Comparator<Job>()
			{
				public int compare(Job object1, Job object2) {
					if(ascending)
					{
						//flip
						Job temp = object2;
						object2 = object1;
						object1 = temp;
					}
					
					String first = object1.getStringOr("NAME", "");
					String second = object2.getStringOr("NAME", "");
					
					return first.compareToIgnoreCase(second);
				}
			};
		}
		else if(selectedOption.getLabel().equalsIgnoreCase(sortDistanceOption.getLabel()))
		{
			return new Comparator<Job>()
			{
				public int compare(Job object1, Job object2) {
					if(ascending)
					{
						//flip
						Job temp = object2;
						object2 = object1;
						object1 = temp;
					}
					// Distances are computed from the current fix on every comparison. After the
					// swap, a null first distance returns -1 when ascending is true and 1
					// otherwise; for example, with ascending false, a job with no coordinates
					// sorts after one that is 2 miles away.
					Double first = getJobDistance(object1);
					Double second = getJobDistance(object2);
					if(first == null && second == null)
						return 0;
					if(first == null)
					{	
						if(ascending)
							return -1;
						else
							return 1;
					}
					if(second == null)
					{
						if(ascending)
							return 1;
						else
							return -1;
					}
					
					return first.compareTo(second);
				}
			};
		}
		else if(selectedOption.getLabel().equalsIgnoreCase(sortScheduleOption.getLabel()))
		{
			return new Comparator<Job>()
			{
				public int compare(Job object1, Job object2) {
					if(ascending)
					{
						//flip
						Job temp = object2;
						object2 = object1;
						object1 = temp;
					}
					
					java.util.Date first = object1.getDate("SCHEDULED_START");
					java.util.Date second = object2.getDate("SCHEDULED_START");
					// The null checks come after the swap, so a missing date goes to the bottom in
					// both directions.
					if(first == null && second == null)
						return 0;
					else if(first == null) //always yield bottom (second)
						return 1;
					else if(second == null) //always yield top (first)
						return -1;
					
					int val = first.compareTo(second);
					return val;
				}
			};
		}
		else if(selectedOption.getLabel().equalsIgnoreCase(sortStatusOption.getLabel()))
		{
			return new Comparator<Job>()
			{
				public int compare(Job object1, Job object2) {
					if(ascending)
					{
						//flip
						Job temp = object2;
						object2 = object1;
						object1 = temp;
					}
					
					String first = object1.getStatusText();
					String second = object2.getStatusText();
					

					return first.compareToIgnoreCase(second);
				}
			};
		}
		else if(selectedOption.getLabel().equalsIgnoreCase(sortPriorityOption.getLabel()))
		{
			return new Comparator<Job>()
			{
				public int compare(Job object1, Job object2) {
					if(ascending)
					{
						//flip
						Job temp = object2;
						object2 = object1;
						object1 = temp;
					}
					
					// Priority ids are compared as text, ignoring case, so their order follows
					// character order rather than any numeric value.
					String first = object1.getPriorityId();
					String second = object2.getPriorityId();
					
					return first.compareToIgnoreCase(second);
				}
			};
		}
		
		return null;
	}
}
