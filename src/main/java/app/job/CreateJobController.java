/*
 * Builds the create-job form and turns it into a stored job plus a queued server request. The
 * constructor loads the job types and locations once. createView lays out the spinners, the name
 * field and an attribute area that showType rebuilds whenever a type is chosen, keeping
 * typeAttributes and attributeFields aligned by index. onClick checks the job cap, the name and
 * the required attributes, maps the location spinner back to a Location, and calls createJob,
 * which builds the Job with copied attributes, actions and an optional JobLocation, saves it,
 * stores its meta data and queues a CreateJobTask before the screen navigates back.
 */
package app.job;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.location.Location;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.CreateJobTask;
import app.util.StringUtil;
import app.util.UserSettings;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.PageNavigator;

import persistence.Record;

/**
 * Screen for creating a job on the device: the worker picks a job type and, optionally, one of the
 * saved locations, fills in the name and the type's attributes, and the job is stored at once
 * under a client id and sent to the server (CreateJobTask, MDM2012) through the send queue.
 */
public class CreateJobController extends BaseViewController implements View.OnClickListener {

	/**
	 * Assigned only in the constructor, so the positions of both spinners index straight into
	 * these lists for the life of the screen.
	 */
	private SortableList jobTypes;
	private SortableList locations;

	private Spinner typeSpinner;
	private Spinner locationSpinner;
	private TextView nameLabel;
	private EditText nameField;
	private LinearLayout attributeLayout;
	private Button createButton;

	/** one entry field per visible attribute of the chosen type, by the attribute's position */
	private ArrayList<EditText> attributeFields = new ArrayList<EditText>();
	/**
	 * Parallel to attributeFields: entry i of both lists describes the same attribute, and a
	 * hidden attribute has a null field so that the indexes stay aligned.
	 */
	private ArrayList<JobAttribute> typeAttributes = new ArrayList<JobAttribute>();

	public CreateJobController() {
		super("CreateJobController");
		jobTypes = ServiceManager.getInstance().getPollingService().queryAll(JobType.JOB_TYPE);
		locations = ServiceManager.getInstance().getPollingService().queryAll(Location.schema, Location.deletedDateField);
	}

	@Override
	public View createView(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new PageHeader(context, TextResources.getInstance().getText("jobs.create.title"), true));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);

		content.addView(createLabel(context, TextResources.getInstance().getText("jobs.create.type")));
		ArrayList<String> typeNames = new ArrayList<String>();
		for (int i = 0; i < jobTypes.size(); i++)
			typeNames.add(((JobType) jobTypes.get(i)).getString("NAME"));
		typeSpinner = new Spinner(context);
		typeSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, typeNames));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes jobTypes directly because typeNames was built from it in
				// the same order.
				showType(parent.getContext(), (JobType) jobTypes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		content.addView(typeSpinner);

		nameLabel = createLabel(context, "");
		content.addView(nameLabel);
		nameField = new EditText(context);
		nameField.setSingleLine();
		content.addView(nameField);

		// The location is optional: the first entry stands for "no location".
		if (locations.size() > 0) {
			content.addView(createLabel(context, TextResources.getInstance().getText("jobs.create.location")));
			ArrayList<String> locationNames = new ArrayList<String>();
			locationNames.add(TextResources.getInstance().getText("jobs.create.location.none"));
			for (int i = 0; i < locations.size(); i++)
				locationNames.add(((Location) locations.get(i)).getLocationName());
			locationSpinner = new Spinner(context);
			locationSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, locationNames));
			content.addView(locationSpinner);
		}

		attributeLayout = new LinearLayout(context);
		attributeLayout.setOrientation(LinearLayout.VERTICAL);
		content.addView(attributeLayout);

		createButton = new Button(context);
		createButton.setText(TextResources.getInstance().getText("jobs.create.button"));
		createButton.setOnClickListener(this);
		content.addView(createButton);

		// Showing the first type here fills the name label and the attribute fields at once; with
		// no types there is nothing to create, so the button is disabled and onClick also returns
		// early.
		if (jobTypes.size() > 0)
			showType(context, (JobType) jobTypes.get(0));
		else
			createButton.setEnabled(false);

		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(content);
		layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return new FooterLayout(context, layout);
	}

	private TextView createLabel(Context context, String text) {
		TextView label = new TextView(context);
		label.setText(text);
		AndroidFontManager.getInstance().applyToTextView(label, "jobinfo.item.title");
		label.setTextColor(AndroidColorManager.getInstance().getColor("jobinfo.item.title"));
		label.setPadding(0, Dimens.padding, 0, 0);
		return label;
	}

	/**
	 * Shows the name field as the type wants it and one field per visible attribute of the type,
	 * prefilled with the attribute's value.
	 */
	private void showType(Context context, JobType type) {
		nameLabel.setText(type.getDisplayName());
		// Only VISIBILITY_HIDDEN hides the name; any other visibility shows it, and onClick
		// requires it only for VISIBILITY_ALWAYS.
		int visibility = type.getNameVisibility() == JobType.VISIBILITY_HIDDEN ? View.GONE : View.VISIBLE;
		nameLabel.setVisibility(visibility);
		nameField.setVisibility(visibility);

		// All three are cleared together, so switching types leaves no fields or attributes from
		// the previous type behind.
		attributeLayout.removeAllViews();
		attributeFields.clear();
		typeAttributes.clear();
		for (Enumeration e = type.getJobAttributeNames(); e.hasMoreElements();) {
			JobAttribute attribute = (JobAttribute) e.nextElement();
			typeAttributes.add(attribute);
			EditText field = null;
			if (!attribute.getBoolean("HIDDEN_FLAG")) {
				attributeLayout.addView(createLabel(context, attribute.getName() + (attribute.getBoolean("REQUIRED") ? "(*)" : "")));
				field = new EditText(context);
				field.setSingleLine();
				field.setText(attribute.getValue());
				attributeLayout.addView(field);
			}
			// The null for a hidden attribute is added as well, so createJob keeps that
			// attribute's copied VALUE instead of reading a field.
			attributeFields.add(field);
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks from other views are ignored, and with no job types there is nothing in jobTypes
		// to pick.
		if (view != createButton || jobTypes.size() == 0)
			return;

		// With the job cap on, no job is created once the stored jobs reach MaxJobs.
		if (UserSettings.getBoolean("device.mjc", false)
				&& ServiceManager.getInstance().getPollingService().count(Job.JOB_TABLE) >= UserSettings.getInt("MaxJobs", 50)) {
			showMessage("jobs.create.title", TextResources.getInstance().getText("jobs.create.max.message"));
			return;
		}

		JobType type = (JobType) jobTypes.get(typeSpinner.getSelectedItemPosition());
		String name = nameField.getText().toString().trim();
		// The name is demanded only for VISIBILITY_ALWAYS; otherwise a blank name is stored as the
		// empty string left after trim.
		if (type.getNameVisibility() == JobType.VISIBILITY_ALWAYS && StringUtil.isBlank(name)) {
			showMessage("jobs.create.title", TextResources.getInstance().getText("jobs.create.required.message") + " " + type.getDisplayName());
			return;
		}
		// Required attributes are checked in type order and only the first blank one is reported;
		// hidden attributes have a null field and are never checked, whatever REQUIRED says.
		for (int i = 0; i < typeAttributes.size(); i++) {
			EditText field = attributeFields.get(i);
			if (field != null && typeAttributes.get(i).getBoolean("REQUIRED") && StringUtil.isBlank(field.getText().toString())) {
				showMessage("jobs.create.title", TextResources.getInstance().getText("jobs.create.required.message") + " " + typeAttributes.get(i).getName());
				return;
			}
		}

		Location location = null;
		// Spinner position 0 is the "no location" entry, so position p maps to locations.get(p -
		// 1); position 2 picks the second stored location.
		if (locationSpinner != null && locationSpinner.getSelectedItemPosition() > 0)
			location = (Location) locations.get(locationSpinner.getSelectedItemPosition() - 1);

		createJob(type, name, location);

		// Navigation happens only after createJob has saved the job and queued its task.
		PageNavigator.getInstance().back();
		PageNavigator.getInstance().refresh();
	}

	/**
	 * Stores the new job with the type's attributes and actions and its meta data, then queues
	 * the create request. The client id is negative, so it never meets a server job id; the
	 * reference number stays empty until the server assigns one.
	 */
	private Job createJob(JobType type, String name, Location location) {
		// Example: 1700000000 seconds since the epoch give clientId -1700000000; if a stored job
		// already has that id, the loop tries -1700000001, and so on until the key is free.
		int clientId = -(int) ((System.currentTimeMillis() / 1000L) % Integer.MAX_VALUE);
		while (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(clientId)) != null)
			clientId--;

		Job job = new Job(clientId);
		job.setObject("REFERENCE_NUMBER", "");
		job.setObject("NAME", name);
		job.setInt("JOB_TYPE_ID", type.getId());
		job.setObject("CREATED_DATE", new Date());
		// "-1" is the value PartCategory uses for categories that belong to no organisation.
		job.setObject("SERVICE_ORGANIZATION_ID", "-1");
		job.setObject("JOB_DESCRIPTION", "");
		job.setBoolean("EMAIL_FLAG", type.getBoolean("EMAIL_FLAG"));
		job.setBoolean("IS_PUBLIC_FORM_ASSOCIATED", type.getBoolean("IS_PUBLIC_FORM_ASSOCIATED"));
		job.setBoolean("CAN_UPDATE_CUST_EMAIL", type.getBoolean("CAN_UPDATE_CUST_EMAIL"));
		// With IS_VIEWED already true, getStatusKey never reports the new job as new; it shows as
		// viewed until an action is done.
		job.setBoolean("IS_VIEWED", true);

		for (int i = 0; i < typeAttributes.size(); i++) {
			JobAttribute attribute = new JobAttribute();
			// Every key of the type's attribute is copied, then JOB_ID is overwritten so the copy
			// belongs to this job; VALUE is replaced only where a visible field exists.
			copy(typeAttributes.get(i), attribute);
			attribute.setInt("JOB_ID", clientId);
			EditText field = attributeFields.get(i);
			if (field != null)
				attribute.setObject("VALUE", field.getText().toString());
			job.addDetail(attribute);
		}
		// The records enumerated here are copied into JobAction rows the same way and tied to this
		// job through JOB_ID.
		for (Enumeration e = type.getJobTypeAttributeNames(); e.hasMoreElements();) {
			JobAction action = new JobAction();
			copy((Record) e.nextElement(), action);
			action.setInt("JOB_ID", clientId);
			job.addExecution(action);
		}

		if (location != null) {
			JobLocation part = new JobLocation();
			part.setInt("JOB_ID", clientId);
			part.setObject("LOCATION_NAME", location.getLocationName());
			part.setObject("CONTACT_NAME", location.getContactName());
			part.setObject("CONTACT_PHONE", location.getContactPhone());
			part.setObject("ADDRESS", location.getAddress());
			// setJobPart only keeps the location on the job; the row is written by job.save below.
			job.setJobPart(part);
		}

		// save writes the location, attributes and actions and then the job row, so the job is
		// already in the store when its task is queued.
		job.save();
		// The meta data row carries the same client id as the job.
		DeviceJobMetaData metaData = new DeviceJobMetaData(clientId, "");
		ServiceManager.getInstance().getPollingService().insertRecord(metaData);

		ServiceManager.getInstance().getGpsService().queueTask(new CreateJobTask(job, type, metaData, new Date(), location, false));
		return job;
	}

	private static void copy(Record from, Record to) {
		// Every key of the source is written with setObject, so the target takes the source's
		// value for each of them; the setInt and setObject calls that follow a copy override
		// single keys.
		for (Enumeration keys = from.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			to.setObject(key, from.get(key));
		}
	}

	private void showMessage(String title, String message) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		ConfirmDialog dialog = new ConfirmDialog(title, message, "confirm.ok", listener);
		// The dialog only dismisses itself; the form keeps its entries so the worker can correct
		// them.
		dialog.setErrorIcon();
		PageNavigator.getInstance().showDialog(dialog);
	}
}
