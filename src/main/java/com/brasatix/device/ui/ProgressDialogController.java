/*
 * Drives one spinner progress dialog on the main activity's UI thread. start builds and configures
 * the dialog once, and shows it only when it is hidden and the UI provider reports status 3. show,
 * updateProgress and hide post their work to the UI thread and do nothing while no dialog exists.
 * When a ValueListener is set, each request to display goes to it with the title text, and the
 * dialog itself is not shown. stop dismisses the dialog and drops it, so the next start builds a
 * new one.
 */
package com.brasatix.device.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.StringUtil;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

public class ProgressDialogController implements ProgressController {
	
	protected ProgressBarDialog dialog;
	
	/**
	 * Fallback text for both the title and the message; show reloads it so that changed text
	 * resources take effect.
	 */
	private String defaultTitle = TextResources.getInstance().getText("pleasewait.title");
	protected String title;
	protected String message;
	
	private ValueListener listener;
	
	@Override
	public void setListener(ValueListener l){
		this.listener = l;
	}
	
	@Override
	public void hide() {
		if(NativeActivity.instance == null) return;
        NativeActivity.instance.runOnUiThread(new Runnable() {
        	public void run() {           
        		if (dialog != null)
        			dialog.dismiss();
        	}
        });
	}
	
	@Override
	public void show() {
		defaultTitle = TextResources.getInstance().getText("pleasewait.title");
		if(NativeActivity.instance == null) return;
        NativeActivity.instance.runOnUiThread(new Runnable() {
        	public void run() {           
        		if (dialog != null) {
        			dialog.setTitle(defaultTitle);
        			dialog.setMessage(defaultTitle);
            	    dialog.setProgress(0);
        			if (listener != null)
            		{
            			listener.onValueChanged(defaultTitle);
            		}
        			else
        				dialog.show();
        		}
        	}
        });
	}
	@Override
	public void runOnUiThread(Runnable runnable) {
		if(NativeActivity.instance != null && runnable != null)
			NativeActivity.instance.runOnUiThread(runnable);		
	}
    @Override
    public void updateProgress(int progress, String message, String title) {
        // Empty values fall back to defaultTitle. For example, an empty title and the message
        // "Saving" store defaultTitle and "Saving" for start to reuse later.
        this.title = (StringUtil.isEmpty(title)) ? defaultTitle : title;
        this.message = (StringUtil.isEmpty(message)) ? defaultTitle : message;
        if (NativeActivity.instance == null) return;
        NativeActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (dialog == null)
                    return;
                // Only a hidden dialog is shown or handed to the listener; a visible one just gets
                // the new text and progress.
                if (!dialog.isShowing()){
                	if(listener != null)
                	{
                		listener.onValueChanged(StringUtil.isEmpty(title)?defaultTitle:title);
                	}else dialog.show();
                }             	
                dialog.setTitle(StringUtil.isEmpty(title)?defaultTitle:title);
                dialog.setMessage(StringUtil.isEmpty(message)?defaultTitle:message);
                dialog.setProgress(progress);
            }
        });
    }

	@Override
	public void reset() {
	}
	
	@Override
	public boolean isCancelable() {
		return true;
	}
	
	@Override
	public void onTimeout() {
		// The menu is refreshed only while the session is active, so nothing happens after a
		// timeout without a session.
		if(ApplicationController.getInstance().getSession().isActive()){
			PageNavigator.getInstance().refreshMenu();
		}
	}

	@Override
	public void start() {
		if (NativeActivity.instance != null) 
        {

    		if(dialog == null){
	            dialog = new ProgressBarDialog(NativeActivity.instance);
	            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					// Returning true consumes the search key while the dialog is up; every other
					// key passes through.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						/**
						 * Hiding the default search key function when the user is busy
						 */
						return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH ? true : false;
					}
				});
	    	    // Not cancelable, so the back key cannot close it; only hide or stop do.
	    	    dialog.setCancelable(false);
	    	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setIcon(R.drawable.prompt_icon);
    		}
        }
		if (dialog != null)
        {
			// A reset on another thread (clear data, session expiry) may have dropped the services.
			MainController ui = ServiceManager.getInstance().getUiProvider();
			// The title and message come from the last updateProgress call and are null if none
			// has happened yet.
			if(!dialog.isShowing()
					&& ui != null && ui.getStatus()==3){
				dialog.setTitle(title);
	    	    dialog.setMessage(message);	    	   
				if (listener != null)
        		{
					listener.onValueChanged(this.defaultTitle);
        		}else
        			dialog.show();
			}				
        }					
	}

	@Override
	public void stop() {
		if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
		// Clearing the field makes later hide, show and updateProgress calls no-ops until start
		// runs again.
		dialog = null;
	}
}
