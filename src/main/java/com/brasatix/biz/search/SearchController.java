/*
 * Searches locally stored jobs, forms, locations, messages and managed workers for a text query
 * and lets the user open a match. The static search builds LIKE filters from the query, optionally
 * narrowed to one type by a prefix such as "JOB:", runs them through the polling service and joins
 * the hits into one list. Building a controller runs that search, then shows either a no-results
 * dialog or a list dialog whose rows the inner adapter draws. Tapping a row pushes the screen for
 * that record. The static showResult opens a record from a type code and key, and falls back to
 * that type's list screen when the key is not found.
 */
package com.brasatix.biz.search;

import app.collect.SortableList;
import app.directions.NavigationRequest;
import app.forms.Form;
import app.forms.FormController;
import app.forms.FormListController;
import app.job.Job;
import app.job.JobLocation;
import app.job.JobSummaryController;
import app.job.JobsSplitScreen;
import app.location.Location;
import app.location.LocationListController;
import app.message.Message;
import app.message.MessageDetailsController;
import app.message.MessageListController;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.timecard.ManagedWorker;
import app.timecard.TimecardActionManager;
import app.timecard.TimesheetController;
import app.util.Logger;
import app.util.UiUtil;
import app.util.UserSettings;
import app.di.ServiceManager;
import persistence.Record;
import supervisor.workerlist.WorkerListController;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

public class SearchController implements DialogInterface.OnClickListener{
	
	/**
	 * Hits from the constructor's search, read once by showDialog to fill the adapter.
	 */
	private SortableList results;
	
	/**
	 * Set in showDialog before the dialog is shown, so onClick and getView can map a row position
	 * back to its record.
	 */
	private ResultAdapter adapter;
	
	private static final Logger logger = Logger
	.getLogger("UIInfo");
	
	public SearchController(String query) {
		results = search(query);
		showDialog(NativeActivity.instance);
	}
	
	/**
	 * type picks the record kind: 1 job, 2 location, 3 message, 4 form, 5 managed worker, and any
	 * other value does nothing. Id is the key passed to findByKey. For example, type 3 with a key
	 * that has no stored message pushes the message list instead of the message details.
	 */
	public static void showResult(int type, String Id, boolean isFindInMap){
		ApplicationController aController;
		// If the application controller cannot be obtained, the failure is swallowed and nothing
		// is shown.
		try	{
			aController = ApplicationController.getInstance();
		} catch (RuntimeException re) {
			//an exception has occured
			return;
		}
		
		if(aController == null)
			return;
		
		try {
			// Until both the startup message and the EULA exist, the page is only refreshed and no
			// record is opened.
			if(!aController.hasStartupMessage() || !aController.hasEula()){
				PageNavigator.getInstance().refresh();
				return;
			}

			// Records open only for a logged-in session, unless isFindInMap lets the caller skip
			// the login check.
			if(isFindInMap || aController.getSession().isLoggedIn()) {					
				
				switch(type){
					case 1:{
						Record record = ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, Id);
						if(record != null){
							PageNavigator.getInstance().push(new JobSummaryController((Job) record));								
						} else {
							PageNavigator.getInstance().push(new JobsSplitScreen());
						}
						break;
					}
					case 2:{
						Record record = ServiceManager.getInstance().getPollingService().findByKey(Location.schema, Id);
						if(record != null){
							// A found location is not pushed as a page; its name and address go to
							// the data service's selected handler as a navigation request.
							ServiceManager.getInstance().getDataService().selectHandler().dispatch(
									new NavigationRequest(((Location)record).getLocationName(), ((Location)record).getAddress()));								
						} else {
							PageNavigator.getInstance().push(new LocationListController());
						}
						break;
					}
					
					case 3:{
						Record record = ServiceManager.getInstance().getPollingService().findByKey(Message.TYPE, Id);
						if(record != null){
							PageNavigator.getInstance().push(new MessageDetailsController((Message) record));							
						} else{
							PageNavigator.getInstance().push(new MessageListController());
						}
						
						break;
					}
					
					case 4:{
						Record record = ServiceManager.getInstance().getPollingService().findByKey(Form.formSchema, Id);
						if(record != null){
							PageNavigator.getInstance().push(new FormController((Form) record, null, null, null, false, false));
						} else{
							PageNavigator.getInstance().push(new FormListController());
						}
						
						break;
					}
					
					case 5:{
						Record record = ServiceManager.getInstance().getPollingService().findByKey(ManagedWorker.SCHEMA, Id);
						if(record != null){
							PageNavigator.getInstance().push(new TimesheetController((ManagedWorker) record));
						} else{
							PageNavigator.getInstance().push(new WorkerListController());
						}
						
						break;
					}
				}
			}
		} catch(Exception ex){			
			// Any failure while looking up or pushing is logged, and the current page stays as it
			// is.
			logger.errorWithThrowable("SearchController", "Error while showing the search results...", ex);
		}
	}
	
	public void showDialog(Context ctx) {		
		// Shared by the no-results dialog and the list dialog's neutral button; it only closes the
		// dialog.
		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
		};
		
		// A null or empty list shows the no-results message instead of an empty list dialog.
		if (results == null || results.size() == 0) {
			ConfirmDialog dialog = new ConfirmDialog("search.result.title", (TextResources.getInstance().getText("search.no.result.message")),
						"confirm.ok", okClickListener);
			PageNavigator.getInstance().showDialog(dialog);
			return;
		}			

		// The array keeps the search order, which becomes the row order of the dialog.
		Record[] values = new Record[results.size()];
		results.toArray(values);
		adapter = new ResultAdapter(ctx, values);
		
        // Passing this as the item listener routes row taps to onClick below.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setAdapter(adapter, this);
		builder.setTitle(TextResources.getInstance().getText("search.result.title"));
		builder.setCancelable(true);
		builder.setIcon(R.drawable.prompt_icon);
		builder.setNeutralButton(TextResources.getInstance().getText("confirm.ok"), okClickListener);
		builder.show();
	}

	/**
	 * item is the tapped row's position, matching the array built in showDialog. Jobs, forms and
	 * workers open their detail screens and a location starts navigation, as in showResult. A
	 * message pushes the message list. Any other record only closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		dialog.dismiss();
		Object obj = adapter.getItem(item);
		if(obj instanceof Job)
			PageNavigator.getInstance().push(new JobSummaryController((Job) obj));
		else if(obj instanceof Form){
			PageNavigator.getInstance().push(new FormController((Form) obj, null, null, null, false, false));
		}
		else if(obj instanceof Location){
			ServiceManager.getInstance().getDataService().selectHandler().dispatch(
					new NavigationRequest(((Location)obj).getLocationName(), ((Location)obj).getAddress()));
		}
		else if(obj instanceof Message){
			PageNavigator.getInstance().push(new MessageListController());
		}
		else if(obj instanceof ManagedWorker){
			PageNavigator.getInstance().push(new TimesheetController((ManagedWorker) obj));
		}
	}
	
	/**
	 * Draws each hit as an icon beside a one-line title and an empty second line, picking the icon
	 * and the title by the record's type.
	 */
	private class ResultAdapter extends ArrayAdapter<Record> {
	    
	    private ResultAdapter(Context context, Record[] results) {
	    	super(context, android.R.layout.simple_list_item_1, results);
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {
	    	RelativeLayout l;

    		if (convertView != null) {
    			l = (RelativeLayout) convertView;
    		}
    		else {
    	    	int padding = UiUtil.scaleIntToPixels(4);
    			
    			Context ctx = getContext();

    			l = new RelativeLayout(ctx);

    			ImageView i = new ImageView(ctx);
    			// The ids 1, 2 and 3 are local to this row; the lookups after the branch use them
    			// to find the icon, title and text views in both new and reused rows.
    			i.setId(1);
    			i.setPadding(UiUtil.scaleIntToPixels(8), UiUtil.scaleIntToPixels(10), padding, 0);
    			RelativeLayout.LayoutParams il = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			il.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			l.addView(i, il);

    			TextView t1 = new TextView(ctx);
    			t1.setId(2);
    			t1.setPadding(padding, 0, padding, 0);
    			AndroidFontManager.getInstance().applyToTextView(t1, "joblist.item.title");
    			t1.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.title"));
    			t1.setMaxLines(1);
    			t1.setSingleLine();
    			t1.setEllipsize(TextUtils.TruncateAt.END);

    			TextView t2 = new TextView(ctx);
    			t2.setId(3);
    			t2.setPadding(padding, 0, padding, 0);
    			AndroidFontManager.getInstance().applyToTextView(t2, "joblist.item.text");
    			t2.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.text"));
    			t2.setMaxLines(1);
    			t2.setSingleLine();
    			t2.setEllipsize(TextUtils.TruncateAt.END);

    			LinearLayout d = new LinearLayout(ctx);
    			d.setOrientation(LinearLayout.VERTICAL);
    			d.addView(t1);
    			d.addView(t2);

    			// Puts the two-line text block to the right of the icon (id 1) and centres it
    			// vertically in the row.
    			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    			p.addRule(RelativeLayout.CENTER_VERTICAL);
    			p.addRule(RelativeLayout.RIGHT_OF, i.getId());
    			l.addView(d, p);
    		}

    		ImageView icon = (ImageView) l.findViewById(1);
     		TextView title = (TextView) l.findViewById(2);
     		TextView text = (TextView) l.findViewById(3);
     		int iconId = -1;
     		
     		String titleString = null;
			// Reads the record through the outer controller's adapter, which is this same adapter.
			Object obj = SearchController.this.getAdapter().getItem(position);
			if(obj instanceof Job) {
				titleString = ((Job)obj).getDisplayName();
				iconId = R.drawable.jobs_icon;
			}
			else if(obj instanceof Location){
				titleString = (((Location)obj).getLocationName());
				iconId = R.drawable.slidout_job_marker;
			}
			else if(obj instanceof Form){
				titleString = ((Form)obj).getTitle();
				iconId = R.drawable.slidout_job_summary;
			}
			else if(obj instanceof Message){
				// A message's IS_VIEWED flag picks the read or the unread icon.
				boolean isViewed = ((Record)obj).getBoolean("IS_VIEWED");
				
				titleString = (((Message)obj).getSubject());
				iconId = isViewed ? R.drawable.message_read : R.drawable.message_unread;
			}
			else if(obj instanceof ManagedWorker){
				titleString = (((ManagedWorker)obj).getDisplayName());
				iconId = R.drawable.worker;
			}
			
			icon.setImageResource(iconId);
			title.setText(titleString);
			// The second line is always cleared, so reused rows never show stale text.
			text.setText(null);

    		return l;
	    }
	}
	
	/**
	 * Without a prefix, the query is matched as a substring against job names and reference
	 * numbers, form titles under Form.adHocFilter, location names, message subjects and text,
	 * job-location names, contacts and phones, and worker display names. A prefix, checked
	 * case-insensitively, limits the search to one type, and the text after it is trimmed. For
	 * example, "job: Smith" becomes NAME like '%Smith%' OR REFERENCE_NUMBER like '%Smith%'. Errors
	 * are logged and never produce null.
	 */
	static SortableList search(final String queryString){
		
		SortableList list1 = null;
		SortableList list2 = null;
		SortableList list3 = null;
		SortableList list4 = null;
		SortableList list5 = null;
		SortableList list6 = null;
		
		SortableList tmpList = new SortableList();
		
		try {
			int curStatus = TimecardActionManager.getInstance().getStatus();
			// with this setting on, no search is done in these timecard states
			if(UserSettings.getBoolean("100075", false)){
				if(curStatus == 4 
				   || curStatus == 5
				   || curStatus == 0)
				{
					return tmpList;
				}
			}
			
			// Single quotes are doubled before the text goes inside the quoted pattern. A null
			// query fails at toUpperCase below and ends in the catch with an empty list.
			String likeString = " like '%"+escapeSql(queryString)+"%'";
			
			logger.debug("SearchController", "Query received is : " + queryString);
			
			// The prefix is matched on an upper-cased copy but cut from the original string by its
			// length, for example 4 characters for "JOB:".
			if(queryString.toUpperCase().startsWith("JOB:")){
				String jobQueryString = queryString.substring(4).trim();
				String searchQuery = " like '%"+escapeSql(jobQueryString)+"%'";
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(Job.JOB_TABLE,
						"NAME" + searchQuery + " OR REFERENCE_NUMBER" + searchQuery, null);
				// Selects jobs whose job-location rows match, through a subquery on JOB_ID.
				list2 = ServiceManager.getInstance().getPollingService().queryFiltered(Job.JOB_TABLE,
						"ID in (select JOB_ID from " + JobLocation.OBJECT_TYPE.name + " where " + 
						"LOCATION_NAME" + searchQuery + " OR CONTACT_NAME" + searchQuery + " OR " + 
						"CONTACT_PHONE" + searchQuery + ")", null);
			}
			else if(queryString.toUpperCase().startsWith("FORM:")){
				String formQuery = queryString.substring(5).trim();
				String searchQuery = " like '%"+escapeSql(formQuery)+"%'";
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(Form.formSchema,
						"TITLE" + searchQuery, Form.adHocFilter);
			}
			else if(queryString.toUpperCase().startsWith("LOCATION:")){
				String locationQueryString = queryString.substring(9).trim();
				String searchQuery = " like '%"+escapeSql(locationQueryString)+"%'";
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(Location.schema,
						"NAME" + searchQuery, null);
			}
			else if(queryString.toUpperCase().startsWith("MESSAGE:")){
				String searchQuery = queryString.substring(8).trim();
				String messageQuery = " like '%"+escapeSql(searchQuery)+"%'";
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(Message.TYPE,
						"SUBJECT" + messageQuery + " OR TEXT" + messageQuery, null);
			}
			else if(queryString.toUpperCase().startsWith("MANAGEDWORKER:")){
				String searchQuery = queryString.substring(14).trim();
				String workerQuery = " like '%"+escapeSql(searchQuery)+"%'";
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(ManagedWorker.SCHEMA,
						"DISPLAY_NAME" + workerQuery, null);
			}
			else{
				String searchQuery = likeString;
				
				list1 = ServiceManager.getInstance().getPollingService().queryFiltered(Job.JOB_TABLE,
						"NAME" + searchQuery + " OR REFERENCE_NUMBER" + searchQuery, null);
				list3 = ServiceManager.getInstance().getPollingService().queryFiltered(Form.formSchema,
						"TITLE" + searchQuery, Form.adHocFilter);
				list4 = ServiceManager.getInstance().getPollingService().queryFiltered(Location.schema,
						"NAME" + searchQuery, null);
				list5 = ServiceManager.getInstance().getPollingService().queryFiltered(Message.TYPE,
						"SUBJECT" + searchQuery + " OR TEXT" + searchQuery, null);
				list2 = ServiceManager.getInstance().getPollingService().queryFiltered(Job.JOB_TABLE,
						"ID in (select JOB_ID from " + JobLocation.OBJECT_TYPE.name + " where " + 
						"LOCATION_NAME" + searchQuery + " OR CONTACT_NAME" + searchQuery + " OR " + 
						"CONTACT_PHONE" + searchQuery + ")", null);
				list6 = ServiceManager.getInstance().getPollingService().queryFiltered(ManagedWorker.SCHEMA,
						"DISPLAY_NAME" + searchQuery, null);
			}
			
			// The merge order sets the dialog order: jobs by name, then locations, forms,
			// messages, jobs by location or contact, and workers. Lists for types that were not
			// queried stay null and are skipped. All queries run before any merge, so a query that
			// throws leaves the returned list empty.
			if(list1 != null)
				tmpList.addAll(list1);
			if(list4 != null)
				tmpList.addAll(list4);
			if(list3 != null)
				tmpList.addAll(list3);
			if(list5 != null)
				tmpList.addAll(list5);
			if(list2 != null)
				tmpList.addAll(list2);
			if (list6 != null) {
				tmpList.addAll(list6);
			}
		} catch (Exception ex) {
			logger.error("SearchController", "Error while searching for the data : " + ex);
		}
		
		return tmpList;
	}
	
	// doubles single quotes so the search text stays inside the SQL string literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Lets the inner adapter reach the adapter field from getView.
	 */
	private ResultAdapter getAdapter(){
		return this.adapter;
	}
}
