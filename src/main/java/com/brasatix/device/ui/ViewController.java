/*
 * Declares every callback a screen receives from the navigator and the hosting activity:
 * lifecycle, back and home actions, menu and context-menu events, configuration changes, and tab
 * or key changes. A screen takes part in every one of them, since they are all abstract here.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * A screen kept on the {@link PageNavigator} stack. The navigator builds its view with
 * createView, calls onShow when it comes on top and onHide when another screen covers it or it
 * is popped.
 */
public interface ViewController {

    /** Builds the page view; called each time the controller is laid out. */
    View createView(Context context);

    /** The controller's view is now the visible page. */
    void onShow();

    /** Another controller takes this one's place, or this one was popped. */
    void onHide();

    void onPause();

    void onResume();

    void onDestroy();

    /** The back key or the header back action. */
    void onBack();

    /** The home action is about to replace the whole stack with the home screen. */
    void onBackPressed2();

    /** False while the screen must not close (e.g. the soft keyboard is up); the header is hidden then. */
    boolean canClose();

    /** Whether the options menu is shown for this screen. */
    boolean isMenuAllowed();

    String getTag();

    /** Shows or hides the view with id 5003 (overlay or menu bar); false if there is none. */
    boolean toggleOverlay();

    /** True while the screen is busy; a sync request then pauses it instead. */
    boolean isBusy();

    boolean onMenuItemSelected(MenuItem item);

    boolean onContextItemSelected(MenuItem item);

    /**
     * Takes the same arguments as Android's onCreateContextMenu, so a context-menu request can be
     * passed to the screen unchanged; onContextItemSelected then receives the chosen item.
     */
    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    void onConfigurationChanged(Configuration newConfig);

    /** A tab or key change; NativeActivity passes the key code. */
    void onTabChanged(int tabIndex);
}
