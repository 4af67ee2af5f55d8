/*
 * Lists the vehicles the worker can pair with and runs pairing and unpairing from that list. Each
 * time the page is shown, it registers as the polling service's listener and starts a licence
 * plate sync. Data changes and sync results refresh the page through PageNavigator. The list is
 * queried against the plate number saved under emrm.pairedLicensePlateNumber, and a header row
 * shows that plate when one is saved. Tapping a list row asks to pair that vehicle, while tapping
 * the header asks to unpair. A confirmed choice queues a VehiclePairUnpairTask that reports back
 * to this controller. Sorting is by status or by number, and the choice is kept in user settings.
 */
package app.fleet;

import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UserSettings;

import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.content.Context;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.home.SyncAppBarItem;
import app.ui.list.BaseController;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.LicensePlateSyncTask;
import app.sync.SyncTask;
import app.sync.VehiclePairUnpairTask;

import persistence.Condition;
import persistence.PersistenceListener;
import persistence.Record;

public class VehicleListController extends BaseController implements LicensePlateSyncTask.Listener,
        VehiclePairUnpairTask.PairListener, PersistenceListener {

    /**
     * The keys 0 and 1 are the values saved as the sort option and passed to selectSortOption.
     * createComparator tells the tabs apart by label.
     */
    private TabItem sortByStatus = new TabItem(0, nextMenuId(), "emrm.veicle.sort.status",
            R.drawable.menu_status);
    private TabItem sortByName = new TabItem(1, nextMenuId(), "emrm.veicle.sort.name",
            R.drawable.menu_sort_az, "emrm.veicle.sort.name", R.drawable.menu_sort_za);

    /**
     * Kept across createAdapter calls so a refresh with no results can reuse the old, cleared
     * adapter instead of building a new one.
     */
    private ArrayAdapter<Vehicle> vehicleAdapter;

    public VehicleListController() {
        super("VehicleListController");
        addOption(sortByStatus);
        addOption(sortByName);
        restoreSortState();
    }

    @Override
    public ArrayAdapter createAdapter(Context ctx0) {

        // query the vehicles to list
        Condition cdn = new Condition("NUMBER", 2, UserSettings.getString(
                "emrm.pairedLicensePlateNumber"));

        // The query filters NUMBER against the saved paired plate number. A missing setting passes
        // null as the condition value.
        SortableList objArray = ServiceManager.getInstance().getPollingService()
                .queryAll(Vehicle.DESCRIPTOR, cdn);

        // The previous adapter is always emptied first, so a query with no results leaves an empty
        // list rather than stale rows.
        if (vehicleAdapter != null) {
            vehicleAdapter.clear();
        }

        // For example, a first load with 3 results creates a new adapter with 3 rows. A later
        // refresh with 0 results clears that adapter and returns it empty. A refresh with 2
        // results replaces it with a new adapter.
        if (objArray.size() > 0) {
            vehicleAdapter = new VehicleAdapter(ctx0, objArray);
        } else if (vehicleAdapter == null) {
            vehicleAdapter = new VehicleAdapter(ctx0, new ArrayList());
        }

        return vehicleAdapter;
    }

    @Override
    public String getEmptyText() {
        return TextResources.getInstance().getText("emrm.vehicle.list.noitem");
    }

    @Override
    public String getKey() {
        // onClick builds the sort setting key from this resolved text, so that key follows the
        // text resource for emrm.vehicle.list.title.
        return TextResources.getInstance().getText("emrm.vehicle.list.title");
    }

    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void onHide() {
        // The listener is cleared before the base hide, so writes after the page is hidden no
        // longer trigger onDataChanged refreshes.
        ServiceManager.getInstance().getPollingService().setListener(null);
        super.onHide();
    }

    @Override
    public void onShow() {
        // The listener is set before the base show and the sync, so data written by the sync this
        // starts already reaches onDataChanged.
        ServiceManager.getInstance().getPollingService().setListener(this);
        super.onShow();
        startPlateSync();
    }

    /**
     * The list reloads after each write to the polling service while it is shown.
     */
    @Override
    public void onDataChanged() {
        PageNavigator.getInstance().refresh();
    }

    /**
     * Every show starts a plate sync; its result comes back through onSuccess2 and onFailure.
     */
    private void startPlateSync() {
        LicensePlateSyncTask task = new LicensePlateSyncTask(this, null);
        ServiceManager.getInstance().getUiProvider().submit(task);
    }

    @Override
    public void onTabChanged(int tabId) {
    }

    @Override
    public void onSyncResult(SyncTask.SyncResult result) {
    }

    @Override
    public void onSuccess2() {
        // The refresh runs only when this list is the top page. A sync that ends after the user
        // has navigated away does not redraw another page. The app bar sync item is reset in both
        // cases.
        final String topTag = PageNavigator.getInstance().getTopTag();
        if ("VehicleListController".equals(topTag)) {
            PageNavigator.getInstance().refresh();
        }
        SyncAppBarItem.getInstance().reset();
    }

    @Override
    public void onSuccess() {
        // Same top-page check as onSuccess2. The pairing toast is refreshed every time, whatever
        // page is on top.
        final String topTag = PageNavigator.getInstance().getTopTag();
        if ("VehicleListController".equals(topTag)) {
            PageNavigator.getInstance().refresh();
        }
        PairingToast.getInstance().refreshPairingToast();
    }

    @Override
    public void onFailure(String errorMessage) {

        // The app bar sync item is reset before the error dialog, so the sync indicator does not
        // stay active behind the dialog.
        SyncAppBarItem.getInstance().reset();
        showErrorDialog(errorMessage);
    }

    // show error dialog
    private void showErrorDialog(final String errorMessage) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // The dialog has a single OK button whose listener only dismisses it, and the message is
        // shown as passed in.
        ConfirmDialog db = new ConfirmDialog("error.title", errorMessage, "confirm.ok",
                onClickListener);
        db.setErrorIcon();

        PageNavigator.getInstance().showDialog(db);
    }

    public void onCancel() {
        PageNavigator.getInstance().refresh();
    }

    @Override
    public void onError(String errorMessage) {
        // Unlike onFailure, this also refreshes the page and the pairing toast, so the list and
        // the toast are redrawn as well as the error being reported.
        showErrorDialog(errorMessage);
        PageNavigator.getInstance().refresh();
        PairingToast.getInstance().refreshPairingToast();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the adapter, which is the latest one from createAdapter. Tapping a
        // row always asks to pair, passing status true.
        Vehicle item = vehicleAdapter.getItem(position);
        confirmPairing("emrm.pair.title", "emrm.pair.msg", item.getNumber(), new Date(), true);
    }

    @Override
    public void onClick(View view) {

        // The chosen sort index is saved under getKey() + ".sort.option", the key restoreSortState
        // reads, so the choice is kept between visits.
        if (view.getId() == sortByName.getId()) {
            FlurryUtil.logEvent("VehicleList.SortName.Tap");
            UserSettings.setLong(getKey() + ".sort.option", sortByName.getKey());
            selectSortOption(sortByName.getKey());
        } else if (view.getId() == sortByStatus.getId()) {
            FlurryUtil.logEvent("VehicleList.SortStatus.Tap");
            UserSettings.setLong(getKey() + ".sort.option", sortByStatus.getKey());
            selectSortOption(sortByStatus.getKey());
        }
    }

    @Override
    public Comparator<? extends Record> createComparator(TabItem tabItem, final boolean isReversed) {
        // Returns null when there is no tab, and also when the label matches neither option.
        if (tabItem == null) {
            return null;
        }
        if (tabItem.getLabel().equalsIgnoreCase(sortByName.getLabel())) {
            return new Comparator<Vehicle>() {
                @Override
                public int compare(Vehicle o1, Vehicle o2) {
                    // Reversing swaps the operands rather than negating the result. For example,
                    // comparing plates "AB1" and "ab2" gives a negative result normally and a
                    // positive one when reversed.
                    Vehicle vehicle1 = isReversed ? o2 : o1;
                    Vehicle vehicle2 = isReversed ? o1 : o2;
                    // Plate numbers compare without regard to case. A vehicle with a null number
                    // would throw here.
                    return vehicle1.getNumber().compareToIgnoreCase(vehicle2.getNumber());
                }
            };
        } else if (tabItem.getLabel().equalsIgnoreCase(sortByStatus.getLabel())) {
            return new Comparator<Vehicle>() {
                @Override
                public int compare(Vehicle o1, Vehicle o2) {
                    Vehicle vehicle1 = isReversed ? o2 : o1;
                    Vehicle vehicle2 = isReversed ? o1 : o2;
                    // Boolean ordering puts false before true, so unpaired vehicles come before
                    // paired ones in the normal order.
                    int unread = Boolean.valueOf(vehicle1.isPaired()).compareTo(
                            vehicle2.isPaired());
                    // Vehicles with the same status fall back to the name order, so the order
                    // within each status group stays stable.
                    if (unread == 0) {

                        return vehicle1.getNumber().compareToIgnoreCase(vehicle2.getNumber());
                    }
                    return unread;
                }
            };
        }
        return null;
    }

    /**
     * Builds the header row for the saved paired plate. It returns null for a blank plate, and
     * createHeaderView passes that on as having no header.
     */
    private View createPairedRow(Context ctx, final String pairedNumber) {

        if (StringUtil.isBlank(pairedNumber))
            return null;

        // StateListDrawable uses the first entry whose states match, so the plain list background
        // is added last as the fallback behind the focused, pressed and selected entries.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {
            android.R.attr.state_focused
        }, NativeActivity.instance.getResources()
                .getDrawable(android.R.drawable.list_selector_background));
        states.addState(new int[] {
            android.R.attr.state_pressed
        }, NativeActivity.instance.getResources()
                .getDrawable(android.R.drawable.list_selector_background));
        states.addState(new int[] {
            android.R.attr.state_selected
        }, NativeActivity.instance.getResources()
                .getDrawable(android.R.drawable.list_selector_background));
        states.addState(new int[] {
            0
        }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

        RelativeLayout rowLayout = new RelativeLayout(ctx);
        // The row is at least as tall as the list background image, matching the list rows built
        // by VehicleAdapter.
        rowLayout.setMinimumHeight(ctx.getResources().getDrawable(R.drawable.list_background)
                .getIntrinsicHeight());
        rowLayout.setFocusable(true);
        rowLayout.setBackgroundDrawable(states);
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The plate is read from user settings again at tap time, and status false asks
                // for an unpair.
                confirmPairing("emrm.unpair.title", "emrm.unpair.msg",
                        UserSettings.getString("emrm.pairedLicensePlateNumber"), new Date(), false);
            }

        });

        // icon image
        ImageView ivRowImage = new ImageView(ctx);
        // Fixed ids 1, 2 and 3 only need to be unique within this row, because the layout rules
        // below resolve them among the row's own children.
        int idImg1 = 1;
        ivRowImage.setId(idImg1);
        ivRowImage.setPadding(Dimens.iconPadding, Dimens.iconPadding, Dimens.iconPadding, 0);
        ivRowImage.setImageResource(R.drawable.vehicle_paired);

        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rowLayout.addView(ivRowImage, ivParams);

        int idTitle = 2;

        TextView titleTextView = new TextView(ctx);
        titleTextView.setId(idTitle);
        titleTextView.setText(pairedNumber);
        AndroidFontManager.getInstance().applyToTextView(titleTextView, "vehiclelist.item.title");
        titleTextView
                .setTextColor(AndroidColorManager.getInstance().getColor("vehiclelist.item.title"));

        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, ivRowImage.getId());
        rowLayout.addView(titleTextView, titleLayoutParams);

        // sub title text
        TextView tvSubtitle = new TextView(ctx);
        tvSubtitle.setId(3);
        String pairedVehicleSubtitle = TextResources.getInstance().getText(
                "emrm.vehicle.settings.paired.subtitle");
        // When the paired subtitle text resolves blank, the text for forms.description.unavailable
        // is shown instead.
        if (StringUtil.isBlank(pairedVehicleSubtitle)) {
            pairedVehicleSubtitle = "forms.description.unavailable";
            pairedVehicleSubtitle = TextResources.getInstance().getText(pairedVehicleSubtitle);
        }

        tvSubtitle.setText(pairedVehicleSubtitle);
        tvSubtitle.setPadding(Dimens.textSidePadding, 0, Dimens.textSidePadding, 0);
        AndroidFontManager.getInstance().applyToTextView(tvSubtitle, "vehiclelist.item.text");
        tvSubtitle.setTextColor(AndroidColorManager.getInstance().getColor("vehiclelist.item.text"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The subtitle sits under the plate number and starts at the same left edge.
        layoutParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, titleTextView.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ivRowImage.getId());

        rowLayout.addView(tvSubtitle, layoutParams);

        return rowLayout;
    }

    @Override
    protected View createHeaderView(final Context ctx) {
        String pairedNumber = UserSettings.getString("emrm.pairedLicensePlateNumber");

        // Only a null setting is checked here. A blank plate reaches createPairedRow, which
        // returns null for it.
        if (pairedNumber != null) {
            return createPairedRow(ctx, pairedNumber);
        }
        return null;
    }

    /**
     * Builds list rows in code and reuses recycled rows. Only the plate text and status dot are
     * set again for each position.
     */
    private class VehicleAdapter extends ArrayAdapter<Vehicle> {

        /**
         * Fixed ids are enough because findViewById in getView searches only within the row being
         * bound.
         */
        private int iconId = 1;
        private int titleId = 2;
        private int spareId = 3;
        private int tableId = 4;
        private int rowId = 5;
        private int iconId2 = 6;

        private VehicleAdapter(Context ctx0, ArrayList<Vehicle> arrayList) {
            super(ctx0, android.R.layout.simple_list_item_1, arrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RelativeLayout rowLayout;

            // New child views are built only for a fresh row. A recycled row already has the full
            // view tree with these ids.
            if (convertView == null) {

                Context ctx = this.getContext();

                StateListDrawable states = new StateListDrawable();

                // As in the header row, the plain list background is the last, fallback entry, and
                // no focused state is listed here.
                states.addState(new int[] {
                    android.R.attr.state_selected
                }, NativeActivity.instance.getResources().getDrawable(
                        android.R.drawable.list_selector_background));
                states.addState(new int[] {
                    android.R.attr.state_pressed
                }, NativeActivity.instance.getResources().getDrawable(
                        android.R.drawable.list_selector_background));
                states.addState(new int[] {
                    0
                }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

                rowLayout = new RelativeLayout(ctx);

                rowLayout.setMinimumHeight(ctx.getResources().getDrawable(R.drawable.list_background)
                        .getIntrinsicHeight());

                rowLayout.setBackgroundDrawable(states);

                // icon image
                ImageView iconImageView = new ImageView(ctx);
                iconImageView.setId(iconId);
                iconImageView.setPadding(Dimens.iconPadding, Dimens.iconPadding,
                        Dimens.iconPadding, 0);
                iconImageView.setImageResource(R.drawable.vehicle_icon);

                RelativeLayout.LayoutParams iconImageViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iconImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rowLayout.addView(iconImageView, iconImageViewParams);

                // vehicle number text
                TextView descriptionTextView = new TextView(ctx);
                descriptionTextView.setId(titleId);
                descriptionTextView.setSingleLine(true);
                descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
                AndroidFontManager.getInstance().applyToTextView(descriptionTextView,
                        "vehiclelist.item.title");
                descriptionTextView.setTextColor(AndroidColorManager.getInstance().getColor(
                        "vehiclelist.item.title"));

                TableLayout table = new TableLayout(ctx);
                table.setId(tableId);

                RelativeLayout.LayoutParams descriptionTextViewParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descriptionTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The plate text spans from the icon to the status table and is cut with an
                // ellipsis when it reaches the table.
                descriptionTextViewParams.addRule(RelativeLayout.LEFT_OF, table.getId());
                descriptionTextViewParams.addRule(RelativeLayout.RIGHT_OF, iconImageView.getId());

                rowLayout.addView(descriptionTextView, descriptionTextViewParams);

                // The table, holding one row with one image, is pinned to the right edge and
                // centred vertically. Its image becomes the status dot below.
                RelativeLayout.LayoutParams tableParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tableParams.addRule(RelativeLayout.CENTER_VERTICAL);
                tableParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rowLayout.addView(table, tableParams);

                TableRow row = new TableRow(ctx);
                row.setId(rowId);

                // Add status image
                ImageView distanceImage = new ImageView(ctx);
                distanceImage.setId(iconId2);
                distanceImage.setPadding(Dimens.iconPadding, Dimens.smallPadding,
                        Dimens.iconPadding, Dimens.smallPadding);
                distanceImage.setImageResource(R.drawable.common_distance);

                row.addView(distanceImage);

                table.addView(row);
            } else {
                rowLayout = (RelativeLayout) convertView;
            }

            // The binding below runs for both new and recycled rows, so every shown row gets the
            // current vehicle's values.
            Vehicle item = getItem(position);

            // set title text
            TextView descriptionTextView = (TextView) rowLayout.findViewById(titleId);
            descriptionTextView.setText(item.getNumber());

            // set icon
            ImageView iconId2TextView = (ImageView) rowLayout.findViewById(iconId2);
            // A paired vehicle shows the red dot and any other the green dot.
            if (item.isPaired()) {
                iconId2TextView.setImageResource(R.drawable.reddot);
            } else {
                iconId2TextView.setImageResource(R.drawable.greendot);
            }
            return rowLayout;
        }
    }

    /**
     * The title key is passed to ConfirmDialog as is, while the message key is resolved here
     * first. The date is fixed when the dialog is built, not when Yes is pressed.
     */
    private void confirmPairing(final String title, String message, final String vehicleNumber,
            final Date date, final boolean status) {

        // Only Yes queues the task, on the GPS service, with this controller as its listener. No
        // just dismisses the dialog without queuing anything.
        DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // creating new object and calling sync task
                ServiceManager.getInstance().getGpsService()
                        .queueTask(new VehiclePairUnpairTask(vehicleNumber, date, status, VehicleListController.this));
                // The toast is refreshed as soon as the task is queued, before the task has run.
                PairingToast.getInstance().refreshPairingToast();
            }
        };

        DialogInterface.OnClickListener negativeOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        };

        // Only the message key is resolved here. Yes and No are passed as keys, like the title.
        String messages = TextResources.getInstance().getText(message);
        final String poLabel = "confirm.yes";

        final String neLabel = "confirm.no";
        ConfirmDialog db = new ConfirmDialog(title, messages, poLabel, neLabel,
                positiveOnClickListener, negativeOnClickListener);

        PageNavigator.getInstance().showDialog(db);
    }
}
