/*
 * Builds a read-only details page for one mileage trip. It shows the date and start time,
 * distance, reimbursement, duration, odometer readings and notes. It adds commuter distance,
 * category, purpose, linked job and vehicle id only when the matching user settings enable them.
 * createView inflates the layout, fills each row from the trip and stacks a PageHeader above it in
 * a vertical container. An edit button pushes a TripEditForm for the same trip. Showing the linked
 * job can also rewrite the stored trip when the job table holds a different display name.
 */
package app.trip;

import app.di.ServiceManager;
import app.job.Job;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TripDetailsScreen extends BaseViewController {
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    private LayoutInflater inflater;
    MileageTrip trip;
    PageHeader titleBar;

    View rootView;
    LinearLayout container;

    /**
     * The screen keeps this trip object; createView reads it each time it runs and may change its
     * job name.
     */
    public TripDetailsScreen(MileageTrip trip) {
        super("TripDetailsController");

        this.trip = trip;
    }

    /**
     * Breaks the trip duration into fixed-length units, using a 365-day year and a 30-day month,
     * and drops leftover seconds. Output starts at the largest nonzero unit and then lists every
     * smaller unit, zeros included. Example: 90061 seconds is 1 day with 3661 left, which gives 1
     * hour with 61 left, which gives 1 minute, so the result is 1d:1h:1m. Anything under a minute
     * gives 0m.
     */
    public String formatDuration() {
        long seconds = trip.getDurationMillis() / 1000;

        long YEARS = 31536000;
        long MONTHS = 2592000;
        long WEEKS = 604800;
        long DAYS = 86400;
        long HOUR = 3600;
        long MIN = 60;

        // extract total years
        int years = (int) (seconds / YEARS);
        seconds = seconds % YEARS;
        // extract total months
        int months = (int) (seconds / MONTHS);
        seconds = seconds % MONTHS;
        // extract total weeks
        int weeks = (int) (seconds / WEEKS);
        seconds = seconds % WEEKS;
        // extract total days
        int days = (int) (seconds / DAYS);
        seconds = seconds % DAYS;
        // calculate total hours
        int hours = (int) (seconds / HOUR);
        seconds = seconds % HOUR;
        // calculate total minutes
        int min = (int) (seconds / MIN);
        StringBuilder duration = new StringBuilder();
        if (years > 0) {// 5Y:2M:1w:7d:10h:20m
            duration.append(years);
            duration.append("Y");
            duration.append(":");
            duration.append(months);
            duration.append("M");
            duration.append(":");
            duration.append(weeks);
            duration.append("w");
            duration.append(":");
            duration.append(days);
            duration.append("d");
            duration.append(":");
            duration.append(hours);
            duration.append("h");
            duration.append(":");
            duration.append(min);
            duration.append("m");
        } else if (months > 0) {
            duration.append(months);
            duration.append("M");
            duration.append(":");
            duration.append(weeks);
            duration.append("w");
            duration.append(":");
            duration.append(days);
            duration.append("d");
            duration.append(":");
            duration.append(hours);
            duration.append("h");
            duration.append(":");
            duration.append(min);
            duration.append("m");
        } else if (weeks > 0) {
            duration.append(weeks);
            duration.append("w");
            duration.append(":");
            duration.append(days);
            duration.append("d");
            duration.append(":");
            duration.append(hours);
            duration.append("h");
            duration.append(":");
            duration.append(min);
            duration.append("m");
        } else if (days > 0) {
            duration.append(days);
            duration.append("d");
            duration.append(":");
            duration.append(hours);
            duration.append("h");
            duration.append(":");
            duration.append(min);
            duration.append("m");
        } else if (hours > 0) {
            duration.append(hours);
            duration.append("h");
            duration.append(":");
            duration.append(min);
            duration.append("m");
        } else if (min > 0) {
            duration.append(min);
            duration.append("m");
        } else {
            duration.append("0m");
        }

        return duration.toString();
    }

    /**
     * Sets a label from its TextResources key. A missing view or a blank key leaves the layout's
     * own text in place.
     */
    public void setLabelText(int label, String resource) {
        TextView tv = (TextView) rootView.findViewById(label);
        if (tv != null && !StringUtil.isBlank(resource)) {
            tv.setText(TextResources.getInstance().getText(resource));
        }
    }

    @Override
    public View createView(Context context) {
        // The inflater is created once per screen and reused when the view is rebuilt.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        String title = TextResources.getInstance().getText("trip.details.title");
        this.titleBar = new PageHeader(context, title);

        rootView = inflater.inflate(R.layout.mileage_details_layout, null);

        //set trip date/time
        TextView startDate = (TextView) rootView.findViewById(R.id.trip_start_date);
        String date = null;
        // Uses "today" for the current day. Otherwise, if DateUtil.isWithinToday is true, touch
        // devices show "yesterday" and others show the formatted date.
        if (DateUtils.isToday(trip.getStartTime().getTime())) {
            date = TextResources.getInstance().getText("timecards.date.today");
        } else if (DateUtil.isYesterday(trip.getStartTime())) {
            if (NativeActivity.instance.hasTouchscreen()) {
                date = TextResources.getInstance().getText("timecards.date.yesterday");
            } else {
                date = DateUtil.formatDate(trip.getStartTime());
            }
        } else {
            date = DateUtil.formatDate(trip.getStartTime());
        }
        startDate.setText(date);

        TextView startTime = (TextView) rootView.findViewById(R.id.trip_start_time);
        // The leading space separates time from date when both sit on one line.
        startTime.setText(" " + DateUtil.formatTime(trip.getStartTime()));

        // add edit button       
        Button editButton = (Button) rootView.findViewById(R.id.trip_details_edit_button);
        AndroidFontManager.getInstance().applyToTextView(editButton, "form.button.text");
        editButton.setText(TextResources.getInstance().getText("trip.details.edit"));

        // to switch on edit      
        if(UserSettings.getBoolean("show.edit.trip", false)){
	        editButton.setVisibility(View.VISIBLE);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Passes the same trip object this screen displays to the edit form.
            	PageNavigator.getInstance().push(new TripEditForm("TripEditController",trip));
            }
        });

        // On non-touch devices the time moves to its own line below the date, so it is set again
        // without the leading space.
        if (!NativeActivity.instance.hasTouchscreen()) {
            startTime.setText(DateUtil.formatTime(trip.getStartTime()));
            startDate.setPadding(0, 6, 0, 0);
            startDate.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            RelativeLayout.LayoutParams lpTime = new RelativeLayout.LayoutParams(-2, -2);
            lpTime.addRule(RelativeLayout.BELOW, startDate.getId());
            startTime.setLayoutParams(lpTime);
        }

        setLabelText(R.id.trip_distance_lbl, "trip.details.distance.label");
        TextView distance = (TextView) rootView.findViewById(R.id.trip_distance_txt);
        // Distance is the end odometer minus the start odometer. Example: a start of 1200.0 and an
        // end of 1234.6 give 34.6.
        Double dist = trip.getEndOdometer() - trip.getStartOdometer();

        // US symbols force a point as the separator whatever the device locale. A result of 0.0 is
        // then shown as plain 0.
        String distString = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(UiUtil.roundHalfUp(dist, 1));

        if (distString.equalsIgnoreCase("0.0")) {
            distString = "0";
        }
        distance.setText(distString + TripController.getDistanceUnit());

        // Show commuter distance
        Double commDist = trip.getCommuterDistance();
        // The commuter row and its lookups are touched only when commuter calculations are
        // enabled.
        if (UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false)) {
            RelativeLayout distanceCommuterLayout = (RelativeLayout) rootView.findViewById(R.id.trip_distance_commuter_layout);
            distanceCommuterLayout.setVisibility(View.VISIBLE);
            setLabelText(R.id.trip_distance_commuter_lbl, "trip.details.commuter.distance");
            TextView commuterDistance = (TextView) rootView.findViewById(R.id.trip_distance_commuter_txt);
            String commDistString = "";
            // Zero and negative values, such as -1 for an unset distance, show as 0. Positive
            // values use Double.toString, for example 12.5.
            if (commDist > 0) {
                commDistString = commDist.toString() + TripController.getDistanceUnit();
            } else {
                commDistString = "0" + TripController.getDistanceUnit();
            }
            commuterDistance.setText(commDistString);
        }

        setLabelText(R.id.trip_reim_lbl, "trip.details.reimbursement.label");
        TextView reimb = (TextView) rootView.findViewById(R.id.trip_reim_txt);
        // Rounded to two decimals and printed with a point separator. A zero amount shows as 0,
        // and no unit is appended.
        String reimbString = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(UiUtil.roundToDecimals(trip.getReimbursement(), 2));
        if (reimbString.equalsIgnoreCase("0.00")) {
            reimbString = "0";
        }
        reimb.setText(reimbString);

        String categoryName = trip.getCategoryName();
        // The row appears only when the trip has a non-blank category name and the worker category
        // setting is on.
        if (!StringUtil.isBlank(categoryName) && UserSettings.getBoolean("mileage.enablecategories.worker", false)) {
            RelativeLayout categoryLayout = (RelativeLayout) rootView.findViewById(R.id.trip_category_layout);
            categoryLayout.setVisibility(View.VISIBLE);
            setLabelText(R.id.trip_category_lbl, "trip.details.category.label");
            TextView category = (TextView) rootView.findViewById(R.id.trip_category_txt);
            category.setText(categoryName);
        }

        String purpose = trip.getPurposeName();
        if (!StringUtil.isBlank(purpose) && UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
            RelativeLayout purposeLayout = (RelativeLayout) rootView.findViewById(R.id.trip_purpose_layout);
            purposeLayout.setVisibility(View.VISIBLE);
            setLabelText(R.id.trip_purpose_lbl, "trip.details.purpose.label");
            TextView tpurpose = (TextView) rootView.findViewById(R.id.trip_purpose_txt);
            tpurpose.setText(purpose);
        }
        
        // Show the latest job name for the linked job
        String jobName = trip.getJobName();
        // The job row needs both a non-blank job name on the trip and the show.triplinkjob
        // setting.
        if (!StringUtil.isBlank(jobName) && UserSettings.getBoolean("show.triplinkjob", false)) {
            RelativeLayout linkedjobLayout = (RelativeLayout) rootView.findViewById(R.id.trip_linkedjob_layout);
            linkedjobLayout.setVisibility(View.VISIBLE);
            
            setLabelText(R.id.trip_linkedjob_lbl, "trip.create.forjob");

            TextView linkedJob = (TextView) rootView.findViewById(R.id.trip_linkedjob_txt);
            int jobId = trip.getJobId();
            // Looks up the linked job by the trip's job id so its current display name can be
            // compared.
            Job job  = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, jobId);
            
            /*
             * Read from job display name from JOB table if available.
             * If job display name is available and it is different then
             * update the trip record and show job display name on screen.
             */
            if(job != null && !StringUtil.isBlank(job.getDisplayName()) && !(jobName.equalsIgnoreCase(job.getDisplayName()))){
            	jobName = job.getDisplayName();
            	trip.setJobName(jobName);
            	// Writes the renamed trip back through insertRecord while the screen is still
            	// being built.
            	ServiceManager.getInstance().getPollingService().insertRecord(trip);	
            }
         
           if(StringUtil.isBlank(trip.getJobName()) && UserSettings.getStringOrDefault("job.displayjobid.device", "0").equals("0"))
        	   linkedJob.setText("-");
           else
        	   linkedJob.setText(jobName);
        }

        setLabelText(R.id.trip_duration_lbl, "trip.details.duration.label");
        TextView duration = (TextView) rootView.findViewById(R.id.trip_duration_txt);

        // The duration text comes from formatDuration; for example, a trip of two hours and five
        // minutes shows 2h:5m.
        duration.setText(formatDuration());

        setLabelText(R.id.trip_sodo_lbl, "trip.details.startodo.label");
        TextView startOdo = (TextView) rootView.findViewById(R.id.trip_sodo_txt);
        Double sodo = trip.getStartOdometer();
        Double eodo = trip.getEndOdometer();
        // Odometer readings are shown unrounded by Double.toString, for example 1200.0.
        startOdo.setText(sodo.toString());

        setLabelText(R.id.trip_eodo_lbl, "trip.details.end.odo.label");
        TextView endOdo = (TextView) rootView.findViewById(R.id.trip_eodo_txt);
        endOdo.setText(eodo.toString());

        String vehicleId = trip.getVehicleId();
        // With this setting on, the row is shown even for a blank vehicle id, which displays as
        // empty text.
        if (UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false)) {
            RelativeLayout vehicleLayout = (RelativeLayout) rootView.findViewById(R.id.trip_vechileid_layout);
            vehicleLayout.setVisibility(View.VISIBLE);
            setLabelText(R.id.trip_vechileid_lbl, "trip.create.vehicle.id");
            TextView vehicleIdTextview = (TextView) rootView.findViewById(R.id.trip_vechileid_txt);
            vehicleIdTextview.setText(StringUtil.isBlank(vehicleId) ? "" : vehicleId);
        }

        setLabelText(R.id.trip_notes_lbl, "trip.create.notes.hint");
        TextView noteText = (TextView) rootView.findViewById(R.id.trip_notes_txt);
        String notes = trip.getTripNotes();
        // Blank notes leave the layout's default text in place.
        if (!StringUtil.isBlank(notes)) {
            noteText.setText(notes);
        }
        // The header goes first and the inflated details follow, top to bottom in the vertical
        // container.
        container.addView(titleBar);
        container.addView(rootView);

        return container;
    }

    @Override
    public void onBack() {
        // Only delegates; back navigation is handled by BaseViewController.
        super.onBack();
    }

}
