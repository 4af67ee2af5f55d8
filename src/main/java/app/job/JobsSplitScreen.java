/*
 * Builds the jobs screen on SplitViewBase: a map fragment in the top pane and the job list below
 * it. Both are driven by one JobListController, which configureTopPane links to the fragment. The
 * layout state is kept in the "job.view.state" setting as SPILT_VIEW, EXPAND_TOP_VIEW or
 * EXPAND_BOTTOM_VIEW. The animate methods write it, and createView and configurePane read it. The
 * map is used only on touchscreens with "display.job.map.mobile" enabled; otherwise the list alone
 * is laid out. Sync results and configuration changes refresh the screen, and a configuration
 * change replots the map after a delay.
 */
package app.job;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.sync.SyncTask;
import app.resources.TextResources;
import app.util.FlurryUtil;
import app.util.UserSettings;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.SplitViewBase;
import com.brasatix.ffm.R;

public class JobsSplitScreen extends SplitViewBase {
	protected static final String SCREEN_NAME="w";
	private Context context=NativeActivity.instance;
	/**
	 * The one controller for this screen; the map fragment and the menu bar share it.
	 */
	private JobListController controller=new JobListController(this);
	protected JobMapFragment mapFragment;
	public JobsSplitScreen(BaseViewController.Origin source)
	{
		super(SCREEN_NAME);
		controller.source=source;
	}
	public JobsSplitScreen()
	{
		super(SCREEN_NAME);

	}
	
	/**
	 * Static access to the controller, used from the delayed Runnable in onConfigurationChanged.
	 */
	static JobListController getController(JobsSplitScreen scr)
	{
		return scr.controller;
	}
	public static boolean isJobMapEnabled()
	{
		return UserSettings.getBoolean("display.job.map.mobile", false);
	}

	@Override
	public View createBottomView() {
		return controller.createView(NativeActivity.instance);
	}

	@Override
	public MenuBar createDetailView() {
		// While dirty, the previous mainView is returned unchanged. Otherwise the menu bar is
		// rebuilt only if the screen can expand or the list has items, with its item states
		// marking the current sort and direction, and focus moving down from the list into the
		// menu.
		if(!dirty)
		{
			if(canExpand()||(controller.adapter!=null&&controller.adapter.getCount()>0))
			{
				mainView=new MenuBar(context,controller.optionsByTitle.get(controller.getKey()),controller);
				mainView.updateItemStates(controller.selected.getId(),!controller.descending);
				controller.listView.setNextFocusDownId(mainView.getFirstMenuId());
			}else
			{
				mainView=null;
			}
		}
		return mainView;
	}

	@Override
	public void buildCustomLayout() {
            rootLayout.addView(controller.createView(context));
	}
	
	@Override
	public void configureTopPane()
	{
		// Puts a new map fragment into container 1, the top pane that configurePane checks for,
		// and commits without a state-loss check. The fragment and controller are then linked, and
		// its markers are seeded from selectedJobs so that onMapReady has jobs to plot.
		FragmentManager m=(FragmentManager) (NativeActivity.instance.getFragmentManager());
		FragmentTransaction f= m.beginTransaction();
		mapFragment=new JobMapFragment();
		mapFragment.parentScreen=this;
		String tag="JobMapFragment";
		f.replace(1, mapFragment,tag);
		f.addToBackStack(tag);
		f.commitAllowingStateLoss();
		controller.mapFragment=mapFragment;
		mapFragment.controller=controller;
		mapFragment.markers.addAll(controller.selectedJobs);
	}
	@Override
	public void onSplitChanged(boolean split) {
		// Syncs the fragment's toggle button with the split state, so its next tap goes the
		// opposite way; the fragment's view must already exist.
		if(split)
		{
			mapFragment.toggleButton.setImageResource(R.drawable.icon_collapse);
			mapFragment.toggleButton.setId(JobMapFragment.expandedViewId);
		}else
		{
			mapFragment.toggleButton.setImageResource(R.drawable.icon_expand);
			mapFragment.toggleButton.setId(111);
		}
	}
	@Override
	public void animateToSplit()
	{
		// Logs an analytics event and saves the state before the base animation runs.
		FlurryUtil.logEvent("JobsList.FullScreen.Tap");

		UserSettings.setString("job.view.state", "EXPAND_BOTTOM_VIEW");
		super.animateToSplit();
	}
	@Override
	public void animateToMap()
	{
		FlurryUtil.logEvent("JobsMap.FullScreen.Tap");

		UserSettings.setString("job.view.state", "EXPAND_TOP_VIEW");
		// Records the menu bar's height in the shared static savedHeight before the map expands.
		SplitViewBase.savedHeight = mainView.getMeasuredHeight();
		super.animateToMap();
	}
	@Override
	public View createHeaderView(Context context) {
		return controller.createSearchHeader(context);
	}

	@Override
	public String getTitle() {
		return TextResources.getInstance().getText("jobs.title");
	}

	/**
	 * Weight 0 collapses a pane and weight 1 shares the space. Under EXPAND_TOP_VIEW only pane 1
	 * keeps weight 1; under EXPAND_BOTTOM_VIEW only pane 3 does; in any other state every pane
	 * gets weight 1.
	 */
	@Override
	public LinearLayout configurePane(LinearLayout pane)
	{
		// in an expanded state every pane but the expanded one gets no weight
		if((UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_TOP_VIEW")&&pane.getId()!=1)||
				UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_BOTTOM_VIEW")&&pane.getId()!=3)
			pane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,0));
		else
			pane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1));
		return pane;

	}
	
	@Override
	public void animateToList()
	{
		FlurryUtil.logEvent("JobsSplitView.Screen.Tap");
		UserSettings.setString("job.view.state", "SPILT_VIEW");
		super.animateToList();
	}
	@Override
	public View createView(Context context) {
		View v=null;
		// With the map enabled, the stored state picks the layout: the expanded map hides the menu
		// bar with height 0 and offers split or list, split view saves the menu height, and the
		// expanded list offers split or map.
		if(NativeActivity.instance.hasTouchscreen()&&isJobMapEnabled())
		{
			if(UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_TOP_VIEW"))
			{
				this.setHideTitle(true);
				v= super.createView(context);
				mainView.getLayoutParams().height=0;
				leftIcon.setImageResource(R.drawable.icon_split);
				rightIcon.setImageResource(R.drawable.icon_split_up);
				leftButton.setText(TextResources.getInstance().getText("button.split.view.text"));
				rightButton.setText(TextResources.getInstance().getText("button.list.text"));
			}else if(!UserSettings.getStringOrDefault("job.view.state", "SPILT_VIEW").equals("EXPAND_BOTTOM_VIEW"))
			{
				this.setHideTitle(true);
				v= super.createView(context);

				savedHeight=mainView.getMeasuredHeight();
			}else
			{
				this.setHideTitle(true);
				v= super.createView(context);
				leftIcon.setImageResource(R.drawable.icon_split);
				rightIcon.setImageResource(R.drawable.icon_split_down);
				leftButton.setText(TextResources.getInstance().getText("button.split.view.text"));
				rightButton.setText(TextResources.getInstance().getText("button.map.text"));
			}
		}else
		{
			// Without the map, the custom layout path lets buildCustomLayout add the list view
			// directly.
			this.setCustomLayout(true);
			v= super.createView(context);
		}

		// The detail menu is hidden while the list is empty.
		setDetailVisible(controller.adapter.getCount()==0?false:true);
		return v;
	}
	@Override
	public void onShow() {
		super.onShow();
		// The list inside is shown with this screen: it takes the fixes for its distances.
		controller.onShow();
	}
	@Override
	public void onHide() {
		super.onHide();
		controller.onHide();
	}
	@Override
	public boolean canClose() {
		// The screen can close only when the map is not shown.
		return !NativeActivity.instance.hasTouchscreen()||!isJobMapEnabled();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Copies the list's current items into selectedJobs before the refresh, and the delayed
		// task replots them. After 1000 ms the map is redrawn, and the previously selected job is
		// reselected and scrolled to, or the list scrolls to the top if none is selected.
		controller.selectedJobs.clear();
		for(int k=0;k<controller.adapter.getCount();k++)
			controller.selectedJobs.add((Job)controller.adapter.getItem(k));
		if(NativeActivity.instance.hasTouchscreen()&&isJobMapEnabled())
		{
			PageNavigator.getInstance().refresh();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mapFragment.updateMarkers(getController(JobsSplitScreen.this).selectedJobs);
                    if(JobListController.selectedJob != null) {
                        mapFragment.selectMarker(JobListController.selectedJob, getController(JobsSplitScreen.this).lastPosition);
                        getController(JobsSplitScreen.this).listView.smoothScrollToPosition(getController(JobsSplitScreen.this).lastPosition);
                    } else if(JobListController.selectedJob == null)
                        getController(JobsSplitScreen.this).listView.smoothScrollToPosition(0);
				}
			}, 1000);

		}
	}

	@Override
	public void onSyncResult(SyncTask.SyncResult result)
	{
		// Refreshes only when trips, jobs or language changed and this screen is on top of the
		// navigator.
		if(result.isTripsChanged()||result.isJobsChanged()||result.isLanguageChanged())
		{
			if(PageNavigator.getInstance().getTopController().equals(this))
			{
				PageNavigator.getInstance().refresh();
			}
		}
	}
	


	
}
