/*
 * Builds the vehicle settings page with a header and two rows. The first row shows whether a
 * vehicle is paired, judged by whether a license plate is stored. When paired, tapping that row
 * opens an unpair confirmation, which queues an unpair task on the GPS service and reacts to its
 * result. The second row holds a checkbox for the "emrm.appStartPairingAllowed" setting, and the
 * checkbox and the row around it both flip that same setting. Unlike the other settings pages, the
 * layout is returned without a footer wrapper.
 */
package app.controller;

import app.util.UserSettings;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.fleet.PairingToast;
import app.sync.VehiclePairUnpairTask;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.Date;

import app.di.ServiceManager;

public class VehicleSettingsController extends BaseViewController {
    
	public VehicleSettingsController() {
        super("VehicleSettingsController");
	}
	
	@Override
	public View createView(Context ctx) {
        LinearLayout vehicleSettingsPanelLayout = new LinearLayout(ctx);
        vehicleSettingsPanelLayout.setOrientation(LinearLayout.VERTICAL);
    
        PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("emrm.vehicle.settings.title"));
        vehicleSettingsPanelLayout.addView(header); 
        
        View vehicleStatusView = createVehicleStatusRow(ctx);
        vehicleSettingsPanelLayout.addView(vehicleStatusView);
        
        View pairingToggleView = createPairingToggleRow(ctx);
        vehicleSettingsPanelLayout.addView(pairingToggleView);
        
        return vehicleSettingsPanelLayout;
    }
    
	private View createVehicleStatusRow(Context ctx) {
        // Pairing state comes only from whether a plate number is stored, and the same key
        // supplies the plate shown in the title and the plate sent to the unpair task.
        boolean isPaired = UserSettings.getString("emrm.pairedLicensePlateNumber") != null;

        // Focused and pressed states use the platform selector background. The final entry
        // supplies the normal list background for any other state, since a StateListDrawable uses
        // the first entry that matches.
        StateListDrawable enablementDrawable = new StateListDrawable();
        enablementDrawable.addState(new int[] {android.R.attr.state_focused},
        							NativeActivity.instance.getDrawable(android.R.drawable.list_selector_background));
        enablementDrawable.addState(new int[] {android.R.attr.state_pressed},
        							NativeActivity.instance.getDrawable(android.R.drawable.list_selector_background));
        enablementDrawable.addState(new int[] {0},                                                                  
        							NativeActivity.instance.getDrawable(R.drawable.list_background));

        LinearLayout enablementLayout = new LinearLayout(ctx);
        enablementLayout.setOrientation(LinearLayout.VERTICAL);
        enablementLayout.setMinimumHeight(ctx.getDrawable(R.drawable.list_background).getIntrinsicHeight());
        enablementLayout.setBackground(enablementDrawable);

        // Only a paired row is focusable and clickable, so an unpaired vehicle offers no action
        // here.
        if (isPaired) {
            enablementLayout.setFocusable(true);
        	enablementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
            		showUnpairDialog();	
                }
            });
        }

        TextView enablementTitle = new TextView(ctx);
        // Paired title: the label, two spaces, then the plate number. Unpaired title: a single
        // fixed label.
        enablementTitle.setText(isPaired 
        					? TextResources.getInstance().getText("emrm.vehicle.settings.paired.title") + "  " + UserSettings.getString("emrm.pairedLicensePlateNumber")
							: TextResources.getInstance().getText("emrm.vehicle.settings.notpaired.title"));
        int padding = Dimens.sidePadding;
        enablementTitle.setPadding(padding, 0, padding, 0);
        AndroidFontManager.getInstance().applyToTextView(enablementTitle, "joblist.item.title");
        enablementTitle.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.title"));
        enablementLayout.addView(enablementTitle);

        // The centered subtitle is added only for a paired vehicle, below the title in the
        // vertical layout.
        if (isPaired) {
        	TextView enablementDescription = new TextView(ctx);
        	enablementDescription.setText(TextResources.getInstance().getText("emrm.vehicle.settings.paired.subtitle"));
			enablementDescription.setPadding(padding, 0, padding, 0);
			enablementDescription.setGravity(Gravity.CENTER_HORIZONTAL);
	        AndroidFontManager.getInstance().applyToTextView(enablementDescription, "joblist.item.text");
	        enablementDescription.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.text"));
	        enablementLayout.addView(enablementDescription);
        }

        return enablementLayout;
	}
	
	private View createPairingToggleRow(Context ctx) {
        StateListDrawable enablementDrawable = new StateListDrawable();
        enablementDrawable.addState(new int[] {android.R.attr.state_focused},
        							NativeActivity.instance.getDrawable(android.R.drawable.list_selector_background));
        enablementDrawable.addState(new int[] {android.R.attr.state_pressed},
        							NativeActivity.instance.getDrawable(android.R.drawable.list_selector_background));
        enablementDrawable.addState(new int[] {0},                                                                  
        							NativeActivity.instance.getDrawable(R.drawable.list_background));

        // The initial checked state reads the setting with a default of true, so an unset value
        // shows as checked.
        CheckBox appStartPairingToggle = new CheckBox(ctx);
        appStartPairingToggle.setEnabled(true);
        appStartPairingToggle.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
        appStartPairingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already flipped itself by the time this runs. Writing the
                // opposite of the stored value and re-reading it makes the box show exactly what
                // the store now reports. Example: unset reads true, so "0" is written and the box
                // is set from the re-read value.
                UserSettings.setString("emrm.appStartPairingAllowed", UserSettings.getBoolean("emrm.appStartPairingAllowed", true) ? "0" : "1");
                appStartPairingToggle.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
                appStartPairingToggle.invalidate();
            }
        });
        
        LinearLayout enablementLayout = new LinearLayout(ctx);
        enablementLayout.setOrientation(LinearLayout.HORIZONTAL);
        enablementLayout.setGravity(Gravity.CENTER_VERTICAL);
        enablementLayout.setMinimumHeight(ctx.getDrawable(R.drawable.list_background).getIntrinsicHeight());
        enablementLayout.setBackground(enablementDrawable);
        enablementLayout.setFocusable(true);
        // Repeats the checkbox's toggle so that tapping anywhere on the row, including the label,
        // flips the same setting. The update is identical, so either path leaves box and store in
        // agreement.
        enablementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserSettings.setString("emrm.appStartPairingAllowed", UserSettings.getBoolean("emrm.appStartPairingAllowed", true) ? "0" : "1");
                appStartPairingToggle.setChecked(UserSettings.getBoolean("emrm.appStartPairingAllowed", true));
                appStartPairingToggle.invalidate();
            }
        });
        enablementLayout.addView(appStartPairingToggle);

        TextView enablementTitle = new TextView(ctx);
        enablementTitle.setText(TextResources.getInstance().getText("emrm.vehicle.settings.appstart.pairing"));
        int padding = Dimens.sidePadding;
        enablementTitle.setPadding(padding, 0, padding, 0);
        AndroidFontManager.getInstance().applyToTextView(enablementTitle, "joblist.item.title");
        enablementTitle.setTextColor(AndroidColorManager.getInstance().getColor("joblist.item.title"));
        enablementLayout.addView(enablementTitle);

        
        return enablementLayout;
	}
	
	/**
	 * Confirms, then queues the unpair as a task on the GPS service instead of running it here.
	 * The task's listener handles the result later: success refreshes the current page, failure
	 * opens an error dialog with the task's message.
	 */
	private void showUnpairDialog() {
        DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // The plate is read when Yes is pressed, and the task is given the current time
                // and false.
                ServiceManager.getInstance().getGpsService().queueTask(
                		new VehiclePairUnpairTask(UserSettings.getString("emrm.pairedLicensePlateNumber"), new Date(),
                								  false, new VehiclePairUnpairTask.PairListener() {

       		    	@Override
	    			public void onSuccess() {
            			PageNavigator.getInstance().refresh();
					}

					@Override
					public void onError(String errorMessage) {
						showErrorDialog(errorMessage);
					}
                }));
            	// Runs right after queuing, without waiting for the task's success or error
            	// callback.
            	PairingToast.getInstance().refreshPairingToast();
	        }
        };
        DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener() {
        	@Override
    		public void onClick(DialogInterface dialog, int which) {
    	        dialog.dismiss();
        	}
        };

        // The title and button labels are passed as text keys, while the message is resolved here
        // through TextResources.
        ConfirmDialog dialogBuilder = new ConfirmDialog("emrm.unpair.title", TextResources.getInstance().getText("emrm.unpair.msg"),
        				"confirm.yes", "confirm.no", onPositiveClickListener, onNegativeClickListener);
        PageNavigator.getInstance().showDialog(dialogBuilder);
	}

	/**
	 * Single-button error dialog showing the given message with an error icon. OK only dismisses
	 * it.
	 */
	private void showErrorDialog(String errMsg) {
		DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
        	@Override
    		public void onClick(DialogInterface dialog, int which) {
    	        dialog.dismiss();
        	}
        };
        ConfirmDialog dialogBuilder = new ConfirmDialog("error.title", errMsg, "confirm.ok", onPositiveClickListener);
        dialogBuilder.setErrorIcon(); 
        PageNavigator.getInstance().showDialog(dialogBuilder);
	}
	
}
