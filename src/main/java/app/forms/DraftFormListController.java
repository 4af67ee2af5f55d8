/*
 * Shows the saved draft forms as a list, newest first, and lets the user open a draft, swipe to
 * reveal its delete button, or delete it. createAdapter loads the FormDraft records, sorts them by
 * UPDATE_TIME and keeps them in forms, while the adapter gets each draft's form metadata in the
 * same order, so one list position indexes both. getView builds each row in code with a title,
 * description, date label and hidden delete button. onItemClick uses the swipe direction to show
 * or hide that button, or on a plain tap opens the draft in FormController. The fields
 * expandedPosition, expanded, expandedShown and expandedRow track the row whose button was last
 * shown, and they are reset after deletes, rotations, syncs and header rebuilds.
 */
package app.forms;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import app.ui.list.BaseController;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.util.DateUtil;
import app.util.FlurryUtil;
import persistence.Record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Provides the list view of all currently saved draft Forms. If a form is selected it will be launched in the
 * FormController. If the forms resources have been updated and cannot be opened, notification will be displayed in a
 * dialog.
 */
public class DraftFormListController extends BaseController {

	/**
	 * Kept across createAdapter calls so the previous adapter can be cleared, and reused when
	 * there are no drafts.
	 */
	protected DraftFormAdapter adapter;
	/**
	 * The TableRow of the row whose delete button was last shown by a swipe, or null when there is
	 * none.
	 */
	private View expandedRow;
	/**
	 * FormDraft records sorted newest first; entry i matches item i of the adapter.
	 */
	private SortableList forms;	
	private LayoutInflater inflater;
	private Button formsTabButton;
	private Button savedFormsTabButton;
	private LinearLayout savedFormsTabLayout;
	LinearLayout rootLayout;
	
	/**
	 * Delete button width in pixels, recomputed by computeListWidth each time getView builds a new
	 * row.
	 */
	private int listWidth;
		
    // This allows a row to be expanded when clicked i.e. to show the delete button for the row
    int expandedPosition = -1;
    /**
     * True while a swipe has left a delete button showing; a plain tap then only collapses the row
     * instead of opening the draft.
     */
    boolean expanded = false;
    /**
     * Whether the button at expandedPosition is currently shown, so repeated right-to-left swipes
     * on the same row toggle it.
     */
    boolean expandedShown = true;
    
    // Ids of the row views created by DraftFormAdapter
    private int tableId = 3;
    /**
     * These must equal the adapter's ids: 10 is its dateId, so the hidden detail is the date
     * label; 12 is deleteButtonId, so the detail is the delete button; 13 is containerId, the
     * whole row, used as a height reference. tableId 3 and tableRowId 5 match as well.
     */
    private int hiddenDetailId = 10;
    private int detailId = 12;
    private int heightRefId = 13;
    private int tableRowId = 5;
    
	/**
	 * The list has no sort options or actions, so it shows no menu and no footer.
	 */
	public DraftFormListController() {
		super("DraftFormListController");
		setMenuDisabled(true);
		setFooterDisabled(true);
	}


	/**
	 * Returns null for a null or blank id, so empty parts of a split value are skipped; otherwise
	 * the id is parsed as a long, which throws NumberFormatException if it is not numeric, and
	 * looked up as a MultiMediaMessage.
	 */
	public static MultiMediaMessage findFormById(String id) {
		if (id!=null && id.trim().length() >0 ){
			Long fId= Long.parseLong(id);
			return (MultiMediaMessage) ServiceManager.getInstance().getPollingService().findByKey(MultiMediaMessage.descriptor, new Long(fId));
		}
		return null;
	}
	
	/**
	 * Only FormField items carry VALUE and DATA_TYPE, so deleteForm skips anything else the form
	 * enumerates.
	 */
	private boolean isFormItem(Object o) {
		return o instanceof FormField;
	}

	@Override
	public String getEmptyText() {
		return TextResources.getInstance().getText("forms.list.nodraftformsitem");
	}

	@Override
	protected View createHeaderView(Context context) {
		
        // The inflater is created once and reused by later header rebuilds.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
       }
        rootLayout = (LinearLayout) inflater.inflate(R.layout.tab_view_saveform_layout, null);
        
        formsTabButton = (Button)rootLayout.findViewById(R.id.forms_tabbutton);
		savedFormsTabButton = (Button)rootLayout.findViewById(R.id.SavedForms_tabButton);
		savedFormsTabLayout = (LinearLayout)rootLayout.findViewById(R.id.savedforms_tablayout);

        // Switching to the forms tab pops this page and pushes a new FormListController in its
        // place.
        formsTabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryUtil.logEvent("FormsList.Tab.Form.Select.Tap");
				PageNavigator.getInstance().back();
				PageNavigator.getInstance().push(new FormListController());				
			}
		});

		// Drafts are loaded here only to count them for the tab title; the ascending order of this
		// copy is not used.
		SortableList formDraftList = (SortableList)(ServiceManager.getInstance().getPollingService().queryAll(FormDraft.descriptor)).sortedCopy(new SortComparator() {

			@Override
			public int compare(Object obj1, Object obj2) {
				int result = 0;
				FormDraft fd1 = (FormDraft)obj1;
				FormDraft fd2 = (FormDraft)obj2;
				result = fd1.getDate("UPDATE_TIME").compareTo(fd2.getDate("UPDATE_TIME"));
				return result;
			}
		});
		
		// The text comes from the freshly inflated layout, so the count is appended once per
		// rebuild, e.g. a button labelled Saved with 4 drafts reads Saved(4).
		String title = savedFormsTabButton.getText()+"("+formDraftList.size()+")";
		savedFormsTabButton.setText(title);

		// Returning false leaves the touch unconsumed, so it still reaches the views beneath.
		savedFormsTabLayout.setOnTouchListener(new View.OnTouchListener() {
        	
           @Override
            public boolean onTouch(View v, MotionEvent event) {
              
               return false;
            }
        });
		
		// A rebuilt header comes with a rebuilt list, so any remembered expanded row no longer
		// applies.
		expanded = false;
        expandedShown = true;
        expandedRow = null;
				
        return this.rootLayout;
	}

	@Override
	public String getKey() {
		return TextResources.getInstance().getText("forms.title");
	}

	// Width of the delete button: 27% of the usable window width
    public int computeListWidth(Context context){
    	int width = 0;
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	// On API 30 and up the width is the window bounds minus the left and right system bar
    	// insets; older versions use the display width in pixels.
    	if (Build.VERSION.SDK_INT >= 30) {
    		WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
    		Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
    		width = windowMetrics.getBounds().width() - (insets.left + insets.right);
    	} else {
	    	Display display = wm.getDefaultDisplay();
	    	DisplayMetrics  dm = new DisplayMetrics();
	    	display.getMetrics(dm); 
	    	width = dm.widthPixels;
    	}
    	// Integer division truncates: a 1080 px width gives 27*1080/100 = 291 px.
    	return (27*width)/100;
    }
	
    /**
     * Defines the process for deleting a DraftForm from the list.
     * @param position the position in the list of the form
     */

	public void deleteForm(int position) {
		
		// position indexes forms, the FormDraft list, whose order matches the adapter's rows.
		FormDraft saveFrm = (FormDraft)forms.get(position);
		Form frm = saveFrm.getFormMetadata();
		// The draft ID is the key of both the FormDraftFields and the FormDraft record.
		int id = Integer.parseInt(saveFrm.get("ID").toString());
		FormDraftFields fields=(FormDraftFields)ServiceManager.getInstance().getPollingService().findByKey(FormDraftFields.descriptor, id);
		
		// The records are deleted and the field values walked only when metadata is present;
		// setFieldList attaches the saved values first so the enumeration sees them.
		if (frm != null) {
			if (fields != null) {
				frm.setFieldList(fields);
			}
			ServiceManager.getInstance().getPollingService().deleteByKey(FormDraftFields.descriptor, id);
			ServiceManager.getInstance().getPollingService().deleteByKey(FormDraft.descriptor, id);
			
		    for (Enumeration e = frm.enumerateItems(); e.hasMoreElements();) {
				Object item = e.nextElement();
				if (isFormItem(item)) {
					
						FormField field = (FormField)item;
						
						String value = field.get("VALUE") != null ? field.get("VALUE").toString() : ""; 
						// Types 100 and 113 hold a comma-separated list of MultiMediaMessage ids,
						// e.g. "12,15" deletes messages 12 and 15 with their media files; an empty
						// value splits into one empty id, which findFormById turns into null.
						if(Integer.parseInt(field.get("DATA_TYPE").toString()) == 100 || Integer.parseInt(field.get("DATA_TYPE").toString()) == 113 ){
							String imgIds[] = value.split(",");
							if(imgIds.length>0){
								for(int k=0; k<imgIds.length; k++){
									MultiMediaMessage mmm = findFormById(imgIds[k]);
									if(mmm!=null){
										ServiceManager srvs = ServiceManager.getInstance();
										// The storage service is started before deleteFile is
										// called on it.
										srvs.startService(srvs.getStorageService());
										if(mmm.getMediaPath()!=null )
											srvs.getStorageService().deleteFile(mmm.getMediaPath());
										mmm.deleteWithGps();
									}
								}
							}
						}else if(Integer.parseInt(field.get("DATA_TYPE").toString()) == 119){
							// Type 119 fields point to a cascade list record found by
							// CASCADE_FILE_VERSION, whose COUNT_VALUE is read first to decide
							// between update and delete.
							int version = CascadeListDraftData.getCountValue(field.get("CASCADE_FILE_VERSION").toString());
							
							Record rec = CascadeListDraftData.findByVersion(field.get("CASCADE_FILE_VERSION").toString());
							// A snapshot used by more than one draft loses one user and is written
							// back. The last user deletes it.
							if(version>1){
								// With COUNT_VALUE 3 the record is saved back with 2; a count of 1
								// or less takes the delete branch instead.
								version-=1;
								if(rec != null) {
			        				rec.setInt("COUNT_VALUE", version);
			        				ServiceManager.getInstance().getPollingService().insertRecord(rec);
								}
							} else{
								if(rec != null)
									ServiceManager.getInstance().getPollingService().delete(rec);
							}
						}
				}
			}			 
		  }		
			// The deleted row and its button are gone and later positions shift, so the list is
			// refreshed and the expansion state cleared.
			expanded = false;
			PageNavigator.getInstance().refresh();
			expandedPosition = -1;
			expandedRow = null;
	}

    /**
     * Row selection is handled by onItemClick; this listener does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Collapses any expanded row and refreshes the list when the phone switches from portrait to landscape
     * or vice versa.
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        expanded = false;
    	PageNavigator.getInstance().refresh();
    	expandedPosition = -1;
        expandedRow = null;
    }
		
	/**
	 * Binds draft rows. Its items are the drafts' metadata, but getView reads the FormDraft at the
	 * same position from forms for the update time and metadata, and builds every row in code with
	 * fixed view ids.
	 */
	private class DraftFormAdapter extends ArrayAdapter<Form> {

		
		private int iconId = 1;
		private int titleId = 2;
		private int tableId = 3;
		private int descriptionId = 4;
		/**
		 * dateId and deleteButtonId equal the controller's hiddenDetailId and detailId, which is
		 * how onItemClick finds the date label and the delete button.
		 */
		private int dateId = 10;
		private int tableRowId = 5;
		private int deleteButtonId = 12;
		private int containerId = 13;
		
		private DraftFormAdapter(Context context, ArrayList<Form> forms) {
			super(context, android.R.layout.simple_list_item_1, forms);
		}

		/**
		 * Today shows only the time; yesterday shows Yesterday plus the time; any older date shows
		 * the formatted date, a space and the time.
		 */
		void addDateView(Context context, ViewGroup container, Object date) {
			//add date label if not already present
			if(container.findViewById(dateId) == null){
				//add form last updated date details to list
	            TextView tv = new TextView(context);
	            DateUtil.formatDate((Date)date);
	            String value;
	            if (DateUtils.isToday(((Date)date).getTime())) {
					value = DateUtil.formatTime((Date)date);
				} else {
					value = (DateUtil.isYesterday((Date)date)) ? "Yesterday " : DateUtil.formatDate((Date)date) + " " ;
					value += DateUtil.formatTime((Date)date);
				}
	            tv.setText(value);
	            tv.setPadding(Dimens.paddingLarge, Dimens.paddingTop, Dimens.paddingLarge, 0);
	            tv.setId(dateId);
	            tv.setVisibility(android.view.View.VISIBLE);
	            AndroidFontManager.getInstance().applyToTextView(tv, "formlist.item.text");
	            container.addView(tv);
			}
		}

        /**
         * Adds the delete button hidden (GONE) at the width from computeListWidth; onItemClick
         * shows it after a right-to-left swipe. Its listener captures position, so the button has
         * to be recreated when a recycled row is bound to another position.
         */
        void addDeleteButton(Context context, ViewGroup container, final int position, ViewGroup listLayout) {

		// Add a view for the delete button if one does NOT already exist
                	
           	if(container.findViewById(deleteButtonId) == null){

            //add delete button details to list
                Button button = new Button(context);
                button.setText("Delete");
                button.setVisibility(android.view.View.GONE);
                button.setPadding(Dimens.paddingSmall,0,Dimens.paddingSmall,0);

                button.setId(deleteButtonId);
                button.setGravity(Gravity.CENTER);
                
	        	AndroidFontManager.getInstance().applyToTextView(button, "formlist.itemname");
	            button.setBackgroundColor(Color.RED); // Make it red
				button.setTextColor(Color.WHITE);

                button.setWidth(listWidth);
                button.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
                button.setMinimumHeight(listLayout.getHeight());
                
                // A focusable child would take the list's item clicks, so focus is turned off
                // last.
                button.setFocusableInTouchMode(true);
				button.setFocusable(false);
                
                button.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						DraftFormListController.this.deleteForm(position);
					}
                });             
                container.addView(button);
            }
        }
          
        @Override
        public View getView(final int position, View v, ViewGroup listLayout) {
        	        	
        	int padding;
        	TextView tv;
        	   
			Context context = this.getContext();
        			
            // A recycled row already has all its child views and ids; only its content is rebound
            // below.
            if (v != null) {
                listLayout = (RelativeLayout) v;

            }else {
            	// This creates the body of the row if it does NOT already exist

            	listWidth = computeListWidth(context);
    			
    			// Selected and pressed states use the system list selector; every other state uses
    			// the app's list background.
    			StateListDrawable drawableRow = new StateListDrawable();
    			
    			drawableRow.addState(new int[] { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
    			drawableRow.addState(new int[] { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
    			drawableRow.addState(new int[] {0}, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

                listLayout = new RelativeLayout(context);
                listLayout.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
                
                listLayout.setBackgroundDrawable(drawableRow);                
                listLayout.setMinimumHeight(listLayout.getHeight());
              
                padding = Dimens.paddingMedium;
                
                tv = new TextView(context);
                tv.setId(titleId);
                tv.setPadding(padding, Dimens.paddingVertical, padding, 0);
                AndroidFontManager.getInstance().applyToTextView(tv, "formlist.itemname");
				tv.setTextColor(AndroidColorManager.getInstance().getColor("formlist.itemname"));
                
                tv.setMaxLines(1);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                
                TableLayout table = new TableLayout(context);
                table.setId(tableId);
                // The table fills the row height at the right edge, so the date and the delete
                // button sit on the right.
                RelativeLayout.LayoutParams paramsTable = new RelativeLayout.LayoutParams(
               			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
               			android.view.ViewGroup.LayoutParams.FILL_PARENT);              			
                paramsTable.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                //next lines place the table at the right of the row
                paramsTable.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                table.setPadding(0, 0, Dimens.paddingLarge, 0);
				table.setMinimumHeight(listLayout.getHeight());
                // Row holding the date label and the delete button
				View tableRow = new TableRow(context);
				tableRow.setId(tableRowId);
                tableRow.setMinimumHeight(table.getHeight());
                table.addView(tableRow);

            	  
            	ImageView icon = new ImageView(context);
                icon.setId(iconId);
                icon.setPadding(Dimens.paddingImage, Dimens.paddingImage, padding, 0);
                icon.setImageResource(R.drawable.formdraft_icon);
                RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(
               			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
               			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                listLayout.addView(icon, paramsIcon);
                
           		RelativeLayout.LayoutParams paramsText= new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                // The title stretches between the icon on the left and the table on the right; the
                // table can be added afterwards because the rules refer to ids.
                paramsText.addRule(RelativeLayout.ALIGN_TOP);
				paramsText.addRule(RelativeLayout.LEFT_OF,table.getId());
				paramsText.addRule(RelativeLayout.RIGHT_OF,icon.getId());
				listLayout.addView(tv, paramsText);
				listLayout.addView(table, paramsTable);

				tv = new TextView(context);
                tv.setId(descriptionId);
                tv.setPadding(padding, 0, padding, 0);
                // Exactly two lines keep the rows the same height whatever the description length.
                tv.setMinLines(2);
                tv.setMaxLines(2);
                tv.setEllipsize(TextUtils.TruncateAt.END);
				AndroidFontManager.getInstance().applyToTextView(tv, "formlist.item.text");
				tv.setTextColor(AndroidColorManager.getInstance().getColor("formlist.item.text"));
                RelativeLayout.LayoutParams paramsText1= new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT, 
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsText1.addRule(RelativeLayout.BELOW, titleId);
                paramsText1.addRule(RelativeLayout.ALIGN_LEFT, titleId);
                paramsText1.addRule(RelativeLayout.ALIGN_RIGHT, titleId);
                listLayout.addView(tv, paramsText1);
                
            }

            // forms and the adapter items share one order, so this is the draft whose metadata the
            // row shows.
            FormDraft saveForm = (FormDraft)forms.get(position);
            Form frm = (Form)saveForm.get("FORM_METADATA");
			
            RelativeLayout list = (RelativeLayout) listLayout;
			TableLayout table = (TableLayout) list.findViewById(tableId);
			TableRow tableRow = (TableRow) list.findViewById(tableRowId);
			
			// Clear the content row view so that multiple date labels are not added repeatedly
			// Note: table.removeAllViews() would destroy the table row whereas we want to keep it
			tableRow.removeAllViews();
            
        	// After the clear, the checks inside addDateView and addDeleteButton find nothing, so
        	// a fresh label and button are made for this position on each bind.
        	addDateView(context, tableRow, saveForm.get("UPDATE_TIME"));
        	
        	//update list view for list item title
			String title = frm.getString("TITLE");
        	tv = (TextView) list.findViewById(titleId);
			tv.setText(title);
			tv.setHorizontallyScrolling(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			//update list view for list item description			
			String description = frm.getString("DESCRIPTION");
			tv = (TextView) list.findViewById(descriptionId);
			
			// An empty description is replaced by the unavailable text.
			tv.setText( (description.equals("")) ? TextResources.getInstance().getText("forms.description.unavailable"): description);

			// Setup the basis for the delete button
            listLayout.setId(containerId);

            // The container has just been given id 13, the controller's heightRefId, which sizes
            // the delete button when it is shown.
            addDeleteButton(context, tableRow, position, listLayout);
            return listLayout;
        }
	}

    /**
     * A right-to-left swipe shows this row's delete button and hides its date, or toggles it if
     * this row is already expanded; any other swipe hides the shown button; a plain tap hides it
     * and, if nothing was expanded, opens the draft.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long rowId) {
    	
		FlurryUtil.logEvent("FormsDraftList.Select.Tap");

    	int visible = android.view.View.VISIBLE;
    	int gone = android.view.View.GONE;
        // touchListener comes from the base controller; hasDirection tells a swipe from a plain
        // tap.
        if (touchListener.hasDirection()) {
        	if (touchListener.getDirection() == SwipeListener.SwipeDirection.RL) {
    	        RelativeLayout rl = (RelativeLayout)view;
    	        rl.setAnimation(createSlideInAnimation());
    	        rl.setVisibility(View.VISIBLE);

    	    	TableLayout dtbl = null;
    	    	TableRow dtr = null;
				View savedView=null;

				// In a row built by getView the table, its row and the button all exist; the
				// button's minimum height is set to the whole row's height so it fills the row.
				if (rl.findViewById(tableId) != null ) {
				
    	    	dtbl = (TableLayout) rl.findViewById(tableId);
				dtr = (TableRow) dtbl.findViewById(tableRowId);
				savedView = dtbl.findViewById(tableRowId);
				
				if(savedView.findViewById(detailId) != null){
				dtr = (TableRow) dtbl.findViewById(tableRowId);

        		dtr.findViewById(detailId).setMinimumHeight(rl.findViewById(heightRefId).getHeight());
        		
			   // Hide the hidden details view
				if(dtr.findViewById(hiddenDetailId) != null)
					dtr.findViewById(hiddenDetailId).setVisibility(gone);
			   
				dtr.findViewById(detailId).setVisibility(visible);
				expanded = true;
				}
				}
        		
    	        // Compared with the previously swiped row: a different position closes the old
    	        // button and restores its date, while the same position toggles by expandedShown,
    	        // e.g. a second swipe on a shown row hides it and a third shows it again.
    	        if (expandedRow != null) {    	        	
    	            if(expandedRow.findViewById(detailId) != null){    	    
    				if (expandedPosition!=position ) {
    					//Close the one that is currently being shown
        				expandedRow.findViewById(detailId).setVisibility(gone);
        				if(expandedRow.findViewById(hiddenDetailId) != null)
        					expandedRow.findViewById(hiddenDetailId).setVisibility(visible); // Make the hidden view visible again		
        				// Open the new one
        				dtr.findViewById(detailId).setVisibility(visible);
        				dtr.findViewById(detailId).setMinimumHeight(rl.findViewById(heightRefId).getHeight());
        				if(dtr.findViewById(hiddenDetailId) != null)
        					dtr.findViewById(hiddenDetailId).setVisibility(gone);

    					expanded = true;
    					expandedShown = true;
    					
    				} else if (expandedShown == true) {
    	    			dtr.findViewById(detailId).setVisibility(gone);
    					if(dtr.findViewById(hiddenDetailId) != null)
    						dtr.findViewById(hiddenDetailId).setVisibility(visible); // Make the hidden view visible again		
    					expanded = false; // Close
    					expandedShown = false;
    				
    				} else {
    	    			dtr.findViewById(detailId).setVisibility(visible);
    					dtr.findViewById(detailId).setMinimumHeight(rl.findViewById(heightRefId).getHeight());
    					if(dtr.findViewById(hiddenDetailId) != null)
    						dtr.findViewById(hiddenDetailId).setVisibility(gone);
    					expanded = true;  // Reopen
    					expandedShown = true;
    					
    				}
    	            }            	    
    	        }
    	        if (expandedPosition != position) {
    	        	expandedPosition = position;
    	        }
    	        // expandedRow holds the TableRow, not the whole row, so later lookups search only
    	        // the date label and button.
    	        expandedRow = dtr;
        	} else {
    	        // Left-to-right swipe: hide any shown button and restore its date label.
    	        if (expandedRow != null) {
    	            if(expandedRow.findViewById(detailId) != null){
    	    			expandedRow.findViewById(detailId).setVisibility(gone);
    					if(expandedRow.findViewById(hiddenDetailId)!= null)
    						expandedRow.findViewById(hiddenDetailId).setVisibility(visible); // Make the hidden view visible again      	        	
    	            }
    	        }
    	        // With nothing expanded there is no state to clear.
    	        if (!expanded) {
    	        	return;
    	        }
    			expandedShown = false;
    			expanded = false;
        	}
        } else {
        	// Swipe listener not active 
			if (expandedRow != null) {
	            if(expandedRow.findViewById(detailId) != null){
	    			expandedRow.findViewById(detailId).setVisibility(gone);
					if(expandedRow.findViewById(hiddenDetailId)!= null)
						expandedRow.findViewById(hiddenDetailId).setVisibility(visible); // Make the hidden view visible again      	        	
	            }
	        }
    		// Only when no button was showing does the tap open the draft; otherwise it just
    		// collapses the row.
    		if (expanded == false) {
		        FormDraft saveForm = (FormDraft)forms.get(position);
		        Form fm = (Form)saveForm.getFormMetadata();
				// The draft ID finds the saved field values and is handed to FormController.
				int id = Integer.parseInt(saveForm.get("ID").toString());
				FormDraftFields fields=(FormDraftFields)ServiceManager.getInstance().getPollingService().findByKey(FormDraftFields.descriptor, id);
				
				// Without metadata the form cannot be built, so a dialog is shown instead; OK
				// dismisses it and refreshes the list.
				if(fm==null){
					final DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							PageNavigator.getInstance().refresh(); // Refresh the list
						}
					};
					ConfirmDialog db = new ConfirmDialog("pleasewait.title", TextResources.getInstance().getText("forms.update.msg"), "confirm.ok", dialoglistener);
					db.setFullWidth(true);
					db.setDismissOnTouchOutside(true);
					PageNavigator.getInstance().showDialog(db);
				} else {
					if (fields != null) {
						// Saved values are attached before the form opens, so it shows the draft's
						// answers.
						fm.setFieldList(fields);
					}
	    			PageNavigator.getInstance().push(new FormController(fm,null,null,null, false, false, id));
				}
				return;
    		}
    		// Ensure that the list item is closed when it is next opened
    			expandedShown = false;
    			expanded = false;

        }
    }
	
	@Override
	public ArrayAdapter createAdapter(Context context) {
		// Initialise the Draft forms
		forms = (SortableList)(ServiceManager.getInstance().getPollingService().queryAll(FormDraft.descriptor)).sortedCopy(new SortComparator() {

			@Override
			public int compare(Object obj1, Object obj2) {
				int result = 0;
				FormDraft fd1 = (FormDraft)obj1;
				FormDraft fd2 = (FormDraft)obj2;
				// Newest first: a draft with a later UPDATE_TIME sorts before an older one.
				result = fd2.getDate("UPDATE_TIME").compareTo(fd1.getDate("UPDATE_TIME"));
				return result;
			}
		});
		
		// Metadata is collected in the same order as forms, so adapter positions match forms
		// positions.
		SortableList sortedRecords = new SortableList();
		for (int i=0; i<forms.size(); i++) {
			sortedRecords.add(((FormDraft)forms.get(i)).get("FORM_METADATA"));
		}

		// The old adapter is emptied; with no drafts it is kept and returned, so the list shows
		// its empty text without a new adapter.
		if (adapter != null) {
			adapter.clear();
		}
		
		if (sortedRecords.size() > 0) {
			// e.g. drafts updated at 10:00 and 12:00 put the 12:00 draft at position 0 in both
			// lists.
			adapter = new DraftFormAdapter(context, (ArrayList<Form>)sortedRecords);
		} else if (adapter == null) {
			adapter = new DraftFormAdapter(context, new ArrayList<Form>());
		}
		
		return adapter;
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult result) {
		
		// Only changes to forms or language cause a rebuild; any other sync result leaves the list
		// and its expansion state as they are.
		if (result.isFormsChanged() || result.isLanguageChanged()) {
			PageNavigator.getInstance().refresh();
	        expanded = false;
	    	expandedPosition = -1;
	        expandedRow = null;
		}
	}

	@Override
	public Comparator<? extends Record> createComparator(TabItem item, boolean order) {
		// No comparator is given; the draft list keeps the fixed newest-first order from
		// createAdapter.
		return null;
	}
}
