package com.brasatix.device.ui;

import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.home.HomeController;
import app.util.Logger;
import app.util.UiUtil;

import com.brasatix.device.NativeActivity;

/**
 * Base class for the view controllers.
 */
public abstract class BaseViewController implements ViewController {
    /** The system logger */
    protected static final Logger log2 = Logger
            .getLogger("UIInfo");

    /** A unique tag for this view controller */
    protected String tag;

    /** Ids handed out by nextId start after 100 */
    protected int idCounter = 100;

    /**
     * The first id returned is 101. The counter is per instance, so two controllers can hand out
     * the same ids.
     */
    protected int nextId() {
        return ++idCounter;
    }

    /**
     * Creates an instance of BaseViewController
     * 
     * @param tag
     *            A tag for this controller.
     */
    public BaseViewController(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean toggleOverlay() {
        // 5003 is the id of the loading overlay
        View loadingOverlay = NativeActivity.instance
                .findViewById(5003);
        // Returns false when no view with that id is in the current content view.
        if (loadingOverlay != null) {
            if (loadingOverlay.getVisibility() == View.VISIBLE) {
                // The slide-in animation is attached when the overlay is hidden, and slide-out
                // when it is shown.
                loadingOverlay.setAnimation(UiUtil.createSlideInAnimation());
                loadingOverlay.setVisibility(View.GONE);
            } else {
                loadingOverlay.setAnimation(UiUtil.createSlideOutAnimation());
                loadingOverlay.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Returns true if this view controller is busy doing something.
     * 
     * @return True if this controller is busy.
     */
    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Returns the tag for this controller.
     * 
     * @return The tag for this contoller.
     */
    @Override
    public String getTag() {
        return this.tag;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * Indicates that this controller's view is to be made visible.
     */
    @Override
    public void onShow() {
        log2.debug("AbstractViewController", this.getClass().getName()
                + " onShow");
    }

    /**
     * Called when this view controller is paused.
     */
    @Override
    public void onPause() {
    }

    /**
     * Called when this view controller is resumed.
     */
    @Override
    public void onResume() {
    }

    /**
     * Called when this view controller is to be destroyed.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Indicates to this controller that another controller is to be shown in
     * its place.
     */
    @Override
    public void onHide() {
        log2.debug("AbstractViewController", this.getClass().getName()
                + " onHide");
    }

    /**
     * This method should be called whenever the configuration for this view
     * controller has changed.
     * 
     * @param newConfig
     *            The new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Navigates back through the page navigator.
     */
    @Override
    public void onBack() {
        PageNavigator.getInstance().back();
    }

    /**
     * Returns to the home controller unless already at the root.
     */
    @Override
    public void onBackPressed2() {
        // At the root this does nothing. Otherwise the whole dialog stack is discarded and a fresh
        // home controller is pushed.
        if (!PageNavigator.getInstance().isRoot()) {
            PageNavigator.getInstance().clearStack();
            PageNavigator.getInstance().push(new HomeController());
        }
    }

    /**
     * Check to see if the view controller allows for closing.
     */
    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void onTabChanged(int tabIndex) {

    }

    /**
     * No options menu unless a controller asks for one.
     */
    @Override
    public boolean isMenuAllowed() {
        return false;
    }

    /**
     * Where a view controller was opened from.
     */
    public enum Origin {
        ISFROM_HOME, ISFROM_JOBS, ISFROM_TRIPS, ISFROM_TIMESHEET, ISFROM_ANNOTATION, ISFROM_INVOICE, ISFROM_JOBCONTEXTMENULIST, IS_DEFAULT
    }

}
