/*
 * Builds and drives the screen for a single Job: a page header, a job header, a ViewFlipper whose
 * first child is the summary view and second the details view, and a menu bar footer. While
 * building clickable rows and menu items, the controller stores ids from nextId() in fields, and
 * onClick compares the tapped view's id against them to open the calendar editor, request
 * navigation, place a call, toggle the flipper, open actions or go to the job list. viewMode
 * records which flipper child is showing, and createView and createMenuItems read it to rebuild a
 * matching screen. Between onResume and onPause the controller is the polling service listener,
 * and onDataChanged leaves the screen once the job is gone.
 */
package app.job;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import app.location.Address;
import app.directions.NavigationRequest;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.di.ServiceManager;
import app.util.DateUtil;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import persistence.PersistenceListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * Controller for managing the ui when viewing job details. It displays the initial ui with the input job
 * details. The user can switch to additional details, open the job actions or go to the job list.
 * 
 */
public class JobSummaryController extends BaseViewController implements View.OnClickListener, PersistenceListener {

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Static Declarations
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private static final Logger LOG = Logger.getLogger("UIInfo");

	/**
	 * Values compared with viewMode; summary pairs with flipper child 0 and details with child 1
	 * because addSummaryView runs before addDetailsView in createView.
	 */
	private final byte summaryMode = 0;
	private final byte detailsMode = 1;

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Variable Declarations
	// //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Title that is updated when switching from summary ui to details ui.
	 */
	PageHeader titleBar;

	/**
	 * Handle to the flipper that has two views one for the summary and one for the details
	 */
	private ViewFlipper flipper;

	/**
	 * The identifier for the section in the scroll view showing the address of the displayed Job
	 */
	private int addressRowId;

	/**
	 * The identifier for the section in the scroll view showing the calendar of the displayed Job
	 */
	private int calendarRowId;

	/**
	 * The identifier for the section in the scroll view showing the contact of the displayed Job
	 */
	private int contactRowId;

	/**
	 * The identifier for the menu item switching between summary and details
	 */
	private int detailsRowId;

	/**
	 * The identifier for the menu item showing the actions of the displayed Job
	 */
	private int actionsRowId;

	/**
	 * The identifier for the menu item showing the job list
	 */
	private int jobsRowId;

	/**
	 * Keeps track of the current view that is enabled for the job details.
	 */
	private byte viewMode;

	/**
	 * Job that is being shown.
	 */
	private Job job;

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Creates a new instance of the controller to manage the ui and events for viewing a job
	 * 
	 * @param _job
	 *            job to show
	 */
	public JobSummaryController(Job _job) {
		super("JobInfoController");

		// Starts in summary mode; viewMode outlives a single view, so a view built later by
		// createView reopens on whichever side was last toggled.
		viewMode = summaryMode;
		job = _job;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// Business Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Add the address information for a job to the passed container
	 * 
	 * @param container
	 *            container to add the address rows to
	 */
	private void addAddressSection(Context context, ViewGroup container, JobLocation jLoc) {

		Address addressObj =  jLoc.getAddress();
				 
		// A row is built only when the address formats to something other than the
		// "address.noaddress" text or carries coordinates, which is the same test onClick applies
		// before dispatching navigation for this row.
		if (addressObj != null && (!addressObj.format(false).equals(TextResources.getInstance().getText("address.noaddress")) || addressObj.hasCoordinates())) {
			// Create the row as a relative layout so we can add a marker icon and an action icon
			RelativeLayout addressRow = new RelativeLayout(context);
			addressRow.setId(nextId());
			addressRow.setFocusable(true);
			addressRow.setClickable(true);
			addressRow.setBackgroundResource(android.R.drawable.list_selector_background);
			addressRow.setPadding(0, Dimens.rowPadding, 0, 0);
			// Recorded so onClick can recognise taps on this row.
			addressRowId = addressRow.getId();
			addressRow.setOnClickListener(this);

			// Create the marker image view
			ImageView markerImg = new ImageView(context);
			markerImg.setId(nextId());
			markerImg.setPadding(Dimens.largePadding, Dimens.padding, Dimens.smallPadding, Dimens.padding);
			markerImg.setImageResource(R.drawable.jobs_marker);
			// The marker is pinned left and the action icon right, and addressLayout is later
			// placed between them with RIGHT_OF and LEFT_OF, which is why both images get ids from
			// nextId() first.
			LayoutParams addrParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addrParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addressRow.addView(markerImg, addrParms);

			// Create the action imageview
			ImageView actionImg = new ImageView(context);
			actionImg.setId(nextId());
			actionImg.setPadding(Dimens.smallPadding, Dimens.padding, Dimens.largePadding, Dimens.padding);
			actionImg.setImageResource(R.drawable.jobs_fire_action);
			addrParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addrParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addrParms.addRule(RelativeLayout.CENTER_VERTICAL);
			addressRow.addView(actionImg, addrParms);

			// Create the address information
			LinearLayout addressLayout = new LinearLayout(context);
			addressLayout.setId(nextId());
			addressLayout.setOrientation(LinearLayout.VERTICAL);
			addressLayout.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.largePadding);

			// Title
			TextView textView = new TextView(context);
			textView.setText(TextResources.getInstance().getText("jobs.summary.address"));
			AndroidFontManager.getInstance().applyToTextView(textView, "jobinfo.item.title");
			textView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.title"));
			addressLayout.addView(textView);

			// Check if we have a address name
			String addressName = jLoc.getLocationName();
			// The location name line appears only when it is non-empty.
			if (!StringUtil.isEmpty(addressName)) {
				textView = new TextView(context);
				textView.setText(addressName);
				AndroidFontManager.getInstance().applyToTextView(textView, "jobinfo.item.text");
				textView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
				addressLayout.addView(textView);
			}

			// Street line
			String addrStr = "";
					
			// Use the formatted address if there is one, else show the coordinates
			if(!addressObj.format(false).equals(TextResources.getInstance().getText("address.noaddress")))	
				addrStr = addressObj.format(true);
			else
				addrStr = TextResources.getInstance().getText("address.lat.lon") + " " + addressObj.getLatitude() + " / " +addressObj.getLongitude();
			
						
			TextView streetLine = new TextView(context);
			// For a real address this is format(true); with only coordinates it becomes, for
			// example, the "address.lat.lon" text followed by " 52.1 / 4.3".
			streetLine.setText(addrStr);
			AndroidFontManager.getInstance().applyToTextView(streetLine, "jobinfo.item.text");
			streetLine.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
			addressLayout.addView(streetLine);

			// Add the address information
			addrParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addrParms.addRule(RelativeLayout.RIGHT_OF, markerImg.getId());
			addrParms.addRule(RelativeLayout.LEFT_OF, actionImg.getId());
			addressRow.addView(addressLayout, addrParms);

			// Add the address row to the container
			container.addView(addressRow);

			// Add a separator
			addSeparator(context, container);
		} else
			LOG.debug("JobSummaryController", "No Address associated with this Job");

	}

	/**
	 * Add the visible attributes of the job to the passed container
	 */
	private void addAttributesSection(Context context, ViewGroup container) {
		// Without attributes nothing is added, not even a separator.
		JobAttributesRequest attributes = job.getAttributes();
		if (attributes == null) {
			LOG.debug("JobSummaryController", "No Attributes associated with this Job");
			return;
		}
		Enumeration attributeEnum = attributes.enumerateAttributes();
		while (attributeEnum.hasMoreElements()) {
			// The separator is added for every attribute, including ones skipped below because of
			// HIDDEN_FLAG.
			addSeparator(context, container);
			JobAttribute attribute = (JobAttribute) attributeEnum.nextElement();
			// Builds the debug string only when LOG.isLevelEnabled(2) holds.
			if (LOG.isLevelEnabled(2)) {
				LOG.debug("JobSummaryController",
						"Adding attribute for Job : " + attribute.getInt("JOB_ID") + ", Name : " + attribute.getName() + ", Value : " + attribute.getValue());
			}
			if (!attribute.getBoolean("HIDDEN_FLAG")) {
				addTextRow(context, container, attribute.getName(), attribute.getValue());
			}
		}
	}

	/**
	 * Add the contact information for a job to the passed container
	 * 
	 * @param container
	 *            container to add the contact rows to
	 */
	private void addContactSection(Context context, ViewGroup container, JobLocation jLoc) {
		String contactName = jLoc.getStringOr("CONTACT_NAME", "");
		String contactPhone = jLoc.getStringOr("CONTACT_PHONE", "");
		// A row needs a non-empty name or phone. It also needs at least one of display.cname and
		// display.cphone, both defaulting to false, so without those settings the section is
		// absent.
		if (contactName != null && contactName.length() > 0 || contactPhone != null && contactPhone.length() > 0) {
			boolean showName = UserSettings.getBoolean("display.cname", false);
			boolean showPhone = UserSettings.getBoolean("display.cphone", false);
			if (!showName && !showPhone) {
				LOG.debug("JobSummaryController", "Pref disabled to show Contact");
				return;
			}
			// Create the row as a relative layout so we can add a contact icon and an action icon
			RelativeLayout contactRow = new RelativeLayout(context);
			contactRow.setId(nextId());
			contactRow.setFocusable(true);
			contactRow.setClickable(true);
			contactRow.setBackgroundResource(android.R.drawable.list_selector_background);
			contactRow.setPadding(0, Dimens.rowPadding, 0, 0);
			// Recorded so onClick can place a call to CONTACT_PHONE when this row is tapped.
			contactRowId = contactRow.getId();
			contactRow.setOnClickListener(this);

			// Create the contact image view
			ImageView contactImg = new ImageView(context);
			contactImg.setId(nextId());
			contactImg.setPadding(Dimens.largePadding, Dimens.padding, Dimens.smallPadding, Dimens.padding);
			contactImg.setImageResource(R.drawable.jobs_contact);
			LayoutParams contactParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contactParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			contactRow.addView(contactImg, contactParms);

			// Create the action imageview
			ImageView actionImg = new ImageView(context);
			actionImg.setId(nextId());
			actionImg.setPadding(Dimens.smallPadding, Dimens.padding, Dimens.largePadding, Dimens.padding);
			actionImg.setImageResource(R.drawable.jobs_fire_action);
			actionImg.setScaleType(ImageView.ScaleType.CENTER);
			contactParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contactParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contactParms.addRule(RelativeLayout.CENTER_VERTICAL);
			contactRow.addView(actionImg, contactParms);

			// Create the contact information
			LinearLayout contactLayout = new LinearLayout(context);
			contactLayout.setId(nextId());
			contactLayout.setOrientation(LinearLayout.VERTICAL);
			contactLayout.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.largePadding);

			// Title
			TextView textView = new TextView(context);
			textView.setText(TextResources.getInstance().getText("jobs.summary.contact"));
			AndroidFontManager.getInstance().applyToTextView(textView, "jobinfo.item.title");
			textView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.title"));
			contactLayout.addView(textView);

			// Each line follows its setting, not its value; for example, name "" with
			// display.cname on and a phone present still adds an empty name line.
			if (showName) {
				TextView nameLine = new TextView(context);
				nameLine.setText(contactName);
				AndroidFontManager.getInstance().applyToTextView(nameLine, "jobinfo.item.text");
				nameLine.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
				contactLayout.addView(nameLine);
			}
			if (showPhone) {
				TextView phoneLine = new TextView(context);
				phoneLine.setText(contactPhone);
				AndroidFontManager.getInstance().applyToTextView(phoneLine, "jobinfo.item.text");
				phoneLine.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
				contactLayout.addView(phoneLine);
			}

			// Add the contact information
			contactParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			contactParms.addRule(RelativeLayout.RIGHT_OF, contactImg.getId());
			contactParms.addRule(RelativeLayout.LEFT_OF, actionImg.getId());
			contactRow.addView(contactLayout, contactParms);

			// Add the contact row to the container
			container.addView(contactRow);

			// Add a separator
			addSeparator(context, container);
		} else
			LOG.debug("JobSummaryController", "No Contact associated with this Job");
	}

	private void addStatusSection(Context context, ViewGroup container) {
		addSeparator(context, container);
		addTextRow(context, container, TextResources.getInstance().getText("jobs.summary.status.current"), job.getStatusText());
	}

	private void addDescriptionSection(Context context, ViewGroup container) {
		addSeparator(context, container);
		// Called only when JOB_DESCRIPTION is not blank (see addSummaryView), so the row always
		// has a value.
		addTextRow(context, container, TextResources.getInstance().getText("jobs.summary.description"), job.getString("JOB_DESCRIPTION"));
	}

	/**
	 * Add the header with the job title and, if present, the job name
	 */
	private void addHeader(Context context, ViewGroup container) {
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setId(nextId());
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setBackgroundResource(R.drawable.jobs_description_background);

		TextView titleView = new TextView(context);
		titleView.setPadding(Dimens.padding, Dimens.titlePadding, Dimens.padding, 0);
		AndroidFontManager.getInstance().applyToTextView(titleView, "page.title");
		titleView.setTextColor(AndroidColorManager.getInstance().getColor("page.title"));
		titleView.setText(job.getTitle());
		// Title and optional NAME subtitle are both kept to one ellipsized line so the header
		// height stays fixed above the flipper.
		titleView.setMaxLines(1);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		headerLayout.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The subtitle row is skipped when NAME is blank.
		if (!StringUtil.isBlank(job.getString("NAME"))) {
			TextView nameView = new TextView(context);
			nameView.setPadding(Dimens.padding, 0, Dimens.padding, Dimens.titlePadding);
			AndroidFontManager.getInstance().applyToTextView(nameView, "page.subtitle");
			nameView.setTextColor(AndroidColorManager.getInstance().getColor("page.subtitle"));
			nameView.setText(job.getString("NAME"));
			nameView.setMaxLines(1);
			nameView.setSingleLine();
			nameView.setEllipsize(TextUtils.TruncateAt.END);
			headerLayout.addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		container.addView(headerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Add the scrollable details view to the flipper
	 */
	private void addDetailsView(Context context, ViewGroup container) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollBarStyle(16777216);
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.addView(scrollView, fillParams);
		LinearLayout detailsLayout = new LinearLayout(context);
		detailsLayout.setId(nextId());
		detailsLayout.setOrientation(LinearLayout.VERTICAL);
		// Rows appear as priority, scheduled start, duration, status, then attributes. Priority
		// has no leading separator, so when shown it is the top row.
		addPrioritySection(context, detailsLayout);
		addScheduledStartSection(context, detailsLayout);
		addDurationSection(context, detailsLayout);
		addStatusSection(context, detailsLayout);
		addAttributesSection(context, detailsLayout);
		scrollView.addView(detailsLayout, fillParams);
	}

	private void addDurationSection(Context context, ViewGroup container) {
		if (UserSettings.getBoolean("display.duration", false)) {
			addSeparator(context, container);
			// Job.formatDuration turns the stored DURATION into the displayed text.
			int duration = job.getInt("DURATION");
			addTextRow(context, container, TextResources.getInstance().getText("jobs.summary.duration.estimated"), Job.formatDuration(duration));
		}
	}

	private void addPrioritySection(Context context, ViewGroup container) {
		if (UserSettings.getBoolean("display.priority", false)) {
			addTextRow(context, container, TextResources.getInstance().getText("jobs.summary.priority"), job.getString("PRIORITY_DESCRIPTION"));
		}
	}

	/**
	 * Add the scheduled start row; when the job has a start date, tapping it offers to add the job to the calendar
	 */
	private void addScheduleSection(Context context, ViewGroup container) {
		// Summary-side schedule row, built only when display.sched_start_date is set.
		if (UserSettings.getBoolean("display.sched_start_date", false)) {
			Date startDate = job.getDate("SCHEDULED_START");
			RelativeLayout scheduleRow = new RelativeLayout(context);
			scheduleRow.setId(nextId());
			scheduleRow.setFocusable(true);
			scheduleRow.setClickable(true);
			scheduleRow.setBackgroundResource(android.R.drawable.list_selector_background);
			scheduleRow.setPadding(0, Dimens.largePadding, 0, 0);
			// The id is recorded even without a start date, but a click listener is attached only
			// when a start date exists, so onClick sees calendar taps only for dated jobs.
			calendarRowId = scheduleRow.getId();
			if (startDate != null) {
				scheduleRow.setOnClickListener(this);
			}

			// Create the calendar image view
			ImageView calendarImg = new ImageView(context);
			calendarImg.setId(nextId());
			calendarImg.setPadding(Dimens.largePadding, Dimens.smallPadding, Dimens.smallPadding, Dimens.padding);
			calendarImg.setImageResource(R.drawable.jobs_calendar);
			LayoutParams scheduleParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			scheduleParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scheduleRow.addView(calendarImg, scheduleParms);

			// The add icon needs both calendar support on the device and a start date.
			if (NativeActivity.instance.supportsCalendar() && startDate != null) {
				ImageView addImg = new ImageView(context);
				addImg.setId(nextId());
				addImg.setPadding(Dimens.smallPadding, Dimens.padding, Dimens.largePadding, Dimens.padding);
				addImg.setImageResource(R.drawable.jobs_add);
				LayoutParams addParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				addParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				addParms.addRule(RelativeLayout.CENTER_VERTICAL);
				scheduleRow.addView(addImg, addParms);
			}

			LinearLayout scheduleLayout = new LinearLayout(context);
			scheduleLayout.setId(nextId());
			scheduleLayout.setOrientation(LinearLayout.VERTICAL);
			scheduleLayout.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.largePadding);

			TextView titleView = new TextView(context);
			titleView.setText(TextResources.getInstance().getText("jobs.summary.scheduledstart"));
			AndroidFontManager.getInstance().applyToTextView(titleView, "jobinfo.item.title");
			titleView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.title"));
			TextView startView = new TextView(context);
			AndroidFontManager.getInstance().applyToTextView(startView, "jobinfo.item.text");
			startView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
			startView.setText(getScheduledStartText());
			scheduleLayout.addView(titleView);
			scheduleLayout.addView(startView);

			// Only RIGHT_OF is set because the add icon on the right may be absent.
			LayoutParams layoutParms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParms.addRule(RelativeLayout.RIGHT_OF, calendarImg.getId());
			scheduleRow.addView(scheduleLayout, layoutParms);
			container.addView(scheduleRow);
			addSeparator(context, container);
		}
	}

	/**
	 * Details-side counterpart of addScheduleSection: the same setting and text, shown as a plain
	 * non-clickable row.
	 */
	private void addScheduledStartSection(Context context, ViewGroup container) {
		if (UserSettings.getBoolean("display.sched_start_date", false)) {
			addSeparator(context, container);
			addTextRow(context, container, TextResources.getInstance().getText("jobs.summary.scheduledstart"), getScheduledStartText());
		}
	}

	/**
	 * Add the scrollable summary view to the flipper
	 */
	private void addSummaryView(Context context, ViewGroup container) {
		ScrollView scrollView = new ScrollView(context);
		scrollView.setScrollBarStyle(33554432);
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		container.addView(scrollView, fillParams);
		LinearLayout summaryLayout = new LinearLayout(context);
		summaryLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(summaryLayout, fillParams);
		// The summary lists schedule, address, contact, then description; address and contact need
		// a JobLocation.
		addScheduleSection(context, summaryLayout);
		JobLocation jLoc = job.getLocation();
		if (jLoc != null) {
			addAddressSection(context, summaryLayout, jLoc);
			addContactSection(context, summaryLayout, jLoc);
		} else {
			LOG.debug("JobSummaryController", "No Location associated with this Job");
		}
		if (!StringUtil.isBlank(job.getString("JOB_DESCRIPTION"))) {
			addDescriptionSection(context, summaryLayout);
		}
	}

	/**
	 * Add a title and a value line, each only when not null
	 */
	private void addTextRow(Context context, ViewGroup container, CharSequence title, CharSequence value) {
		// Title and value are checked separately, so a null value still leaves the title line.
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			AndroidFontManager.getInstance().applyToTextView(titleView, "jobinfo.item.title");
			titleView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.title"));
			titleView.setPadding(Dimens.padding, Dimens.rowPadding, Dimens.padding, 0);
			container.addView(titleView);
		}
		if (value != null) {
			TextView valueView = new TextView(context);
			valueView.setText(value);
			AndroidFontManager.getInstance().applyToTextView(valueView, "jobinfo.item.text");
			valueView.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.text"));
			valueView.setPadding(Dimens.padding, 0, Dimens.padding, Dimens.rowPadding);
			// Hide carriage returns in the value
			valueView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			container.addView(valueView);
		}
	}

	/**
	 * A full-width divider 1 pixel high.
	 */
	private void addSeparator(Context context, ViewGroup container) {
		View separator = new View(context);
		separator.setBackgroundResource(R.drawable.seperator);
		separator.setPadding(0, Dimens.smallPadding, 0, Dimens.smallPadding);
		container.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Open the calendar editor with an event prefilled from the job
	 */
	private void addToCalendar(Job calendarJob) {
		// Any exception while building or launching the intent is caught and logged, so a failed
		// calendar launch leaves the screen unchanged.
		try {
			Intent intent = new Intent("android.intent.action.EDIT");
			intent.setType("vnd.android.cursor.item/event");
			Date startDate = calendarJob.getDate("SCHEDULED_START");
			if (startDate != null) {
				// Times go in as milliseconds from Date.getTime(); either bound is omitted when
				// its date is null.
				intent.putExtra("beginTime", startDate.getTime());
			}
			Date endDate = calendarJob.getDate("SCHEDULED_END");
			if (endDate != null) {
				intent.putExtra("endTime", endDate.getTime());
			}
			intent.putExtra("title", calendarJob.getDisplayName());
			JobLocation jLoc = calendarJob.getLocation();
			if (jLoc != null) {
				// The event location is the single-line format(false) text of the job's address.
				intent.putExtra("eventLocation", jLoc.getAddress().format(false));
			}
			// Title and description both carry the job's display name.
			intent.putExtra("description", calendarJob.getDisplayName());
			NativeActivity.instance.startActivity(intent);
		} catch (Exception e) {
			LOG.error("JobSummaryController", "error in adding the event to calendar..");
		}
	}

	/**
	 * Without SCHEDULED_START the text is "ASAP" when PRIORITY_ID is 1 and "OPEN" otherwise; for
	 * example, a job with PRIORITY_ID 3 and no start shows "OPEN". Otherwise DateUtil formats the
	 * date.
	 */
	private CharSequence getScheduledStartText() {
		Date startDate = job.getDate("SCHEDULED_START");
		if (startDate == null) {
			if (job.getInt("PRIORITY_ID") == 1) {
				return "ASAP";
			}
			return "OPEN";
		}
		return DateUtil.formatDateTime(startDate);
	}

	private ArrayList<TabItem> createMenuItems() {
		ArrayList<TabItem> items = new ArrayList<>();
		// Fresh ids are drawn on each call, so the fields always match the menu of the most
		// recently created view.
		detailsRowId = nextId();
		actionsRowId = nextId();
		jobsRowId = nextId();
		// The first item's label names the side not showing: "jobs.summary.details" while in
		// summary and "jobs.summary" while in details. onClick swaps it the same way.
		items.add(viewMode == summaryMode ? new TabItem(0, detailsRowId, "jobs.summary.details", R.drawable.menu_job_summary_details)
				: new TabItem(0, detailsRowId, "jobs.summary", R.drawable.menu_job_summary_details));
		items.add(new TabItem(1, actionsRowId, "jobs.actions", R.drawable.menu_job_action));
		items.add(new TabItem(2, jobsRowId, "jobs.plural", R.drawable.menu_jobs));
		return items;
	}

	@Override
	public View createView(Context context) {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// The title follows viewMode, using the same keys onClick sets when toggling.
		String title = TextResources.getInstance().getText(viewMode == summaryMode ? "jobs.job.summary" : "jobs.details");
		mainLayout.addView(titleBar = new PageHeader(context, title));
		addHeader(context, mainLayout);
		flipper = new ViewFlipper(context);
		LinearLayout.LayoutParams flipperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(flipper, flipperParams);
		addSummaryView(context, flipper);
		addDetailsView(context, flipper);
		// In details mode the flipper advances from child 0 to child 1 so the restored view
		// matches viewMode.
		if (viewMode == detailsMode) {
			flipper.showNext();
		}
		// The menu bar gets this controller as its listener, so menu taps arrive at onClick
		// together with row taps.
		MenuBar menuBar = new MenuBar(context, createMenuItems(), this);
		return new FooterLayout(context, mainLayout, menuBar);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registered in onResume and cleared here, so onDataChanged is called only while this
		// screen is active.
		ServiceManager.getInstance().getPollingService().setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		ServiceManager.getInstance().getPollingService().setListener(this);
	}

	@Override
	public void onClick(View view) {
		LOG.debug("JobSummaryController", "Clicked view with id : " + view.getId());
		// The tapped id is matched against the stored row and menu ids in turn; an id matching
		// none of them does nothing.
		if (view.getId() == calendarRowId) {
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryUtil.logEvent("JS.Calendar.Tap");
					addToCalendar(job);
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			// OK logs the tap and runs addToCalendar with the shown job; Cancel only dismisses the
			// dialog.
			ConfirmDialog confirmDialog = new ConfirmDialog("jobs.summary.add.calendar.title", TextResources.getInstance().getText("jobs.summary.add.calendar.message"),
					"confirm.ok", "cancel.title", okListener, cancelListener);
			PageNavigator.getInstance().showDialog(confirmDialog);
		} else if (view.getId() == addressRowId) {
			// This repeats the display test from addAddressSection. The destination name is the
			// location name, or the job's display name when that is blank.
			if ((job.getLocation() != null && job.getLocation().getAddress() != null)
					&& (job.getLocation().getAddress().hasCoordinates() || !TextResources.getInstance().getText("address.noaddress").equals(job.getLocation().getAddress().format(false)))) {
				String destinationName = StringUtil.isBlank(job.getLocation().getLocationName()) ? job.getDisplayName() : job.getLocation().getLocationName();
				ServiceManager.getInstance().getDataService().selectHandler().dispatch(new NavigationRequest(destinationName, job.getLocation().getAddress()));
			}
		} else if (view.getId() == contactRowId) {
			FlurryUtil.logEvent("JS.Contact.Tap");
			// With no stored phone, an empty string is passed to placeCall.
			String phone = job.getLocation().getStringOr("CONTACT_PHONE", "");
			ServiceManager.getInstance().getStateProvider().placeCall(phone, true);
		} else if (view.getId() == detailsRowId) {
			// The tapped menu view is cast to TextView so its label can be swapped.
			TextView menuItemView = (TextView) view;
			// Label, page title, flipper position and viewMode change together; createView and
			// createMenuItems rely on viewMode matching the visible side.
			if (viewMode == summaryMode) {
				FlurryUtil.logEvent("JS.Details.Tap");
				menuItemView.setText(TextResources.getInstance().getText("jobs.summary"));
				titleBar.setTitle(TextResources.getInstance().getText("jobs.details"));
				flipper.showNext();
				viewMode = detailsMode;
			} else {
				FlurryUtil.logEvent("JD.Summary.Tap");
				menuItemView.setText(TextResources.getInstance().getText("jobs.summary.details"));
				titleBar.setTitle(TextResources.getInstance().getText("jobs.job.summary"));
				flipper.showPrevious();
				viewMode = summaryMode;
			}
		} else if (view.getId() == actionsRowId) {
			FlurryUtil.logEvent(viewMode == summaryMode ? "JS.Actions.Tap" : "JD.Actions.Tap");
			JobActionController.openJobActions(job, false, BaseViewController.Origin.IS_DEFAULT);
		} else if (view.getId() == jobsRowId) {
			FlurryUtil.logEvent(viewMode == summaryMode ? "JS.Jobs.Tap" : "JD.Jobs.tap");
			// When PageNavigator reports JobListController as its top class, back() is used;
			// otherwise a new JobListController is pushed.
			if (PageNavigator.getInstance().getTopClass() != null && PageNavigator.getInstance().getTopClass().equals(JobListController.class)) {
				PageNavigator.getInstance().back();
			} else {
				PageNavigator.getInstance().push(new JobListController());
			}
		}
	}

	/**
	 * Leaves the screen when the shown job no longer exists
	 */
	@Override
	public void onDataChanged() {
		// A null result from findByKey on the job table for this job's id means the job was
		// removed, and the screen is left the same way a jobs-menu tap leaves it.
		if (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(job.getId())) == null) {
			if (PageNavigator.getInstance().getTopClass() != null && PageNavigator.getInstance().getTopClass().equals(JobListController.class)) {
				PageNavigator.getInstance().back();
			} else {
				PageNavigator.getInstance().push(new JobListController());
			}
		}
	}

}
