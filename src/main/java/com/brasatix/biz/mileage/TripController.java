/*
 * Runs one mileage-trip screen, which shows a start form when no trip is loaded and an end form
 * when the loaded trip has no end time. createView builds the chosen form. If an earlier visit
 * saved the form, it refills the fields from the shared "trip.screen.data.*" settings. It also
 * wires listeners that mark the form dirty and recompute the distance when odometer fields lose
 * focus. The start and end buttons validate the odometers, clear the saved form, store the
 * MileageTrip through the polling service, queue a SubmitEventTask and show a transition dialog.
 * Back and home save a dirty form for the next createView. Sync results re-read the current trip,
 * linked job and pick lists, and then refresh or redirect the screen.
 */
package com.brasatix.biz.mileage;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.forms.MultiMediaMessage;
import app.job.Job;
import app.job.JobsSplitScreen;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.sync.SubmitEventTask;
import app.trip.TripCategory;
import app.trip.TripOdometerField;
import app.trip.TripPurpose;
import app.trip.TripSession;
import app.trip.TripTransitionDialog;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import camera.ResultCallback;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.DrawingDialog;
import com.brasatix.device.ui.MediaUtils;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import persistence.Condition;
import persistence.PersistenceService;

/**
 * Listens for sync results only while shown: onShow adds it to the GPS service's result listeners
 * and onHide removes it.
 */
public class TripController extends BaseViewController implements SyncTask.ResultCallback {

  protected static final String SCREEN_TAG = "b";
  private static final String LOG_TAG = SCREEN_TAG;
  protected static final Logger log = Logger.getLogger("UIInfo");

  /**
   * Stays null on the start form. The id constructor loads it by key, and startManualTrip replaces
   * it with the new trip. reloadCurrentTrip and onSyncResult re-read it, and they leave it null
   * once the trip can no longer be found.
   */
  MileageTrip trip;
  // 1 = start trip screen, 2 = end trip screen
  int tripType;

  Spinner categorySpinner;
  Spinner purposeSpinner;
  /**
   * startOdometerInput and startNotesInput are found only in the start branch of createView. The
   * end, commuter and end-notes fields are found only in the end branch, so the fields for the
   * other form stay null.
   */
  EditText startOdometerInput, endOdometerInput, commuterDistanceInput, startNotesInput, endNotesInput;
  /**
   * Shows the driven distance with one decimal, the distance hint when the end odometer is blank,
   * or nothing while an input is invalid.
   */
  EditText distanceOutput;
  Button startButton;
  EditText vehicleIdInput;
  /**
   * Last computed distance, already rounded to one decimal through distanceFormat. The
   * commuter-distance checks compare against this value, so it must be updated before they run.
   */
  Double distance = 0.0;
  EditText expenseInput;

  String pendingNotes = "";

  /**
   * -1 means no linked job. A positive id is kept in the "trip.screen.data.linkedjob" setting when
   * the form is saved.
   */
  int jobId = -1;
  /**
   * Used only for skipped auto-detected trips. It is set to SHOW_ALERT when the end form opens for
   * such a trip, then to ENTER_NEW, ACCEPT_ODOMETER or USE_LAST_ODOMETER by the start-odometer
   * alert's buttons. For other trips it stays null.
   */
  private OdometerAction odometerAction;
  Button jobButton;
  ImageButton clearJobButton;

  /**
   * Spinner positions in the name-sorted lists, kept current by the item-selected listeners. -1
   * until a default or saved entry is found.
   */
  int categoryIndex = -1;
  int purposeIndex = -1;
  LinearLayout previewLayout = null;
  LinearLayout endTripButtonLayout = null;
  LinearLayout skipTripButtonLayout = null;
  LinearLayout endTripClickable = null;

  private LayoutInflater inflater;
  private Context context;
  LinearLayout rootLayout;
  /**
   * Non-null only between onShow and onHide, so the global layout listener is added once and
   * removed once.
   */
  private KeyboardLayoutListener layoutListener = null;

  /**
   * Toggled by KeyboardLayoutListener and read by canClose, so the screen refuses to close while
   * the soft keyboard is up.
   */
  private boolean keyboardShown = false;

  /**
   * Editable start odometer on the end form. It stays hidden until the user chooses to enter a new
   * start odometer for a skipped trip.
   */
  EditText startOdometerEdit;

  /**
   * Locale.US keeps the decimal point a dot, so the formatted text parses back with
   * Double.parseDouble. For example, 1045.67 - 1000.0 = 45.67 formats as "45.7".
   */
  DecimalFormat distanceFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

  /**
   * Chooses where onBack returns to and which flag showTripTransitionDialog passes to the
   * transition dialog.
   */
  public Origin screenSource = Origin.ISFROM_HOME;

  /**
   * Last end odometer saved by finishTrip. The start form offers it as the autofill value.
   */
  String lastEndOdometer;
  CheckBox autoFillCheckBox;
  /**
   * Read from "trip.screen.data.saved" in createView. When true, restored values override defaults
   * and autofill.
   */
  boolean wasSaved = false;
  /**
   * Set by any user interaction with the form. saveScreenData writes nothing while it is false,
   * and clearSavedScreenData resets it.
   */
  boolean dirty = false;
  /**
   * Set before the first start or end is processed, so repeated taps create or close the trip only
   * once.
   */
  boolean startInProgress = false;
  boolean endInProgress = false;

  /**
   * Set before leaving the screen, so the focus-loss handlers that run as focus leaves an odometer
   * field skip validation and error dialogs.
   */
  boolean skipOdometerCheck = false;

  LinearLayout tabLayout;
  Button tripListButton;

  boolean fromTripsList;

  /**
   * Builds a start form. A trip is loaded only when trip is non-null, which this constructor never
   * does.
   */
  public TripController() {
    super(TripController.SCREEN_TAG);
    
    // Drops a job id left in the setting by an earlier visit. createView gives this setting
    // priority over the saved linked job.
    if (UserSettings.getInt("mileage.trip.job.id", -1) > 0) {
      UserSettings.removeSetting("mileage.trip.job.id");
    }
  }

  /**
   * Opens the screen for the trip with the given client id. The trip's end time then decides which
   * form createView builds.
   */
  public TripController(int id, Origin screenSource) {
    super(TripController.SCREEN_TAG);
    this.screenSource = screenSource;
    // If no row has this key, trip stays null and createView falls back to the start form.
    this.trip = (MileageTrip) ServiceManager.getInstance().getPollingService().findByKey(MileageTrip.tripTable, id);
  }

  
  /**
   * Start form opened from the trip list. onBack then saves and pops back to the jobs screen
   * instead of doing the default back.
   */
  public TripController(boolean f) {
    super(TripController.SCREEN_TAG);
    this.fromTripsList = f;

      // Starts dirty so that saveScreenData writes the form even if the user leaves without
      // touching a field.
      dirty = true;
  }

  /**
   * Marks the form dirty on any touch and keeps a "pressed" flag in the view's tag. The focus
   * listener uses that flag to turn a first tap into a click.
   */
  private void trackUserEdits(View view) {
    view.setTag(false);
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        dirty = true;
        // The tag holds a Boolean, and a missing tag counts as not pressed.
        boolean downState = (v.getTag() != null) ? Boolean.parseBoolean(v.getTag().toString()) : false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          v.setTag(true);
        } else {
          // Up or move events after a down keep the pressed flag, so the focus change that follows
          // the tap can still see it. Any other event, such as a cancel, clears it.
          if (downState && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)) {
            return false;
          }
          v.setTag(false);
        }
        return false;
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // clear down state on focus
        boolean downState = (v.getTag() != null) ? Boolean.parseBoolean(v.getTag().toString()) : false;
        // A view that is focusable in touch mode uses its first tap only to take focus. Clicking
        // it here when focus arrives from a pressed tap opens the spinner on that same tap.
        if (hasFocus && v.isInTouchMode() && downState) {
          v.performClick();
        }
        v.setTag(false);
      }
    });
  }

  /**
   * Forgets the saved form once a trip is started or ended, or when the trip disappears. It reads
   * widgets of the current form, so createView must already have run for this tripType.
   */
  private void clearSavedScreenData() {
    dirty = false;
    UserSettings.removeSetting("trip.screen.data.saved");
    UserSettings.removeSetting("trip.screen.data.odo");

    // The optional keys are removed only when the matching field or path is non-blank. The shared
    // odometer, category, purpose and autofill keys are removed unconditionally for the start
    // form.
    if (tripType == 1) {
      if (!StringUtil.isBlank(imagePath)) {
        UserSettings.removeSetting("trip.screen.data.imagepath");
      }
      UserSettings.removeSetting("trip.screen.data.autofill");
      UserSettings.removeSetting("trip.screen.data.category.id");
      UserSettings.removeSetting("trip.screen.data.purpose.id");
      if (!StringUtil.isBlank(jobButton.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.linkedjob");
      }
      if (!StringUtil.isBlank(startNotesInput.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.notes");
      }
      if (!StringUtil.isBlank(vehicleIdInput.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.vehicle.id");
      }
    } else {
      if (!StringUtil.isBlank(imagePath)) {
        UserSettings.removeSetting("trip.screen.data.imagepath");
      }
      if (!StringUtil.isBlank(expenseInput.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.expense");
      }
      if (!StringUtil.isBlank(endNotesInput.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.notes");
      }
      if (!StringUtil.isBlank(commuterDistanceInput.getText().toString())) {
        UserSettings.removeSetting("trip.screen.data.commuter.distance");
      }
    }
  }

  /**
   * Styles the tab strip for devices without a touchscreen, where createView swaps in the feature
   * layouts.
   */
  private void styleTabs(Context act) {
    // LayoutParams sizes are raw pixels, so the tab strip is 30 px high whatever the screen
    // density.
    LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30);
    tabLayout.setLayoutParams(tabLayoutParams);
    Button currentTrip = (Button) tabLayout.findViewById(R.id.current_trip);
    currentTrip.setText(TextResources.getInstance().getText("trip.tab.trip.list"));
    currentTrip.setTextSize(act.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
    Button tripList = (Button) tabLayout.findViewById(R.id.trip_list);
    tripList.setText(TextResources.getInstance().getText("trip.tab.current.trip"));
    tripList.setTextSize(act.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
    // A ColorStateList uses the first row that matches, so a focused tab takes the first colour
    // and any other enabled tab takes the second.
    int[][] states = new int[][] { new int[] { android.R.attr.state_focused }, new int[] { android.R.attr.state_enabled } };
    int[] colors = new int[] { Color.parseColor("#000000"), Color.parseColor("#b2bfc8") };
    ColorStateList tabTextColors = new ColorStateList(states, colors);
    tripList.setTextColor(tabTextColors);
    currentTrip.setTextColor(tabTextColors);
    // Swaps the background of the current-trip tab as it gains or loses focus.
    currentTrip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View arg0, boolean hasFocus) {
        currentTrip.setBackgroundResource(hasFocus ? R.drawable.bg_tab_focused : R.drawable.bg_tab_pressed);
      }
    });
  }

  /**
   * Switches a skipped trip's end form from the read-only start odometer to the editable one and
   * moves focus into it.
   */
  private void showStartOdometerInput() {
    LinearLayout trip_odo_layout = (LinearLayout) rootLayout.findViewById(R.id.mileage_endtrip_start_odometer_layout);
    trip_odo_layout.setVisibility(View.GONE);

    // setting odometer label text
    setLabelText(R.id.mileage_edit_start_odometer_label, "trip.create.start.odometer");

    LinearLayout odometerEditLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_edit_start_odometer);
    odometerEditLayout.setVisibility(View.VISIBLE);

    // The same TripOdometerField input filter as on the other odometer fields is attached to the
    // new start input.
    TripOdometerField odometerField = new TripOdometerField(startOdometerEdit, rootLayout, tripType, true);
    odometerField.attachInputFilter();

    startOdometerEdit.setVisibility(View.VISIBLE);
    startOdometerEdit.requestFocus();

    startOdometerEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dirty = true;
      }
    });

    // Losing focus recomputes the distance from the newly typed start value. Gaining focus, or
    // losing it while skipOdometerCheck is set, only marks the form dirty.
    startOdometerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus || skipOdometerCheck) {
          dirty = true;
        } else {
          updateDistanceFromStartInput(startOdometerEdit);
        }
      }
    });
  }

  /**
   * Pushes the jobs screen with a trips origin so a job can be picked for the linked-job field.
   * The job click handler saves the form first, so it can be restored on return.
   */
  private void openJobsScreen() {
    JobsSplitScreen jobsScreen = new JobsSplitScreen(Origin.ISFROM_TRIPS);
    PageNavigator.getInstance().push(jobsScreen);
  }

  /**
   * Closes the loaded trip with the end-form values. The end-button handler validates the inputs
   * before calling it, so the parses here expect well-formed numbers.
   */
  private void finishTrip() {

    log.debug(LOG_TAG, "Trip ended at : " + new Date());
    hideKeyboard();
    String end = endOdometerInput.getText().toString();
    // Stored so that the next start form can prefill its odometer when autofill is on.
    UserSettings.setString("mileage.trip.end.odometer", endOdometerInput.getText().toString());
    double odometer = Double.parseDouble(end);
    trip.setEndOdometer(odometer);
    trip.setTripNotes(endNotesInput.getText().toString());
    trip.setEndTime(new Date());

    // Commuter distance is optional
    double commuterDistance = commuterDistanceInput.getText().toString().trim().equals(".")
        || StringUtil.isBlank(commuterDistanceInput.getText().toString()) ? 0d : Double.parseDouble(commuterDistanceInput.getText().toString());
    // A blank commuter field or a lone "." counts as 0; any other text is parsed as given.
    trip.setCommuterDistance(commuterDistance);

    // Grouping commas are stripped before parsing. If parsing fails, the trip keeps whatever extra
    // expense it already had.
    if (!StringUtil.isBlank(expenseInput.getText().toString())) {
      try {
        double extraExpense = Double.parseDouble(expenseInput.getText().toString().replace(",", ""));
        trip.setExtraExpenses(extraExpense);
      } catch (NumberFormatException e1) {
      }
    }
    // The pending photo is tagged "TE", linked to the trip by client id and stored. Its time
    // becomes the trip's end media time.
    if (odometerPhoto != null) {
      odometerPhoto.setLogType("TE");
      odometerPhoto.setFieldId(trip.getClientId());
      ServiceManager.getInstance().getPollingService().insertRecord(odometerPhoto);
      trip.setEndTripMediaTime(odometerPhoto.getMultimediaTime());
    }
    // Auto-detected trips are submitted again together with their GPS stitch data
    if (trip.getEventSource() == MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()) {
      // Looks up stitch data by EVENT_EXECUTION_TIME against the trip's start time and uses the
      // first row, if any. A null or empty result sends the extra submission without stitch data.
      SortableList list = ServiceManager
          .getInstance()
          .getPollingService()
          .queryAll(GpsStitchData.descriptor, new Condition("EVENT_EXECUTION_TIME", 1, trip.getStartTime()));
      GpsStitchData gpsStitchData = null;
      if (list != null && list.size() > 0) {
        gpsStitchData = (GpsStitchData) list.get(0);
      }
      // Auto-detected trips also get a code-50 SubmitEventTask carrying the stitch data, before
      // the code-51 submission below.
      ServiceManager.getInstance().getGpsService()
          .queueTask(new SubmitEventTask(new Date(), 50, trip, null, gpsStitchData));
    }
    // The job link is dropped so that the next start form begins unlinked.
    UserSettings.removeSetting("mileage.trip.job.id");
    // GPS miles are copied onto the trip before it is stored, and the counter is reset after the
    // submission is queued.
    trip.setGpsMiles(ServiceManager.getInstance().getGpsPollingService().getTripMiles());
    // The record is inserted before the code-51 SubmitEventTask is queued, so the stored trip
    // already has its end values.
    ServiceManager.getInstance().getPollingService().insertRecord(trip);
    ServiceManager.getInstance().getGpsService()
        .queueTask(new SubmitEventTask(new Date(), 51, trip, null, null));
    // Session, notification, skip flag and end timer are reset so that a new trip can start from a
    // clean state.
    TripSession.setTripStarted(false);
    ServiceManager.getInstance().getGpsPollingService().resetTripMiles();
    showTripTransitionDialog();
    NotificationHelper.cancel(27);
    UserSettings.setBoolean("is.skipped.trip", false);
    TripMotionDetectionService.cancelEndTimer();
  }

  /**
   * Returns " km" when the "distance" setting is true and " mi" otherwise. The leading space lets
   * callers append it directly to a number.
   */
  public static String getDistanceUnit() {
    return (UserSettings.getBoolean("distance", false)) ? " km" : " mi";
  }

  /**
   * Recomputes distanceOutput from the end odometer. isFromFocuschange is true only when called
   * from the focus listener, so only user edits raise error dialogs; the initial call at view
   * build stays silent.
   */
  private void updateDistance(boolean isFromFocuschange) {
    if (StringUtil.isBlank(endOdometerInput.getText().toString())) {
      distanceOutput.setText(R.string.distance_hint);
    } else if (endOdometerInput.getText().toString().trim().equals(".")) {
      if (isFromFocuschange) {
        showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), endOdometerInput);
      }
      distanceOutput.setText("");
    } else if (startOdometerEdit.getVisibility() == View.VISIBLE && startOdometerEdit.getText().toString().equals("")) {
      // An editable start field that is shown but empty blanks the distance instead of using the
      // stored start.
      distanceOutput.setText("");
    } else {
      // The stored start odometer is used unless the editable start field is shown and filled, in
      // which case that value wins.
      double startOdometer = trip.getDouble("START_ODOMETER");
      if (startOdometerEdit.getVisibility() == View.VISIBLE && !startOdometerEdit.getText().toString().equals("")) {
        startOdometer = Double.valueOf(startOdometerEdit.getText().toString());
      }
      double endTripOdometer = Double.parseDouble(endOdometerInput.getText().toString());
      log.info("startOdometer : " + startOdometer, "    endTripOdometer  :" + endTripOdometer);
      // An end below the start yields 0 instead of a negative value. For example, start 1000 and
      // end 950 give distance 0.0 and, on focus loss, an error dialog.
      if (endTripOdometer < startOdometer) {
        if (isFromFocuschange) {
          showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), endOdometerInput);
        }
        distance = 0.0;
      } else {
        distance = endTripOdometer - startOdometer;
      }
      // Formatting and parsing back rounds the stored distance to the same one-decimal value that
      // is shown.
      String distanceString = distanceFormat.format(distance);
      distance = Double.parseDouble(distanceString);
      distanceOutput.setText(distanceString);
    }
  }

  /**
   * Uses the root layout's window token, so it works whichever field currently has focus.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Writes the current form into the "trip.screen.data.*" settings so that createView can restore
   * it later.
   */
  private void saveScreenData() {
    // Skipped auto-detected trips are never saved.
    if (UserSettings.getBoolean("is.skipped.trip", false)) {
      return;
    }
    // Nothing is written unless the user touched the form, so an untouched visit leaves earlier
    // saved data as it was.
    if (dirty) {
      UserSettings.setBoolean("trip.screen.data.saved", true);
      if (tripType == 1) {
        // Start and end forms share the "trip.screen.data.odo" key. The next createView reads it
        // for whichever form it builds.
        UserSettings.setString("trip.screen.data.odo", startOdometerInput.getText().toString());
        if (!StringUtil.isBlank(imagePath)) {
          UserSettings.setString("trip.screen.data.imagepath", imagePath);
        }
        UserSettings.setBoolean("trip.screen.data.autofill", autoFillCheckBox.isChecked());
        TripCategory category = (TripCategory) categorySpinner.getSelectedItem();
        if (category != null) {
          UserSettings.setLong("trip.screen.data.category.id", category.getId());
        }

        TripPurpose purpose = (TripPurpose) purposeSpinner.getSelectedItem();
        if (purpose != null) {
          UserSettings.setLong("trip.screen.data.purpose.id", purpose.getId());
        }

        if (jobId > 0) {
          UserSettings.setLong("trip.screen.data.linkedjob", jobId);
        }

        UserSettings.setString("trip.screen.data.notes", startNotesInput.getText().toString());
        UserSettings.setString("trip.screen.data.vehicle.id", vehicleIdInput.getText().toString());
      } else {
        UserSettings.setString("trip.screen.data.odo", endOdometerInput.getText().toString());
        if (!StringUtil.isBlank(imagePath)) {
          UserSettings.setString("trip.screen.data.imagepath", imagePath);
        }
        if (!StringUtil.isBlank(expenseInput.getText().toString())) {
          UserSettings.setString("trip.screen.data.expense", expenseInput.getText().toString());
        }
        UserSettings.setString("trip.screen.data.notes", endNotesInput.getText().toString());
        // A blank commuter field is stored as "0.0", so the restored field never comes back empty.
        UserSettings.setString(
            "trip.screen.data.commuter.distance",
            StringUtil.isBlank(commuterDistanceInput.getText().toString()) ? "0.0" : commuterDistanceInput.getText().toString());
      }
    }
  }

  /**
   * Leaves the label unchanged when the view is missing from the current layout or the key is
   * blank. Both touch and feature layouts can share the same calls this way.
   */
  private void setLabelText(int labelFieldId, String labelValueId) {
    TextView labelText = (TextView) rootLayout.findViewById(labelFieldId);
    if (labelText != null && !StringUtil.isBlank(labelValueId)) {
      labelText.setText(TextResources.getInstance().getText(labelValueId));
    }
  }

  /**
   * Where a skipped auto-detected trip takes its start odometer from. The end-button switch acts
   * on SHOW_ALERT, ACCEPT_ODOMETER and ENTER_NEW.
   */
  enum OdometerAction {
    SHOW_ALERT, ACCEPT_ODOMETER, ENTER_NEW, USE_LAST_ODOMETER
  }

  /**
   * Asks how to set the start odometer of a skipped trip. It offers a GPS-based estimate when GPS
   * miles are known, and otherwise the trip's stored start odometer.
   */
  private void showStartOdometerAlert() {
    String alertMessage = null;
    String estimatedOdometer = null;
    String buttonText = null;
    final double gpsMiles = trip.getGpsMiles();

    // one alert covers both the GPS estimate and the "GPS not available" case
    if (gpsMiles > 0) {
      // The estimate is the end odometer minus GPS miles, floored at "0". For example, end 1000
      // and 12.5 GPS miles give "987.5".
      estimatedOdometer = Double.valueOf(endOdometerInput.getText().toString()) < gpsMiles ? "0" : String.valueOf(Double
          .valueOf(endOdometerInput.getText().toString()) - gpsMiles);
      alertMessage = TextResources.getInstance().getText("trip.end.trip.estimated.start.odometer.alert.message") + " "
          + estimatedOdometer;
      buttonText = "button.accept";
    } else {
      estimatedOdometer = String.valueOf(trip.getStartOdometer());
      alertMessage = TextResources.getInstance().getText("trip.end.trip.start.odometer.gps.not.available.alert.message");
      buttonText = "button.use.last.end.odometer";
    }
    final String estimatedValue = estimatedOdometer;
    // "Enter new" disables the end button and shows the editable start field. The user must then
    // type a start value, whose focus loss recomputes the distance.
    DialogInterface.OnClickListener enterClickListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        TextView endButtonText = (TextView) rootLayout.findViewById(R.id.end_button_text);
        // The end button stays disabled here. updateDistanceFromStartInput handles the new start
        // value when its field loses focus.
        endTripButtonLayout.setEnabled(false);
        ((ImageView) rootLayout.findViewById(R.id.end_button_icon)).setImageResource(R.drawable.ico_end_disabled);
        endButtonText.setTextColor(Color.parseColor("#747678"));
        endTripClickable.setEnabled(false);
        showStartOdometerInput();
        odometerAction = OdometerAction.ENTER_NEW;
      }
    };
    // The second button shows the estimate, or the stored start when GPS miles are zero, and
    // records which choice was made for the end handler.
    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        TextView textField = (TextView) rootLayout.findViewById(R.id.mileage_endtrip_startodovalue);
        if (gpsMiles > 0) {
          textField.setText(estimatedValue);
          odometerAction = OdometerAction.ACCEPT_ODOMETER;
        } else {
          textField.setText(String.valueOf(trip.getStartOdometer()));
          odometerAction = OdometerAction.USE_LAST_ODOMETER;
        }
        // The distance shown here is taken from the trip's stored start odometer, clamped at 0 and
        // rounded to one decimal.
        distance = Double.valueOf(endOdometerInput.getText().toString()) - trip.getStartOdometer();
        distance = distance < 0 ? 0.0 : distance;
        String distanceString = distanceFormat.format(distance);
        distance = Double.parseDouble(distanceString);
        distanceOutput.setText(distanceString);
      }
    };
    // The title key and the "enter new" label come first. Then the accept or use-last label, then
    // the listeners in the same order.
    ConfirmDialog builder = new ConfirmDialog("trip.end.trip.estimated.start.odometer.alert.title", alertMessage, "button.enter.new",
        buttonText, enterClickListener, cancelClickListener);
    builder.setErrorIcon();
    builder.setFullWidth(true);
    builder.setDismissOnTouchOutside(true);
    PageNavigator.getInstance().showDialog(builder);
  }

  /**
   * Asks whether to unlink the job. Both answers return focus to nextFocus when one is given.
   */
  private void showLinkedJobConfirm(String msg, final View nextFocus) {
    DialogInterface.OnClickListener yesClickListerner = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Unlinking clears the button text, the id and both job settings, and hides the clear
        // button.
        jobButton.setText("");
        jobId = -1;
        UserSettings.removeSetting("mileage.trip.job.id");
        UserSettings.removeSetting("trip.screen.data.linkedjob");
        String jobHintText = TextResources.getInstance().getText("trip.create.linkedjob.hint");
        jobButton.setHint(jobHintText);
        clearJobButton.setVisibility(View.GONE);
        if (nextFocus != null) {
          nextFocus.requestFocus();
        }
      }
    };

    DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (nextFocus != null) {
          nextFocus.requestFocus();
        }
      }
    };
    ConfirmDialog builder = new ConfirmDialog("forms.url.validation.title", msg, "confirm.yes", "confirm.no", yesClickListerner,
        noClickListener);
    builder.setFullWidth(true);
    builder.setDismissOnTouchOutside(true);
    PageNavigator.getInstance().showDialog(builder);
  }

  /**
   * Shows a one-button error dialog with the given message. Its button only dismisses the dialog.
   */
  private void showErrorDialog(String message, final View focusField) {
    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    };
    ConfirmDialog builder = new ConfirmDialog("forms.validation.error.title", message, "confirm.ok", buttonListener);
    builder.setErrorIcon();
    builder.setFullWidth(true);
    builder.setDismissOnTouchOutside(true);
    PageNavigator.getInstance().showDialog(builder);
  }

  /**
   * Replaces this screen with the trip list: it goes back once, then pushes the list controller.
   */
  private void onTripsListTapped() {
    FlurryUtil.logEvent("Trips.TripsList.Tap");
    hideKeyboard();
    PageNavigator.getInstance().back();
    PageNavigator.getInstance().push(new TripListController());
  }

  /**
   * Recomputes the distance when the editable start odometer loses focus. The end odometer comes
   * from endOdometerInput.
   */
  private void updateDistanceFromStartInput(EditText view) {
    if (StringUtil.isBlank(view.getText().toString())) {
      distanceOutput.setText(R.string.distance_hint);
    } else if (view.getText().toString().trim().equals(".") || view.getText().toString().trim().equals("")) {
      showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), view);
      distanceOutput.setText("");
    } else if (endOdometerInput.getText().toString().trim().equals("")) {

      distanceOutput.setText("");
    } else if (endOdometerInput.getText().toString().trim().equals(".") || endOdometerInput.getText().toString().trim().equals("")) {
      showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), endOdometerInput);
      distanceOutput.setText("");
    } else {
      // A start above the end raises an error and gives distance 0. For example, start 1100 and
      // end 1050 give 0.0.
      double startOdometer = Double.parseDouble(view.getText().toString());
      double endTripOdometer = Double.parseDouble(endOdometerInput.getText().toString());
      log.info("startOdometer : " + startOdometer, "    endTripOdometer  :" + endTripOdometer);
      if (startOdometer > endTripOdometer) {
        showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), view);
        distance = 0.0;
      } else {
        distance = endTripOdometer - startOdometer;
      }
      String distanceString = distanceFormat.format(distance);
      distance = Double.parseDouble(distanceString);
      distanceOutput.setText(distanceString);

    }
  }

  /**
   * Creates and stores a manual trip from the start form. The start button checks the odometer
   * first, so the parse below expects a number.
   */
  private void startManualTrip() {
    UserSettings.setBoolean("is.skipped.trip", false);
    log.debug(LOG_TAG, "Manual trip started at : " + new Date());
    hideKeyboard();
    // The GPS mileage counter is reset before the session is marked started, so the trip counts
    // only miles from now on.
    ServiceManager.getInstance().getGpsPollingService().resetTripMiles();

    TripSession.setTripStarted(true);
    UserSettings.setBoolean("mileage.trip.auto.fill", autoFillCheckBox.isChecked());
    // Autofill preference is remembered for the next start form before the trip values are read.
    double startOdometer = Double.parseDouble(startOdometerInput.getText().toString());
    String vehicleId = vehicleIdInput.getText().toString();
    TripCategory category = (TripCategory) categorySpinner.getSelectedItem();
    double categoryValue = 0;
    String categoryName = null;
    int categoryId = -1;
    // Without a selected category or purpose, the trip gets id -1, a null name and category value
    // 0. This happens when the spinner has no adapter.
    if (category != null) {
      categoryId = category.getId();
      categoryName = category.getName();
      categoryValue = category.getValue();
    }

    int purposeId = -1;
    String purposeName = null;
    TripPurpose purpose = (TripPurpose) purposeSpinner.getSelectedItem();
    if (purpose != null) {
      purposeId = purpose.getId();
      purposeName = purpose.getName();
    }
    // Job text is copied only when jobs are shown. Otherwise jobText keeps its previous value,
    // null at first.
    if (UserSettings.getBoolean("show.jobs", false)) {
      jobText = jobButton.getText().toString();
    }

    trip = new MileageTrip(new Date(), startOdometer, categoryId, categoryName, categoryValue, purposeId, purposeName, jobId, jobText,
        startNotesInput.getText().toString(), vehicleId, MileageTrip.EventSource.EVENT_SOURCE_MANUAL.getValue());
    // The pending photo is tagged "TS", linked by client id and stored. Its time becomes the
    // trip's start media time.
    if (odometerPhoto != null) {
      odometerPhoto.setLogType("TS");
      odometerPhoto.setFieldId(trip.getClientId());
      ServiceManager.getInstance().getPollingService().insertRecord(odometerPhoto);
      trip.setStartTripMediaTime(odometerPhoto.getMultimediaTime());
      odometerPhoto = null; // handed over to the trip
    }
    // The trip is stored before its code-50 SubmitEventTask is queued.
    ServiceManager.getInstance().getPollingService().insertRecord(trip);
    ServiceManager.getInstance().getGpsService()
        .queueTask(new SubmitEventTask(new Date(), 50, trip, null, null));
    showTripTransitionDialog();
  }

  /**
   * Path of the current odometer photo, restored from or saved to "trip.screen.data.imagepath".
   */
  String imagePath;
  /**
   * Pending odometer photo for the form being edited. Once it is non-null, tapping the photo
   * button opens the preview instead of the camera.
   */
  MultiMediaMessage odometerPhoto;
  ImageView startOdoPic, endOdoPic;
  Button startOdoPicButton, endOdoPicButton;
  String jobText;

  /**
   * Rebuilds a MultiMediaMessage for the saved photo path, so preview and discard work on a
   * restored form. The MIME type is set to "jpg".
   */
  public void loadOdometerImage() {
    imagePath = UserSettings.getStringOrDefault("trip.screen.data.imagepath", null);
    odometerPhoto = new MultiMediaMessage(imagePath, new Date());
    odometerPhoto.setMimeType("jpg");
  }

  /**
   * Starts the camera. The callback replaces the form's photo and thumbnail.
   */
  public void captureOdometerPhoto() {
    ServiceManager.getInstance().getStorageService().startCapture(new ResultCallback() {

      @Override
      public void onEvent(SortableList events) {
      }

      @Override
      public void onResult(MultiMediaMessage result) {
        // A null result or a blank path leaves the current photo unchanged.
        if (result != null && !StringUtil.isBlank(result.getMediaPath())) {
          dirty = true;
          imagePath = result.getMediaPath();
          ImageView startTripOdoView = tripType == 1 ? startOdoPic : endOdoPic;
          startTripOdoView.setImageBitmap(MediaUtils.decodeScaledBitmap(result.getMediaPath(), 4));

          // The previous photo's file and record are deleted before the new result takes its
          // place, so only one odometer photo exists per form.
          if (odometerPhoto != null) {
            ServiceManager.getInstance().getStorageService().deleteFile(odometerPhoto.getMediaPath());
            odometerPhoto.deleteWithGps();
          }
          odometerPhoto = result;
          // Both static flags are cleared once a photo has arrived.
          pendingReload = false;
          imagePickerActive = false;
        }
      }
    }, false);
    // Redraws the form after the capture request.
    rootLayout.invalidate();
  }

  /**
   * Builds the start form when trip is null, and the end form when the trip has no end time. For
   * an ended trip neither branch runs, and the previously held rootLayout is returned, which is
   * null on a first call.
   */
  @Override
  public View createView(Context act) {
    if (this.inflater == null) {
      this.inflater = LayoutInflater.from(act);
    }

    // Clears any reload request left from an earlier visit.
    pendingReload = false;
    Intent intent = new Intent("com.brasatix.intent.action.homebutton.pressed");
    // The home receiver is registered on every build. It unregisters itself after its first
    // broadcast.
    NativeActivity.instance.registerReceiver(homeReceiver, new IntentFilter(intent.getAction()));
    context = act;
    if (trip == null) {
      tripType = 1;
      rootLayout = (LinearLayout) inflater.inflate(R.layout.mileage_starttrip, null);
      tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_view_starttrip_layout, null);

      // Without a touchscreen, the first inflated layout is dropped for the feature layout, and
      // the tab buttons get styled.
      if (!NativeActivity.instance.hasTouchscreen()) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.mileage_feature_starttrip, null);
        styleTabs(act);
      }

      // Tabs go at index 0 and the page header at 1, above the inflated form.
      rootLayout.addView(tabLayout, 0);
      rootLayout.addView(new PageHeader(act, TextResources.getInstance().getText("trip.create.title")), 1);

      setLabelText(R.id.mileage_starttrip_startOdometerLabel, "trip.create.start.odometer");
      setLabelText(R.id.mileage_starttrip_autofill_Label, "trip.create.autofill");

      Button currentTrip = (Button) tabLayout.findViewById(R.id.current_trip);
      currentTrip.setText(TextResources.getInstance().getText("trip.tab.current.trip"));
      tripListButton = (Button) tabLayout.findViewById(R.id.trip_list);
      tripListButton.setText(TextResources.getInstance().getText("trip.tab.trip.list"));
      tripListButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onTripsListTapped();
        }
      });

      // Read before any field is filled, because every restore step below depends on it.
      wasSaved = UserSettings.getBoolean("trip.screen.data.saved", false);
      startOdometerInput = (EditText) rootLayout.findViewById(R.id.mileage_starttrip_startOdometer);

      // The start odometer gets the shared odometer input filter.
      TripOdometerField odometerField = new TripOdometerField(startOdometerInput, rootLayout, tripType, true);
      odometerField.attachInputFilter();

      startOdometerInput.setHint(TextResources.getInstance().getText("trip.create.trip.startodo_hint"));

      // "Next" on the keyboard scrolls to the next focusable view in the form. Returning true
      // consumes every editor action, including "done".
      startOdometerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            ScrollView scroller = (ScrollView) rootLayout.findViewById(R.id.mileage_starttrip_scrollview);
            scroller.arrowScroll(View.FOCUS_FORWARD);
          }
          return true;
        }
      });

      startOdometerInput.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dirty = true;
          startOdometerInput.setSelection(startOdometerInput.getText().length());
        }
      });
      startOdometerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            dirty = true;
          }
        }
      });
      startButton = (Button) rootLayout.findViewById(R.id.mileage_starttrip_startButton);
      startOdoPicButton = (Button) rootLayout.findViewById(R.id.mileage_starttrip_startOdometerPic);
      // D-pad navigation moves from the odometer down to the photo button.
      startOdometerInput.setNextFocusDownId(startOdoPicButton.getId());

      autoFillCheckBox = (CheckBox) rootLayout.findViewById(R.id.mileage_starttrip_checkBox);

      // With drive detection off, the autofill checkbox decides whether the last end odometer is
      // prefilled.
      if (!UserSettings.getBoolean("auto.drive.detection.setting", false)) {

        lastEndOdometer = UserSettings.getStringOrDefault("mileage.trip.end.odometer", "");
        boolean autoFillEnabled = UserSettings.getBoolean("mileage.trip.auto.fill", true);

        // Saved form data overrides autofill. For example, a last end of "1200" with a saved
        // "1250" shows "1250".
        if (autoFillEnabled) {
          startOdometerInput.setText(lastEndOdometer);
        }
        if (wasSaved) {
          startOdometerInput.setText(UserSettings.getString("trip.screen.data.odo"));
        }

        // A restored form keeps its own checkbox state; otherwise the remembered preference is
        // used.
        if (wasSaved) {
          autoFillCheckBox.setChecked(UserSettings.getBoolean("trip.screen.data.autofill", false));
        } else {
          autoFillCheckBox.setChecked(autoFillEnabled);
        }

        // Checking the box writes the last end odometer into the field again. Unchecking leaves
        // the field as it is.
        autoFillCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            FlurryUtil.logEvent("Trips.Start.AutoFillLastOdo.CheckUncheck");
            dirty = true;
            if (isChecked) {
              startOdometerInput.setText(lastEndOdometer);
            }
          }
        });
      } else {
        // With drive detection on, the start field is prefilled from the saved form or else from
        // the last end odometer. The checkbox is hidden but keeps its space.
        setLabelText(R.id.mileage_starttrip_autofill_Label, "trip.create.autofills");
        lastEndOdometer = UserSettings.getStringOrDefault("mileage.trip.end.odometer", "");
        if (wasSaved) {
          startOdometerInput.setText(UserSettings.getString("trip.screen.data.odo"));
        } else {

          startOdometerInput.setText(lastEndOdometer);
        }
        autoFillCheckBox.setVisibility(View.INVISIBLE);
      }

      startOdoPic = (ImageView) rootLayout.findViewById(R.id.start_odo_pic);

      // A saved photo path restores both the pending photo and its thumbnail.
      if (wasSaved && !StringUtil.isBlank(UserSettings.getStringOrDefault("trip.screen.data.imagepath", ""))) {
        loadOdometerImage();
        startOdoPic.setImageBitmap(MediaUtils.decodeScaledBitmap(UserSettings.getStringOrDefault("trip.screen.data.imagepath", ""), 4));
      }

      // With a photo pending, the button opens the preview; otherwise it forces a GPS fix and
      // opens the camera.
      View.OnClickListener startPicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FlurryUtil.logEvent("Trips.Start.OdoPix.Tap");
          if (odometerPhoto != null) {
            showImagePreview();
          } else {
            ServiceManager.getInstance().getGpsPollingService().forceGpsCollection();
            v.requestFocus();
            hideKeyboard();
            captureOdometerPhoto();
          }
        }
      };
      startOdoPicButton.setOnClickListener(startPicClickListener);

      categorySpinner = (Spinner) rootLayout.findViewById(R.id.mileage_starttrip_category);

      // Making the spinner focusable in touch mode lets trackUserEdits turn its first tap into an
      // open.
      categorySpinner.setFocusable(true);
      categorySpinner.setFocusableInTouchMode(true);
      categorySpinner.requestFocus();
      trackUserEdits(categorySpinner);
      categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
          categoryIndex = index;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
      });

      // Categories show only when the feature setting is on, the table has rows and the worker
      // setting is on.
      if (!UserSettings.getBoolean("mileage.enablecategories", false)) {
        LinearLayout categoryLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_category_layout);
        categoryLayout.setVisibility(View.GONE);
      } else {
        setLabelText(R.id.mileage_starttrip_categoryLabel, "trip.create.category");
        // Categories are sorted by NAME, ignoring case. The indexes below refer to this sorted
        // copy.
        SortableList tripCategories = ServiceManager.getInstance().getPollingService().queryAll(TripCategory.schema)
            .sortedCopy(new SortComparator() {
              @Override
              public int compare(Object trip1, Object trip2) {
                return ((TripCategory) trip1).getString("NAME").compareToIgnoreCase(((TripCategory) trip2).getString("NAME"));
              }
            });
        if (tripCategories.size() > 0) {
          // The first category marked default is preselected.
          for (int i = 0; i < tripCategories.size(); i++) {
            if (((TripCategory) tripCategories.get(i)).isSetDefault()) {
              categoryIndex = i;
              break;
            }
          }
          ArrayAdapter<TripCategory> dataAdapter = new ArrayAdapter<TripCategory>(act, R.layout.simple_spinner, tripCategories);
          dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
          categorySpinner.setAdapter(dataAdapter);
          // A saved category id overrides the default. If the id is not in the list, the default
          // index stays.
          if (wasSaved && UserSettings.getInt("trip.screen.data.category.id", -1) > -1) {
            for (int i = 0; i < tripCategories.size(); i++) {
              if (((TripCategory) tripCategories.get(i)).getId() == UserSettings.getInt("trip.screen.data.category.id", -1)) {
                categoryIndex = i;
                break;
              }
            }
          }
          // With no default and no saved match, -1 is passed as the selection.
          categorySpinner.setSelection(categoryIndex);
          categorySpinner.setPrompt(TextResources.getInstance().getText("trip.create.category.spinner.title"));
          // Even with categories loaded, the row stays hidden unless the worker setting is on.
          if (!UserSettings.getBoolean("mileage.enablecategories.worker", false)) {
            LinearLayout categoryLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_category_layout);
            categoryLayout.setVisibility(View.GONE);
          }
        } else {
          LinearLayout categoryLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_category_layout);
          categoryLayout.setVisibility(View.GONE);
        }
      }

      purposeSpinner = (Spinner) rootLayout.findViewById(R.id.mileage_starttrip_purpose);

      purposeSpinner.setFocusable(true);
      purposeSpinner.setFocusableInTouchMode(true);
      purposeSpinner.requestFocus();
      trackUserEdits(purposeSpinner);
      purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {

          purposeIndex = index;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
      });
      // Purposes follow the same rules as categories, with their own feature and worker settings.
      if (UserSettings.getBoolean("mileage.enablepurpose", false)) {
        setLabelText(R.id.mileage_starttrip_purposeLabel, "trip.create.purpose");
        SortableList tripPurposes = ServiceManager.getInstance().getPollingService().queryAll(TripPurpose.schema)
            .sortedCopy(new SortComparator() {
              @Override
              public int compare(Object trip1, Object trip2) {
                return ((TripPurpose) trip1).getString("NAME").compareToIgnoreCase(((TripPurpose) trip2).getString("NAME"));
              }
            });
        if (tripPurposes.size() > 0) {
          for (int i = 0; i < tripPurposes.size(); i++) {
            if (((TripPurpose) tripPurposes.get(i)).isSetDefault()) {
              purposeIndex = i;
              break;
            }
          }
          ArrayAdapter<TripPurpose> dataAdapter = new ArrayAdapter<TripPurpose>(act, R.layout.simple_spinner, tripPurposes);
          dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
          purposeSpinner.setAdapter(dataAdapter);
          // A restored form selects the saved purpose. If no purpose id was saved, no selection
          // call is made.
          if (wasSaved) {
            if (UserSettings.getInt("trip.screen.data.purpose.id", -1) > -1) {
              for (int i = 0; i < tripPurposes.size(); i++) {
                if (((TripPurpose) tripPurposes.get(i)).getId() == UserSettings.getInt("trip.screen.data.purpose.id", -1)) {
                  purposeIndex = i;
                  break;
                }
              }
              purposeSpinner.setSelection(purposeIndex);
            }
          } else {
            purposeSpinner.setSelection(purposeIndex);
          }
          purposeSpinner.setPrompt(TextResources.getInstance().getText("trip.create.purpose.spinner.title"));
          if (!UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
            LinearLayout purposeLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_purpose_layout);
            purposeLayout.setVisibility(View.GONE);
          }
        } else {
          LinearLayout purposeLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_purpose_layout);
          purposeLayout.setVisibility(View.GONE);
        }
      } else {
        LinearLayout purposeLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_purpose_layout);
        purposeLayout.setVisibility(View.GONE);
      }

      jobButton = (Button) rootLayout.findViewById(R.id.mileage_starttrip_forjob);
      // The linked-job row needs both "show.jobs" and "show.triplinkjob".
      if (!UserSettings.getBoolean("show.jobs", false) || !UserSettings.getBoolean("show.triplinkjob", false)) {

        LinearLayout linkedJobLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_linkedjob_layout);
        linkedJobLayout.setVisibility(View.GONE);

      } else {
        setLabelText(R.id.mileage_starttrip_jobLabel, "trip.create.forjob");
        String jobHint = TextResources.getInstance().getText("trip.create.linkedjob.hint");
        jobButton.setHint(jobHint);
        jobButton.setHintTextColor(AndroidColorManager.getInstance().getColor("inputfield.label"));
        jobButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dirty = true;
            hideKeyboard();
            saveScreenData();
            openJobsScreen();
          }
        });

        // A job id from the "mileage.trip.job.id" setting takes priority over the saved linked
        // job.
        if (UserSettings.getInt("mileage.trip.job.id", -1) > 0) {
          jobId = UserSettings.getInt("mileage.trip.job.id", -1);
        } else if (wasSaved) {
          jobId = UserSettings.getInt("trip.screen.data.linkedjob", -1);
        }
        // A job id with no matching row leaves the button text empty and the clear button hidden.
        if (jobId > 0) {
          String jobName = "";
          clearJobButton = (ImageButton) rootLayout.findViewById(R.id.clear_job_button);
          Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, jobId);
          if (job != null) {
            jobName = job.getDisplayName();
            clearJobButton.setVisibility(View.VISIBLE);
            clearJobButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dirty = true;
                showLinkedJobConfirm(TextResources.getInstance().getText("trip.create.trip.clearjob"), clearJobButton);
              }
            });
          }
          jobButton.setText(jobName);
        }
      }
      // The vehicle id is restored from saved data whether or not its row is visible.
      vehicleIdInput = (EditText) rootLayout.findViewById(R.id.mileage_starttrip_vechile_id_value);
      if (wasSaved) {
        vehicleIdInput.setText(UserSettings.getStringOrDefault("trip.screen.data.vehicle.id", ""));
      }

      // The vehicle id row is shown only when "mileage.enableVehicleIdForAllTrips" is on.
      if (!UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false)) {
        LinearLayout vehicleIdview = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_vechile_id);
        vehicleIdview.setVisibility(View.GONE);
      } else {
        setLabelText(R.id.mileage_starttrip_vechile_id_label, "trip.create.vehicle.id");
        LinearLayout vehicleIdview = (LinearLayout) rootLayout.findViewById(R.id.mileage_startrip_vechile_id);
        vehicleIdview.setVisibility(View.VISIBLE);
      }

      // Notes mark the form dirty on focus and are restored from saved data.
      startNotesInput = (EditText) rootLayout.findViewById(R.id.mileage_starttrip_startNotes);
      startNotesInput.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
      startNotesInput.setHint(TextResources.getInstance().getText("trip.create.notes_hint"));
      startNotesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            dirty = true;
          }
        }
      });
      if (wasSaved) {
        startNotesInput.setText(UserSettings.getStringOrDefault("trip.screen.data.notes", null));
      }

      TextView startButtonText = (TextView) rootLayout.findViewById(R.id.start_button_text);
      startButtonText.setText(TextResources.getInstance().getText("trip.create.button.start"));
      // The start button is disabled at build time when the odometer is blank.
      if (StringUtil.isBlank(startOdometerInput.getText().toString())) {
        ((ImageView) rootLayout.findViewById(R.id.start_button_icon)).setImageResource(R.drawable.ico_start_disabled);
        startButtonText.setTextColor(Color.parseColor("#747678"));
        startButton.setEnabled(false);
      } else {
        startButton.setEnabled(true);
      }

      View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A blank odometer or a lone "." is rejected before any trip state changes.
          if (StringUtil.isBlank(startOdometerInput.getText().toString())
              || startOdometerInput.getText().toString().trim().equals(".")) {
            showErrorDialog(TextResources.getInstance().getText("trip.create.error.odometer.empty"), startOdometerInput);
          } else if (!startInProgress) {
            startInProgress = true;
            FlurryUtil.logEvent("Trips.Start.Tap");
            if (startNotesInput.getText() != null) {
              pendingNotes = startNotesInput.getText().toString();
            }
            // The saved form is cleared before the trip is created, while the start widgets are
            // still readable.
            clearSavedScreenData();
            startManualTrip();
          }
        }
      };
      startButton.setOnClickListener(startClickListener);

    } else if (trip.getEndTime() == null) {

      // End form for a trip that is still open.
      tripType = 2;
      rootLayout = (LinearLayout) inflater.inflate(R.layout.mileage_endtrip, null);

      tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_view_starttrip_layout, null);

      if (!NativeActivity.instance.hasTouchscreen()) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.mileage_feature_endtrip, null);
        styleTabs(act);
      }
      // These lookups run after the possible swap to the feature layout, so they use the views
      // that are shown.
      skipTripButtonLayout = (LinearLayout) rootLayout.findViewById(R.id.skip_trip_button_layout);
      endTripButtonLayout = (LinearLayout) rootLayout.findViewById(R.id.end_trip_button_layout);
      // These lookups are made after the layout may be swapped for the non-touch one, so they
      // point into the layout that is shown.
      startOdometerEdit = (EditText) rootLayout.findViewById(R.id.mileage_edit_start_odometer_edit_text);

      // Shows the stored start odometer. For a skipped auto-detected trip, a placeholder label
      // replaces it and the alert flow starts.
      TextView startOdometerValue = (TextView) rootLayout.findViewById(R.id.mileage_endtrip_startodovalue);
      startOdometerValue.setText(String.valueOf(trip.getStartOdometer()));
      if (trip.getEventSource() == MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue()) {
        TextView autoDetectTrip = (TextView) rootLayout.findViewById(R.id.mileage_endtrip_autodetect_trip_progess);
        autoDetectTrip.setText(TextResources.getInstance().getText("trip.end.trip.auto.detect.label"));
        // A skipped trip starts in SHOW_ALERT, so the first end attempt or focus loss asks how to
        // set the start.
        if (UserSettings.getBoolean("is.skipped.trip", false)) {
          startOdometerValue.setText(TextResources.getInstance().getText("trip.end.trip.skiped.trip.odometer.label"));
          odometerAction = OdometerAction.SHOW_ALERT;
        }
        autoDetectTrip.setVisibility(View.VISIBLE);

        skipTripButtonLayout.setVisibility(View.VISIBLE);
        // Skip ends the trip through TripSession, re-reads it, cancels notification 27 and marks
        // the skip. The flag is set after reloadCurrentTrip.
        skipTripButtonLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            TripSession.endTrip(trip);
            reloadCurrentTrip();
            NotificationHelper.cancel(27);
            UserSettings.setBoolean("is.skipped.trip", true);
          }
        });
        TextView skipTripButtonLabel = (TextView) rootLayout.findViewById(R.id.skip_button_text);
        skipTripButtonLabel.setText(TextResources.getInstance().getText("trip.end.button.ignore"));

      } else {

        // Manual trips have no skip button, so the end button is resized to fill the row.
        skipTripButtonLayout.setVisibility(View.GONE);
        float scale = act.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams endTripButtonLayoutPrams = (LinearLayout.LayoutParams) endTripButtonLayout.getLayoutParams();
        // Sizes are given in dp and converted with the display density. At density 2.0 the margins
        // are 22 px and the height is 80 px.
        endTripButtonLayoutPrams.setMargins((int) (11 * scale), 0, (int) (11 * scale), 0);
        endTripButtonLayoutPrams.height = (int) (40 * scale);
        endTripButtonLayout.setLayoutParams(endTripButtonLayoutPrams);
        endTripButtonLayout.setBackgroundResource(R.drawable.button_state);
      }
      rootLayout.addView(tabLayout, 0);
      rootLayout.addView(new PageHeader(act, TextResources.getInstance().getText("trip.end.title")), 1);
      // Read again for the end form before its fields are filled.
      wasSaved = UserSettings.getBoolean("trip.screen.data.saved", false);
      setLabelText(R.id.mileage_endtrip_endOdometerLabel, "trip.end.start.odometer");
      setLabelText(R.id.mileage_endtrip_distanceLabel, "trip.end.distance");
      setLabelText(R.id.mileage_endtrip_expenseLabel, "trip.end.expense");
      setLabelText(R.id.mileage_endtrip_commuter_distance_label, "trip.end.commuter.distance");

      Button currentTrip = (Button) tabLayout.findViewById(R.id.current_trip);
      currentTrip.setText(TextResources.getInstance().getText("trip.tab.current.trip"));
      tripListButton = (Button) tabLayout.findViewById(R.id.trip_list);
      tripListButton.setText(TextResources.getInstance().getText("trip.tab.trip.list"));
      // Skip odometer checks before navigating, so losing focus on the way out shows no error
      // dialogs.
      tripListButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (endOdometerInput != null) {
            skipOdometerCheck = true;
          }
          if (startOdometerEdit != null && (startOdometerEdit.getVisibility() == View.VISIBLE)) {
            skipOdometerCheck = true;
          }
          onTripsListTapped();
        }
      });

      // The commuter distance reuses the odometer input filter; the last constructor argument is
      // false, where the odometer fields pass true.
      commuterDistanceInput = (EditText) rootLayout.findViewById(R.id.mileage_endtrip_commuter_distance_value);
      TripOdometerField odometerField = new TripOdometerField(commuterDistanceInput, rootLayout, tripType, false);
      odometerField.attachInputFilter();
      if (wasSaved) {

        // Without saved data the field keeps its layout default.
        commuterDistanceInput.setText(UserSettings.getStringOrDefault("trip.screen.data.commuter.distance", "0.0"));
      }

      // The commuter row shows only when commuter distance calculations are enabled.
      if (!UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false)) {
        LinearLayout commuterDistanceLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_endtrip_commuter_distance_layout);
        commuterDistanceLayout.setVisibility(View.GONE);
      } else {
        setLabelText(R.id.mileage_endtrip_commuter_distance_label, "trip.end.commuter.distance");
        LinearLayout commuterDistanceLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_endtrip_commuter_distance_layout);
        commuterDistanceLayout.setVisibility(View.VISIBLE);
      }
      

      endNotesInput = (EditText) rootLayout.findViewById(R.id.mileage_endtrip_endNotes);
      endNotesInput.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
      endNotesInput.setHint(TextResources.getInstance().getText("trip.create.notes_hint"));
      endNotesInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            dirty = true;
          }
        }
      });

      // Saved notes win; otherwise the trip's own notes are shown when non-empty.
      if (wasSaved) {
        endNotesInput.setText(UserSettings.getStringOrDefault("trip.screen.data.notes", ""));
      } else if (!trip.getTripNotes().equals("")) {
        endNotesInput.setText(trip.getTripNotes());
      }

      // end button
      endTripClickable = (LinearLayout) rootLayout.findViewById(R.id.end_trip_button_layout);
      // Validates and ends the trip. For a skipped trip it first settles the start odometer
      // according to odometerAction.
      endTripClickable.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          
          // A blank end odometer disables the button and stops here.
          if (StringUtil.isBlank(endOdometerInput.getText().toString())) {

            TextView endButtonText = (TextView) rootLayout.findViewById(R.id.end_button_text);

            endTripButtonLayout.setEnabled(false);
            ((ImageView) rootLayout.findViewById(R.id.end_button_icon)).setImageResource(R.drawable.ico_end_disabled);
            endButtonText.setTextColor(Color.parseColor("#747678"));
            endTripClickable.setEnabled(false);
            return;
          } else if (UserSettings.getBoolean("is.skipped.trip", false)) {
            // Skipped trips: SHOW_ALERT opens the alert and stops. ACCEPT and ENTER_NEW write the
            // chosen start onto the trip before validation. Other actions change nothing.
            double startOdometer = 0;
            switch (odometerAction) {

            case SHOW_ALERT:
              showStartOdometerAlert();
              return;
            case ACCEPT_ODOMETER:
             
              // End minus GPS miles, floored at 0. For example, end 1000 and 12.5 GPS miles give a
              // start of 987.5.
              startOdometer = Double.valueOf(endOdometerInput.getText().toString()) - trip.getGpsMiles();
              startOdometer = startOdometer < 0 ? 0.0 : startOdometer;
              trip.setStartOdometer(startOdometer);
              break;
            case ENTER_NEW:
              startOdometer = Double.valueOf(startOdometerEdit.getText().toString());
              trip.setStartOdometer(startOdometer);
              break;

            }
          }
          // A lone "." in the end odometer or the editable start field is rejected.
          if (endOdometerInput.getText().toString().trim().equals(".")
              || (startOdometerEdit != null && startOdometerEdit.getText().toString().trim().equals("."))) {
            showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), endOdometerInput);
          } else if (Double.parseDouble(endOdometerInput.getText().toString()) < trip.getDouble("START_ODOMETER")) {
            showErrorDialog(TextResources.getInstance().getText("trip.end.error.odometer.less"), endOdometerInput);
          } else if (UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false)
              && !commuterDistanceInput.getText().toString().trim().equals(".")
              && !StringUtil.isBlank(commuterDistanceInput.getText().toString())) {
            // The commuter check uses end minus start, where an ENTER_NEW start comes from the
            // edit field.
            distance = Double.valueOf(endOdometerInput.getText().toString()) - trip.getStartOdometer();
            if (UserSettings.getBoolean("is.skipped.trip", false) && (odometerAction == OdometerAction.ENTER_NEW)) {
              distance = Double.valueOf(endOdometerInput.getText().toString()) - Double.valueOf((startOdometerEdit.getText().toString()));
            }
            // Commuter distance may not exceed trip distance. For example, end 1050, start 1000
            // and commuter 60 give 60 > 50, which is an error.
            if (Double.parseDouble(commuterDistanceInput.getText().toString()) > Double.parseDouble(distance.toString())) {
              showErrorDialog(TextResources.getInstance().getText("trip.end.error.commuter.distance.greater"),
                  commuterDistanceInput);
            } else {
              // endInProgress lets only the first valid tap finish the trip.
              if (!endInProgress) {
                endInProgress = true;
                FlurryUtil.logEvent("Trips.End.Tap");
                if (endNotesInput.getText() != null) {
                  pendingNotes = endNotesInput.getText().toString();
                }
                clearSavedScreenData();
                finishTrip();
              }
            }
          } else {
            // When the commuter check does not apply, the trip ends after the odometer checks
            // alone.
            if (!endInProgress) {
              endInProgress = true;
              FlurryUtil.logEvent("Trips.End.Tap");
              if (endNotesInput.getText() != null) {
                pendingNotes = endNotesInput.getText().toString();
              }
              clearSavedScreenData();
              finishTrip();
            }
          }

        }
      });

      TextView endButtonText = (TextView) rootLayout.findViewById(R.id.end_button_text);
      endButtonText.setText(TextResources.getInstance().getText("trip.end.button.end"));

      TextView startingOdo = (TextView) rootLayout.findViewById(R.id.mileage_endtrip_startodo);
      startingOdo.setText(TextResources.getInstance().getText("trip.details.startodo.label"));

      distanceOutput = (EditText) rootLayout.findViewById(R.id.mileage_endtrip_distance);

      // Limits expense text to 16 characters, separators included.
      InputFilter[] filterArray = new InputFilter[1];
      filterArray[0] = new InputFilter.LengthFilter(16);
      expenseInput = (EditText) rootLayout.findViewById(R.id.mileage_endtrip_expense);
      expenseInput.setLongClickable(false);
      expenseInput.setFilters(filterArray);
      // The key listener accepts digits only and reports a phone input type, so a numeric keypad
      // is offered. Long-click is off, so text cannot be pasted.
      expenseInput.setKeyListener(new NumberKeyListener() {

        @Override
        public int getInputType() {
          return InputType.TYPE_CLASS_PHONE;
        }

        @Override
        protected char[] getAcceptedChars() {
          return "0123456789".toCharArray();
        }
      });

      // A restored form uses the saved expense; otherwise zero is formatted with the same grouping
      // the watcher applies.
      expenseInput.setText(wasSaved ? UserSettings.getStringOrDefault("trip.screen.data.expense", "")
          : StringUtil.formatNumberGrouped("0"));

      // On devices without a touchscreen or a clear key, the back key is consumed while the
      // expense field has key focus.
      final boolean deviceHasClearKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CLEAR);
      expenseInput.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (!deviceHasClearKey && !NativeActivity.instance.hasTouchscreen() && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
          }
          return false;
        }
      });

      // Reformats the expense as grouped digits after each change and keeps the cursor at the end.
      expenseInput.addTextChangedListener(new TextWatcher() {
        // Last text this watcher wrote. A change that equals it is the watcher's own setText echo
        // and is ignored.
        private String previousText = StringUtil.formatNumberGrouped("0");
        String current = "";

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

          if (!s.toString().equals(previousText)) {
            // The listener is removed while it rewrites the text, so its own setText does not fire
            // it again.
            expenseInput.removeTextChangedListener(this);

            // Every non-digit is stripped, including grouping separators from the previous
            // formatting.
            String cleanString = s.toString().replaceAll("[^0-9]", "");

            current = "";
            boolean shouldBeAdmitted = false;

            if (!StringUtil.isBlank(cleanString)) {
              // Long.parseLong drops leading zeros, so typing "0012" formats the value 12.
              current = StringUtil.formatNumberGrouped(String.valueOf(Long.parseLong(cleanString)));
              // True only when the cleaned value is zero and the field already showed zero. For
              // example, typing another "0" after "0" gives 00, which parses to 0.
              shouldBeAdmitted = previousText.equals(current) && previousText.equals(StringUtil.formatNumberGrouped("0"));
              previousText = current;
              expenseInput.setText(previousText);
            }
            // The cursor goes to the end, or one position earlier when the text is longer than 16
            // characters.
            if (current.length() <= 16) {
              expenseInput.setSelection(current.length());
            } else {
              expenseInput.setSelection(current.length() - 1);
            }
            expenseInput.addTextChangedListener(this);
            // On devices without a touchscreen, that zero-on-zero case leaves the screen through
            // onBack.
            if (shouldBeAdmitted && !NativeActivity.instance.hasTouchscreen()) {
              onBack();
            }
          }
        }
      });

      // Keep the cursor at the end when the field gains focus
      expenseInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            expenseInput.setSelection(expenseInput.getText().length());
            dirty = true;
          }
        }
      });

      expenseInput.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          expenseInput.setSelection(expenseInput.getText().length());
        }
      });

      // Moving the cursor 100 ms later lets the default touch handling place it first, so the end
      // position wins.
      expenseInput.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
          v.postDelayed(new Runnable() {
            @Override
            public void run() {
              expenseInput.setSelection(expenseInput.getText().length());
            }
          }, 100);
          return false;
        }
      });

      // The end odometer gets the shared odometer filter and is restored from the shared saved
      // odometer key.
      endOdometerInput = (EditText) rootLayout.findViewById(R.id.mileage_endtrip_endOdometer);
      TripOdometerField endOdometerField = new TripOdometerField(endOdometerInput, rootLayout, tripType, true);
      endOdometerField.attachInputFilter();

      endOdometerInput.setHint(TextResources.getInstance().getText("trip.create.trip.startodo_hint"));
      if (wasSaved) {
        endOdometerInput.setText(UserSettings.getStringOrDefault("trip.screen.data.odo", ""));
      }
      // Captured for the focus listener, which shows the start-odometer alert only while the
      // editable start row is hidden.
      final LinearLayout startOdometerLayout = (LinearLayout) rootLayout.findViewById(R.id.mileage_edit_start_odometer);
      // Losing focus normally recomputes the distance with error dialogs. skipOdometerCheck turns
      // this into a dirty mark only.
      endOdometerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus || skipOdometerCheck) {
            dirty = true;
          } else {

            // In SHOW_ALERT, a start field that no longer shows the skipped-trip placeholder stops
            // here without any recompute.
            if (UserSettings.getBoolean("is.skipped.trip", false) && (odometerAction == OdometerAction.SHOW_ALERT)) {
              if (!startOdometerValue.getText().equals(TextResources.getInstance().getText("trip.end.trip.skiped.trip.odometer.label"))) {
                return;
              }
              // The alert appears once the end has a value and the editable start row is still
              // hidden.
              if ((UserSettings.getBoolean("is.skipped.trip", false)) && !endOdometerInput.getText().toString().equals("")
                  && startOdometerLayout.getVisibility() == View.GONE) {
                showStartOdometerAlert();
                return;
              }
            }
            updateDistance(true);
          }
        }
      });
      // Shows a distance for restored values without error dialogs. It needs endOdometerInput,
      // startOdometerEdit and distanceOutput, all looked up above.
      updateDistance(false);
      // On focus loss, a commuter value above the last computed distance raises an error; blank
      // and "." are skipped.
      commuterDistanceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus || skipOdometerCheck) {
            dirty = true;
          } else {
            if ((!StringUtil.isBlank(commuterDistanceInput.getText().toString()))
                && !commuterDistanceInput.getText().toString().trim().equals(".")
                && (Double.parseDouble(commuterDistanceInput.getText().toString()) > Double.parseDouble(distance.toString()))) {
              showErrorDialog(TextResources.getInstance().getText("trip.end.error.commuter.distance.greater"), commuterDistanceInput);
            }
          }
        }
      });
      endOdometerInput.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
         
          dirty = true;
          endOdometerInput.setSelection(endOdometerInput.getText().length());
        }
      });

      // The end button is disabled at build time when the end odometer is blank.
      if (StringUtil.isBlank(endOdometerInput.getText().toString())) {
        ((ImageView) rootLayout.findViewById(R.id.end_button_icon)).setImageResource(R.drawable.ico_end_disabled);
        endButtonText.setTextColor(Color.parseColor("#747678"));
        endTripClickable.setEnabled(false);
      } else {
        endTripClickable.setEnabled(true);
      }
      endOdoPic = (ImageView) rootLayout.findViewById(R.id.end_odo_pic);

      // A saved photo path restores the pending photo and its thumbnail on the end form.
      if (wasSaved && !StringUtil.isBlank(UserSettings.getStringOrDefault("trip.screen.data.imagepath", ""))) {
        loadOdometerImage();
        endOdoPic.setImageBitmap(MediaUtils.decodeScaledBitmap(UserSettings.getStringOrDefault("trip.screen.data.imagepath", ""), 4));
      }
      endOdoPicButton = (Button) rootLayout.findViewById(R.id.mileage_endtrip_endOdometerPic);
      endOdometerInput.setNextFocusDownId(endOdoPicButton.getId());

      // Same photo behaviour as the start form: preview when a photo is pending, otherwise force a
      // GPS fix and capture.
      endOdoPicButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FlurryUtil.logEvent("Trips.End.OdoPix.Tap");
          if (odometerPhoto != null) {
            showImagePreview();
          } else {

            ServiceManager.getInstance().getGpsPollingService().forceGpsCollection();
            v.requestFocus();
            hideKeyboard();
            captureOdometerPhoto();
          }
        }
      });
    }
    return rootLayout;
  }

  /**
   * Re-reads the open trip on the end form. When it is gone, the form is torn down and the user is
   * sent elsewhere.
   */
  public void reloadCurrentTrip() {
    if (tripType == 2) {
      PersistenceService pollingService = ServiceManager.getInstance().getPollingService();
      trip = (MileageTrip) pollingService.findByKey(MileageTrip.tripTable, trip.getClientId());
      if (trip == null) {
        log.debug("TripController", "Current Trip is Deleted");
        // The focus listener is removed first, so hiding the keyboard does not validate a trip
        // that no longer exists.
        endOdometerInput.setOnFocusChangeListener(null);
        hideKeyboard();
        if (UserSettings.getBoolean("trip.screen.data.saved", false)) {
          clearSavedScreenData();
        }
        if (odometerPhoto != null) {
          ServiceManager.getInstance().getStorageService().deleteFile(odometerPhoto.getMediaPath());
          odometerPhoto.deleteWithGps();
        }
        // Another trip whose END_TIME matches Condition.MISSING gets a refresh. Without one, this
        // screen is replaced by a new start form.
        SortableList list = pollingService.queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
        if (list.size() > 0) {
          PageNavigator.getInstance().refresh();
        } else {
          PageNavigator.getInstance().back();
          PageNavigator.getInstance().push(new TripController());
        }
      }
    }
  }

  /**
   * Undoes onShow: removes the keyboard listener and the sync listener, and puts the window back
   * to ADJUST_PAN.
   */
  @Override
  public void onHide() {
    super.onHide();
    if (layoutListener != null) {
      View activityRootView = NativeActivity.instance.findViewById(android.R.id.content);
      activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
      layoutListener = null;
    }
    ServiceManager.getInstance().getGpsService().removeResultListener(this);
    NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  /**
   * Static, so it is shared by every TripController. onBack checks it to rebuild the screen
   * instead of doing a normal back.
   */
  public static boolean pendingReload = false;

  /**
   * The View parameter lets this be used as a click handler. The view itself is not used.
   */
  public static void setPendingReload(View v) {
    pendingReload = true;
  }

  /**
   * Set by the gallery picker while it picks the single odometer photo for this screen; cleared
   * when the photo arrives.
   */
  public static boolean imagePickerActive = false;

  /**
   * Back handling. A pending reload reopens the trip screen. A jobs or trip-list origin saves and
   * returns to the jobs screen. Otherwise it saves and goes back.
   */
  @Override
  public void onBack() {

    // The first trip whose END_TIME matches Condition.MISSING gets an end form; with none, a new
    // start form is pushed.
    if (pendingReload) {
      PageNavigator.getInstance().back();
      SortableList activeTrips = ServiceManager.getInstance().getPollingService()
          .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
      if (activeTrips.size() > 0) {
        PageNavigator.getInstance().push(
            new TripController(((MileageTrip) activeTrips.get(0)).getClientId(), Origin.ISFROM_TRIPS));
      } else {
        PageNavigator.getInstance().push(new TripController());
      }
      pendingReload = false;
    } else if (screenSource.equals(Origin.ISFROM_JOBCONTEXTMENULIST) || fromTripsList) {
      saveScreenData();
      PageNavigator.getInstance().popToIfPresent(JobsSplitScreen.class);
    } else {
      // Odometer checks are skipped before saving, so fields losing focus during the back show no
      // error dialogs.
      if (startOdometerEdit != null && (startOdometerEdit.getVisibility() == View.VISIBLE)) {
        skipOdometerCheck = true;
      }
      if (endOdometerInput != null) {
        skipOdometerCheck = true;
      }
      saveScreenData();
      super.onBack();
    }
  }

  /**
   * Registers the keyboard and sync listeners, focuses the current form's odometer and switches
   * the window to ADJUST_RESIZE.
   */
  @Override
  public void onShow() {
    super.onShow();

    if (layoutListener == null) {
      layoutListener = new KeyboardLayoutListener();
      View activityRootView = NativeActivity.instance.findViewById(android.R.id.content);
      activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
    ServiceManager.getInstance().getGpsService().addResultListener(this);
    // An ended trip has no odometer to focus.
    if (trip == null) {
      startOdometerInput.requestFocus();
    } else if (trip.getEndTime() == null) {
      endOdometerInput.requestFocus();
    }
    // ADJUST_RESIZE shrinks the content view when the keyboard opens. KeyboardLayoutListener
    // relies on that height change.
    NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

  }

  /**
   * Closing is refused while the soft keyboard is shown.
   */
  @Override
  public boolean canClose() {
    return !keyboardShown;
  }

  /**
   * Detects the soft keyboard by comparing the root view with the resized content view. It hides
   * the tabs and view 5001 while the keyboard is up.
   */
  private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    @Override
    public void onGlobalLayout() {
      View activityRootView = NativeActivity.instance.findViewById(android.R.id.content);
      // For example, a root of 1920 px with content of 1200 px gives 720 > 100, which counts as
      // shown. Only changes of state act, so repeated layouts do nothing.
      int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
      if (heightDiff > 100 && !keyboardShown) {
        keyboardShown = true;
        log.debug("TripController", "TripVisibility : KeyBoard is SHOWN");
        
        if (tabLayout != null) {
          tabLayout.setVisibility(View.GONE);
        }
        View pollingAnimation = NativeActivity.instance.findViewById(5001);
        if (pollingAnimation != null) {
          pollingAnimation.setVisibility(View.GONE);
        }
      } else if (heightDiff <= 100 && keyboardShown) {
        keyboardShown = false;

        log.debug("TripController", "TripVisibility : KeyBoard is HIDDEN");
        
        if (tabLayout != null) {
          tabLayout.setVisibility(View.VISIBLE);
        }
        View pollingAnimation = NativeActivity.instance.findViewById(5001);
        if (pollingAnimation != null) {
          pollingAnimation.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /*
   * Saves the screen data when the home button is pressed, then stops listening.
   */

  private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      saveScreenData();
      // The receiver unregisters itself, so a saved form is written once per registration in
      // createView.
      NativeActivity.instance.unregisterReceiver(homeReceiver);
    }

  };

  public View view = null;

  /**
   * Same save path as the default onBack branch: skip odometer checks, save the form, then defer
   * to the base class.
   */
  @Override
  public void onBackPressed2() {

    if (endOdometerInput != null) {
      skipOdometerCheck = true;
    }
    if (startOdometerEdit != null && (startOdometerEdit.getVisibility() == View.VISIBLE)) {
      skipOdometerCheck = true;
    }
    saveScreenData();
    super.onBackPressed2();
  }

  /**
   * Full-screen preview of one odometer photo, with retake, draw and discard buttons. It locks the
   * activity to portrait while it is open.
   */
  private class ImagePreviewDialog extends Dialog {
    private MultiMediaMessage photo;
    private Bitmap bitmap;

    private ImagePreviewDialog(Context context, MultiMediaMessage photo) {
      super(context);
      this.photo = photo;
      bitmap = null;
    }

    /**
     * Back restores free orientation on phones and recycles the decoded bitmap.
     */
    @Override
    public void onBackPressed() {
      super.onBackPressed();

      if (!UiUtil.isTablet()) {
        NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
      // clean up
      if (bitmap != null) {
        bitmap.recycle();
      }
      bitmap = null;
    }

    /**
     * Builds the preview inside a try block. Any failure prints the stack trace and gives
     * orientation back on phones.
     */
    @Override
    protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      try {

        // lock orientation to portrait while the preview is shown
        NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (inflater == null) {
          inflater = LayoutInflater.from(NativeActivity.instance);
        }
        previewLayout = (LinearLayout) inflater.inflate(R.layout.mileage_image_preview, null);

        // The page header names the start or end odometer, following tripType.
        if (tripType == 1) {

          previewLayout.addView(new PageHeader(NativeActivity.instance, TextResources.getInstance().getText("trip.details.startodo.label"),
              false), 0);
        } else {

          previewLayout.addView(new PageHeader(NativeActivity.instance,
              TextResources.getInstance().getText("trip.details.end.odo.label"), false), 0);
        }

        // Retake unlocks orientation on phones and starts a new capture. The capture callback
        // deletes the old photo when the new one arrives.
        final Button retakeButton = (Button) previewLayout.findViewById(R.id.retake_button);

        retakeButton.setText(TextResources.getInstance().getText("camera.capture.new"));
        retakeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!UiUtil.isTablet()) {
              NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            captureOdometerPhoto();
            dismiss();
          }
        });
        Button drawButton = (Button) previewLayout.findViewById(R.id.draw_button);
        // Draw saves the form, hands the photo to a DrawingDialog tied to this controller and
        // frees the preview bitmap.
        drawButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveScreenData();
            FlurryUtil.logEvent("Draw.Image.Tap");
            @SuppressWarnings("unused")
            DrawingDialog drawingDialog = new DrawingDialog(photo, TripController.this, TripController.this.context, rootLayout);
            bitmap.recycle();
            dismiss();
          }
        });

        if (!NativeActivity.instance.hasTouchscreen()) {
          drawButton.setVisibility(View.GONE);
        }
        Button discardButton = (Button) previewLayout.findViewById(R.id.discard_button);
        discardButton.setText(TextResources.getInstance().getText("camera.discard.image"));
        // Discard deletes the photo file and record, clears the saved path and the fields, and
        // resets the thumbnail to the camera icon.
        discardButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ServiceManager.getInstance().getStorageService().deleteFile(photo.getMediaPath());
            photo.deleteWithGps();
            UserSettings.removeSetting("trip.screen.data.imagepath");
            odometerPhoto = null;
            imagePath = null;
            dirty = true;
            ImageView startTripOdoView = tripType == 1 ? startOdoPic : endOdoPic;
            startTripOdoView.setImageResource(R.drawable.ico_camera);
            rootLayout.removeView(previewLayout);

            if (!UiUtil.isTablet()) {
              NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            rootLayout.invalidate();
            dismiss();
          }
        });

        ImageView imageView = (ImageView) previewLayout.findViewById(R.id.trip_imageview);
        // The full photo is decoded with argument 0, where thumbnails use 4.
        bitmap = MediaUtils.decodeScaledBitmap(photo.getMediaPath(), 0);
        imageView.setImageBitmap(bitmap);

        imageView.invalidate();
        this.setContentView(previewLayout);
        // The window is stretched to the full screen after the content is set.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      } catch (Exception e) {
        // Orientation is released here too, so a failed preview does not leave a phone stuck in
        // portrait.
        e.printStackTrace();
        // clean-up
        if (!UiUtil.isTablet()) {
          NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }
    }
  }

  /**
   * Opens the preview for odometerPhoto. Callers call this only when a photo is pending.
   */
  public void showImagePreview() {
    Dialog dialog = new ImagePreviewDialog(NativeActivity.instance, odometerPhoto);

    // make the background transparent
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    dialog.show();
  }

  /**
   * Shows a transition dialog that cannot be cancelled. The timesheet origin passes false and
   * every other origin passes true.
   */
  public void showTripTransitionDialog() {
    Dialog dialog = null;

    switch (screenSource) {
    case ISFROM_TIMESHEET:
      dialog = new TripTransitionDialog(NativeActivity.instance, tripType, false);
      break;
    default:
      dialog = new TripTransitionDialog(NativeActivity.instance, tripType, true);
      break;
    }
    dialog.setCancelable(false);

    // make the background transparent
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    dialog.show();
  }

  /**
   * Reacts to synced changes of trips, jobs and pick lists. Each check runs independently, so one
   * result can trigger several reactions.
   */
  @Override
  public void onSyncResult(SyncTask.SyncResult result) {
    log.debug("TripController", "TripVisibility : OnChange");
    if (result != null && result.isTripsChanged()) {
      // End form: a deleted trip clears saved data and the photo, then a dialog leads on to the
      // next screen.
      if (tripType == 2 && trip != null) {
        trip = (MileageTrip) ServiceManager.getInstance().getPollingService()
            .findByKey(MileageTrip.tripTable, trip.getClientId());
        if (trip == null) {
          log.debug("TripController", "Current Trip is Deleted");
          // The focus listener is removed before the keyboard is hidden, so no validation runs
          // against the missing trip.
          endOdometerInput.setOnFocusChangeListener(null);
          hideKeyboard();
          if (UserSettings.getBoolean("trip.screen.data.saved", false)) {
            clearSavedScreenData();
          }
          if (odometerPhoto != null) {
            ServiceManager.getInstance().getStorageService().deleteFile(odometerPhoto.getMediaPath());
            odometerPhoto.deleteWithGps();
          }

          // On OK, another open trip gets a refresh; with none, this screen is replaced by a new
          // start form.
          DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              SortableList activeTrips = ServiceManager
                  .getInstance()
                  .getPollingService()
                  .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
              if (activeTrips.size() > 0) {
                PageNavigator.getInstance().refresh();
              } else {
                PageNavigator.getInstance().back();
                PageNavigator.getInstance().push(new TripController());
              }
              dialog.dismiss();
            }
          };
          ConfirmDialog builder = new ConfirmDialog("forms.validation.error.title", TextResources.getInstance().getText(
              "trip.end.trip.deleted.message"), "confirm.ok", okListener);
          builder.setErrorIcon();
          builder.setFullWidth(true);
          builder.setDismissOnTouchOutside(true);
          PageNavigator.getInstance().showDialog(builder);
        }

      } else if (tripType == 1) {
        // Start form: if a trip now has a missing END_TIME, the user is told and then sent to that
        // trip's end form.
        final SortableList activeTrips = ServiceManager.getInstance().getPollingService()
            .queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
        if (activeTrips.size() > 0) {
          DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Saved form data is cleared, the navigator pops to a TripController, and the open
              // trip's end form is pushed.
              clearSavedScreenData();
              PageNavigator.getInstance().popToController(TripController.class);
              PageNavigator.getInstance().push(
                  new TripController(((MileageTrip) activeTrips.get(0)).getClientId(), Origin.ISFROM_TRIPS));
              dialog.dismiss();
            }
          };
          ConfirmDialog builder = new ConfirmDialog("forms.validation.error.title", TextResources.getInstance().getText(
              "job.list.trip.error.message"), "confirm.ok", okListener);
          builder.setErrorIcon();
          builder.setFullWidth(true);
          builder.setDismissOnTouchOutside(true);
          hideKeyboard();
          PageNavigator.getInstance().showDialog(builder);
        }
      }
    }
    if (result != null && result.isJobsChanged()) {
      if (tripType == 1 && jobId > -1) {
        Job linkedJob = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, jobId);
        // A linked job that no longer exists is unlinked and the page refreshed.
        if (!StringUtil.isBlank(jobButton.getText().toString()) && linkedJob == null) {

          UserSettings.removeSetting("mileage.trip.job.id");
          UserSettings.removeSetting("trip.screen.data.linkedjob");
          // jobId is reset before saving, so saveScreenData does not write the removed job back.
          jobId = -1;
          saveScreenData();
          hideKeyboard();
          PageNavigator.getInstance().refresh();
        }
      }
    }

    // When categories or purposes change on the start form, the form is saved before the refresh,
    // so a rebuilt view can restore it through wasSaved.
    if (result != null && (result.isTripCategoriesChanged() || result.isTripPurposesChanged())) {

      if (tripType == 1) {
        saveScreenData();
        hideKeyboard();
        PageNavigator.getInstance().refresh();
      }
    }
  }

}
