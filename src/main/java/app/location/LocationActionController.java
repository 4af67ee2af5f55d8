/*
 * Shows the option list for one saved location: a navigation row and, when UserSettings reads
 * device.location.delete as true (true is the fallback passed), a delete row. Each row carries an
 * action code that onItemClick switches on. Navigation needs a last GPS fix and then dispatches a
 * navigation request through the data service's handler; without a fix, a warning is shown whose
 * OK button also closes this page. Delete asks for confirmation, then stamps the location with a
 * deletion date, hands it to the polling service, queues a device status task and closes the page.
 */
package app.location;

import app.directions.NavigationRequest;
import app.gps.GpsFix;
import app.di.ServiceManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.DeviceStatusTask;
import app.util.FlurryUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Date;

public class LocationActionController extends BaseViewController implements OnItemClickListener {
	/**
	 * Rows in display order; adapter positions index into this list, so with the delete row turned
	 * off only position 0 exists.
	 */
	final ArrayList<ActionItem> items;

	private int type;
	ActionAdapter adapter;
	private Context context;
	private Location location;

	/**
	 * The action codes 0 and 1 set here must match the cases in onItemClick; the type picks the
	 * header title in createView.
	 */
	public LocationActionController(int type) {
		super("LocationActionController");

		this.type = type;
		this.items = new ArrayList<ActionItem>();

		this.items.add(new ActionItem(TextResources.getInstance().getText("navigation.title"), 0));
		if (UserSettings.getBoolean("device.location.delete", true))
		{
			this.items.add(new ActionItem(TextResources.getInstance().getText("delete.title"), 1));			
		}		
	}

	public LocationActionController(Location location) {
		// Type 1 falls to the default options.title header, since only 2 and 3 have their own
		// titles.
		this(1);
		this.location = location;
	}

	

	public void confirmDelete() {
		// Logged on every tap, before the user confirms or cancels.
		FlurryUtil.logEvent("LocationsList.Delete.Tap");
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Order matters: the date is stamped before the record is saved so it
				// carries it, then a device status task is posted and this screen is popped.
				location.setObject("DELETED_DATE", new Date());
				ServiceManager.getInstance().getPollingService().insertRecord(location);
				ServiceManager.getInstance().getGpsService().queueTask(new DeviceStatusTask(true));
				PageNavigator.getInstance().back();
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		ConfirmDialog dialog = new ConfirmDialog("locations.delete.title", TextResources
				.getInstance().getText("locations.delete.message"),
				"confirm.yes", "confirm.no", positiveListener, negativeListener);

		PageNavigator.getInstance().showDialog(dialog);
	}
	
	public void navigateToLocation()
	{		
		try
		{						
			// Only whether a fix exists is checked; its position is not passed into the request.
			GpsFix lastFix = ServiceManager.getInstance().getGpsPollingService().getLastFix();
			
			NavigationRequest req = new NavigationRequest(this.location.getLocationName(), this.location.getAddress());			
			if (lastFix != null)
			{							
				// The request built from the location's name and address is used only for its
				// destination; the dispatched request carries an empty name.
				NavigationRequest request = new NavigationRequest("", req.getDestination());
				ServiceManager.getInstance().getDataService().selectHandler().dispatch(request);
			}else{												
				showWarning("No GPS found");			
			}	
		}catch(Exception e)
		{
			// Any exception is printed and logged, leaving the page as it was.
			e.printStackTrace();
			log2.errorWithThrowable("LocationActionController", "Cannot show next page", e);
		}
	}
	
	public void showWarning(String warningText)
	{
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK both dismisses the warning and pops this page, so a missing fix also leaves
				// the options screen.
				dialog.dismiss();
				PageNavigator.getInstance().back();
			}			
		};
		
		ConfirmDialog dialog = new ConfirmDialog("Warning", warningText, "confirm.ok", okListener);		
		PageNavigator.getInstance().showDialog(dialog);
	}

	@Override
	public View createView(Context ctx)
	{
		this.context = ctx;
		String title;
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// Type 3 gives the advanced title, type 2 the more title, and any other value the default
		// one.
		if (this.type == 3) {
			title = TextResources.getInstance().getText("options.advanced.title");
		} else if (this.type == 2) {
			title = TextResources.getInstance().getText("options.more.title");
		} else {
			title = TextResources.getInstance().getText("options.title");
		}
		
		PageHeader header = new PageHeader(ctx, title, true);
		container.addView(header);
		adapter = new ActionAdapter(ctx, items);
		
		ListView list = new ListView(ctx);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setBackgroundResource(R.drawable.list_background);
		container.addView(list);

		View footerView = new FooterLayout(ctx, container, null, null,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		return footerView;
	}

	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View target, int position, long id)
	{
		ActionItem item = adapter.getItem(position);
		if (item == null) return;
			
		// Action codes without a case are ignored.
		switch(item.getAction ())
		{
			case 0: //Navigation 
				navigateToLocation();
				break;
			case 1: //Delete
				confirmDelete();
				break;
		}
	}
	
	private class ActionItem {
		private final int action;
		private final String label;
				
		public ActionItem(String label, int action) {
			this.label = label;
			this.action = action;
		}

		public int getAction() {
			return action;
		}

		public String getLabel() {
			return label;
		}
	}
	
	private class ActionAdapter extends ArrayAdapter<ActionItem> {
		private ActionAdapter(Context context, ArrayList<ActionItem> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context ctx = getContext();
			TextView view = null;
			ActionItem item = getItem(position);
			
			// Recycled views keep the styling from when they were built; the text and icon are set
			// again below on every call.
			if (convertView != null)
			{
				view = (TextView)convertView;
			} else {
				view = new TextView(ctx);
				view.setId(1);
				view.setTag(item);
				int padding = Dimens.padding;
				view.setPadding(padding, padding, padding, padding);
				AndroidFontManager.getInstance().applyToTextView(view, "options.list.text");
				view.setMaxLines(3);
				view.setHorizontallyScrolling(true);
				view.setEllipsize(TextUtils.TruncateAt.END);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_icon, 0, 0, 0);
				view.setCompoundDrawablePadding(padding);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT , AbsListView.LayoutParams.MATCH_PARENT));
			}
			
			if (item != null) view.setText(item.getLabel());
			
			if (item!=null)
			{
				
				// The icon is reset on each call because views are recycled. A label exactly equal
				// to "Navigation" gets the location icon, and any other label gets the delete
				// icon.
				if(item.getLabel().equals("Navigation"))
					view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_icon, 0, 0, 0);
				else
					view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.slidout_delete, 0, 0, 0);
					
			}
			
			return view;
		}
	}
}
