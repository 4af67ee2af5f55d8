/*
 * Replaces the base home layout with a list. setupMenu fills the inherited allItems in display
 * order and registers the sync and GPS header actions. createView copies the items that are not
 * hidden into HomeListAdapter and wires the tap handler, and onTabChanged turns a tab id into a
 * list position and replays a tap there. A tap on an active item calls the state provider with -2
 * and then either shows the exit dialog, reopens an unfinished trip, or builds the target
 * controller by reflection and pushes it. adapterView is set only by createView, so onTabChanged
 * must not run before it.
 */
package app.home;

import app.collect.SortableList;
import app.controller.OptionsController;
import app.di.ServiceManager;
import app.forms.Form;
import app.forms.FormListController;
import app.job.Job;
import app.job.JobsSplitScreen;
import app.location.Location;
import app.location.LocationListController;
import app.message.Message;
import app.message.MessageListController;
import app.resources.AndroidColorManager;
import app.resources.TextResources;
import app.shutdown.ShutdownDialogs;
import app.timecard.TimesheetTab;
import app.util.FlurryUtil;
import app.util.UserSettings;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;
import persistence.Condition;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Home screen shown as a numbered list of menu items instead of the base controller's layout.
 */
public class HomeListController extends HomeController {

	/**
	 * Set in createView and read by onTabChanged, so it is usable only after the view has been
	 * built.
	 */
	private ListView adapterView;
	/**
	 * Adapter over the visible items, replaced on each createView.
	 */
	private HomeListAdapter homeAdapter;
	 
	/**
	 * Registration order is display order; the list numbers and the tab-id mapping in onTabChanged
	 * both follow it.
	 */
	@Override
	public void setupMenu() {
		allItems.add(new MenuItem2(TimesheetTab.class, "timesheets.title",
				null, null, R.drawable.timesheets_home, "show.timecard", null,
				null, "Timecard.Tap"));
		// The last three arguments after the action key name a table and a filter or deleted-date
		// field, plus the analytics event logged on tap.
		allItems.add(new MenuItem2(JobsSplitScreen.class, "jobs.title",
				"jobs.singular", "jobs.plural", R.drawable.jobs_home,
				"show.jobs", Job.JOB_TABLE, Job.NO_FILTER, "Jobs.Tap"));
		allItems.add(new MenuItem2(MessageListController.class, "messages.title",
				"messages.singular", "messages.plural", R.drawable.messages_home,
				"show.messages", Message.TYPE,
				Message.NOT_DELETED, "Messages.Tap"));
		allItems.add(new MenuItem2(FormListController.class, "forms.title",
				"forms.singular", "forms.plural", R.drawable.forms_home,
				"show.forms", Form.formSchema,Form.adHocFilter, "Forms.Tap"));
		// A tap on the trip entry is intercepted below when an unfinished trip exists.
		allItems.add(new MenuItem2(TripController.class, "trip.title", null,
				null, R.drawable.trip_home, "show.trip", null, null,"Trips.Tap"));
		allItems.add(new MenuItem2(LocationListController.class,
				"locations.title", "locations.singular", "locations.plural", R.drawable.locations_home,
				"show.addresses", Location.schema, Location.deletedDateField, "Locations.Tap"));
		// Entries with no target class are not pushed as pages; only "exit.title" gets special
		// handling in the click listener, so this one does nothing on tap here.
		allItems.add(new MenuItem2(null, "safety.alert.title",
				R.drawable.safety_alert_icon, "show.worker.safety"));
		allItems.add(new MenuItem2(OptionsController.class, "settings.title",
				null, null, R.drawable.settings_home, "show.settings", null,
				null, "Settings.Tap"));

		// The click listener recognises this entry by its label key "exit.title", so that key must
		// not change.
		allItems.add(new MenuItem2(null, "exit.title",
				R.drawable.exit_home, "show.exit"));
		
		// Header bar actions are registered once here, keyed by name.
		PageNavigator.getInstance().addMenuItem("sync", SyncAppBarItem.getInstance());
		// The same singleton instances are handed to the navigator each time this runs.
		PageNavigator.getInstance().addMenuItem("GPS", GpsAppBarItem.getInstance());
	}

	@Override
	public View createView(Context context) {
		
		// rootView serves only as the parent for inflation and is not used afterwards.
		RelativeLayout rootView = new RelativeLayout(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with the RelativeLayout only for layout params; attachToRoot is false, so the
		// returned view, not rootView, is the page.
		View view = inflater.inflate(R.layout.home_list_layout, rootView, false);
		
        adapterView = (ListView) view.findViewById(R.id.lv_home);
        // Filtered copy, so positions in the list no longer match indexes in menuItems when any
        // item is hidden.
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        // items in state 2 are not listed
        for(MenuItem2 item : allItems){
        	// Only state 2 is filtered out; states 0 and 1 both appear, and the adapter greys out
        	// state 1.
        	if(item.getState() != 2){
        		items.add(item);
        	}
        }
		homeAdapter = new HomeListAdapter(context, items);
        adapterView.setAdapter(homeAdapter);
        // Focus lets hardware keys move through the list without a touch first.
        adapterView.requestFocus();
        
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> adapterView, View view,
        			int position, long id) {
        		
        		// Items are taken from the adapter, so the position is relative to the filtered
        		// list.
        		MenuItem2 menuItem = (MenuItem2) adapterView.getItemAtPosition(position);
        		// only items in state 0 react to a tap
        		if(menuItem.getState() == 0){
        			// The state provider is set to -2 before any navigation, whichever branch
        			// follows.
        			ServiceManager.getInstance().getStateProvider().beep(-2);
        			// A null target marks an entry that is handled in place rather than opened as
        			// a page.
        			Class target = menuItem.target;
        			if(target==null){
        				// labelKey is compared with equals, so every entry without a target needs
        				// a non-null key.
        				if(menuItem.labelKey.equals("exit.title")){
        					log.debug("HomeControllerFeature", "gps for exit called................");
        					// GPS state is switched only when polling is off, before the exit
        					// confirmation is shown.
        					if(!UserSettings.getBoolean("device.gpspolling",false)){
        						ServiceManager.getInstance().onGpsStateChanged(true);
        					}
        					// The sync item is reset before the exit confirmation appears,
        					// whatever the user then answers.
        					SyncAppBarItem.getInstance().reset();
        					ShutdownDialogs sdDialogs = new ShutdownDialogs();
    						sdDialogs.showExitConfirm();
        				}
        				// Every entry without a target stops here; the exit entry stops after its
        				// dialog is shown.
        				return;
        			}
        			
        			// An open trip has no END_TIME; if one exists the trip page opens for that
        			// trip instead of a fresh controller.
        			if(target.equals(TripController.class)){
        				// The query runs on every tap of the trips entry.
        				SortableList openTrips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
        				if (openTrips.size() > 0) {
        					log.debug("HomeControllerFeature" ,"Found a open trip lets show trip end view.....................");
        					// When several trips are open, the first one returned is shown,
        					// identified by its client id.
        					TripController viewController = new TripController(((MileageTrip)openTrips.get(0)).getClientId(), BaseViewController.Origin.ISFROM_HOME);
							PageNavigator.getInstance().push(viewController);
        					// Returning here skips both the new TripController and the analytics
        					// event.
        					return;
        				}
        			}
        			try{
        				// Needs a public no-argument constructor on the target; any failure to
        				// build or push is logged and the tap is dropped.
        				PageNavigator.getInstance().push((com.brasatix.device.ui.ViewController) menuItem.target.newInstance());
        				// The event is logged only after a successful push; an exception in
        				// newInstance or push skips it.
        				if(menuItem.tag != null){
        					FlurryUtil.logEvent(menuItem.tag);
        				}
        			}catch(Exception e){
        				log.errorWithThrowable("HomeControllerFeature" , "Cannot show next page", e);
        			}
        		}

           }
        });
		
		// The inflated layout, not rootView, is returned as the page.
		return view;
	}
	
	@Override
	public void onTabChanged(int tabId) {
		// The base class handles the tab first; the replayed item tap below follows it.
		super.onTabChanged(tabId);
		// tab ids from 8 upwards map onto list positions
		if (tabId >= 8 && tabId <= adapterView.getCount() - 1 + 8) {
			// pos ends equal to tabId minus 8. For example, with five listed items the ids 8 to 12
			// are accepted, and tabId 12 runs the loop over ids 8 to 11 without a match, leaving
			// pos 4, the last row.
			int pos = 0;
			// The loop stops one short of the last id, so the last id also ends with pos equal to
			// its offset. Example: tabId 11 gives pos 3.
			for (int id = 8; id < adapterView.getCount() - 1 + 8; id++) {
				if (tabId != id) {
					pos = pos + 1;
				} else {
					break;
				}
			}
			// Checked after adapterView was already dereferenced above, so it never prevents a
			// failure there.
			if (adapterView != null) {
				// The click goes through the listener set in createView, so the same state checks
				// apply and a greyed item at that position does nothing. The id passed is the
				// item's icon resource id.
				adapterView.performItemClick(adapterView, pos,
						adapterView.getItemIdAtPosition(pos));
			}
		}

	}
	
			
	/**
	 * Holds the filtered items; rows are recycled through ItemViewHolder.
	 */
	private class HomeListAdapter extends BaseAdapter {  
	     Context context;  
	     ArrayList <MenuItem2> items;
	  
	     public HomeListAdapter(Context context, ArrayList<MenuItem2> items) {  
	          this.context = context;  
	          this.items = items;  
	     }  
	  
	     public int getCount() {  
	          return items.size();  
	     }  
	  
	     @Override  
	     public Object getItem(int position) {  
	          // Positions index the filtered list, not allItems.
	          return items.get(position);  
	     }  
	  
	     public long getItemId(int position) {  
	        // The icon resource id doubles as the row id, so two items sharing an icon share an
	        // id.
	        return  items.get(position).iconRes; 
	     }  
	  
	     public View getView(int position, View convertView, ViewGroup parent) {
	  
	    	 ItemViewHolder holder = null;  
	          View rowView = convertView;  
	          if (rowView == null) {  
	               // A row is inflated and its views looked up only when nothing is recycled; the
	               // holder in the tag keeps them for reuse.
	               holder = new ItemViewHolder();  
	               LayoutInflater inflater = LayoutInflater.from(parent.getContext());  
	               rowView = inflater.inflate(R.layout.home_list_item_layout, parent, false);  
	               holder.icon =(ImageView) rowView.findViewById(R.id.iv_item);
	               holder.number = (TextView) rowView.findViewById(R.id.tv_item_number);
	               holder.title =  (TextView) rowView.findViewById(R.id.tv_item_title);
	               holder.subtitle = (TextView) rowView.findViewById(R.id.tv_item_subtitle);
	               // The original colours are captured at inflation, before any greying, so the
	               // else branch below can restore them on a recycled row.
	               holder.titleColors = holder.title.getTextColors();
	               holder.numberColors = holder.number.getTextColors();
	               rowView.setTag(holder);  
	          } else {  
	               // convertView and rowView are the same object here.
	               holder = (ItemViewHolder) convertView.getTag();  
	          }  
	  
	          MenuItem2 item = items.get(position);
	          // Subtitle is always hidden; only icon, number and title are filled.
	          holder.subtitle.setVisibility(View.GONE);
	          holder.icon.setImageResource(item.iconRes);  
	          // Numbering is one-based: position 0 shows "1.".
	          holder.number.setText((position + 1) + ".");
	          // The label is looked up on every bind, so changed text resources show once the list
	          // is redrawn.
	          holder.title.setText(TextResources.getInstance().getText(item.labelKey));
	          // items in state 1 are shown greyed out
	          if(item.getState() == 1){
        		  holder.title.setTextColor(AndroidColorManager.getInstance().getColor("home.deactive.item.label"));
        		  holder.number.setTextColor(AndroidColorManager.getInstance().getColor("home.deactive.item.label"));
        		  // Only state 1 changes colour and alpha; other items get the row's original
        		  // look back, so a recycled row does not stay greyed.
        		  holder.icon.setAlpha(96);
        	  } else {
        		  holder.title.setTextColor(holder.titleColors);
        		  holder.number.setTextColor(holder.numberColors);
        		  // Full alpha undoes the 96 set for greyed items when this row is reused.
        		  holder.icon.setAlpha(255);
        	  }
	          return rowView;  
	     }  
	}  
			
	/**
	 * Holds one row's views and its original colour lists; one instance is attached to each
	 * inflated row as its tag.
	 */
	class ItemViewHolder {  
	    ImageView icon;
		TextView number;
		TextView title;
		TextView subtitle;
		ColorStateList titleColors;
		ColorStateList numberColors;
	}  
	
}
