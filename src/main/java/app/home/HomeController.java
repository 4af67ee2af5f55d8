/*
 * Builds the home screen: a fixed list of menu entries, each tied to a page class, a label and a
 * visibility setting, laid out as grid pages in a swipeable PagedView. paginate drops entries
 * hidden by their setting, sorts the rest by stored position, and splits them into pages of 8 or
 * 9. buildPages then gives each page its own RecyclerView and a HomeAdapter over that same page
 * list. When a drag ends, the adapter reorders the page list and calls onItemMoved, which stores
 * the new positions through renumberItems. The constructor also registers header bar actions, and
 * onShow, configuration changes and sync results run paginate again.
 */
package app.home;

import app.di.ServiceManager;
import app.fleet.PoiListController;
import app.forms.Form;
import app.forms.FormListController;
import app.invoice.InvoiceController;
import app.job.Job;
import app.job.JobsSplitScreen;
import app.location.Location;
import app.location.LocationListController;
import app.message.Message;
import app.message.MessageListController;
import app.controller.OptionsController;
import supervisor.workerlist.WorkerListController;
import app.sync.SyncTask;
import app.timecard.TimecardActionManager;
import app.timecard.TimesheetController;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UserSettings;
import app.fleet.VehicleListController;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.search.SearchController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.HeaderBar;
import com.brasatix.device.ui.PagedView;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import persistence.Condition;
import persistence.ObjectType;

public class HomeController extends BaseViewController implements HomeAdapter.ItemMoveListener, SyncTask.ResultCallback {
    protected static final Logger log = Logger.getLogger("UIInfo");
    private PagedView pagedView;
    /**
     * Grid size set by updateGridSize: 3 by 3 in portrait, 4 columns by 2 rows in landscape.
     */
    int columns;
    int rows;
    protected ArrayList<MenuItem2> allItems = new ArrayList<>();
    protected ArrayList<MenuItem2> visibleItems = new ArrayList<>();
    /**
     * Slices of visibleItems, one per screen. Each inner list is shared with that page's
     * HomeAdapter, which edits it in place.
     */
    ArrayList<ArrayList<MenuItem2>> pages = new ArrayList<>();
    /**
     * Set to this controller, so page adapters report finished drags back here.
     */
    HomeAdapter.ItemMoveListener moveListener;

    public HomeController() {
        super("HomeController");
        setupMenu();
        this.moveListener = this;
    }

    public void setupMenu() {
        // The order here is the default order. Entries with no stored position all read 0, and the
        // stable sort in paginate keeps them in this sequence.
        this.allItems.add(new MenuItem2(TimesheetController.class, "timesheets.title", null, null, R.drawable.timesheets_home, "show.timecard", null, null, "Timecard.Tap"));
        this.allItems.add(new MenuItem2(VehicleListController.class, "vehicle.title", null, null, R.drawable.vehicle_home, "invehicle.device.pairing", null, null, "Vehicle.Pairing.Tap"));
        this.allItems.add(new MenuItem2(JobsSplitScreen.class, "jobs.title", "jobs.singular", "jobs.plural", R.drawable.jobs_home, "show.jobs", Job.JOB_TABLE, Job.NO_FILTER, "Jobs.Tap"));
        this.allItems.add(new MenuItem2(MessageListController.class, "messages.title", "messages.singular", "messages.plural", R.drawable.messages_home, "show.messages", Message.TYPE, Message.NOT_DELETED, "Messages.Tap"));
        this.allItems.add(new MenuItem2(FormListController.class, "forms.title", "forms.singular", "forms.plural", R.drawable.forms_home, "show.forms", Form.formSchema, Form.adHocFilter, "Forms.Tap"));
        this.allItems.add(new MenuItem2(TripController.class, "trip.title", null, null, R.drawable.trip_home, "show.trip", null, null, "Trips.Tap"));
        this.allItems.add(new MenuItem2(LocationListController.class, "locations.title", "locations.singular", "locations.plural", R.drawable.locations_home, "show.addresses", Location.schema, Location.deletedDateField, "Locations.Tap"));
        this.allItems.add(new MenuItem2(WorkerListController.class, "supervisor.title", null, null, R.drawable.supervisor_home, "show.supervisor", null, null, "Supervisor.Tap"));
        this.allItems.add(new MenuItem2(PoiListController.class, "poi.title", null, null, R.drawable.poi_home, "device.poi", null, null, "POI.Tap"));
        this.allItems.add(new MenuItem2(InvoiceController.class, "invoices.title", null, null, R.drawable.invoice_icon, "show.invoices", null, null, "Invoices.Tap"));
        // Entries built with the short constructor have no target class, so HomeAdapter handles
        // them by their label.
        this.allItems.add(new MenuItem2(null, "safety.alert.title", R.drawable.safety_alert_icon, "show.worker.safety"));
        this.allItems.add(new MenuItem2(OptionsController.class, "settings.title", null, null, R.drawable.settings_home, "show.settings", null, null, "Settings.Tap"));
        this.allItems.add(new MenuItem2(null, "exit.title", R.drawable.exit_home, "show.exit"));
        // Header actions are registered with the navigator on every construction. The home action
        // below builds a fresh HomeController each time it runs.
        PageNavigator.getInstance().addMenuItem("home", new HeaderBar.HeaderAction() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void onClick(View view) {
                HashMap<String, String> params = new HashMap<>();
                params.put("From", PageNavigator.getInstance().getTopTag());
                FlurryUtil.logEvent("Home.Pressed", params);
                ServiceManager.getInstance().getStateProvider().beep(-2);
                // The analytics event and beep always happen; at the root, nothing else does.
                // Otherwise the keyboard is hidden (flag 2 hides it unless it was forced open),
                // the top page runs its back handling, and the stack is replaced by a new home
                // page.
                if (!PageNavigator.getInstance().isRoot()) {
                    ((InputMethodManager) NativeActivity.instance.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 2);
                    PageNavigator.getInstance().getTopController().onBackPressed2();
                    PageNavigator.getInstance().clearStack();
                    PageNavigator.getInstance().push(new HomeController());
                }
            }

            @Override
            public Drawable getIcon() {
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_focused}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
                states.addState(new int[]{android.R.attr.state_pressed}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home_focused));
                // {0} matches any state, so the plain icon is the fallback after the focused and
                // pressed entries.
                states.addState(new int[]{0}, NativeActivity.instance.getResources().getDrawable(R.drawable.header_home));
                return states;
            }

            @Override
            public Drawable getBackground() {
                return null;
            }
        });
        PageNavigator.getInstance().addMenuItem("sync", SyncAppBarItem.getInstance());
        PageNavigator.getInstance().addMenuItem("GPS", GpsAppBarItem.getInstance());
        // The push-to-talk action is added only when its setting is on.
        if (UserSettings.getBoolean("show.device.ptt", false)) {
            PageNavigator.getInstance().addMenuItem("PTT", PttAppBarItem.getInstance());
        }
        // Renumbering right after the first pagination gives every visible entry a stored position
        // from 1 to n, in the order just sorted.
        paginate();
        renumberItems();
    }

    private void paginate() {
        this.pages.clear();
        this.visibleItems.clear();
        this.visibleItems.addAll(this.allItems);
        // Landscape (orientation 2) fits 8 icons in a 4x2 grid and portrait fits 9 in a 3x3 grid,
        // matching updateGridSize and the cell sizes in HomeAdapter.
        int numIcons = NativeActivity.instance.getResources().getConfiguration().orientation == 2 ? 8 : 9;
        Iterator<MenuItem2> iter2 = this.visibleItems.iterator();
        while (iter2.hasNext()) {
            MenuItem2 item = iter2.next();
            // Hidden entries are removed and their stored position reset to 0. Once shown again,
            // they sort ahead of the entries numbered from 1.
            if (item.getState() == 2) {
                item.setLocation(0);
                iter2.remove();
            }
        }
        // Collections.sort is stable, so entries with equal positions keep their order from
        // allItems.
        Collections.sort(this.visibleItems, new ItemComparator());
        int page = 0;
        // Steps through visibleItems in strides of numIcons, and the last page holds the
        // remainder. Example: 11 entries in portrait give pages of indices 0–8 and 9–10; no
        // visible entries give no pages.
        while (page < this.visibleItems.size()) {
            // Each page is a new, resizable list, so its adapter can remove and insert during a
            // drag.
            ArrayList<MenuItem2> sublist = new ArrayList(Arrays.asList(Arrays.copyOfRange(this.visibleItems.toArray(), page, Math.min(this.visibleItems.size(), page + numIcons))));
            this.pages.add(sublist);
            page += numIcons;
        }
    }

    private void renumberItems() {
        // Positions start at 1 and run on across pages. In portrait, the first entry of page two
        // gets 10.
        int index = 0;
        for (int i = 0; i < this.pages.size(); i++) {
            ArrayList<MenuItem2> page = this.pages.get(i);
            for (int j = 0; j < page.size(); j++) {
                index++;
                page.get(j).setLocation(index);
            }
        }
    }

    public void focusPages() {
        // Asks each page to take focus in turn, so focus ends on the last one that accepts it.
        for (int i = 0; i < this.pagedView.getChildCount(); i++) {
            View view = this.pagedView.getChildAt(i);
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    public void updateGridSize() {
        this.columns = 3;
        this.rows = 3;
        if (NativeActivity.instance.getResources().getConfiguration().orientation == 2) {
            this.columns = 4;
            this.rows = 2;
        }
    }

    private void buildPages() {
        this.pagedView.removeAllViews();
        for (int i = 0; i < this.pages.size(); i++) {
            View pageView = LayoutInflater.from(NativeActivity.instance).inflate(R.layout.home_menu_layout, null);
            LinearLayout pageLayout = (LinearLayout) pageView.findViewById(R.id.recycler_linearlayout);
            RecyclerView recyclerView = (RecyclerView) pageView.findViewById(R.id.recycler_view);
            // The page index becomes the RecyclerView's id, which keeps ids distinct across pages.
            recyclerView.setId(i);
            // Orientation 1 is vertical: items fill rows of `columns` cells from the top down.
            recyclerView.setLayoutManager(new GridLayoutManager(NativeActivity.instance, this.columns, 1, false));
            // The adapter works on the page list itself, not a copy, so drag results reach pages
            // and renumberItems directly.
            recyclerView.setAdapter(new HomeAdapter(NativeActivity.instance, this.pages.get(i), recyclerView, this.moveListener));
            pageLayout.setFocusableInTouchMode(true);
            // The inner LinearLayout becomes the page, not the inflated root.
            this.pagedView.addView(pageLayout);
        }
        BitmapDrawable bgImage = (BitmapDrawable) NativeActivity.instance.getResources().getDrawable(R.drawable.home_background);
        // The background image is tiled in both directions rather than stretched.
        bgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        this.pagedView.setBackgroundDrawable(bgImage);
    }

    @Override
    public View createView(Context context) {
        // The grid size must be set before the PagedView is built, because its constructor takes
        // columns and rows. buildPages then needs pagedView in place.
        updateGridSize();
        this.pagedView = new PagedView(context, this.columns, this.rows);
        buildPages();
        return this.pagedView;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Pairs with addResultListener in onShow, so the GPS service stops calling this controller while
        // it is hidden.
        ServiceManager.getInstance().getGpsService().removeResultListener(this);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Settings and stored positions are read again each time the page shows, so entries hidden
        // or shown in the meantime are reflected.
        paginate();
        PageNavigator.getInstance().refresh();
        // A pending search result is shown once, then the pending id and data are cleared so it is
        // not shown again.
        if (NativeActivity.pendingSearchId != -1) {
            SearchController.showResult(NativeActivity.pendingSearchId, NativeActivity.pendingSearchData, true);
            NativeActivity.pendingSearchId = -1;
            NativeActivity.pendingSearchData = null;
        }
        if (UserSettings.getBoolean("device.autosuspend", false)) {
            // When auto-suspend is on and the app was started locally, remotely or at power-up, it
            // moves to the background. Clearing startType stops later onShow calls from doing it
            // again.
            if ("APP_START_TYPE_LOCAL_START".equals(NativeActivity.instance.startType) || "APP_START_TYPE_REMOTE_START".equals(NativeActivity.instance.startType) || "APP_START_TYPE_AUTO_LAUNCH_POWER_UP".equals(NativeActivity.instance.startType)) {
                NativeActivity.instance.moveTaskToBack(true);
                NativeActivity.instance.startType = null;
            }
        }
        ServiceManager.getInstance().getGpsService().addResultListener(this);
    }

    class ItemComparator implements Comparator<MenuItem2> {
        ItemComparator() {
        }

        @Override
        public int compare(MenuItem2 arg0, MenuItem2 arg1) {
            // Orders entries by stored position, lowest first.
            return arg0.getLocation() - arg1.getLocation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Pages are recomputed straight away for the new orientation's page size, but the views
        // are rebuilt only after the next layout pass.
        paginate();
        PageNavigator.getInstance().refresh();
        final ViewTreeObserver vto = this.pagedView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the rebuild runs once per configuration change and not on
                // every later layout.
                vto.removeOnGlobalLayoutListener(this);
                HomeController.this.updateGridSize();
                HomeController.this.buildPages();
            }
        });
    }

    @Override
    public void onItemMoved() {
        // The adapter has already reordered the page list, so renumbering stores that order as
        // positions for the next paginate.
        renumberItems();
        focusPages();
    }

    protected class MenuItem2 {
        /**
         * Page class opened on tap, or null for entries handled by their label.
         */
        public Class target;
        public String labelKey;
        public String singularKey;
        public String pluralKey;
        /**
         * Record type counted for the label. When null, the label is never replaced by a count.
         */
        public ObjectType countFilter;
        public Condition countSort;
        int iconRes;
        /**
         * UserSettings key that makes the entry visible. When null, the entry is always visible.
         */
        String settingKey;
        public String tag;

        protected MenuItem2(Class targetClass, String label, int iconUri, String setting) {
            this(targetClass, label, null, null, iconUri, setting, null, null, null);
        }

        protected MenuItem2(Class targetClass, String label, String singular, String plural, int iconUri, String setting, ObjectType countFilter, Condition countSort, String tag) {
            this.target = targetClass;
            this.labelKey = label;
            this.singularKey = singular;
            this.pluralKey = plural;
            this.iconRes = iconUri;
            this.settingKey = setting;
            this.countFilter = countFilter;
            this.countSort = countSort;
            this.tag = tag;
        }

        // 0 = available, 1 = shown but disabled while a logout is required, 2 = hidden by its setting
        public int getState() {
            boolean enabled;
            // Example: the jobs entry with "show.jobs" off is 2. With it on while a logout is
            // required, it is 1, while the timesheets, settings and exit entries stay at 0.
            if (this.settingKey == null || UserSettings.getBoolean(this.settingKey, false)) {
                enabled = true;
            } else {
                enabled = false;
            }
            if (!enabled) {
                return 2;
            }
            if (TimecardActionManager.getInstance().isLogoutRequired() && ((!this.labelKey.equals("timesheets.title") && !this.labelKey.equals("settings.title") && !this.labelKey.equals("exit.title")) || !enabled)) {
                return 1;
            }
            return 0;
        }

        public int getLocation() {
            // Positions are stored per label under "LOC_OF_" plus the label key, and an entry
            // never stored reads 0.
            return UserSettings.getInt(String.format("LOC_OF_%s", this.labelKey), 0);
        }

        public void setLocation(int loc) {
            UserSettings.setLong(String.format("LOC_OF_%s", this.labelKey), loc);
        }
    }

    @Override
    public void onSyncResult(SyncTask.SyncResult syncResult) {
        // Runs only while home is on top; otherwise the next onShow paginates anyway.
        if (PageNavigator.getInstance().getTopController().equals(this)) {
            // The result comes on the communication thread, while the pages paginate rebuilds are
            // laid out on the UI thread: it runs there.
            NativeActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    paginate();
                    PageNavigator.getInstance().refresh();
                }
            });
        }
    }
}
