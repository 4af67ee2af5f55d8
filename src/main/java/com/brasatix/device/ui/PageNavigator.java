package com.brasatix.device.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.di.ServiceManager;
import app.util.DialogDismissListener;
import app.util.UserSettings;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 is responsible for storing all open {@link ViewController} controllers and controlling navigation between them
 */
public class PageNavigator
{
    /** A stack of all currently open controllers */
    protected Stack<ViewController> controllerStack = new Stack<ViewController>();

    /** The menu items shown in the header bar */
    protected Map<String, HeaderBar.HeaderAction> menuItems = new LinkedHashMap<String, HeaderBar.HeaderAction>();

    /**
     * Lazily created by getInstance() and dropped by reset(), so the next getInstance() call
     * builds a fresh navigator with an empty stack and no menu items.
     */
    private static PageNavigator instance;

    /**
     * The listener attached to the current dialog; dismissDialog() clears it before dismissing so
     * no dismiss callback fires for a dialog closed programmatically.
     */
    private DialogDismissListener dismissListener;

    /**
     * The dialog currently on screen, or null; showDialog() replaces it only when the previous
     * request was cancelable.
     */
    public AlertDialog dialog;
    /**
     * The request that produced the current dialog; its cancelable flag decides whether a later
     * showDialog() may replace it.
     */
    public ConfirmDialog dialogRequest;

    protected PageNavigator()
    {
    }

    /**
     * Static bridge so the anonymous Runnables below can lay out a controller through the
     * enclosing instance.
     */
    static void layoutTop(PageNavigator pnInstance, ViewController nextController)
    {
        pnInstance.layoutController(nextController);
    }

    static DialogDismissListener getDismissListener(PageNavigator pnInstance)
    {
        return pnInstance.dismissListener;
    }

    static void setDismissListener(PageNavigator pnInstance, DialogDismissListener listener)
    {
        pnInstance.dismissListener = listener;
    }

    public static void reset()
    {
        instance = null;
    }

    public static PageNavigator getInstance()
    {
        if (instance == null)
        {
            instance = new PageNavigator();
        }

        return instance;
    }

    /**
     * Builds the screen as a RelativeLayout with id 5000 holding the header bar at index 0 and the
     * page view at index 1. The first call creates the layout and header; later calls reuse them
     * and swap only the page view.
     */
    private void layoutController(ViewController nextController)
    {
        View nextView = nextController.createView(NativeActivity.instance);
        // Reusing the existing root keeps the header bar and avoids calling setContentView on
        // every navigation.
        RelativeLayout rl = (RelativeLayout) NativeActivity.instance.findViewById(5000);

        if (rl == null)
        {
            rl = new RelativeLayout(NativeActivity.instance);
            rl.setId(5000);

            // Without a touchscreen the header is fixed at 30 pixels high; with one it wraps its
            // buttons.
            @SuppressWarnings("deprecation")
            ViewGroup.LayoutParams fillspace = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    NativeActivity.instance.hasTouchscreen() ? ViewGroup.LayoutParams.WRAP_CONTENT : 30);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fillspace);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            View hb = NativeActivity.instance.hasTouchscreen() ? new HeaderBar(NativeActivity.instance,
                    menuItems.values()) : new HeaderBarLinear(NativeActivity.instance, menuItems.values());
            rl.addView(hb, params);

            NativeActivity.instance.setContentView(rl);
        }
        else
        {
            // Index 1 is the previous page view, since the header was added first at index 0. This
            // assumes exactly those two children.
            rl.removeViewAt(1);
        }

        // Looks the header up by id 5001 and casts it to HeaderBar, so whichever header class is
        // created above must carry that id and be a HeaderBar.
        HeaderBar bar = (HeaderBar) NativeActivity.instance.findViewById(5001);
        bar.setButtons(menuItems.values(), nextController.canClose());
        // The page view takes id 5002 and is placed below 5001, so it always fills the space under
        // the header.
        nextView.setId(5002);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.BELOW, 5001);
        rl.addView(nextView, params);
    }

    /**
     pop controllers in the stack until the controller specified is found; returns false if controller not found

     @param t class of the desired controller to pop to
     @return false if the controller was not found in this stack (nothing is popped in that case)
     */
    public boolean popToIfPresent(final Class<? extends ViewController> t)
    {
        // The containment check runs first so the loops below always find a match and never call
        // lastElement() on an empty stack.
        if (containsController(t))
        {
            if (!controllerStack.lastElement().getClass().equals(t))
            {
                // Only the controller that was on top is hidden; the ones popped after it are
                // discarded without onHide().
                controllerStack.pop().onHide();
                // Pops until the matching class is on top. When several entries share the class,
                // the one nearest the top wins. For example, with stack [A, B, C, B] and t = B,
                // the call changes nothing because B is already on top.
                while (!controllerStack.lastElement().getClass().equals(t))
                {
                    controllerStack.pop();
                }

                final Activity a = NativeActivity.instance;

                if (a != null)
                {
                    // Layout has to happen on the UI thread, but the stack was already changed on
                    // the calling thread. The runnable reads whatever is on top when it runs.
                    a.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Repeats the same emptiness check twice. If another call empties the
                            // stack before this runs, nothing is laid out.
                            if (controllerStack.empty() || controllerStack.empty())
                            {
                                return;
                            }
                            else
                            {
                                layoutTop(PageNavigator.this, controllerStack.peek());
                                controllerStack.peek().onShow();
                            }
                        }
                    });
                }
            }

            // Returns true even when the target was already on top and nothing was popped.
            return true;
        }

        return false;
    }

    /** Updates the header bar buttons for the top most controller */
    public void refreshMenu()
    {
        Activity activity = NativeActivity.instance;

        if (activity == null)
        {
            return;
        }

        // Reads the top controller on the UI thread, so it reflects the stack at the time the
        // runnable runs.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!controllerStack.isEmpty())
                {
                    ViewController topMostdimen = controllerStack.peek();
                    HeaderBar bar = (HeaderBar) NativeActivity.instance.findViewById(5001);

                    // The header bar exists only after the first layout, so refreshing before any
                    // push does nothing.
                    if (bar != null)
                    {
                        bar.setButtons(
                                menuItems.values(),
                                topMostdimen != null && topMostdimen.canClose());
                    }
                }
            }
        });
    }

    /**
     Adds a menu item to the global menu for the currently loaded page; it is up to the current app to remove existing menu items

     @param code menu code for button
     @param item HeaderBar action for button
     */
    public void addMenuItem(String code, HeaderBar.HeaderAction item)
    {
        // A repeated code replaces the earlier action but keeps its original position in the
        // LinkedHashMap order.
        menuItems.put(code, item);
    }

    /** Removes the top controller from the stack */
    public void back()
    {
        Activity activity = NativeActivity.instance;

        // With no activity the stack is changed directly and no view is touched. The last
        // controller is never popped.
        if (activity == null)
        {
            if (controllerStack.size() <= 1)
            {
                return;
            }
            else
            {
                controllerStack.pop().onHide();
            }
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (controllerStack.size() <= 1)
                    {
                        // At the root controller, back sends the whole task to the background
                        // instead of emptying the stack.
                        NativeActivity.instance.moveTaskToBack(true);
                        return;
                    }
                    else
                    {
                        // Remove the top item from stack as we are done with the top View already.
                        ViewController top = controllerStack.pop();
                        top.onHide();

                        // Reset the top window to which we want to navigate back to
                        layoutTop(PageNavigator.this, controllerStack.peek());
                        controllerStack.peek().onShow();
                    }
                }
            });
        }
    }

    public void dismissDialog()
    {
        if (dialog != null)
        {
            // The listener is removed before dismissing so no dismiss callback runs for this
            // programmatic close.
            dismissListener = null;
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
            dialogRequest = null;
        }
    }

    /**
     * Dismisses the current dialog only when its request title equals the tag. The comparison runs
     * later on the UI thread against whatever request is current then.
     */
    public void dismissDialogIfTag(final String tag)
    {
        if (NativeActivity.instance != null && dialogRequest != null)
        {
            NativeActivity.instance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (dialog != null)
                    {
                        if (dialogRequest.getTitle() != null && dialogRequest.getTitle().equals(tag))
                        {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike popToIfPresent(), this neither checks for the class nor relays out the screen. If t
     * is absent, lastElement() throws once the stack empties.
     */
    public void popToController(final Class<? extends ViewController> t)
    {
        if (!controllerStack.lastElement().getClass().equals(t))
        {
            controllerStack.pop().onHide();
            while (!controllerStack.lastElement().getClass().equals(t))
            {
                controllerStack.pop();
            }
        }
    }

    /** Removes all of the ViewController from the stack */
    public void clearStack()
    {
        if (controllerStack.size() > 0)
        {
            // Only the top controller is hidden; the lower entries are dropped without
            // onHide(), in the same way push() hides only the previous top.
            controllerStack.pop().onHide();

            while (controllerStack.size() > 0)
            {
                controllerStack.pop();
            }
        }
    }

    /** @return the top most ViewController in the stack */
    public ViewController getTopController()
    {
        return controllerStack.empty() ? null : controllerStack.peek();
    }

    public String getTopTag()
    {
        // With an empty stack this reports the tag HomeController.
        return controllerStack.empty() ? "HomeController" : controllerStack.peek().getTag();
    }

    /**
     search the stack for a controller given its class

     @param t class of the desired controller
     @return true upon success; otherwise false
     */
    public boolean containsController(final Class<? extends ViewController> t)
    {
        // Scans from top to bottom, so the most recent entries are checked first.
        for (int i = controllerStack.size() - 1; i >= 0; i--)
        {
            if (controllerStack.get(i).getClass().equals(t))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isRoot()
    {
        return controllerStack.size() <= 1;
    }

    /**
     forwards the onConfigurationChanged() method to the currently displayed ViewController

     @param newConfig Stores the new configuration of the device being changed
     */
    public void dispatchConfigurationChanged(Configuration newConfig)
    {
        if (!controllerStack.empty())
        {
            controllerStack.peek().onConfigurationChanged(newConfig);
        }
    }

    /**
     forwards the onContextItemSelected() callback to the currently displayed ViewController

     @param item menu item selected
     @return true upon success; otherwise false
     */
    public boolean dispatchMenuItem(MenuItem item)
    {
        return (!controllerStack.empty() && controllerStack.peek().onContextItemSelected(item));
    }

    public void dispatchContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (!controllerStack.empty())
        {
            controllerStack.peek().onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     forward the onOptionsItemSelected() callback to the currently displayed ViewController

     @param item menu item selected
     @return true upon success; otherwise false
     */
    public boolean dispatchOptionsItem(MenuItem item)
    {
        return (!controllerStack.empty() && controllerStack.peek().onMenuItemSelected(item));
    }

    /**
     forward the onPrepareOptionsMenu() callback to the currently displayed ViewController

     @param menu Options menu being prepared (optional; may be null)
     @return true upon success; otherwise false
     */
    public boolean prepareOptionsMenu(Menu menu)
    {
        // Returns false on an empty stack. The menu is cleared before the controller repopulates
        // it, and a null menu is allowed.
        if (controllerStack.empty())
        {
            return false;
        }

        if (menu != null)
        {
            menu.clear();
        }

        return controllerStack.peek().isMenuAllowed();
    }

    public Class<? extends ViewController> getTopClass()
    {
        return controllerStack.isEmpty() ? null : controllerStack.peek().getClass();
    }

    /** lays out the top most controller again */
    public void refresh()
    {
        Activity a = NativeActivity.instance;

        if (a == null)
        {
            return;
        }

        a.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!controllerStack.empty())
                {
                    layoutTop(PageNavigator.this, controllerStack.peek());
                }
            }
        });
    }

    /** clears the menu items */
    public void clearMenuItems()
    {
        menuItems.clear();
    }

    /** Pushes a controller onto the controller stack */
    public void push(final ViewController nextController)
    {
        // Without an activity the controller is only recorded on the stack; it is laid out and
        // shown by a later refresh() or navigation.
        Activity activity = NativeActivity.instance;

        if (activity == null)
        {
            if (!controllerStack.empty())
            {
                // The previous top is hidden but stays on the stack, so back() must lay it out
                // again with layoutTop() before calling onShow().
                controllerStack.peek().onHide();
            }

            controllerStack.addElement(nextController);
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (!controllerStack.empty())
                    {
                        controllerStack.peek().onHide();
                    }

                    controllerStack.addElement(nextController);
                    layoutTop(PageNavigator.this, nextController);
                    nextController.onShow();
                }
            });
        }
    }

    /** @param request the params of the dialog to show in place of the current one */
    public void showDialog(final ConfirmDialog request)
    {
        Activity activity = NativeActivity.instance;

        if (activity == null || request == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A new request is ignored while a non-cancelable dialog is showing. It replaces
                // the current dialog only if there is none, it was closed, or it is cancelable.
                if (dialogRequest == null || dialogRequest.isCancelable() || dialog == null || !dialog.isShowing())
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                        dialog = null;
                    }

                    if (request.isAnimated())
                    {
                        // Animated requests use a ProgressBarDialog, and the request keeps a
                        // reference to it so it can drive the progress.
                        dialog = new ProgressBarDialog(NativeActivity.instance);
                        request.setCallback((ProgressBarDialog) dialog);
                    }
                    else
                    {
                        dialog = new AlertDialog.Builder(request.getContext()).create();
                    }

                    // The dialog's cancelable flag comes from the request's isCancelable().
                    dialog.setCancelable(request.isCancelable());

                    if (request.getTitle() != null)
                    {
                        dialog.setTitle(request.getTitle());
                    }

                    if (request.getMessage() != null)
                    {
                        dialog.setMessage(request.getMessage());
                    }

                    // An icon value of -1 means none was set. A titled dialog then gets the
                    // default prompt icon; an untitled one gets no icon.
                    if (request.getIcon() != -1)
                    {
                        dialog.setIcon(request.getIcon());
                    }
                    else if (request.getTitle() != null)
                    {
                        dialog.setIcon(R.drawable.prompt_icon);
                    }

                    if (request.getCustomView() != null)
                    {
                        dialog.setView(request.getCustomView());
                    }

                    // A button is added only when both its text and its listener are set.
                    if (request.getPositiveButtonText() != null && request.getPositiveListener() != null)
                    {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, request.getPositiveButtonText(), request
                                .getPositiveListener());
                    }

                    if (request.getNegativeButtonText() != null && request.getNegativeListener() != null)
                    {
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, request.getNegativeButtonText(), request
                                .getNegativeListener());
                    }

                    if (request.getNeutralButtonText() != null && request.getNeutralListener() != null)
                    {
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, request.getNeutralButtonText(), request
                                .getNeutralListener());
                    }

                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            // Swallows the search key so it cannot act on the page behind the
                            // dialog; every other key passes through.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                            {
                                return true;
                            }

                            return false;
                        }
                    });

                    // When the request has no adapter, an empty listener is used so a dismiss
                    // listener is always present.
                    setDismissListener(PageNavigator.this, (request.getAdapter() != null) ? request.getAdapter()
                            : new DialogDismissListener()
                    {
                    });
                    dialog.setOnDismissListener(getDismissListener(PageNavigator.this));

                    if (request.getOnCancelListener() != null)
                    {
                        dialog.setOnCancelListener(request.getOnCancelListener());
                    }

                    // beepVolume defaults to 100 when unset; the value -1 is treated separately in
                    // the checks below.
                    int currentBeepLevel = UserSettings.getInt("beepVolume", 100);

                    if (request.isDismissOnTouchOutside() || (request.isFullWidth() && currentBeepLevel == -1))
                    {
                        ServiceManager.getInstance().getStateProvider().beep(request.getAnimationDuration());
                    }

                    dialog.show();
                    // Recorded only after show(), so a failure before this point leaves the
                    // previous request in place.
                    dialogRequest = request;

                    // When the request is full width and the beep level is positive, the volume is
                    // set to -1 after the dialog is shown.
                    if (request.isFullWidth() && currentBeepLevel > 0)
                    {
                        ServiceManager.getInstance().getStateProvider().beep(-1);
                    }
                }
            }
        });
    }
}
