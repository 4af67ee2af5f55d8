/*
 * Shows the saved locations as a sortable list whose rows give the name, the address and the
 * distance from the latest GPS fix, with a slide-out of navigate and delete actions under the
 * selected row. The constructor registers name and distance sort tabs, seeds the last cached fix
 * and restores the saved sort. createAdapter then loads the records into LocationAdapter, which
 * builds or rebinds one LocationItemView per row. While the page is shown, onFix stores each new
 * fix and redraws, re-sorting when the distance sort is active. Selection lives in static fields
 * shared by all instances and is cleared on every sort change, and on a reload that leaves another
 * location at the stored position.
 */
package app.location;

import app.util.UnitConverter;
import app.util.FlurryUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.directions.NavigationRequest;
import app.gps.FixListener;
import app.gps.GpsFix;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.DeviceStatusTask;
import app.sync.SyncTask;
import app.ui.list.BaseController;
import persistence.Record;

/**
 * Page controller that lists the saved locations together with their distance
 * from the last GPS fix.
 */
public class LocationListController extends BaseController implements
		FixListener {

	/**
	 * Location whose row shows the slide-out, or null when nothing is selected; createAdapter
	 * compares it with the item now at selectedPosition to find out whether a reload moved rows.
	 */
	private static Location selectedItem;
	/**
	 * Adapter position of the selected row, -1 when none; getView and LocationItemView compare
	 * each row's position against it to decide whether to attach the slide-out.
	 */
	private static int selectedPosition;
	/**
	 * Latest GPS fix used for every distance; null until a fix exists, in which case distanceTo
	 * returns null and rows show the unavailable text.
	 */
	protected GpsFix locations;
	/**
	 * Single adapter reused across reloads; the row views and comparators read items through it,
	 * so it must be set before any row is built.
	 */
	protected ArrayAdapter adapter;
	private TabItem distanceSort;
	private TabItem nameSort;

	public LocationListController() {
		super("LocationListController");
		setMenuDisabled(false);

		// Distance tab has key 0 and its two label/icon pairs select ascending or descending; the
		// name tab below has key 1 and uses the same label for both directions, only swapping the
		// A-Z and Z-A icons.
		distanceSort = new TabItem(0, nextMenuId(),
				"locations.sort.distance.asc", R.drawable.menu_distance,
				"locations.sort.distance.desc", R.drawable.menu_distance);
		nameSort = new TabItem(1, nextMenuId(),
				"locations.sort.name", R.drawable.menu_sort_az,
				"locations.sort.name", R.drawable.menu_sort_za);

		addOption(distanceSort);
		addOption(nameSort);

		// Pull in the most recent cached fix to get started.
		this.locations = ServiceManager.getInstance().getGpsPollingService().getLastFix();
		// Runs after both tabs are added, because the restored key must match one of the
		// registered options.
		restoreSortState();
	}

	/**
	 * Static accessor so the anonymous Runnable in onFix can reach this instance's distance tab
	 * through LocationListController.this.
	 */
	static TabItem getDistanceSort(LocationListController controller) {
		return controller.distanceSort;
	}

	static int getSelectedPosition() {
		return LocationListController.selectedPosition;
	}

	private void clearSelection() {
		LocationListController.selectedPosition = -1;
		LocationListController.selectedItem = null;
	}

	@Override
	public String getEmptyText() {
    	return TextResources.getInstance().getText("locations.list.nolocationsitem");
	}

	@Override
	public String getKey() {
    	return TextResources.getInstance().getText("locations.title");
	}

	/**
	 * Distance in miles from the current fix to the location's address; null when the location is
	 * null, no fix has arrived yet, or the address has no coordinates, and callers render or sort
	 * that null as unknown.
	 */
	protected Double distanceTo(Location location) {
		if(location == null || locations == null || !((Address) location.get("ADDRESS")).hasCoordinates())
			return null;
		
		return locations.distanceMiles(((Address) location.get("ADDRESS")).getLatitude(),
				((Address) location.get("ADDRESS")).getLongitude());
	}

	/**
	 * Selects the location if it is not selected, and deselects otherwise.
	 */
	public void selectAndReveal(int position, Location location, View row) {
		// Tapping the already selected row toggles it off, so a second tap hides the slide-out.
		if (LocationListController.selectedPosition == position) {
			clearSelection();
		} else {
			LocationListController.selectedPosition = position;
			LocationListController.selectedItem = location;
			// Only rows at the bottom edge (the last visible one or the one just above it) or at
			// the top edge are moved; rows in the middle already have room for the slide-out to
			// open below them.
			if ((position >= this.listView.getLastVisiblePosition() - 1)
					|| (position == this.listView.getFirstVisiblePosition())) {

				// The last visible row may be cut off at the bottom of the
				// screen, so scroll it into view.
				if (position == this.listView.getLastVisiblePosition()) {
					// Rebinding first lets the selected row attach its slide-out before the list
					// is positioned.
					adapter.notifyDataSetChanged();
					// Places the row's top at the list height minus two row heights; for a 800 px
					// list with 100 px rows the row starts at 600, leaving about one row height
					// below it for the slide-out.
					this.listView.setSelectionFromTop(position,
							this.listView.getHeight() - row.getHeight() * 2);
					row.requestRectangleOnScreen(new Rect(row.getLeft(), row.getTop(),
							row.getRight(), row.getBottom()));
				} else {
					row.requestRectangleOnScreen(new Rect(row.getLeft(), row.getTop(),
							row.getRight(), row.getBottom()));
				}
			}
		}
	}

	/**
	 * Opens the action page for a location; used on devices without a touchscreen, where no
	 * slide-out is shown.
	 */
	public void showNextPage(Location location) {
		try {
			PageNavigator.getInstance().push(
					new LocationActionController(location));
		} catch (Exception e) {
			// A failed push is only logged, so the list page stays on screen.
			LOG.errorWithThrowable("ListController", "Cannot show next page", e);
		}
	}

	@Override
	public void onShow() {

		super.onShow();
		// Fixes update the distances while the page is shown; onHide stops them.
		ServiceManager.getInstance().getGpsPollingService().setFixCallback(this);

	}

	@Override
	public void onHide() {
		super.onHide();
		// Dropping the callback stops onFix from touching the adapter while the page is hidden.
		ServiceManager.getInstance().getGpsPollingService().setFixCallback(null);
		// Also cancels the notification with id 4 when the page is hidden.
		NotificationHelper.cancel(4);
	}

	@Override
	public void onClick(View v) {
		LOG.debug("ListController", "Clicked view with id : " + v.getId());
		// Changing sort order clears the selection because the stored position would then point at
		// a different location. The chosen index is saved under the key restoreSortState reads.
		if (v.getId() == nameSort.getId()) {
			clearSelection();
			FlurryUtil.logEvent("LocationsList.SortName.Tap");
			UserSettings.setLong(getKey() + ".sort.option",
					nameSort.getKey());
			selectSortOption(nameSort.getKey());
		} else if (v.getId() == distanceSort.getId()) {
			clearSelection();
			FlurryUtil.logEvent("LocationsList.SortDistance.Tap");
			UserSettings.setLong(getKey() + ".sort.option",
					distanceSort.getKey());
			selectSortOption(distanceSort.getKey());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Marks the tapped location as viewed before deciding what the tap does.
		Location item = (Location) adapter.getItem(position);
		item.setBoolean("IS_VIEWED", true);
		// Touchscreen devices toggle the row's slide-out when deleting is enabled, or start
		// navigation at once when it is not; other devices open the action page.
		if (NativeActivity.instance.hasTouchscreen()) {
			if (UserSettings.getBoolean(
					"device.location.delete", true)) {
				selectAndReveal(position, item, view);
			} else {
				// Navigate directly when deleting is disabled
				clearSelection();
				FlurryUtil.logEvent("LocationsList.Nav.Tap");

				ServiceManager
						.getInstance()
						.getDataService()
						.selectHandler()
						.dispatch(new NavigationRequest(item.getLocationName(), item
								.getAddress()));

			}
		} else {
			showNextPage(item);
		}
		// Redraws all rows so the slide-out appears on, or disappears from, the rows whose
		// selection just changed.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fixes may arrive off the UI thread, so the adapter is only touched on the UI thread.
	 * The fix itself is stored right away, so distanceTo reads the new value on the next redraw.
	 */
	@Override
	public void onFix(GpsFix fix) {
		// Assigned outside the Runnable, so a comparator or bind that runs before the posted
		// redraw already measures against the new fix.
		this.locations = fix;
		ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// update distances
				if (adapter != null) {
					// Redraws first so every row shows its new distance even when the order is
					// kept.
					adapter.notifyDataSetChanged();
					// check if it's the distance sort selected re-apply
					// the sort
					if (selected == getDistanceSort(LocationListController.this))
						applySort(selected,
								adapter, descending);
				}
			}

		});
	}

	@Override
	public ArrayAdapter createAdapter(Context context) {

		// Reads all location records, with the deleted-date field passed to the query; the page
		// refresh after a delete or a sync reaches the list through this method.
		SortableList mylocations = ServiceManager.getInstance().getPollingService()
				.queryAll(Location.schema, Location.deletedDateField);

		if (adapter != null) {
			// Empties the old adapter before a replacement is built, so a list that became empty
			// does not keep showing stale rows.
			adapter.clear();
		}

		// With records a fresh adapter is built and sorted by the current tab and direction; with
		// none, the cleared adapter is kept, or an empty one is made on the first call.
		if (mylocations.size() > 0) {
			adapter = new LocationAdapter(context, mylocations);
			applySort(selected, adapter, descending);
		} else if (adapter == null)
			adapter = new LocationAdapter(context, new ArrayList<Location>());

		// Clear the selection if another location now sits at the selected
		// position.
		if (LocationListController.selectedPosition >= 0) {
			// Looking up a position past the end of the shorter list throws
			// IndexOutOfBoundsException from ArrayAdapter, which the catch below turns into a
			// cleared selection.
			try {
				Location selected = (Location) adapter
						.getItem(LocationListController.selectedPosition);

				// For example, if location A was selected at position 2 and a delete shifts
				// location B into position 2, the stored selection is dropped instead of opening
				// B's slide-out.
				if (!selected.equals(LocationListController.selectedItem))
					clearSelection();
			} catch (Exception e) {
				clearSelection();
			}
		}
		
		return adapter;
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult result) {
		// Refreshes the current page after any sync result; the result itself is not inspected.
		PageNavigator.getInstance().refresh();
	}

	/**
	 * Adapter whose rows are LocationItemView instances rather than the text views of the stock
	 * layout passed to the superclass.
	 */
	private class LocationAdapter extends ArrayAdapter<Location> {

		private LocationAdapter(Context context, ArrayList<Location> locations) {
			super(context, android.R.layout.simple_list_item_1, locations);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LocationItemView item;
			// New rows bind themselves in their constructor; recycled rows are cast back to
			// LocationItemView and rebound to the new position, so the list must only ever hand
			// back views this adapter created.
			if (view == null) {
				item = new LocationItemView(getContext(), position);
			} else {
				item = (LocationItemView) view;
				item.bind(position, LocationListController.selectedPosition == position);
			}

			return item;
		}
	}

	/**
	 * One list row, made of a fixed content row plus an optional slide-out of actions placed below
	 * it while its position is selected.
	 */
	private class LocationItemView extends RelativeLayout {
		private RelativeLayout row;
		private LinearLayout slideOut;
		/**
		 * Location currently bound to this view; rebinding replaces it, so action listeners read
		 * it at tap time through getLocation.
		 */
		private Location location;

		public LocationItemView(Context context, int position) {
			super(context);
			this.location = (Location) ((LocationAdapter) adapter)
					.getItem(position);

			this.row = createRow();

			// StateListDrawable uses the first state set that matches, so the selected and pressed
			// entries must come before the catch-all entry added last.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable
					.addState(
							new int[] { android.R.attr.state_selected },
							NativeActivity.instance
									.getResources()
									.getDrawable(
											android.R.drawable.list_selector_background));
			stateListDrawable
					.addState(
							new int[] { android.R.attr.state_pressed },
							NativeActivity.instance
									.getResources()
									.getDrawable(
											android.R.drawable.list_selector_background));
			stateListDrawable.addState(new int[] { 0 }, NativeActivity.instance
					.getResources().getDrawable(R.drawable.list_background));
			this.setBackgroundDrawable(stateListDrawable);

			// Binding must come after createRow, because bind looks up the title, subtitle and
			// distance views inside row by id.
			bind(position, LocationListController.selectedPosition == position);

			this.addView(this.row);
		}

		/**
		 * Builds the action strip for the bound location: a navigate entry when there is something
		 * to navigate to, then a divider and a delete entry when deleting is enabled, each sharing
		 * the row width by weight.
		 */
		private LinearLayout createSlideOut() {
			LinearLayout slideOut = new LinearLayout(getContext());
			slideOut.setOrientation(LinearLayout.HORIZONTAL);
			slideOut.setBackgroundResource(R.drawable.common_orange_layer);
			slideOut.setMinimumHeight(getContext().getResources()
					.getDrawable(R.drawable.common_orange_layer)
					.getIntrinsicHeight());
			slideOut.setGravity(Gravity.CENTER);
			slideOut.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Weight 0.25 for each action entry.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.25f);

			/* only offer navigation for a location with coordinates or an address */
            if (location.getAddress().hasCoordinates() || !TextResources.getInstance()
                    .getText("address.noaddress").equals(location.getAddress().format(false))) {
                TextView nav = new TextView(getContext());
                nav.setText(TextResources.getInstance().getText("navigation.title"));
                nav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.slidout_job_marker, 0, 0);
                nav.setPadding(0, Dimens.slideOutTopPadding, 0, Dimens.verticalPadding);
                nav.setGravity(Gravity.CENTER);
                AndroidFontManager.getInstance().applyToTextView(nav,
                        "locationlist.slidout.text");
                nav.setTextColor(AndroidColorManager.getInstance().getColor(
                        "locationlist.slidout.text"));
                nav.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryUtil.logEvent("LocationsList.Nav.Tap");
                        // Sends a navigation request built from the row's location name and
                        // address through the data service's handler.
                        ServiceManager
                                .getInstance()
                                .getDataService()
                                .selectHandler()
                                .dispatch(new NavigationRequest(getLocation(LocationItemView.this)
                                        .getLocationName(), getLocation(LocationItemView.this).getAddress()));
                    }
                });
                slideOut.addView(nav, params);
            }
			// Don't display delete if it's disabled
			if (UserSettings.getBoolean(
					"device.location.delete", true)) {

				// The divider is added whenever deleting is enabled, before the delete entry.
				slideOut.addView(createDivider(getContext()));

				TextView delete = new TextView(getContext());
				delete.setText(TextResources.getInstance().getText("delete.title"));
				delete.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.slidout_delete, 0, 0);
				delete.setPadding(0, Dimens.slideOutTopPadding, 0, 0);
				delete.setGravity(Gravity.CENTER);
				AndroidFontManager.getInstance().applyToTextView(delete,
						"locationlist.slidout.text");
				delete.setTextColor(AndroidColorManager.getInstance().getColor(
						"locationlist.slidout.text"));

				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FlurryUtil.logEvent("LocationsList.Delete.Tap");

						// Runs only when the user confirms: the location is stamped with a
						// deletion date and written back instead of being removed, a device status
						// task is queued, and the page refresh rebuilds the list through
						// createAdapter.
						DialogInterface.OnClickListener success = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getLocation(LocationItemView.this).setObject(
										"DELETED_DATE", new Date());
								ServiceManager
										.getInstance()
										.getPollingService()
										.insertRecord(
												getLocation(LocationItemView.this));
								ServiceManager
										.getInstance()
										.getGpsService()
										.queueTask(
												new DeviceStatusTask(true));
								PageNavigator.getInstance()
										.refresh();
								dialog.dismiss();
							}

						};

						// Declining just closes the dialog and leaves the location untouched.
						DialogInterface.OnClickListener fail = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						};

						ConfirmDialog confirm = new ConfirmDialog(
								"locations.delete.title",
                                TextResources.getInstance().getText(
										"locations.delete.message"),
								"confirm.yes",
								"confirm.no",
								success, fail);

						PageNavigator.getInstance().showDialog(confirm);
					}

				});

				slideOut.addView(delete, params);
			}
			
			// The slide-out is wrapped in an extra layout that carries the entry animation for its
			// child; this wrapper is what bind stores in the slideOut field and later removes.
			LinearLayout layoutHack = new LinearLayout(getContext());
			layoutHack.addView(slideOut);
			layoutHack.setLayoutAnimation(createEntryAnimation());
			
			return layoutHack;
		}

		/**
		 * Builds the fixed part of the row: icon on the left, title and subtitle stacked beside
		 * it, and a distance cell on the right, laid out by view ids that bind also uses.
		 */
		private RelativeLayout createRow() {
			Context context = getContext();
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable
					.addState(
							new int[] { android.R.attr.state_selected },
							NativeActivity.instance
									.getResources()
									.getDrawable(
											android.R.drawable.list_selector_background));
			stateListDrawable
					.addState(
							new int[] { android.R.attr.state_pressed },
							NativeActivity.instance
									.getResources()
									.getDrawable(
											android.R.drawable.list_selector_background));
			stateListDrawable.addState(new int[] { 0 }, NativeActivity.instance
					.getResources().getDrawable(R.drawable.list_background));

			RelativeLayout row = new RelativeLayout(context);
			row.setMinimumHeight(context.getResources()
					.getDrawable(R.drawable.list_background)
					.getIntrinsicHeight());
			row.setBackgroundDrawable(stateListDrawable);

			// Location icon
			ImageView image = new ImageView(context);
			// Ids 1, 2, 3, 4 and 22 are referenced by the layout rules and by bind's findViewById
			// calls; changing one means changing every reference to it.
			image.setId(1);
			image.setPadding(Dimens.iconPadding, Dimens.iconPadding,
					Dimens.iconPadding, 0);
			image.setImageResource(R.drawable.location_icon);
			RelativeLayout.LayoutParams imageRule = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageRule.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			row.addView(image, imageRule);

			// Display title
			TextView title = new TextView(context);
			title.setId(2);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);

			AndroidFontManager.getInstance().applyToTextView(title,
					"locationlist.item.title");
			title.setTextColor(AndroidColorManager.getInstance().getColor(
					"locationlist.item.title"));

			TableLayout gpsContainer = new TableLayout(context);
			gpsContainer.setId(3);

			RelativeLayout.LayoutParams titleRule = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			titleRule.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Title sits between the icon and the distance table, so a long name is cut off with
			// an ellipsis instead of running under the distance.
			titleRule.addRule(LEFT_OF, gpsContainer.getId());
			titleRule.addRule(RIGHT_OF, image.getId());
			row.addView(title, titleRule);

			TextView subtitle = new TextView(context);
			subtitle.setId(4);
			AndroidFontManager.getInstance().applyToTextView(subtitle,
					"locationlist.item.text");
			subtitle.setTextColor(AndroidColorManager.getInstance().getColor(
					"locationlist.item.text"));
			RelativeLayout.LayoutParams subtitleRule = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			subtitleRule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Subtitle inherits the title's horizontal extent through the ALIGN_LEFT and
			// ALIGN_RIGHT rules.
			subtitleRule.addRule(BELOW, title.getId());
			subtitleRule.addRule(ALIGN_LEFT, title.getId());
			subtitleRule.addRule(ALIGN_RIGHT, title.getId());
			row.addView(subtitle, subtitleRule);

			RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rule.addRule(RelativeLayout.CENTER_VERTICAL);
			rule.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			row.addView(gpsContainer, rule);

			TableRow gpsStatusRow = new TableRow(context);
			gpsStatusRow.setId(20);

			ImageView gpsIcon = new ImageView(context);
			gpsIcon.setId(21);
			gpsIcon.setPadding(Dimens.iconPadding, Dimens.verticalPadding,
					Dimens.iconPadding, Dimens.verticalPadding);
			gpsIcon.setImageResource(R.drawable.common_distance);

			TextView gpsText = new TextView(context);
			gpsText.setId(22);
			gpsText.setGravity(Gravity.RIGHT);

			// Text is added before the icon, so the distance reads to the left of the icon.
			gpsStatusRow.addView(gpsText);
			gpsStatusRow.addView(gpsIcon);

			gpsContainer.addView(gpsStatusRow);

			// bind positions the slide-out BELOW this id, so it must stay unique within the item
			// view.
			row.setId(1111);
			return row;
		}

		private ImageView createDivider(Context context) {
			ImageView divider = new ImageView(context);
			divider.setImageResource(R.drawable.common_divider_black);
			divider.setPadding(0, Dimens.dividerPadding, 0,
					Dimens.dividerPadding);
			return divider;
		}

		/**
		 * Refreshes all row content for the given position: title, formatted distance, subtitle,
		 * and the presence of the slide-out, which is rebuilt each time the row binds as selected.
		 */
		public void bind(int position, boolean selected) {

			this.location = (Location) ((LocationAdapter) adapter)
					.getItem(position);

			String title = this.location.getString("NAME");
			TextView titleView = (TextView) row.findViewById(2);
			titleView.setText(title);

			TextView statusView = (TextView) row.findViewById(22);

			String gpsText;
			Double distance = distanceTo(this.location);
			if (distance == null) {
				gpsText = TextResources.getInstance().getText("list.unavailable");
			} else {
				// Fixed US symbols keep the decimal point as '.' whatever the device locale, and
				// the "0.0" pattern always prints one decimal.
				NumberFormat decimalFormat = new DecimalFormat(
						"0.0", new DecimalFormatSymbols(
								Locale.US));

				// For example, a distance of 3.14159 miles is rounded half-up to 3.1 and shown as
				// "3.1 mi"; with the "distance" setting on, the converted value is rounded the
				// same way and suffixed " km" instead.
				gpsText = decimalFormat
						.format(UiUtil.roundHalfUp(
								distance, 1))
						+ " mi";

				if (UserSettings.getBoolean(
						"distance", false)) {
					gpsText = decimalFormat.format(UiUtil.roundHalfUp(
							UnitConverter.milesToKm(distance),
							1))
							+ " km";
				}
			}
			statusView.setText(gpsText);
			AndroidFontManager.getInstance().applyToTextView(statusView,
					"locationlist.subitem.text");
			statusView.setTextColor(AndroidColorManager.getInstance()
					.getColor("locationlist.subitem.text"));



			TextView subtitleView = ((TextView) row.findViewById(4));
            // The formatted address is shown when one exists; otherwise lat/lon is shown when
            // there are coordinates. If neither applies, the "no address" text is shown.
            if(!(TextResources.getInstance().getText("address.noaddress").equals(this.location.getAddress().format(false)))) {
                // The address is compared using format(false), but the displayed subtitle uses
                // format(true).
                String subTitle = ((Address) this.location.get("ADDRESS")).format(true);
                subtitleView.setText(subTitle);
            }else if(this.location.getAddress().hasCoordinates()){
                    String subTitle = TextResources.getInstance().getText("address.lat.lon");
                    subTitle = subTitle + " " + this.location.getAddress().getLatitude() + " / " + this.location.getAddress().getLongitude();
                    subtitleView.setText(subTitle);
            }else {
                subtitleView.setText(TextResources.getInstance().getText("address.noaddress"));
            }

			AndroidFontManager.getInstance().applyToTextView(subtitleView,
					"locationlist.item.text");
			subtitleView.setTextColor(AndroidColorManager.getInstance()
					.getColor("locationlist.item.text"));

			// The slide-out is shown only when this row is selected and deleting is enabled; when
			// either is false, any slide-out left over from a recycled row is removed.
			if (selected && UserSettings.getBoolean(
					"device.location.delete", true)) {
				// Any previous slide-out is removed before a new one is built, so rebinding a
				// selected row never stacks two strips.
				if (slideOut != null) {
					slideOut.setVisibility(GONE);
					this.removeView(this.slideOut);
					slideOut = null;
				}

				this.slideOut = createSlideOut();
				slideOut.setVisibility(VISIBLE);

				RelativeLayout.LayoutParams slideOutRule = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// Anchors the strip below the content row through the 1111 id set in createRow.
				slideOutRule.addRule(RelativeLayout.BELOW, this.row.getId());
				this.addView(this.slideOut, slideOutRule);
			} else if (this.slideOut != null) {
				slideOut.setVisibility(GONE);
				this.removeView(this.slideOut);
				slideOut = null;
			}
		}

		/**
		 * Reads the given item's current location, so listeners created earlier act on whatever
		 * the row is bound to when tapped.
		 */
		Location getLocation(LocationItemView item) {
			return item.location;
		}

	}

	/**
	 * Builds the comparator for the given tab, matching it to the name or distance tab by label
	 * case-insensitively; with no tab, or a label that matches neither, it returns null.
	 */
	@Override
	public Comparator<? extends Record> createComparator(TabItem selected,
			final boolean isReverse) {
		Comparator<? extends Record> comparator = null;

		if (selected == null)
			return comparator;

		if (selected.getLabel().equalsIgnoreCase(nameSort.getLabel())) {
			comparator = new Comparator<Location>() {
				@Override
				public int compare(Location lhs, Location rhs) {
					
					Location first = lhs;
					Location second = rhs;
					
					// Descending order is made by swapping the operands rather than negating the
					// result.
					if(isReverse) {
						first = rhs;
						second = lhs;
					}
					
					String one = first.getString("NAME");
					String two = second.getString("NAME");
					return one
							.compareToIgnoreCase(two);
				}
			};
		} else if (selected.getLabel().equalsIgnoreCase(
				distanceSort.getLabel())) {
			comparator = new Comparator<Location>() {
				@Override
				public int compare(Location lhs, Location rhs) {
					
					Location first = lhs;
					Location second = rhs;
					
					if(isReverse) {
						first = rhs;
						second = lhs;
					}
					// Distances are recomputed from the current fix on every comparison, so a
					// re-sort after a new fix reflects the new positions.
					Double dist1 = distanceTo(first);
					Double dist0 = distanceTo(second);
					
					if (dist1 == null && dist0 == null)
						return 0;

					// Locations without a distance always sort last. In ascending order a null for
					// lhs returns 1, pushing lhs down. In descending order first is rhs, so a null
					// there returns -1, which still puts the null rhs after lhs.
					if (dist1 == null)
						return isReverse?-1:1;

					if (dist0 == null)
						return isReverse?1:-1;

					return dist1.compareTo(dist0);
				}
			};
		}
		return comparator;
	}

}
