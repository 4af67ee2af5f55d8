/*
 * Builds and shows a per-job pop-up list of actions, then runs the chosen action. The constructor
 * decides once which rows exist from the job's location, address, phone and the trip settings, and
 * stores them in order in a list. createView hands that same list to the adapter and attaches a
 * click handler. The handler switches on each row's action code to open the summary, open job
 * actions, start navigation, place a call or run the trip flow. The trip flow reads the stored
 * trip-owner job id and may write it.
 */
package app.job;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collect.SortableList;
import app.directions.NavigationRequest;
import app.location.Address;
import app.di.ServiceManager;
import app.trip.TripSession;
import app.util.FlurryUtil;
import app.util.StringUtil;
import app.util.UserSettings;
import app.resources.TextResources;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;
import persistence.Condition;

import java.util.ArrayList;

public class JobContextMenuListController extends BaseViewController {

	private ListView listView;
	private JobActionAdapter adapter;
	/**
	 * The job this menu belongs to; the click handler reads its location and id again at tap time
	 * rather than keeping the values from construction.
	 */
	private Job host;
	/**
	 * Filled only in the constructor; the adapter keeps a reference to this same list, so the
	 * order of the add calls is the on-screen row order.
	 */
	private ArrayList<JobActionItem> items;
	
	public JobContextMenuListController(Job jobRouteRecord) {
        super("JobContextMenuListController");
        
        this.host= jobRouteRecord;
        items = new ArrayList<JobActionItem>();
        
        //Start setting the context menu item
        //Action codes: 0 summary, 1 actions, 2 navigate, 3 call, 4 trip
        JobActionItem summary = new JobActionItem(TextResources.getInstance().getText("jobs.list.summary"), R.drawable.slidout_job_summary, 0);
        items.add(summary);
        
        JobActionItem actions = new JobActionItem(TextResources.getInstance().getText("jobs.actions"), R.drawable.slidout_job_action, 1);
        items.add(actions);
        
        //if job has address, show the navigation item
        JobLocation jlr = host.getLocation();
        // With no location, neither the navigation nor the call row is added, leaving two or three
        // rows.
        if(jlr != null){
        	
        	Address address = jlr.getAddress();
        	
            if(address != null){
            	String formattedAddress = address.format(false);
            	String noAddress = TextResources.getInstance().getText("address.noaddress");
            	// The navigation row is hidden when the address formats to the same localized text
            	// used for "no address", not just when the address is null.
            	if(!formattedAddress.equals(noAddress)){
	                JobActionItem navigation = new JobActionItem(TextResources.getInstance().getText("navigation.title"), R.drawable.slidout_job_marker, 2);
	                items.add(navigation);
            	}
            }
            
            //if job has phone number, show the call item
            String phoneNumberStr = jlr.getStringOr("CONTACT_PHONE", "");
            // The call row needs a non-blank CONTACT_PHONE value; a missing key yields the empty
            // default and no row.
            if(!StringUtil.isBlank(phoneNumberStr)){
            	JobActionItem call = new JobActionItem(TextResources.getInstance().getText("call.title"), R.drawable.slidout_job_call, 3);
            	items.add(call);
            }
        }
        
        //Add Trip option if the Trip menu is enabled for this device
        if(UserSettings.getBoolean("show.triplinkjob", false) && UserSettings.getBoolean("show.trip", false)){
	        if(TripSession.isTripStarted()){
	        	int startedTripJob = UserSettings.getInt("mileage.trip.job.id", -1);
	        	// The job that owns the running trip gets the "end" label with the normal icon;
	        	// every other job gets "start" with the disabled icon, and tapping it shows the
	        	// error dialog.
	        	if(jobRouteRecord.getId() == startedTripJob){
	        		JobActionItem trip = new JobActionItem(TextResources.getInstance().getText("jobs.list.trip.end"), R.drawable.slidout_trip, 4);
	        		items.add(trip);
	        	}else{
	        		JobActionItem trip = new JobActionItem(TextResources.getInstance().getText("jobs.list.trip.start"), R.drawable.slidout_trip_disabled, 4);
	        		items.add(trip);
	        	}
	        
	        }else{
	        	//No Trip started. Show the default Trip Menu
	        	JobActionItem trip = new JobActionItem(TextResources.getInstance().getText("jobs.list.trip.start"), R.drawable.slidout_trip, 4);
	        	items.add(trip);
	        }
        }
		
	}
	
	@Override
	public View createView(final Context context) {
		
		RelativeLayout layout = new RelativeLayout(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.job_actionitem_list_layout, layout, false);
		listView = (ListView) view.findViewById(R.id.lv_job_actions);
		
		adapter = new JobActionAdapter(context, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// The row is looked up through the adapter, and dispatch uses its action code
				// rather than its position, because position shifts when optional rows are
				// missing.
				JobActionItem jai = (JobActionItem)parent.getItemAtPosition(position);
				JobLocation jlr = host.getLocation();
				switch (jai.action) {
				
				case 0:
					FlurryUtil.logEvent("JobsList.Summary.Tap");
					PageNavigator.getInstance().push(new JobSummaryController(host));
					break;
					
				case 1:
					FlurryUtil.logEvent("JobsList.Actions.Tap");
					JobActionController.openJobActions(host, false, BaseViewController.Origin.ISFROM_JOBCONTEXTMENULIST);
					break;
					
				case 2:
					// Navigation is skipped silently if the location is null at tap time.
					if(jlr != null){
						Address address = jlr.getAddress();
						FlurryUtil.logEvent("JobsList.Nav.Tap");
		            	ServiceManager.getInstance().getDataService().selectHandler().
		            	dispatch(new NavigationRequest("", address));
					}
					break;
					
				case 3:
					// The call row exists only when the location was non-null at construction, and
					// that is what this line depends on.
					String phoneNumber = jlr.getStringOr("CONTACT_PHONE", "");
					FlurryUtil.logEvent("JobsList.Call.tap");
					ServiceManager.getInstance().getStateProvider().placeCall(phoneNumber, true);
					break;
				
				case 4:
					//The trip option only works when no trip is running or the running trip belongs to this job
					if(TripSession.isTripStarted()){
						int startedTripJob = UserSettings.getInt("mileage.trip.job.id", -1);
						if(host.getId() == startedTripJob){
							FlurryUtil.logEvent("Trips.Tap");
							
							// Looks up trips that have no END_TIME, meaning trips not yet ended.
							SortableList activeTrip = ServiceManager.getInstance().getPollingService().
								queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
							
							// Leaves this menu page before pushing the trip page, so back from the
							// trip page does not return to the menu.
							PageNavigator.getInstance().back();
							// An open trip is resumed by the client id of the first match. With
							// none, this job's id is stored as the trip owner before a new trip
							// page opens.
							if(activeTrip.size() > 0)
								PageNavigator.getInstance().push(new TripController(((MileageTrip) activeTrip.get(0)).getClientId(), BaseViewController.Origin.ISFROM_JOBCONTEXTMENULIST));
							else{
								UserSettings.setLong("mileage.trip.job.id", host.getId());
								PageNavigator.getInstance().push(new TripController(true));
							}
						}else{
							//Show error dialog saying "Trip started for this other job"
							showTripError(TextResources.getInstance().getText("job.list.trip.error.message"));
						}
					}else{
						// No trip is running, so any job may reach the same open-or-start logic as
						// the owning-job branch above.
						FlurryUtil.logEvent("Trips.Tap");
						
						SortableList activeTrip = ServiceManager.getInstance().getPollingService().
							queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
						
						PageNavigator.getInstance().back();
						if(activeTrip.size() > 0)
							PageNavigator.getInstance().push(new TripController(((MileageTrip) activeTrip.get(0)).getClientId(), BaseViewController.Origin.ISFROM_JOBCONTEXTMENULIST));
						else{
							UserSettings.setLong("mileage.trip.job.id", host.getId());
							PageNavigator.getInstance().push(new TripController(true));
						}
					}
					break;

				default:
					break;
				}
			}
		});

		return view;
	}
	
	/**
	 * Holds the views of a list row
	 */
	class ViewHolder{
		ImageView icon;
		TextView title;
	}
	
	/**
	 * Custom adapter class to display Job related actions 
	 */
	private class JobActionAdapter extends BaseAdapter{
		
		Context context;
		ArrayList<JobActionItem> items;
		
		public JobActionAdapter(Context context, ArrayList<JobActionItem> items){
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are icon resource ids; the constructor gives each row a different drawable,
			// so ids are distinct within one menu.
			return items.get(position).icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			View view = convertView;
			
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder is attached; otherwise the attached holder is reused.
			if(view == null){
				holder = new ViewHolder();
				view = LayoutInflater.from(parent.getContext()).
						inflate(R.layout.job_action_item_layout, parent, false);
				holder.icon = (ImageView)view.findViewById(R.id.iv_item);
				holder.title = (TextView)view.findViewById(R.id.tv_item_title);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			
			JobActionItem item = items.get(position);
			
			holder.icon.setImageResource(item.icon);
			holder.title.setText(item.title);
			
			return view;
		}
		
	}
	
	/**
	 * The title and button are passed as text keys and the message as already-resolved text. The
	 * only button just dismisses, and touching outside also closes the dialog.
	 */
	private void showTripError(String message){
		DialogInterface.OnClickListener tripErrorListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		ConfirmDialog dialog = new ConfirmDialog("job.list.trip.error.title", message, "confirm.ok", tripErrorListener);
		dialog.setFullWidth(true);
		dialog.setDismissOnTouchOutside(true);
		PageNavigator.getInstance().showDialog(dialog);
	}
	
}
