/*
 * Shows a list of mileage trips with three filter tabs (all, automatic, manual), a header with a
 * current-trip button, and one formatted row per trip showing date, odometer range, purpose,
 * distance and reimbursement. createAdapter loads a page of trips from the polling service into a
 * MileageListAdapter. That adapter keeps every loaded trip in allItems and displays only those
 * matching the current filter key. A tab click in onClick stores the key in currentFilter and runs
 * the adapter's filter with this controller as listener; onFilterComplete then hides the list and
 * sets an empty-state text when nothing matched. A sync result reporting changed trips or a
 * changed language asks the page navigator to refresh.
 */
package com.brasatix.biz.mileage;

import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;
import app.util.DateUtil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.TabItem;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import app.resources.TextResources;
import app.trip.TripDetailsScreen;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.sync.SyncTask;
import persistence.Condition;
import persistence.Record;
import app.ui.list.BaseController;

public class TripListController extends BaseController implements Filter.FilterListener {

    /**
     * These keys are the strings handed to the adapter's filter. MileageFilter lower-cases its
     * input and compares it only with the auto and manual keys, so "all", or any other non-empty
     * value, falls back to the end-time condition.
     */
    private static String FILTER_ALL = "all";
    private static String FILTER_AUTO = "auto";
    private static String FILTER_MANUAL = "manual";
    private LayoutInflater inflater;
    DecimalFormat milesFormat = new DecimalFormat("0.0");

    MileageListAdapter adapter;
    /**
     * Starts as "all" and is changed only by onClick. createAdapter reapplies it to each new
     * adapter, so a rebuilt list keeps the chosen tab.
     */
    private String currentFilter;
    LinearLayout listLayout;

    private TabItem allFilter;
    private TabItem autoFilter;
    private TabItem manualFilter;

    /**
     * Static accessors that let the inner filter class compare its input with the same keys the
     * tabs set.
     */
    static String getAutoFilterKey() {
        return FILTER_AUTO;
    }

    static String getManualFilterKey() {
        return FILTER_MANUAL;
    }

    /**
     * Each tab gets its own id from nextMenuId(). onClick identifies the tapped tab by comparing
     * the clicked view's id with these ids, so the tabs must exist before any click is handled.
     */
    public TripListController() {
        super("TripListController");
        currentFilter = FILTER_ALL;
        allFilter = new TabItem(0, nextMenuId(),
                "trip.filter.title.all", R.drawable.trip_all);
        autoFilter = new TabItem(1, nextMenuId(),
                "trip.filter.title.auto.trips", R.drawable.trip_automatic);
        manualFilter = new TabItem(2, nextMenuId(),
                "trip.filter.title.manual.trips", R.drawable.trip_manual);
        addOption(allFilter);
        addOption(autoFilter);
        addOption(manualFilter);
        setMenuDisabled(false);
        restoreSortState();
        // Devices without a touchscreen reach the filter tabs with the keypad: createView links
        // the list's next focus down to the first tab.
    }

    @Override
    public String getEmptyText() {
        return TextResources.getInstance().getText("trip.list.notripitem");
    }

    @Override
    protected View createHeaderView(Context context) {
        // The inflater is created once and reused. The header itself is inflated again on every
        // call, so listLayout always points at the most recent header.
        if (inflater == null)
            inflater = LayoutInflater.from(context);
        listLayout = (LinearLayout) inflater.inflate(
                R.layout.tab_view_triplist_layout, null);
        final Button tripListTabButton = (Button) listLayout.findViewById(R.id.tab_trip_list);
        tripListTabButton.setText(TextResources.getInstance().getText("trip.tab.trip.list"));
        Button currentTripButton = (Button) listLayout.findViewById(R.id.triplist_current_trip);
        currentTripButton.setText(TextResources.getInstance().getText("trip.tab.current.trip"));
        // Without a touchscreen, the tab text is enlarged and the header height is fixed at 30
        // pixels. Focus is shown by swapping the trip-list button's background, and text colour
        // comes from a state list.
        if (!NativeActivity.instance.hasTouchscreen()) {
            tripListTabButton.setTextSize(context.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
            currentTripButton.setTextSize(context.getResources().getDimension(R.dimen.trip_tab_text_size_feature));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    30);
            listLayout.setLayoutParams(params);
            tripListTabButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int background = hasFocus ? R.drawable.bg_tab_focused : R.drawable.bg_tab_pressed;
                    tripListTabButton.setBackgroundResource(background);
                }
            });
            // ColorStateList uses the first entry whose states match. A focused button gets the
            // first colour; any other enabled button gets the second. If the enabled entry came
            // first, focused buttons, which are also enabled, would never get the focus colour.
            int[][] states = new int[][]{new int[]{android.R.attr.state_focused}, new int[]{android.R.attr.state_enabled}};
            int[] colors = new int[]{Color.parseColor("#000000"), Color.parseColor("#b2bfc8")};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            currentTripButton.setTextColor(colorStateList);
            tripListTabButton.setTextColor(colorStateList);
        }
        // Goes back one page, then looks for trips whose END_TIME is missing. If any exist, it
        // opens a TripController for the first one's client id; otherwise it opens the no-argument
        // TripController.
        currentTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryUtil.logEvent("Trips.CurrentTrip.Tap");
                PageNavigator.getInstance().back();
                // find the current one
                SortableList trips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable,
                        new Condition("END_TIME", 1, Condition.MISSING));
                if (trips.size() > 0) {
                    PageNavigator.getInstance().push(new TripController(((MileageTrip) trips.get(0)).getClientId(),
                            BaseViewController.Origin.ISFROM_TRIPS));
                } else {
                    PageNavigator.getInstance().push(new TripController());
                }
            }
        });
        return listLayout;
    }

    @Override
    public String getKey() {
        return TextResources.getInstance().getText("trip.list.title");
    }

    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void onClick(View v) {
        boolean doFilter = false;
        BaseController.LOG.debug("ListController", "Clicked view with id : "
                + v.getId());
        if (v.getId() == allFilter.getId()) {
            FlurryUtil.logEvent("Triplist.SortAll.Tap");
            currentFilter = FILTER_ALL;
            doFilter = true;
            selected = allFilter;
        } else if (v.getId() == autoFilter.getId()) {
            FlurryUtil.logEvent("Triplist.SortAuto.Tap");
            currentFilter = FILTER_AUTO;
            doFilter = true;
            selected = autoFilter;
        } else if (v.getId() == manualFilter.getId()) {
            FlurryUtil.logEvent("Triplist.SortManual.Tap");
            currentFilter = FILTER_MANUAL;
            doFilter = true;
            selected = manualFilter;
        }
        if (doFilter) {
            // Android's Filter runs performFiltering off the UI thread and then publishResults on
            // it, so onFilterComplete is called later, not before this line returns.
            adapter.getFilter().filter(currentFilter, this);
            ((MenuBar) NativeActivity.instance.findViewById(5003))
                    .updateItemStates(v.getId(), true);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        if (count == 0) {
            listView.setVisibility(View.GONE);
            if (currentFilter.equals(FILTER_AUTO)) {
                setEmptyText(TextResources.getInstance().getText(
                        "trip.list.no.auto.trip"));
            } else if (currentFilter.equals(FILTER_MANUAL)) {
                setEmptyText(TextResources.getInstance().getText(
                        "trip.list.no.manual.trip"));
            } else {
                setEmptyText(TextResources.getInstance().getText("trip.list.notripitem"));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        FlurryUtil.logEvent("Trips.List.Select");
        MileageTrip entity = adapter.getItem(position);
        PageNavigator.getInstance().push(new TripDetailsScreen(entity));
    }

    @Override
    public Comparator<? extends Record> createComparator(TabItem newStyle,
                                                      boolean ascending) {
        return null;
    }

    @Override
    public ArrayAdapter createAdapter(Context context) {
        // at most "mileage.maxtripsondevice" trips (50 by default), newest first
        SortableList trips = ServiceManager.getInstance().getPollingService().queryPageSortedBy(MileageTrip.tripTable,
                MileageTrip.endTimeIndex, UserSettings.getInt("mileage.maxtripsondevice", 50), "START_TIME", "desc");
        if (adapter != null) {
            adapter.clear();
            // allItems must be emptied too, because any later filter run rebuilds the displayed
            // rows from it.
            adapter.allItems.clear();
        }
        if (trips.size() > 0) {
            adapter = new MileageListAdapter(context, trips);
            applySort(selected, adapter, descending);
            // Filtering finishes asynchronously, so the adapter is returned showing the full
            // sorted page until publishResults replaces its contents with the current filter's
            // matches.
            adapter.getFilter().filter(currentFilter, this);
        } else {
            if (adapter == null) {
                adapter = new MileageListAdapter(context,
                        new ArrayList<MileageTrip>());
            }
        }
        return adapter;
    }

    @Override
    public void onSyncResult(SyncTask.SyncResult result) {
        if (result.isTripsChanged() || result.isLanguageChanged()) {
            PageNavigator.getInstance().refresh();
        }
    }

    /**
     * Holds two lists. ArrayAdapter's backing list is what is displayed, and allItems is a
     * separate copy of every loaded trip. publishResults clears and refills only the backing list,
     * so switching filters back and forth never loses trips.
     */
    private class MileageListAdapter extends ArrayAdapter<MileageTrip> {
        DecimalFormat oneDecimalFormat;
        DecimalFormat twoDecimalFormat;
        private LayoutInflater inflater;
        public ArrayList<MileageTrip> allItems;

        private class MileageFilter extends Filter {

            /**
             * Maps a lower-cased key to a row condition, for example "auto" to eventSourceIndexOne
             * and "manual" to eventSourceIndexTwo. Anything else gets endTimeIndex.
             */
            private Condition resolveFilter(String value) {
                Condition result = MileageTrip.endTimeIndex;
                if (value.equals(getAutoFilterKey())) {
                    result = MileageTrip.eventSourceIndexOne;
                } else if (value.equals(getManualFilterKey())) {
                    result = MileageTrip.eventSourceIndexTwo;
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                prefix = prefix.toString().toLowerCase();
                if (prefix != null && prefix.toString().length() > 0) {
                    Condition filter = resolveFilter(prefix.toString());
                    ArrayList<MileageTrip> filteredItems = new ArrayList<MileageTrip>();
                    ArrayList<MileageTrip> filterSrc = allItems;
                    for (int i = 0, l = filterSrc.size(); i < l; i++) {
                        MileageTrip trip = (MileageTrip) filterSrc.get(i);
                        if (filter.matches(trip)) {
                            filteredItems.add(trip);
                        }
                    }
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    synchronized (this) {
                        results.values = allItems;
                        results.count = allItems.size();
                    }
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // The displayed list is cleared and refilled from the result. allItems is only
                // read here, so even when the result is allItems itself, clearing the backing list
                // leaves it intact for the next filter run.
                ArrayList<MileageTrip> filtered = (ArrayList<MileageTrip>) results.values;
                notifyDataSetChanged();
                clear();
                for (int i = 0, l = filtered.size(); i < l; i++)
                    add(filtered.get(i));
                notifyDataSetChanged();
            }

        }

        private MileageFilter filter;

        private MileageListAdapter(Context context, ArrayList<MileageTrip> values) {
            super(context, android.R.layout.simple_list_item_1, values);
            // US symbols fix the decimal separator to '.', which the "0.0" and "0.00" string
            // checks in getView depend on.
            oneDecimalFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            twoDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
            // A separate copy of values: ArrayAdapter keeps the passed list as its backing list,
            // which publishResults clears.
            allItems = new ArrayList<MileageTrip>();
            this.inflater = LayoutInflater.from(context);
            allItems.addAll(values);
            filter = new MileageFilter();
        }

        @Override
        public Filter getFilter() {
            // The constructor already creates the filter, so this branch only matters if the field
            // is null. Either way, the same instance is returned on each call.
            if (filter == null) {
                filter = new MileageFilter();
            }
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MileageRowHolder holder;
            // A fresh state drawable is built on every call but applied only to newly inflated
            // rows; recycled rows keep the background they were given when first inflated.
            // Selected and pressed rows use the platform list selector, and other rows use the
            // app's list background.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected},
                    NativeActivity.instance.getResources().getDrawable(
                            android.R.drawable.list_selector_background));
            states.addState(new int[]{android.R.attr.state_pressed},
                    NativeActivity.instance.getResources().getDrawable(
                            android.R.drawable.list_selector_background));
            states.addState(new int[]{0},
                    NativeActivity.instance.getResources().getDrawable(
                            R.drawable.list_background));
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mileage_listview, null);
                holder = new MileageRowHolder();
                holder.startDate = (TextView) convertView
                        .findViewById(R.id.mileage_listview_startDate);
                holder.startTime = (TextView) convertView
                        .findViewById(R.id.mileage_listview_startTime);
                holder.odometer = (TextView) convertView
                        .findViewById(R.id.mileage_listview_odo);
                holder.purpose = (TextView) convertView.findViewById(R.id.mileage_listview_purpose);
                holder.miles = (TextView) convertView
                        .findViewById(R.id.mileage_listview_miles);
                holder.reimburse = (TextView) convertView
                        .findViewById(R.id.mileage_listview_reimburse);
                // Without a touchscreen, every text is enlarged. The reimbursement column is
                // limited to one line, ellipsized at the end and capped at a quarter of the usable
                // window width; a 480-pixel-wide window caps it at 120 pixels.
                if (!NativeActivity.instance.hasTouchscreen()) {
                    holder.startDate.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    holder.startTime.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    holder.odometer.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    holder.purpose.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    holder.miles.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    holder.reimburse.setTextSize(NativeActivity.instance.getResources().getDimension(R.dimen.trip_list_items_size_feature));
                    WindowManager wm = NativeActivity.instance.getWindowManager();
                    DisplayMetrics metrics = new DisplayMetrics();
                    int width;
                    // usable window width, without the system bars on API 30+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowMetrics metrics1 = wm.getCurrentWindowMetrics();
                        Insets insets = metrics1.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                        width = metrics1.getBounds().width() - (insets.left + insets.right);
                    } else {
                        wm.getDefaultDisplay().getMetrics(metrics);
                        width = metrics.widthPixels;
                    }
                    holder.reimburse.setMaxWidth(width / 4);
                    holder.reimburse.setEllipsize(TextUtils.TruncateAt.END);
                    holder.reimburse.setSingleLine(true);
                }
                convertView.setTag(holder);
                convertView.setBackgroundDrawable(states);
            } else {
                // Recycled rows have all their texts blanked. Purpose, and on some devices the
                // time, are set only under conditions, so without this step a row could show the
                // previous trip's values.
                holder = (MileageRowHolder) convertView.getTag();
                holder.startDate.setText("");
                holder.startTime.setText("");
                holder.odometer.setText("");
                holder.purpose.setText("");
                holder.miles.setText("");
                holder.reimburse.setText("");
            }

            MileageTrip entity = adapter.getItem(position);
            // Without a touchscreen, a trip from today shows the today label plus its start time.
            // A trip from any other day shows only its date, and the time field stays blank. With
            // a touchscreen, today and yesterday get labels, other days get the date, and the time
            // is always shown.
            if (!NativeActivity.instance.hasTouchscreen()) {
                if (!DateUtils.isToday(entity.getStartTime().getTime())) {
                    holder.startDate.setText(DateUtil.formatDate(entity
                            .getStartTime()));
                } else {
                    holder.startDate.setText(TextResources.getInstance().getText("timecards.date.today"));
                    holder.startTime.setText(DateUtil.formatTime(entity
                            .getStartTime()));
                }
            } else {
                if (DateUtils.isToday(entity.getStartTime().getTime())) {
                    holder.startDate.setText(TextResources.getInstance().getText("timecards.date.today"));
                } else if (DateUtil.isYesterday(entity.getStartTime())) {
                    holder.startDate.setText(TextResources.getInstance().getText("timecards.date.yesterday"));
                } else {
                    holder.startDate.setText(DateUtil.formatDate(entity
                            .getStartTime()));
                }
                holder.startTime.setText(DateUtil.formatTime(entity
                        .getStartTime()));
            }
            // The odometer column shows the start and end readings joined as "start - end".
            holder.odometer.setText(entity.getStartOdometer() + " - "
                    + entity.getEndOdometer());
            // The purpose appears in parentheses only when it is non-blank and the worker setting
            // is on; the setting defaults to off.
            if (!StringUtil.isBlank(entity.getPurposeName()) && UserSettings.getBoolean("mileage.enablepurpose.worker", false)) {
                holder.purpose.setText("(" + entity.getPurposeName() + ")");
            }
            // show n/a if miles are -1
            if (entity.getMilesDriven() == -1.0) {
                // show n/a
                holder.miles.setText("n/a");
                holder.reimburse.setText("n/a");
            } else {
                // Miles are rounded to one decimal and formatted. A result of "0.0" is shown as
                // "0", and the distance unit from TripController is appended, so "0.0" becomes "0"
                // followed by the unit.
                String milesStr = oneDecimalFormat.format(UiUtil
                        .roundHalfUp(entity.getMilesDriven(),1));
                if (milesStr.equalsIgnoreCase("0.0")) {
                    milesStr = "0";
                }
                holder.miles.setText(milesStr + TripController.getDistanceUnit());
                // Reimbursement is rounded to two decimals and shown with no unit. "0.00" becomes
                // "0", while a value such as "1.50" is shown as is.
                String reimbursement = twoDecimalFormat.format(UiUtil
                        .roundToDecimals(entity.getReimbursement(), 2));
                if (reimbursement.equalsIgnoreCase("0.00")) {
                    reimbursement = "0";
                }
                holder.reimburse.setText(reimbursement);
            }
            ImageView editedImage = (ImageView) convertView.findViewById(R.id.editedimage);
            // The edited icon is hidden first so a recycled row doesn't keep the previous trip's
            // icon. Edit source 2 shows the mobile icon, 1 shows the web icon, and any other value
            // leaves it hidden.
            editedImage.setVisibility(View.GONE);
            if (entity.getEditSource() == 2) {
                editedImage.setImageResource(R.drawable.edit_trip_mobile);
                editedImage.setVisibility(View.VISIBLE);
            } else if (entity.getEditSource() == 1) {
                editedImage.setImageResource(R.drawable.edit_trip_web);
                editedImage.setVisibility(View.VISIBLE);
            }
            // Image for start source of the trip ( manual/automatic )
            ImageView sourceImage = (ImageView) convertView.findViewById(R.id.trip_start_source);
            sourceImage.setVisibility(View.GONE);
            // The source icon always ends up visible. The auto-detect event source gets the
            // automatic icon, and every other source gets the manual icon.
            sourceImage.setImageResource(entity.getEventSource() == MileageTrip.EventSource.EVENT_SOURCE_AUTO_DETECT.getValue() ? R.drawable.automatic_trip : R.drawable.manual_trip);
            sourceImage.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

    /**
     * Caches a row's text views in the row's tag, so a recycled row skips those lookups. getView
     * still looks up the two image views on every call.
     */
    public static class MileageRowHolder {
        TextView startDate;
        TextView odometer;
        TextView purpose;
        TextView miles;
        TextView reimburse;
        TextView startTime;

    }

}
