/*
 * Lets the user edit a stored mileage trip on a single Android page. createView builds a header, a
 * scrolling details section and a submit bar, and lays a close button over them; the details
 * section is inflated from a layout and prefilled from the MileageTrip. The odometer and commuter
 * values read while the view is built act as baselines, and text, focus and selection listeners
 * compare each control with them. From that comparison the listeners colour edited controls,
 * recompute the reimbursement total and enable submit only when something differs. On submit,
 * hasDistanceError validates the odometers, then saveTrip copies the edits into the trip and into
 * a second trip that carries only the changed fields; it stores the first and queues an
 * EditTripTask with the second. onShow and every listener use views that only createView creates,
 * so it must run first.
 */
package app.trip;

import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.di.ServiceManager;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripListController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.InputField;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.ffm.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TripEditForm extends BaseViewController implements OnFocusChangeListener, InputField.FocusListener, TextWatcher
{

    /**
     * Each time the page is shown, the window is set to resize above the soft keyboard. Submit
     * starts disabled until updateSubmitState finds a difference from the stored trip.
     */
    @Override
    public void onShow()
    {
        super.onShow();
        //Setting the Keyboard mode to SOFT_INPUT_ADJUST_RESIZE.
        NativeActivity.instance.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        submitButton.setEnabled(false);
        submitButton.setFocusable(false);

    }

    //Setting the Keyboard mode to SOFT_INPUT_ADJUST_PAN.
    @Override
    public void onHide()
    {
        // Puts back the panning keyboard mode, undoing the resize mode that onShow set.
        super.onHide();
        NativeActivity.instance.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


    }



    protected ScrollView scrollView = null;
    Spinner categorySpinner, purposeSpinner;
    EditText startOdometerInput, endOdometerInput,
    commuterDistanceInput, distanceInput,
    totalExpenseInput, additionalExpenseInput,
    vehicleIdInput, notesInput;
    Button submitButton;
    LinearLayout detailsLayout;
    /**
     * The record being edited. saveTrip writes the user's changes straight into it before storing
     * it.
     */
    MileageTrip trip;
    /**
     * Formats one decimal place with the default locale's symbols. hasDistanceError uses it to
     * fill the distance field.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Baselines read in addDetailsSection; isFieldChanged and saveTrip compare entered values with
     * them. commuterDistance is set only when the commuter row is shown, and it is parsed from the
     * text shown there, so a stored value of -1 becomes 0.0.
     */
    Double startOdometer, endOdometer, commuterDistance;
    /**
     * Last spinner positions the selection listeners have seen. They start at -1, so even a first
     * callback at position 0 counts as a change of position; addDetailsSection presets them to the
     * position it selects in code.
     */
    int categoryIndex = -1;
    int purposeIndex = -1;
    /**
     * Set when the user confirms the discard dialog. onFocusChange then skips the delayed distance
     * check that a field losing focus would otherwise schedule while the page closes.
     */
    boolean discardConfirmed = false;
    /**
     * Raised just before addDetailsSection selects a category in code, so the callback that
     * selection produces skips the total refresh and background update. The category listener
     * clears it after every callback.
     */
    boolean ignoreSelection = false;

    /**
     * Text fields that updateSubmitState compares with their baselines. The commuter and vehicle
     * fields join only when their rows are shown. spinners likewise holds only spinners that were
     * given a selectable list.
     */
    ArrayList<EditText> editFields = new ArrayList<EditText>();
    ArrayList<Spinner> spinners = new ArrayList<Spinner>();
    private LinearLayout contentLayout;
    private LayoutInflater inflater;

    public TripEditForm(String title, MileageTrip trip)
    {
        super(title);
        this.trip = trip;
    }

    @Override
    public boolean canClose()
    {
        return false;
    }

    @Override
    public View createView(Context context)
    {
        // The FrameLayout stacks the close-button row on top of the body, so the button sits at
        // the top right above the header.
        ViewGroup page = new FrameLayout(context);

        LinearLayout body = new LinearLayout(context);

        LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        body.setLayoutParams(bodyParams);

        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setBackgroundResource(R.drawable.background_no_watermark);

        // The call order fixes the vertical order. The details section has weight 1 and takes the
        // height the header and the submit bar leave.
        addHeader(context, body);
        addDetailsSection(context, body);
        addSubmitButton(context, body);

        RelativeLayout closeBtnLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addCloseButton(context, closeBtnLayout);

        page.addView(body);
        page.addView(closeBtnLayout, relativeLayoutParams);


        // These listeners are attached after addDetailsSection has prefilled the fields, so the
        // prefill text doesn't run afterTextChanged. A view keeps only one focus listener, so this
        // call replaces the one addDetailsSection set on additionalExpenseInput; focus changes
        // there reach onFocusChange instead.
        startOdometerInput.setOnFocusChangeListener(this);
        endOdometerInput.setOnFocusChangeListener(this);
        additionalExpenseInput.setOnFocusChangeListener(this);
        notesInput.setOnFocusChangeListener(this);

        // Every edit in these fields reaches afterTextChanged, which decides again whether submit
        // may be enabled.
        startOdometerInput.addTextChangedListener(this);
        endOdometerInput.addTextChangedListener(this);
        additionalExpenseInput.addTextChangedListener(this);
        notesInput.addTextChangedListener(this);

        // These go in after any commuter and vehicle fields that addDetailsSection already listed.
        // The order only changes which difference updateSubmitState finds first.
        editFields.add(startOdometerInput);
        editFields.add(endOdometerInput);
        editFields.add(additionalExpenseInput);
        editFields.add(notesInput);

        return page;
    }



    /**
     * Places an image button at the top right of a full-width row that is laid over the page. A
     * tap hides the keyboard and then opens the discard dialog; nothing closes until the user
     * confirms there.
     */
    private void addCloseButton( Context context, ViewGroup container)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP);
        ImageButton closeButton = new ImageButton( context);
        closeButton.setImageDrawable(context.getResources().getDrawable( R.drawable.forms_close_icon));
        closeButton.setAdjustViewBounds(true);
        closeButton.setPadding( 4, 2, 4, 6);
        closeButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                showDiscardWarning();

            }
        });

        container.setPadding(0, 5, 5, 0);
        container.addView( closeButton, layoutParams);
    }

    /**
     * Builds the scrolling details: it inflates the layout, sets labels, fills each control from
     * the trip, wires the per-field listeners and decides which optional rows are visible
     * (commuter, category, purpose, vehicle). It assigns the fields that createView wires up
     * afterwards, so it has to run before that wiring.
     */
    private void addDetailsSection (Context context, ViewGroup container)
    {
        // Weight 1.0 lets the scroll view take whatever height the header and the submit bar
        // leave.
        LayoutParams weightParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        scrollView = new ScrollView(context);
        scrollView.setLayoutParams( weightParams);

        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(weightParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.setScrollContainer(true);
        contentLayout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Top padding is the close icon's height plus 7 minus the header's height, which pushes
        // the first row below the overlaid close button. For example, a 48 px icon and a 40 px
        // header give 15 px.
        int paddingTop = context.getResources().getDrawable( R.drawable.forms_close_icon).getIntrinsicHeight();
        int vtopPadding = paddingTop + 7 - context.getResources().getDrawable( R.drawable.forms_form_header).getIntrinsicHeight();
        contentLayout.setPadding(0, vtopPadding, 0, 0);

        int margin = 3;
        LayoutParams linearLayoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.leftMargin = margin;
        linearLayoutParams.rightMargin = margin + 2;

        if(inflater == null)
        {
            inflater = LayoutInflater.from(context);
        }
        // The touch layout is replaced by the feature layout on devices without a touchscreen.
        // Both layouts need every id looked up below, because apart from setLabelText the
        // findViewById results are used without null checks.
        detailsLayout = (LinearLayout)inflater.inflate(R.layout.trip_edit_details, null);

        if(!NativeActivity.instance.hasTouchscreen()){
            detailsLayout = (LinearLayout)inflater.inflate(R.layout.trip_edit_details_feature, null);
        }

        // setLabelText skips any id the inflated layout lacks.
        setLabelText(R.id.mileage_start_odometer_distance_label,"trip.create.start.odometer");
        setLabelText(R.id.mileage_end_odometer_distance_label,"trip.end.start.odometer");
        setLabelText(R.id.mileage_edit_trip_distanceLabel, "trip.end.distance");
        setLabelText(R.id.mileage_commuter_distance_label, "trip.end.commuter.distance");
        setLabelText(R.id.mileage_categoryLabel,"trip.create.category");
        setLabelText(R.id.mileage_purposeLabel,"trip.create.purpose");
        setLabelText(R.id.mileage_additional_expense_label,"trip.end.expense");
        setLabelText(R.id.mileage_total_expense_Label,"trip.details.reimbursement.label");

        setLabelText(R.id.mileage_vehicle_id_Label,"trip.create.vehicle.id");


        // Baselines that isFieldChanged and saveTrip compare with.
        startOdometer = trip.getStartOdometer();
        endOdometer = trip.getEndOdometer();


        startOdometerInput = (EditText)detailsLayout.findViewById(R.id.mileage_start_odometer_distance_value);
        // The filter is attached before setText, and Android runs input filters on setText too. So
        // the prefilled value must also fit six integer digits and one decimal: "12345.0" passes.
        attachDecimalFilter(startOdometerInput);
        startOdometerInput.setHint(TextResources.getInstance().getText("trip.create.trip.startodo_hint"));
        startOdometerInput.setText(startOdometer.toString());



        endOdometerInput = (EditText)detailsLayout.findViewById(R.id.mileage_end_odometer_distance_value);
        attachDecimalFilter(endOdometerInput);

        endOdometerInput.setHint(TextResources.getInstance().getText("trip.create.trip.startodo_hint"));
        endOdometerInput.setText(endOdometer.toString());

        distanceInput = (EditText)detailsLayout.findViewById(R.id.mileage_edit_trip_distance);
        // The shown distance is end minus start, rounded half up to one decimal. US symbols keep a
        // point separator in every locale, so start 100.0 and end 150.46 give 50.46, shown as
        // "50.5".
        Double distance = trip.getEndOdometer() - trip.getStartOdometer();
        DecimalFormat df = new DecimalFormat("0.0",new DecimalFormatSymbols(Locale.US));

        final String roundtest =df.format(UiUtil.roundHalfUp(distance.doubleValue(), 1));


        final String dis = roundtest.equalsIgnoreCase("0.0")?"0.0":roundtest;

        distanceInput.setText(dis);
        Double storedCommuterDistance = trip.getCommuterDistance();
        boolean commuterEnabled = UserSettings.getBoolean("mileage.enableCommuterDistanceCalculations", false);
        // The row shows when the setting is on, or when the setting is off but the trip already
        // holds a commuter distance above 0. In the second case the field is disabled and gets the
        // disabled background, so the stored value stays visible but can't be edited.
        if(commuterEnabled || (!commuterEnabled && trip.getCommuterDistance()>0))
        {
            LinearLayout layout = (LinearLayout)detailsLayout.findViewById(R.id.mileage_commuter_distance_layout);
            layout.setVisibility(View.VISIBLE);
            commuterDistanceInput = (EditText)detailsLayout.findViewById(R.id.mileage_commuter_distance_value);
            attachDecimalFilter(commuterDistanceInput);
            // A stored value of 0 or below, including the -1 that saveTrip treats as no value, is
            // shown as "0.0".
            if(storedCommuterDistance <= 0)
            {
                commuterDistanceInput.setText("0.0");
            }
            else
            {
                commuterDistanceInput.setText(storedCommuterDistance.toString());
            }

            EditText test = commuterDistanceInput;
            // The baseline is read back from the shown text, so it equals what isFieldChanged
            // parses from an untouched field.
            commuterDistance = Double.parseDouble(test.getText().toString());

            commuterDistanceInput.setOnFocusChangeListener( this);
            commuterDistanceInput.addTextChangedListener(this);
            editFields.add(commuterDistanceInput);

            commuterDistanceInput.setEnabled(commuterEnabled);
            if(!commuterEnabled)
            {
                commuterDistanceInput.setBackgroundResource(R.drawable.editext_disable);
            }
        }

        // Because the spinner is focusable in touch mode, a first tap only gives it focus.
        // attachTouchTracking opens the list on that focus, so one tap still opens it.
        categorySpinner = (Spinner)detailsLayout.findViewById(R.id.mileage_category_value);
        categorySpinner.setFocusable(true);
        categorySpinner.setFocusableInTouchMode(true);
        categorySpinner.requestFocus();
        attachTouchTracking(categorySpinner);
        // Acts only when the position changes. It records the new position, refreshes the total
        // (the rate comes from the category) and updates the background unless ignoreSelection is
        // set, then always updates the submit state. The flag is cleared after every callback,
        // including ones for the same position.
        categorySpinner.setOnItemSelectedListener( new OnItemSelectedListener()
        {
            public void onItemSelected( AdapterView< ?> parent, View view, int position, long id)
            {
                if(categoryIndex != position)
                {
                    categoryIndex = position;

                    if(!ignoreSelection)
                    {
                        refreshTotal(TripEditForm.this);
                        updateSpinnerBackground(isSpinnerChanged(categorySpinner), categorySpinner, categorySpinner.hasFocus());
                    }
                    updateSubmitState();
                }
                ignoreSelection = false;
            }

            public void onNothingSelected( AdapterView< ?> arg0)
            {
            }
        });

        // With categories turned off, a trip that has a category shows it read-only and dimmed;
        // otherwise the row is hidden. In both cases the spinner stays out of spinners,
        // isSpinnerChanged returns false for it and saveTrip leaves the category alone.
        if(!UserSettings.getBoolean("mileage.enablecategories", false))
        {
            if(trip.getCategoryId() > 0)
            {
                ArrayList<String> item = new ArrayList<String>();
                item.add(trip.getCategoryName());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner, item);
                categorySpinner.setAdapter(adapter);
                // Guards the callback that this setSelection will produce.
                ignoreSelection = true;
                categorySpinner.setSelection(0);
                categorySpinner.setEnabled(false);
                categorySpinner.setAlpha(0.4f);
            }
            else
            {
                LinearLayout layout = (LinearLayout)detailsLayout.findViewById(R.id.mileage_category_layout);
                layout.setVisibility(View.GONE);
            }
        }
        else
        {
            // autoselect holds when the worker setting is off. In that case the default category
            // is chosen and the row is hidden further down.
            boolean autoselect = !UserSettings.getBoolean( "mileage.enablecategories.worker", false);
            SortableList categoryList = ServiceManager.getInstance().getPollingService().queryAll( TripCategory.schema);
            // Sorted case-insensitively by NAME. Every index below refers to this sorted copy.
            SortableList displayedCategories = categoryList.sortedCopy( new SortComparator()
            {
                @Override
                public int compare( Object obj1, Object obj2)
                {
                    return ((TripCategory)obj1).getString( "NAME").compareToIgnoreCase( ((TripCategory)obj2).getString( "NAME"));
                }
            });

            boolean found = false;
            if(displayedCategories.size() > 0)
            {
                // Takes the first category flagged as default. If none is flagged, categoryIndex
                // keeps its current value.
                if(autoselect)
                {
                    for(int i=0; i<displayedCategories.size(); i++)
                    {
                        TripCategory category = (TripCategory)displayedCategories.get(i);
                        if(category.isSetDefault())
                        {
                            categoryIndex = i;
                            break;
                        }
                    }
                }
                else
                {
                    Integer categoryId = Integer.valueOf( trip.getCategoryId());

                    for(int i = 0; i < displayedCategories.size(); ++i)
                    {
                        if(categoryId.equals( Integer.valueOf( ((TripCategory)displayedCategories.get(i)).getId())))
                        {
                            found = true;
                            categoryIndex = i;
                            break;
                        }
                    }

                    // When the trip's category isn't in the list, an entry is put at index 0 and
                    // selected. It is either the trip's own category, rebuilt with its id, name
                    // and rate, or a "none" entry with id 0 and rate 0.0. A rebuilt entry matches
                    // the trip's id and rate, so isSpinnerChanged doesn't count it as a change
                    // while it stays selected.
                    if(!found)
                    {
                        if(trip.getCategoryId() > 0)
                        {
                            TripCategory previousTripCategory = new TripCategory(
                                    trip.getCategoryId(), trip.getCategoryName(), trip.getCategoryValue());
                            displayedCategories.add( 0, previousTripCategory);
                            categoryIndex = displayedCategories.indexOf(previousTripCategory);
                        }
                        else
                        {
                            String display = TextResources.getInstance().getText( "forms.list.none");
                            TripCategory previousTripCategory = new TripCategory(0, display, 0.0);
                            displayedCategories.add( 0, previousTripCategory);
                            categoryIndex = displayedCategories.indexOf(previousTripCategory);
                        }
                    }
                }

                ArrayAdapter<TripCategory> adapter = new ArrayAdapter<TripCategory>(context, R.layout.simple_spinner, displayedCategories);
                adapter.setDropDownViewResource(R.layout.spinner_layout);
                categorySpinner.setAdapter(adapter);
                // The flag is raised before setSelection so the resulting callback leaves the
                // total and the background alone.
                ignoreSelection = true;
                categorySpinner.setSelection(categoryIndex);
                categorySpinner.setPrompt(TextResources.getInstance().getText("trip.create.category.spinner.title"));
                // Replaces the focus listener that attachTouchTracking installed. onFocusChange
                // repeats its touch-to-open check for spinners.
                categorySpinner.setOnFocusChangeListener(this);
                spinners.add(categorySpinner);
                // The row is hidden when autoselect holds, but the chosen category still supplies
                // the rate and is saved.
                if(autoselect)
                {
                    LinearLayout layout = (LinearLayout)detailsLayout.findViewById(R.id.mileage_category_layout);
                    layout.setVisibility(View.GONE);
                }
            }
            else
            {
                LinearLayout layout = (LinearLayout)detailsLayout.findViewById(R.id.mileage_category_layout);
                layout.setVisibility(View.GONE);
            }

        }


        // Set up like the category spinner, but nothing guards the selection made in code. Its
        // callback therefore also runs updateSubmitState and updates the background.
        purposeSpinner = (Spinner)detailsLayout.findViewById(R.id.mileage_purpose_value);
        purposeSpinner.setFocusable(true);
        purposeSpinner.setFocusableInTouchMode(true);
        purposeSpinner.requestFocus();

        attachTouchTracking(purposeSpinner);

        // Unlike the category listener, this one doesn't refresh the total, because
        // recalculateTotal reads its rate only from the category.
        purposeSpinner.setOnItemSelectedListener( new OnItemSelectedListener()
        {
            public void onItemSelected( AdapterView< ?> parent, View view, int position, long id)
            {
                if(purposeIndex != position)
                {
                    purposeIndex = position;
                    updateSubmitState();
                    updateSpinnerBackground(isSpinnerChanged(purposeSpinner), purposeSpinner, purposeSpinner.hasFocus());
                }
            }

            public void onNothingSelected( AdapterView< ?> arg0)
            {
            }
        });

        // With purposes turned off, a trip that has a purpose shows it read-only and dimmed;
        // otherwise the row is hidden. The purpose is then neither checked for changes nor saved.
        if(!UserSettings.getBoolean( "mileage.enablepurpose", false))
        {
            if(trip.getPurposeId() > 0)
            {
                ArrayList<String> items = new ArrayList<String>();
                items.add(trip.getPurposeName());
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner, items);
                purposeSpinner.setAdapter(adapter);
                purposeSpinner.setSelection(0);
                purposeSpinner.setEnabled(false);
                purposeSpinner.setAlpha(0.4f);
            }
            else
            {
                LinearLayout layout = (LinearLayout)detailsLayout.findViewById( R.id.mileage_purpose_layout);
                layout.setVisibility(View.GONE);
            }
        }
        else
        {
            boolean autoselect = !UserSettings.getBoolean( "mileage.enablepurpose.worker", false);
            boolean found = false;

            setLabelText(R.id.mileage_starttrip_purposeLabel,"trip.create.purpose");

            SortableList purposesList = ServiceManager.getInstance().getPollingService().queryAll( TripPurpose.schema);
            SortableList displayedPurposes = purposesList.sortedCopy( new SortComparator()
            {
                @Override
                public int compare( Object obj1, Object obj2)
                {
                    return ((TripPurpose)obj1).getString( "NAME").compareToIgnoreCase( ((TripPurpose)obj2).getString( "NAME"));
                }
            });

            if(displayedPurposes.size() > 0)
            {
                if(autoselect)
                {
                    for(int i = 0; i < displayedPurposes.size(); ++i)
                    {
                        TripPurpose pur = (TripPurpose)displayedPurposes.get(i);
                        if(pur.isSetDefault())
                        {
                            purposeIndex = i;
                            break;
                        }
                    }
                }
                else
                {
                    if(!found)
                    {
                        Integer purposeId = Integer.valueOf( trip.getPurposeId());

                        for(int i = 0; i < displayedPurposes.size(); ++i)
                        {
                            if(purposeId.equals( Integer.valueOf( ((TripPurpose)displayedPurposes.get(i)).getId())))
                            {
                                found = true;
                                purposeIndex = i;
                                break;
                            }
                        }

                        // Uses the same fallback as categories: the trip's own purpose or a "none"
                        // entry with id 0 goes in at index 0 and is selected. isSpinnerChanged
                        // compares purposes by id only.
                        if(!found)
                        {
                            if(trip.getPurposeId() > 0)
                            {
                                TripPurpose previousPurpose = new TripPurpose(trip.getPurposeId(), trip.getPurposeName());
                                displayedPurposes.add( 0, previousPurpose);
                                purposeIndex = displayedPurposes.indexOf(previousPurpose);
                            }
                            else
                            {
                                String display = TextResources.getInstance().getText( "forms.list.none");
                                TripPurpose previousPurpose = new TripPurpose(0, display);
                                displayedPurposes.add( 0, previousPurpose);
                                purposeIndex = displayedPurposes.indexOf(previousPurpose);
                            }
                        }
                    }
                }

                ArrayAdapter<TripPurpose> adapter = new ArrayAdapter<TripPurpose>(context, R.layout.simple_spinner, displayedPurposes);
                adapter.setDropDownViewResource(R.layout.spinner_layout);
                purposeSpinner.setAdapter(adapter);
                purposeSpinner.setSelection(purposeIndex);
                purposeSpinner.setPrompt(TextResources.getInstance().getText("trip.create.purpose.spinner.title"));
                purposeSpinner.setOnFocusChangeListener(this);
                spinners.add(purposeSpinner);
                if(autoselect)
                {
                    LinearLayout layout = (LinearLayout)detailsLayout.findViewById( R.id.mileage_purpose_layout);
                    layout.setVisibility(View.GONE);
                }
            }
            else
            {
                LinearLayout layout = (LinearLayout)detailsLayout.findViewById( R.id.mileage_purpose_layout);
                layout.setVisibility(View.GONE);
            }

        }

        // The extra expense is formatted with two decimals and US symbols, then stripped to
        // digits, which gives the amount in cents. Long.parseLong drops leading zeros before
        // StringUtil groups the result, so 12.5 becomes "1250" and 0.05 becomes "5".
        DecimalFormat format = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.US));

        additionalExpenseInput = (EditText) detailsLayout.findViewById(R.id.mileage_additional_expense_value);
        String value = format.format(trip.getExtraExpenses());
        String temp = value.replaceAll("[^0-9]","");
        temp = StringUtil.formatNumberGrouped(String.valueOf(Long.parseLong(temp)));

        temp = temp.equalsIgnoreCase("0.00")?"0.00":temp;
        additionalExpenseInput.setText(temp);

        // setFilters replaces any earlier filters. This one caps the whole text at 16 characters,
        // including whatever formatNumberGrouped adds.
        InputFilter[] filterArray = { new InputFilter.LengthFilter(16) };
        additionalExpenseInput.setFilters(filterArray);


        // Only digits can be typed, and the phone input type asks for a numeric keypad.
        additionalExpenseInput.setKeyListener( new NumberKeyListener()
        {
            @Override
            protected char[] getAcceptedChars()
            {
                return "0123456789".toCharArray();
            }

            @Override
            public int getInputType()
            {
                return InputType.TYPE_CLASS_PHONE;
            }
        });

        final boolean hasHardwareKey =  KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CLEAR);

        // On a device with neither a CLEAR key nor a touchscreen, BACK is consumed while this
        // field has key focus, so it doesn't reach onBack. On other devices nothing is consumed.
        additionalExpenseInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(hasHardwareKey || NativeActivity.instance.hasTouchscreen()){
                    //DO NOTHING
                }else if (keyCode == KeyEvent.KEYCODE_BACK) {

                    return true;
                }

                return false;
            }
        });
        additionalExpenseInput.setHint(StringUtil.formatNumberGrouped("0"));


        // Reformats every edit. It removes itself while it rewrites the text, keeps only the
        // digits, drops leading zeros through Long.parseLong, regroups the result and moves the
        // cursor to the end. lastText holds the last formatted text, and text equal to it is left
        // as it is.
        additionalExpenseInput.addTextChangedListener(new TextWatcher()
        {
            private String lastText = "";
            private String currentEditText = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

                if (!charSequence.toString().equals(lastText))
                {
                    additionalExpenseInput.removeTextChangedListener(this);

                    String cleanBitcoinBuilder = charSequence.toString().replaceAll("[^0-9]","");


                            currentEditText = "";

                    boolean isEmptyAll = false;
                        // If no digits remain, the text isn't rewritten, lastText stays as it was
                        // and the cursor goes to position 0. The 16-character filter keeps the
                        // digits far below what a long can hold.
                        if(!StringUtil.isBlank(cleanBitcoinBuilder))
                        {
                            currentEditText = StringUtil.formatNumberGrouped(String.valueOf(Long.parseLong(cleanBitcoinBuilder)));

                            // isEmptyAll holds only when the new formatted text equals the
                            // previous one and both equal grouped zero.
                            if(lastText.equals(currentEditText) && lastText.equals(StringUtil.formatNumberGrouped("0")))
                            {
                                isEmptyAll = true;
                            }

                            lastText = currentEditText;
                            additionalExpenseInput.setText(lastText);
                        }

                   // The length filter cuts a longer result down to 16 characters when it is set.
                   // That is why a 17-character string gets the cursor at 16, the end of what
                   // remains.
                   if (currentEditText.length() <= 16)
                        {
                            additionalExpenseInput.setSelection(currentEditText.length());
                        }
                        else
                        {
                            additionalExpenseInput.setSelection(currentEditText.length() - 1);
                        }



                    additionalExpenseInput.addTextChangedListener(this);

                    /*
                    *  This case will happen when user clear OR
                    * Put cursor at the Starting and pressing back button.
                     */
                    if(isEmptyAll && !NativeActivity.instance.hasTouchscreen())
                    {
                        showDiscardWarning();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });


        // createView later makes the form itself this field's focus listener, and since a view
        // keeps only one, that replaces this listener.
        additionalExpenseInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    additionalExpenseInput.setSelection(additionalExpenseInput.getText().length());
                }
            }
        });

        additionalExpenseInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                additionalExpenseInput.setSelection(additionalExpenseInput.getText().length());
            }
        });

        // The cursor is moved to the end 100 ms after a touch, once the framework has placed it
        // from the tap. Returning false lets normal touch handling go on.
        additionalExpenseInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        additionalExpenseInput.setSelection(additionalExpenseInput.getText().length());
                    }
                },100);
                return false;
            }
        });

        // The reimbursement is rounded to two decimals and shown as grouped cents digits, like the
        // extra expense. recalculateTotal rewrites this field after later edits.
        NumberFormat format1 = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

        totalExpenseInput = (EditText)detailsLayout.findViewById(R.id.mileage_total_expense_value);
        String value1 = format1.format( UiUtil.roundToDecimals( trip.getReimbursement(), 2));
        String value2 = value1.replaceAll("[^0-9]","");
        String value3 = StringUtil.formatNumberGrouped(String.valueOf(Long.parseLong(value2)));
        totalExpenseInput.setText(value3);

        String vehicleid = trip.getVehicleId();
        // Only with this setting is vehicleIdInput created and listed. saveTrip skips the vehicle
        // when it is null.
        if(UserSettings.getBoolean("mileage.enableVehicleIdForAllTrips", false))
        {
            LinearLayout layout = (LinearLayout)detailsLayout.findViewById( R.id.mileage_vehicle_id_layout);
            layout.setVisibility(View.VISIBLE);
            setLabelText(R.id.trip_vechileid_lbl, "trip.create.vehicle.id");
            vehicleIdInput = (EditText)detailsLayout.findViewById(R.id.mileage_vehicle_id_value);

            if(!StringUtil.isBlank(vehicleid))
            {
                vehicleIdInput.setText(vehicleid);
            }
            else
            {
                vehicleIdInput.setText("");
            }

            vehicleIdInput.setOnFocusChangeListener( this);
            vehicleIdInput.addTextChangedListener(this);
            editFields.add(vehicleIdInput);
        }



        notesInput = (EditText) detailsLayout.findViewById(R.id.mileage_Notes);

        notesInput.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");

        String value4 = trip.getTripNotes();
        if(!StringUtil.isBlank(value4))
        {
            notesInput.setText(value4);
        }

        notesInput.setHint(TextResources.getInstance().getText("trip.create.notes_hint"));




        // The inflated details go into the padded content layout, and that goes into the scroll
        // view, which is the section added to the body.
        contentLayout.addView(detailsLayout);
        scrollView.addView(contentLayout);
        container.addView(scrollView);
    }


    /**
     * Builds the header bar: a background drawable holding the page title on the left. The id 1
     * gives the bar an identity that RelativeLayout rules can refer to.
     */
    private void addHeader(Context context, ViewGroup container)
    {
        RelativeLayout navBarLayout = new RelativeLayout(context);
        navBarLayout.setId(1);
        navBarLayout.setBackgroundResource(R.drawable.forms_form_header);

        RelativeLayout.LayoutParams navBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        navBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        container.addView(navBarLayout, navBarParams);

        // The title always reports itself focused and ignores losing focus or window focus.
        // MARQUEE ellipsizing scrolls only a focused or selected view, so this keeps a long title
        // scrolling.
        TextView navTitleTv = new TextView(context) {
            @Override
            public boolean isFocused() {
                return true;
            }

            @Override
            public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                if (focused) {
                    super.onFocusChanged(focused, direction, previouslyFocusedRect);
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                if (hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
                }
            }
        };
        navTitleTv.setTextColor(AndroidColorManager.getInstance().getColor("page.header.text"));
        AndroidFontManager.getInstance().applyToTextView(navTitleTv, "page.header.text");
        navTitleTv.setShadowLayer(3, 0, 0, AndroidColorManager.getInstance().getColor("default.shadow"));
        // The right padding is the close icon's width plus the gap, so the title stops before the
        // overlaid close button.
        int paddingRight = context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicWidth() + Dimens.closeButtonGap;
        navTitleTv.setPadding(5, 0, paddingRight, Dimens.headerBottomPadding);
        navTitleTv.setText(TextResources.getInstance().getText("trip.edit.details.title"));
        navTitleTv.setMaxLines(1);
        navTitleTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        navBarLayout.addView(navTitleTv, titleParams);
    }


    // Opens the view on focus only when the focus came from a touch.
    private void attachTouchTracking( final View view)
    {
        // The tag holds a Boolean meaning "touch in progress". The touch listener and the focus
        // listener share it, and so does onFocusChange after a spinner's focus listener is
        // replaced. ACTION_DOWN sets it, UP or MOVE during a touch keep it, and any other action
        // clears it. Returning false lets the view's own touch handling run.
        view.setTag( Boolean.FALSE);
        view.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent event)
            {
                Boolean touched = view.getTag() != null ? Boolean.parseBoolean( view.getTag().toString()) : false;
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touched = true;
                }
                else if(touched && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE))
                {
                    return false;
                }
                else
                {
                    touched = false;
                }
                view.setTag(touched);

                return false;
            }
        });

        view.setOnFocusChangeListener( new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View view, boolean hasFocus)
            {
                boolean touched = view.getTag() != null ? Boolean.parseBoolean( view.getTag().toString()) : false;
                // The view opens only when it gains focus in touch mode right after a touch, not
                // when focus arrives by key. The tag is reset so a later focus change without a
                // touch doesn't open it.
                if(hasFocus && view.isInTouchMode() && touched)
                {
                    view.performClick();
                }
                view.setTag( Boolean.FALSE);
            }
        });
    }

    /**
     * Builds the bottom bar around a submit button with weight 1. The button starts disabled and
     * updateSubmitState enables it.
     */
    private void addSubmitButton(Context context, ViewGroup container) {

        LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

        LinearLayout submitBtnLayout = new LinearLayout(context);
        submitBtnLayout.setBackgroundResource(android.R.drawable.bottom_bar);
        submitBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
        submitBtnLayout.setGravity(Gravity.CENTER_VERTICAL);

        submitButton = new Button(context);

        submitButton.setLayoutParams(layoutParams);
        submitButton.setText(TextResources.getInstance().getText("options.code.submit"));
        AndroidFontManager fontManager = AndroidFontManager.getInstance();
        fontManager.applyToButton(submitButton, "form.button.text");
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new OnClickListener()
        {
            public void onClick( View view)
            {

                // The keyboard is hidden first. If validation fails, hasDistanceError has already
                // shown its dialog and nothing is saved.
                dismissKeyboard(TripEditForm.this);

                if(checkDistances(TripEditForm.this))
                {
                    return;
                }

                // Edit source 2 is set on the trip before saveTrip, so insertRecord stores it with
                // the trip.
                trip.setEditSource( 2);
                saveTripChanges(TripEditForm.this);

                FlurryUtil.logEvent("Trips.Edit.Tap");

                // Leaves through closeDialogs: it pops back to the trip list if that page is on
                // the stack, or goes back twice otherwise.
                leaveScreen(TripEditForm.this);
            }

        });

        submitBtnLayout.addView(submitButton);
        container.addView(submitBtnLayout);

    }

    /**
     * Thin static wrappers that let the listeners reach the private methods.
     */
    static boolean checkDistances(TripEditForm form)
    {
        return form.hasDistanceError();
    }


    static void refreshTotal(TripEditForm form)
    {
        form.recalculateTotal();
    }



    /**
     * Empty or "." odometer text counts as 0. If end is below start, the error is shown, the
     * distance field is reset to "0.0" and the method returns true. Otherwise the distance field
     * is filled in, and the commuter distance must not exceed that distance.
     */
    private boolean hasDistanceError()
    {
        String odoTemp = startOdometerInput.getText().toString();
        String odoEndTemp = endOdometerInput.getText().toString();

        if(odoTemp.equals(".") || odoTemp.equals(""))
        {
            odoTemp ="0";
        }
        if(odoEndTemp.equals(".") || odoEndTemp.equals(""))
        {
            odoEndTemp ="0";
        }

        double startTripOdometer = Double.parseDouble(odoTemp);
        double endTripOdometer = Double.parseDouble(odoEndTemp);

        BaseViewController.log2.debug("startOdometer : "+startTripOdometer,"    endTripOdometer  :"+endTripOdometer);

        if(endTripOdometer < startTripOdometer)
        {
            String errorMsg = TextResources.getInstance().getText("trip.end.error.odometer.less");
            showError(errorMsg,endOdometerInput);
            distanceInput.setText("0.0");
            return true;
        }
        Double dis = endTripOdometer - startTripOdometer;

        String distance = decimalFormat.format(dis);
        distanceInput.setText(distance);


        String commuterTemp;
        // With no commuter row, the commuter distance is 0, so the commuter check passes whenever
        // the end reading is at least the start reading.
        if(commuterDistanceInput!=null)
        {
            commuterTemp = commuterDistanceInput.getText().toString();
        }
        else
        {
            commuterTemp = "0";
        }

        if(commuterTemp.equals(".") || commuterTemp.equals(""))
        {
            commuterTemp ="0";
        }


        // Example: start 100 and end 150 give 50; a commuter value of 60 shows the error and
        // returns true, and the distance field keeps "50.0".
        if(Double.parseDouble(commuterTemp)> dis)
        {
            String errorMsg = TextResources.getInstance().getText("trip.end.error.commuter.distance.greater");
            showError(errorMsg,commuterDistanceInput);
            return true;
        }

        return false;
    }


    // Accepts at most six integer digits and one decimal digit.
    public void attachDecimalFilter(EditText editText){
        final EditText field = editText;
        field.setFilters(new InputFilter[] {new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                System.out.println("<-- TripTextWatcher : source : " + source + " start: " + start + " end: " + end + " dest: " + dest.toString() + " dstart: " + dstart + " dend: " + dend);
                String finalString = "";
                // Pure deletions have no source characters and are always accepted.
                if (end - start == 0) {
                    return null;
                }
                // Installed again on each filter call that inserts characters. It blocks DEL when
                // the text has 8 characters including a point and the cursor sits at 7. For
                // "123456.7" that cursor is just after the point; deleting the point would give
                // "1234567", and deletions skip the checks below.
                field.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        if(field.getText().toString().length()==8 && field.getText().toString().contains(".") && field.getSelectionStart()==7){
                            if((keyCode == KeyEvent.KEYCODE_DEL)){
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // Puts the inserted characters in place of dest[dstart, dend). For example, dest
                // "12.3" with dstart = dend = 2 and source "5" gives "125.3".
                String destString = dest.toString();
                if (dstart >= destString.length()) {
                    finalString = destString + source.subSequence(start, end);
                } else if (dend >= destString.length()) {
                    finalString = destString.substring( 0, dstart) + source.subSequence(start, end);
                } else {
                    finalString = destString.substring( 0, dstart) + source.subSequence(start, end) + destString.substring(dend, destString.length());
                }

                 System.out.println("<-- TripTextWatcher FinalString : " + finalString);
                if (!StringUtil.isDecimal(finalString)) {
                    System.out.println("<-- TripTextWatcher Not Decimal");
                } else {
                    // A limit of -1 keeps a trailing empty token, so "123." splits into "123" and
                    // "" and is accepted. That lets the point be typed before its digit.
                    String[] tokens = finalString.split("[\\.]", -1);
                    for (int i = 0; i < tokens.length; i++) {
                        System.out.println("<-- TripTextWatcher Token[" + i + "] is : " + tokens[i]);
                        if (tokens[i].length() == 7)
                            System.out.println("<-- TripTextWatcher Token Length 7 =: "+ tokens[i].length());

                        if (tokens[i].length() == 6)
                            System.out.println("<-- TripTextWatcher Token Length6 = :"+ tokens[i].length());

                    }
                    if (tokens.length > 2) {
                        System.out.println("<-- TripTextWatcher Token more than 2");
                    } else if (tokens.length == 1) {
                        // Without a point, up to six digits are accepted: "123456" passes and
                        // "1234567" is dropped.
                        if (finalString.length() > 6) {
                            System.out.println("<-- TripTextWatcher Token 1 but more length");
                        } else {
                            return null;
                        }
                    } else if (tokens.length == 2) {
                        System.out.println("<-- TripTextWatcher Token 2");
                        // With one point, the integer part may have at most 6 digits, the fraction
                        // at most 1 and the whole text at most 8 characters. "123456.7" passes and
                        // "12.34" is dropped. Text with more than one point is dropped too.
                        if (tokens[0].length() > 6 || tokens[1].length() > 1 || finalString.length()>8) {
                            System.out.println("<-- TripTextWatcher Token 2 : " + tokens[0].length() + " DecimalLength : " + tokens[1].length());
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                return "";
            }
        }});
    }


    /**
     * Recomputes the reimbursement shown in the total field as the extra expense plus chargeable
     * distance times rate. Chargeable distance is end minus start minus commuter, with any
     * negative result raised to 0. Empty or "." entries count as 0.
     */
    private void recalculateTotal() {
        // The rate comes from the selected category when categories are on and a real TripCategory
        // is selected; otherwise the trip's stored rate is used.
        double rate = UserSettings.getBoolean("mileage.enablecategories", false) && categorySpinner.getSelectedItem() instanceof TripCategory ?
                ((TripCategory) categorySpinner.getSelectedItem()).getValue() : trip.getCategoryValue();

        String odoTemp = startOdometerInput.getText().toString();
        String odoEndTemp = endOdometerInput.getText().toString();

        String commuterTemp;
        if(commuterDistanceInput!=null)
        {
            commuterTemp = commuterDistanceInput.getText().toString();
        }
        else
        {
            commuterTemp = "0";
        }

        if(odoTemp.equals(".") || odoTemp.equals(""))
        {
            odoTemp ="0";
        }

        if(odoEndTemp.equals(".") || odoEndTemp.equals(""))
        {
            odoEndTemp ="0";
        }

        if(commuterTemp.equals(".") || commuterTemp.equals(""))
        {
            commuterTemp ="0";
        }

        double odo = Double.parseDouble(odoTemp);
        double odoEnd = Double.parseDouble(odoEndTemp);
        double commuterDis = Double.parseDouble(commuterTemp);

        Double distance = odoEnd - odo;
        distance = distance - commuterDis;

        distance = distance < 0 ? 0:distance;

        // "$", commas and whitespace are removed before parsing, and an empty result counts as
        // 0.00.
        String tem = additionalExpenseInput.getText().toString();
        tem = tem.replace("$","");
        tem = tem.replace(",","");
        tem = tem.replaceAll("\\s+","");

        if(tem.equals(""))
        {
            tem = "0.00";
        }

        // Example: start 100, end 150, commuter 10 and rate 0.5 give 40 × 0.5 = 20. With no extra
        // expense that is 20.00, which goes out as grouped digits "2000".
        double tripTotal = Double.parseDouble(tem) + distance * rate;
        NumberFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        String value1 = format.format( UiUtil.roundToDecimals( tripTotal, 2));
        String value2 = value1.replaceAll("[^0-9]","");
        String value3 = StringUtil.formatNumberGrouped(String.valueOf(Long.parseLong(value2)));
        totalExpenseInput.setText(value3);
    }


    static void dismissKeyboard(TripEditForm form)
    {
        form.hideKeyboard();
    }

    /**
     * Any view in the window supplies the token, and the details layout is always there after
     * createView.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(detailsLayout.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows a full-width error dialog with an OK button that only dismisses it. A touch outside
     * dismisses it as well.
     */
    private void showError(String errorMsg, View control)
    {


        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        };

        String title = "forms.validation.error.title";
        ConfirmDialog alert = new ConfirmDialog( title, errorMsg, "confirm.ok", okListener);
        alert.setErrorIcon();
        alert.setFullWidth(true);
        alert.setDismissOnTouchOutside( true);
        PageNavigator.getInstance().showDialog(alert);
    }

    static void leaveScreen(TripEditForm form)
    {
        form.closeDialogs();
    }

    /**
     * Pops back to the trip list if it is on the navigation stack. Otherwise it goes back two
     * pages.
     */
    private void closeDialogs()
    {
        if(!PageNavigator.getInstance().popToIfPresent(TripListController.class))
        {
            PageNavigator.getInstance().back();
            PageNavigator.getInstance().back();
        }
    }

    static void saveTripChanges(TripEditForm form)
    {
        form.saveTrip();
    }

    private void saveTrip()
    {
        // trip2 starts with only the client id and receives just the fields that changed. The same
        // changes go into trip, which keeps all its other values.
        MileageTrip trip2 = new MileageTrip(trip.getClientId());
        String startText = startOdometerInput.getText().toString();
        String endText = endOdometerInput.getText().toString();
        startText = startText.equals(".") || startText.equals("") ? "0" : startText;
        endText = endText.equals(".") || endText.equals("") ? "0" : endText;
        // The odometers are compared with the baselines read when the view was built, after empty
        // or "." text has been turned into 0.
        if(startOdometer != Double.parseDouble(startText))
        {
            trip.setStartOdometer(Double.parseDouble(startText));
            trip2.setStartOdometer(Double.parseDouble(startText));
        }

        if(endOdometer != Double.parseDouble(endText))
        {
            trip.setEndOdometer(Double.parseDouble(endText));
            trip2.setEndOdometer(Double.parseDouble(endText));
        }

        String commuterTemp;
        if(commuterDistanceInput!=null)
        {
            commuterTemp = commuterDistanceInput.getText().toString();
        }
        else
        {
            commuterTemp = "0";
        }

        if(commuterTemp.equals(".") || commuterTemp.equals(""))
        {
            commuterTemp ="0";
        }

        Double value = Double.parseDouble(commuterTemp);
        Double distanceStored = trip.getCommuterDistance();
        // -1 marks a trip without a stored commuter distance
        distanceStored = distanceStored == -1.0?0.0:distanceStored;

        // A stored -1 becomes 0.0 before comparing, so an untouched "0.0" isn't a change. A stored
        // -1 with a field of 5 puts 5 into both trips.
        if(!distanceStored.equals(value))
        {
            trip.setCommuterDistance(value);
            trip2.setCommuterDistance(value);
        }




        // The category is saved only when categories are on and a real TripCategory is selected. A
        // different id, or the same id with a different rate, copies id, name and rate.
        if(UserSettings.getBoolean( "mileage.enablecategories", false) && categorySpinner.getSelectedItem() instanceof TripCategory)
        {
            TripCategory category = (TripCategory)categorySpinner.getSelectedItem();
            int value1 = category.getId();
            if(value1 != trip.getCategoryId() || (value1==trip.getCategoryId() && category.getValue() != trip.getCategoryValue()))
            {
                trip.setCategoryId(category.getId());
                trip.setCategoryName(category.getName());
                trip.setCategoryValue(category.getValue());
                trip2.setCategoryId(category.getId());
                trip2.setCategoryName(category.getName());
                trip2.setCategoryValue(category.getValue());

            }
        }

        if(UserSettings.getBoolean( "mileage.enablepurpose", false) && purposeSpinner.getSelectedItem() instanceof TripPurpose)
        {
            TripPurpose purpose = (TripPurpose)purposeSpinner.getSelectedItem();
            if(purpose.getId() != trip.getPurposeId())
            {
                trip.setPurposeId(purpose.getId());
                trip.setPurposeName(purpose.getName());
                trip2.setPurposeId(purpose.getId());
                trip2.setPurposeName(purpose.getName());
            }
        }

        String tem = additionalExpenseInput.getText().toString();
        tem = tem.replace("$","");
        tem = tem.replace(",","");
        tem = tem.replaceAll("\\s+","");

        if(tem.equals(""))
        {
            tem = "0.00";
        }

        // The expense text is cleaned the same way recalculateTotal cleans it and compared with
        // the stored amount as a double.
        if(!(trip.getExtraExpenses()==Double.parseDouble(tem)))
        {
            trip.setExtraExpenses(Double.parseDouble(tem));
            trip2.setExtraExpenses(Double.parseDouble(tem));
        }

        if(vehicleIdInput!=null && !(trip.getVehicleId().equals(vehicleIdInput.getText().toString())))
        {
            trip.setVehicleId(vehicleIdInput.getText().toString());
            trip2.setVehicleId(vehicleIdInput.getText().toString());
        }


        if(!(trip.getTripNotes().equals(notesInput.getText().toString())))
        {
            trip.setTripNotes(notesInput.getText().toString());
            trip2.setTripNotes(notesInput.getText().toString());
        }

        // The full trip is stored through the polling service, and an EditTripTask carrying only
        // the changes is queued on the GPS service.
        ServiceManager.getInstance().getPollingService().insertRecord( trip);
        ServiceManager.getInstance().getGpsService().queueTask( new EditTripTask( "EditTripTask", trip2));
    }

    /**
     * Looks up the label's text through TextResources. A missing view or a blank key leaves the
     * label unchanged.
     */
    public void setLabelText(int id, String value) {
        TextView text = (TextView) detailsLayout.findViewById(id);
        if (text != null && !StringUtil.isBlank(value)) {
            text.setText(TextResources.getInstance().getText(value));
        }
    }

    /**
     * Back opens the discard dialog instead of leaving directly.
     */
    @Override
    public void onBack()
    {
        showDiscardWarning();
    }

    /**
     * For categories that are on, the spinner counts as changed when the id differs, or when the
     * id is the same but the rate differs. Purposes are compared by id only. When the feature is
     * off, or the spinner is neither of the two, the result is false.
     */
    boolean isSpinnerChanged(Spinner spinner) {
        boolean changed = false;

        if (spinner.equals(categorySpinner)) {
            if (UserSettings.getBoolean("mileage.enablecategories", false)) {
                TripCategory cat = (TripCategory) categorySpinner.getSelectedItem();
                int newId = cat.getId();
                int oldId = trip.getCategoryId();
                changed = oldId != newId;

                if (!changed) {
                    changed = trip.getCategoryValue() != cat.getValue();
                }
            } else {
                int oldId = trip.getCategoryId();
            }
        } else if (spinner.equals(purposeSpinner)) {
            if (UserSettings.getBoolean("mileage.enablepurpose", false)) {
                TripPurpose purpose = (TripPurpose) purposeSpinner.getSelectedItem();
                int newId = purpose.getId();
                int oldId = trip.getPurposeId();
                changed = oldId != newId;

            } else {
                int oldId = trip.getPurposeId();
            }
        }
        return changed;
    }

    /**
     * Numeric fields turn empty or "." into 0 and compare exactly with their baseline, so "12345"
     * matches a baseline of 12345.0. The expense field is compared with the trip's stored amount,
     * and vehicle id and notes as strings. Any other field counts as unchanged.
     */
    boolean isFieldChanged (EditText textfield) {
        boolean changed = true;

        if (textfield.equals(startOdometerInput)) {

            String odoTemp = textfield.getText().toString();

            if(odoTemp.equals("") || odoTemp.equals("."))
            {
                odoTemp ="0";
            }

            double val = Double.parseDouble(odoTemp);

            Double d = startOdometer;
            changed = !d.equals(val);
        } else if (textfield.equals(endOdometerInput)) {
            String odoTemp = textfield.getText().toString();

            if(odoTemp.equals("") || odoTemp.equals("."))
            {
                odoTemp ="0";
            }

            double val = Double.parseDouble(odoTemp);


            Double d = endOdometer;
            changed = !d.equals(val);

        } else if (textfield.equals(commuterDistanceInput)) {
            String odoTemp = textfield.getText().toString();
            if(odoTemp.equals("") || odoTemp.equals("."))
            {
                odoTemp ="0";
            }
            double val = Double.parseDouble(odoTemp);

            Double d = commuterDistance;
            changed = !d.equals(val);

        } else if (textfield.equals(additionalExpenseInput)) {
            String tem = textfield.getText().toString();
            tem = tem.replace("$","");
            tem = tem.replace(",","");
            tem = tem.replaceAll("\\s+","");

            if(tem.equals(""))
            {
                tem = "0.00";
            }

            double val = Double.parseDouble(tem);
            double d = trip.getExtraExpenses();
            changed = d != val;

        } else if (textfield.equals(vehicleIdInput)) {
            String val = trip.getVehicleId();
            changed = !textfield.getText().toString().equals(val);
        } else if (textfield.equals(notesInput)) {
            String val = trip.getTripNotes();
            changed = !textfield.getText().toString().equals(val);
        } else {
            return false;
        }
        return changed;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every field that registered this form lands here after each edit.
     */
    @Override
    public void afterTextChanged(Editable s) {

        updateSubmitState();

    }

    /**
     * Disables submit first and enables it again only when both odometer fields hold text and some
     * listed field or spinner differs from the stored trip. Text fields are checked first, and the
     * search stops at the first difference.
     */
    void updateSubmitState() {
        submitButton.setEnabled(false);
        submitButton.setFocusable(false);

        if (startOdometerInput.getText().toString().trim().length() != 0 && endOdometerInput.getText().toString().trim().length() != 0) {
            boolean changed = false;

            for(int i = 0; i < editFields.size(); ++i) {
                EditText field = editFields.get(i);
                if (isFieldChanged(field)) {
                    changed = true;
                    break;
                }
            }

            if (!changed) {
                for(int j = 0; j < spinners.size(); ++j) {
                    Spinner spinner = spinners.get(j);
                    if (isSpinnerChanged(spinner)) {
                        changed = true;
                        break;
                    }
                }
            }

            if (changed) {
                submitButton.setEnabled(true);
                submitButton.setFocusable(true);
            }
        }


    }


    /**
     * Shared focus handler for the listed text fields and the spinners that offer a real list.
     * While the start odometer is empty, the distance field mirrors the end odometer's text.
     */
    @Override
    public void onFocusChange( View v, boolean hasFocus)
    {

        String odoTemp = startOdometerInput.getText().toString();

        if(odoTemp.equals(""))
        {
           distanceInput.setText( endOdometerInput.getText().toString());
        }

        if (v instanceof EditText) {
            EditText control = (EditText) v;
            if (hasFocus) {
                control.setBackgroundResource(R.drawable.edittext_focus);
            } else {
                updateFieldBackground(isFieldChanged(control), control);
                // Only the odometer and commuter fields schedule a distance check 200 ms after
                // losing focus, and only while no discard has been confirmed. The total is
                // refreshed straight away whenever any of these fields loses focus.
                new Handler().postDelayed(((control.equals(endOdometerInput) || control.equals(startOdometerInput) || control.equals(commuterDistanceInput) ) && !discardConfirmed )? new Runnable() {
                    public void run() {
                        TripEditForm.checkDistances(TripEditForm.this);
                    }
                } : null,200);
                TripEditForm.refreshTotal(TripEditForm.this);

            }
        } else if (v instanceof Spinner) {
            Spinner control = (Spinner) v;
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // This listener replaced attachTouchTracking's focus listener, so the
                // touch-to-open check is repeated here with the same tag.
                Boolean loc0 = v.getTag() != null ? Boolean.parseBoolean(v.getTag().toString()):false;
                if(hasFocus && v.isInTouchMode() && loc0.booleanValue()) {
                    v.performClick();
                }
                v.setTag(false);
                control.setBackgroundResource(R.drawable.dropbox_focussed);
            } else {
                updateSpinnerBackground(isSpinnerChanged(control), control, hasFocus);
            }
        }

    }

    void updateFieldBackground (boolean changed, EditText control) {
        control.setBackgroundResource(changed?R.drawable.edittext_edited:R.drawable.edittext_default);
    }

    /**
     * Picks one of four backgrounds from two flags: edited and focused, edited, focused, or
     * neither.
     */
    void updateSpinnerBackground (boolean changed, Spinner spinner, boolean hasfocus) {
        spinner.setBackgroundResource(changed && hasfocus?R.drawable.edited_focussed_spinner:(changed?R.drawable.edited_spinner:(!changed && hasfocus?R.drawable.dropbox_focussed:R.drawable.dropbox_normal)));
    }

    /**
     * OK sets discardConfirmed before going back one page, so the fields losing focus as the page
     * closes don't schedule the distance check. Nothing is saved. Cancel only dismisses the
     * dialog.
     */
    void showDiscardWarning () {


        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                discardConfirmed = true;
                PageNavigator.getInstance().back();
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

                dialog.dismiss();

            }
        };

        String title = "trip.edit.details.alert.title";
        String msg = TextResources.getInstance().getText("trip.edit.details.alert.meassage");
        ConfirmDialog alert = new ConfirmDialog( title, msg, "confirm.ok", "confirm.cancel", okListener, cancelListener);
        alert.setFullWidth(true);
        PageNavigator.getInstance().showDialog(alert);


    }
}
