/*
 * Shows the stored points of interest in a name-sorted list and keeps them current: every onShow
 * submits a sync task with this controller as its listener, and its onDone and onError callbacks
 * either refresh the page or show an error dialog. createAdapter loads all stored records into
 * poiAdapter, which onItemClick later reads by position, so the adapter must be built before any
 * tap is handled. The single sort option saves its choice in the user settings and re-sorts
 * through createComparator.
 */
package app.fleet;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.PoiSyncTask;
import app.sync.SyncTask;
import app.ui.list.BaseController;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import persistence.Record;

/**
 * Lists the stored points of interest by name. Each show refreshes them from the server
 * (PoiSyncTask, within the radius of setting "device.poi.radius"); tapping one opens its detail
 * screen.
 */
public class PoiListController extends BaseController implements PoiSyncTask.PoiSyncListener {

    /**
     * The only sort option. It carries two label keys and two icons, for A–Z and Z–A, and
     * createComparator recognises it by its label rather than by instance.
     */
    private TabItem sortByName = new TabItem(0, nextMenuId(), "poi.list.sort.name",
            R.drawable.menu_sort_az, "poi.list.sort.name", R.drawable.menu_sort_za);

    /**
     * Set in createAdapter and replaced on each rebuild; row taps read their item from it.
     */
    private ArrayAdapter<PointOfInterest> poiAdapter;

    public PoiListController() {
        super("PoiListController");
        addOption(sortByName);
        restoreSortState();
    }

    @Override
    public ArrayAdapter createAdapter(Context context) {
        // Reads every stored point. The list is copied into a new ArrayList, which the adapter
        // then holds and sorts in place.
        SortableList pois = ServiceManager.getInstance().getPollingService()
                .queryAll(PointOfInterest.DESCRIPTOR);
        poiAdapter = new PoiAdapter(context, new ArrayList<PointOfInterest>(pois));
        // The raw cast lets the wildcard comparator be passed to the typed adapter. descending is
        // the inherited direction flag, so the rows come out A–Z or Z–A.
        poiAdapter.sort((Comparator) createComparator(sortByName, descending));
        return poiAdapter;
    }

    @Override
    public String getEmptyText() {
        return TextResources.getInstance().getText("poi.list.noitem");
    }

    @Override
    public String getKey() {
        return TextResources.getInstance().getText("poi.title");
    }

    @Override
    public void onShow() {
        super.onShow();
        // The radius falls back to 50 when the setting is absent. The task reports back to this
        // controller through onDone, onError and onSyncResult.
        ServiceManager.getInstance().getUiProvider().submit(
                new PoiSyncTask(UserSettings.getInt("device.poi.radius", 50), this, new Date()));
    }

    /** The refreshed list is shown when this screen is still on top. */
    @Override
    public void onDone() {
        // The tag compared is the same string given to super in the constructor. If another page
        // is on top, nothing is refreshed.
        if ("PoiListController".equals(PageNavigator.getInstance().getTopTag())) {
            PageNavigator.getInstance().refresh();
        }
    }

    @Override
    public void onError(String errorMessage) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The single OK button only dismisses the dialog; the list keeps the records it already
        // had.
        ConfirmDialog db = new ConfirmDialog("error.title",
                TextResources.getInstance().getText("poi.list.sync.error"), "confirm.ok", onClickListener);
        db.setErrorIcon();
        PageNavigator.getInstance().showDialog(db);
    }

    /**
     * Sync results are ignored here; the refresh happens only in onDone.
     */
    @Override
    public void onSyncResult(SyncTask.SyncResult result) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the sorted adapter, so it picks the row the user sees.
        PageNavigator.getInstance().push(new PoiInfoController(poiAdapter.getItem(position)));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == sortByName.getId()) {
            // The choice is stored under a key built from the translated screen title plus
            // ".sort.option", and is then applied at once.
            UserSettings.setLong(getKey() + ".sort.option", sortByName.getKey());
            selectSortOption(sortByName.getKey());
        }
    }

    @Override
    public Comparator<? extends Record> createComparator(TabItem tabItem, final boolean isReversed) {
        // Any other option, or null, yields no comparator.
        if (tabItem == null || !tabItem.getLabel().equalsIgnoreCase(sortByName.getLabel())) {
            return null;
        }
        return new Comparator<PointOfInterest>() {
            @Override
            public int compare(PointOfInterest o1, PointOfInterest o2) {
                // Swapping the operands reverses the order. For "alpha" and "Beta" the normal call
                // returns a negative value, so alpha comes first; the reversed call puts Beta
                // first.
                PointOfInterest poi1 = isReversed ? o2 : o1;
                PointOfInterest poi2 = isReversed ? o1 : o2;
                // Case is ignored, so "apple" sorts before "Banana".
                return poi1.getName().compareToIgnoreCase(poi2.getName());
            }
        };
    }

    /**
     * One row per point: the POI icon, its name and its address.
     */
    private class PoiAdapter extends ArrayAdapter<PointOfInterest> {

        private PoiAdapter(Context context, ArrayList<PointOfInterest> pois) {
            // getView below builds its own rows and never calls super.getView, so the layout id
            // given here is not what is shown.
            super(context, android.R.layout.simple_list_item_1, pois);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            TextView name;
            TextView address;
            // A row is built in code only when there is nothing to recycle. Its two text views are
            // stored in its tag, so a recycled row needs no lookups.
            if (convertView == null) {
                Context ctx = getContext();
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setBackgroundResource(R.drawable.list_background);
                ImageView icon = new ImageView(ctx);
                // The bottom padding is zero, unlike the other three sides.
                icon.setPadding(Dimens.iconPadding, Dimens.iconPadding, Dimens.iconPadding, 0);
                icon.setImageResource(R.drawable.poi_info);
                row.addView(icon);
                LinearLayout texts = new LinearLayout(ctx);
                texts.setOrientation(LinearLayout.VERTICAL);
                name = new TextView(ctx);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                AndroidFontManager.getInstance().applyToTextView(name, "poiinfo.item.title");
                name.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.title"));
                texts.addView(name);
                address = new TextView(ctx);
                address.setSingleLine(true);
                address.setEllipsize(TextUtils.TruncateAt.END);
                AndroidFontManager.getInstance().applyToTextView(address, "poiinfo.item.text");
                address.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.text"));
                texts.addView(address);
                row.addView(texts);
                // The array order is name, then address. The recycled branch reads the same
                // indexes, so the two must change together.
                row.setTag(new TextView[] {name, address});
            } else {
                // Recycled views come from this adapter's own rows, which always carry the
                // TextView array tag set above.
                row = (LinearLayout) convertView;
                TextView[] views = (TextView[]) row.getTag();
                name = views[0];
                address = views[1];
            }
            // Text is set on both paths, overwriting whatever a recycled row showed before.
            PointOfInterest poi = getItem(position);
            name.setText(poi.getName());
            address.setText(poi.getAddress());
            return row;
        }
    }
}
