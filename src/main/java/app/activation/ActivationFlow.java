/*
 * Reacts to each outcome of an AuthTask login or activation run by choosing the next screen or
 * dialog through the PageNavigator singleton. Most callbacks clear the page stack and push one
 * screen that receives the same AuthTask, so the user cannot go back to an earlier step; the
 * confirm branch of onAccountResult instead stacks its screen on top. After authentication it
 * shows the home screen, may warn of a near password expiry, reopens the screen named in
 * NativeActivity.startController and sends the push token if none is stored. Clearing data and
 * deactivating are confirmed in dialogs and then submitted to the UI provider as tasks.
 */
package app.activation;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.ViewController;
import com.brasatix.device.ui.PageNavigator;

import app.fleet.PoiListController;
import app.fleet.VehicleListController;
import app.forms.FormListController;
import app.home.HomeController;
import app.home.HomeListController;
import app.home.HomeState;
import app.job.JobListController;
import app.location.LocationListController;
import app.message.MessageListController;
import app.comm.CommunicationService;
import app.controller.PasswordUpdateSettingsController;
import app.controller.OptionsController;
import app.controller.PasswordUpdateController;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.di.ServiceManager;
import app.timecard.TimecardActionManager;
import app.timecard.TimesheetController;
import app.util.FlurryUtil;
import app.util.PreferenceWriter;
import app.util.DateUtil;
import app.util.UiUtil;
import app.util.StringUtil;
import app.util.UserSettings;
import supervisor.workerlist.WorkerListController;

public class ActivationFlow implements AuthTask.Listener {

    // days before password expiry from which the alert is shown
    private int expiryWarningDays = 10;

    /**
     * Shows the expiry warning as a cancelable dialog: one listener only closes it, the other
     * pushes PasswordUpdateSettingsController without clearing the stack, so back returns to the
     * screen beneath.
     */
    private void showPasswordExpiryDialog(String message) {
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener changePasswordListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageNavigator.getInstance().push(new PasswordUpdateSettingsController());
            }
        };
        ConfirmDialog dialog = new ConfirmDialog("update.password.title", message, "confirm.cancel",
                "password.expire.alert.button", dismissListener, changePasswordListener);
        dialog.setCancelable(true);
        // The dialog ignores outside taps; only the back key or a button closes it.
        dialog.setDismissOnTouchOutside(false);
        PageNavigator.getInstance().showDialog(dialog);
    }

    /**
     * Counts the days between the parsed expiry and server dates and builds the text from
     * resources: one day or fewer, zero and negative counts included, ends with "today."; more
     * than expiryWarningDays shows nothing; anything between, for example 5, gives "<start> in 5
     * <end>". Both strings must be in the format DateUtil.parseDate accepts.
     */
    private void showPasswordExpiryAlert(String passwordExpiryDate, String serverDate) {
        long daysLeft = DateUtil.daysBetween(DateUtil.parseDate(passwordExpiryDate), DateUtil.parseDate(serverDate));
        StringBuilder builder;
        if (daysLeft <= 1L) {
            builder = new StringBuilder(TextResources.getInstance().getText("password.expire.alert.message.start"));
            builder.append(" ");
            builder.append("today.");
        } else {
            // With the default of 10, a count of 10 still warns and 11 does not.
            if (daysLeft > expiryWarningDays) {
                return;
            }
            builder = new StringBuilder(TextResources.getInstance().getText("password.expire.alert.message.start"));
            builder.append(" in ");
            builder.append(String.valueOf(daysLeft));
            builder.append(" ");
            builder.append(TextResources.getInstance().getText("password.expire.alert.message.end"));
        }
        showPasswordExpiryDialog(String.valueOf(builder));
    }

    /**
     * Every failure, whatever its code, returns to the activation screen with the error text;
     * showActivationScreen also logs the failure event.
     */
    @Override
    public void onFailure(AuthTask controller, String error, int code) {
        showActivationScreen(controller, error);
    }

    @Override
    public void onEulaRequired(AuthTask controller, String title, String message, String dateTimeKey) {
        // Clearing first makes the pushed screen the only page, so back cannot return to the step
        // that triggered it; the same pattern recurs in the handlers below.
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new VerificationScreen(controller, title, message, dateTimeKey));
    }

    @Override
    public void onPasswordError(AuthTask controller, ActivationUser user, String message, boolean expired) {
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new PasswordUpdateController(controller, user, message, expired));
    }

    @Override
    public void onSessionReady() {
        // The FCM token is sent only while no registration id is stored and push is enabled;
        // onAuthenticated repeats this check.
        if (StringUtil.isEmpty(UserSettings.getString("device.gcm.registrationid")) && ServiceManager.getInstance().getStateProvider().isPushEnabled()) {
            FCMReceiver.sendDeviceToken();
        }
        PreferenceWriter.saveBoolean("launchAppOnPowerUP", Boolean.TRUE);
    }

    @Override
    public void onLoginError(AuthTask controller, String userName, String message) {
        PageNavigator.getInstance().clearStack();
        // Besides pushing the same screen as showCompanyScreen, this closes any open dialog first.
        PageNavigator.getInstance().dismissDialog();
        PageNavigator.getInstance().push(new PinLoginViewController(controller, userName, message));
    }

    @Override
    public void onClearData(AuthTask controller) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before ClearDataTask is submitted to the UI provider; the
                // other button only closes it.
                dialog.dismiss();
                ServiceManager.getInstance().getUiProvider().submit(new ClearDataTask());
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        ConfirmDialog dialog = new ConfirmDialog("cleardata.title", TextResources.getInstance().getText("cleardata.confirm"),
                "confirm.yes", "confirm.no", confirmListener, cancelListener);
        PageNavigator.getInstance().showDialog(dialog);
    }

    @Override
    public void onPinError(AuthTask controller, String userName, String message) {
        showAccountScreen(controller, userName, message);
    }

    /**
     * Builds the post-login stack in order: clear, home screen, optional expiry alert over it,
     * then the start screen on top, so back from that screen leads home.
     */
    @Override
    public void onAuthenticated(AuthTask controller) {
        PageNavigator.getInstance().clearStack();
        // Trip motion detection starts only when the auto drive detection setting is on and the
        // timecard status equals 4.
        if (UserSettings.getBoolean("auto.drive.detection.setting", false) && TimecardActionManager.getInstance().getStatus() == 4) {
            TripMotionDetectionService.getInstance().start();
        }
        // Any pending home action left from before this login is dropped.
        HomeState.pendingAction = null;
        ViewController homeScreen;
        // Tablets get HomeListController, phones HomeController.
        if (NativeActivity.instance.isTablet()) {
            homeScreen = new HomeListController();
        } else {
            homeScreen = new HomeController();
        }
        PageNavigator.getInstance().push(homeScreen);
        // The alert needs both status fields; statusMessage is passed as the expiry date and
        // statusDetail as the server date.
        if (!StringUtil.isEmpty(controller.statusDetail) && !StringUtil.isEmpty(controller.statusMessage)) {
            showPasswordExpiryAlert(controller.statusMessage, controller.statusDetail);
        }

        // reopen the screen the app was started for
        String startController = NativeActivity.startController;
        // Only the nine listed names map to screens, with "POIListController" giving
        // PoiListController; any other value leaves screen null and the home screen on top.
        if (startController != null) {
            ViewController screen = null;
            if (startController.equals("LocationListController")) {
                screen = new LocationListController();
            } else if (NativeActivity.startController.equals("TimesheetController")) {
                screen = new TimesheetController();
            } else if (NativeActivity.startController.equals("JobListController")) {
                screen = new JobListController();
            } else if (NativeActivity.startController.equals("MessageListController")) {
                screen = new MessageListController();
            } else if (NativeActivity.startController.equals("OptionsController")) {
                screen = new OptionsController();
            } else if (NativeActivity.startController.equals("FormListController")) {
                screen = new FormListController();
            } else if (NativeActivity.startController.equals("WorkerListController")) {
                screen = new WorkerListController();
            } else if (NativeActivity.startController.equals("VehicleListController")) {
                screen = new VehicleListController();
            } else if (NativeActivity.startController.equals("POIListController")) {
                screen = new PoiListController();
            }
            if (screen != null) {
                PageNavigator.getInstance().push(screen);
            }
        }
        if (StringUtil.isEmpty(UserSettings.getString("device.gcm.registrationid")) && ServiceManager.getInstance().getStateProvider().isPushEnabled()) {
            FCMReceiver.sendDeviceToken();
        }
    }

    @Override
    public void onPasswordPrompt(AuthTask controller, String userName, String message) {
        showCompanyScreen(controller, userName, message);
    }

    @Override
    public void onDeactivate(AuthTask controller) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DeactivateDeviceTask is submitted before the dialog closes; the other button
                // only closes it.
                ServiceManager.getInstance().getUiProvider().submit(new app.shutdown.DeactivateDeviceTask());
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        ConfirmDialog dialog = new ConfirmDialog("activation.deactivating.title", TextResources.getInstance().getText("activation.deactivating.confirm"),
                "confirm.yes", "confirm.no", confirmListener, cancelListener);
        PageNavigator.getInstance().showDialog(dialog);
    }

    @Override
    public void onUnregistered(AuthTask controller) {
        // Builds the dialog body: a styled label and a text field prefilled with the current
        // bridge URL, padded by 5 units scaled to pixels.
        int padding = UiUtil.scaleIntToPixels(5);
        LinearLayout layout = new LinearLayout(NativeActivity.instance);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(NativeActivity.instance);
        label.setText(TextResources.getInstance().getText("bridgeurl.title"));
        label.setTextColor(AndroidColorManager.getInstance().getColor("auth.dialog.label"));
        AndroidFontManager.getInstance().applyToTextView(label, "auth.dialog.label");
        label.setPadding(0, 0, 0, padding);
        layout.addView(label);
        EditText urlField = new EditText(NativeActivity.instance);
        urlField.setText(CommunicationService.getBridgeUrl());
        if (!NativeActivity.instance.isTablet()) {
            urlField.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
        }
        AndroidFontManager.getInstance().applyToTextView(urlField, "auth.dialog.text");
        urlField.setPadding(padding, padding, padding, padding);
        layout.addView(urlField);
        DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed URL is saved as the device.bootp.bridgeurl setting only from this
                // button; cancel leaves the stored value as it was.
                UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", urlField.getText().toString()));
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // The message is null because the custom layout carries the content.
        ConfirmDialog dialog = new ConfirmDialog("bridgeurl.set", null, "update.title", "cancel.title", updateListener, cancelListener);
        dialog.setCustomView(layout);
        PageNavigator.getInstance().showDialog(dialog);
    }

    @Override
    public void onUserUpdated(String password) {
        // The new password is kept in the upw user setting.
        UserSettings.setString("upw", password);
    }

    @Override
    public void onAccountResult(AuthTask controller, ActivationUser user, String message, boolean confirm) {
        // The confirm screen goes on top of the current stack, while the details screen replaces
        // the whole stack.
        if (confirm) {
            showUserConfirmScreen(controller, user, message);
        } else {
            showUserDetailsScreen(controller, user, message);
        }
    }

    void showActivationScreen(AuthTask controller, String error) {
        // The failure event is logged only when there is error text; a null error just shows the
        // activation screen.
        if (error != null) {
            FlurryUtil.logEvent("Activation.Fail");
        }
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new ActivationView(controller, null, error));
    }

    void showUserConfirmScreen(AuthTask controller, ActivationUser user, String message) {
        PageNavigator.getInstance().push(new UserConfirmScreen(controller, user, message));
    }

    void showUserDetailsScreen(AuthTask controller, ActivationUser user, String message) {
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new PasswordSetUpViewController(controller, user, message));
    }

    /**
     * Public, unlike showActivationScreen and the user screens, and reached here from onPinError.
     */
    public void showAccountScreen(AuthTask controller, String userName, String message) {
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new PinAuthenticateViewController(controller, userName, message));
    }

    public void showCompanyScreen(AuthTask controller, String userName, String message) {
        PageNavigator.getInstance().clearStack();
        PageNavigator.getInstance().push(new PinLoginViewController(controller, userName, message));
    }
}
