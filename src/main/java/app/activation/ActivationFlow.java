package app.activation;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Screen;
import com.brasatix.device.ui.ScreenManager;

import fleet.POIListController;
import app.fleet.VehicleListController;
import app.forms.FormListController;
import home.HomeScreen;
import home.HomeState;
import home.PhoneHomeScreen;
import jobs.JobListController;
import app.location.LocationListController;
import login.LoginScreen;
import app.message.MessageListController;
import network.BridgeConfig;
import options.ChangePasswordScreen;
import app.controller.OptionsController;
import options.UpdatePasswordScreen;
import push.PushSettings;
import resources.ColorResources;
import resources.StyleResources;
import app.resources.TextResources;
import app.di.ServiceManager;
import app.timecard.TimesheetController;
import timesheet.TimesheetManager;
import util.Analytics;
import util.AppPreferences;
import util.DateUtils;
import util.DisplayUtils;
import util.StringUtils;
import app.util.UserSettings;
import supervisor.workerlist.WorkerListController;

/**
 * Turns activation controller events into screens and dialogs.
 */
public class ActivationFlow implements ActivationController.Listener {

    // days before password expiry from which the alert is shown
    private int expiryWarningDays = 10;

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
                ScreenManager.getInstance().show(new ChangePasswordScreen());
            }
        };
        ConfirmDialog dialog = new ConfirmDialog("update.password.title", message, "confirm.cancel",
                "password.expire.alert.button", dismissListener, changePasswordListener);
        dialog.setCancelable(true);
        // The dialog is blocking and ignores outside taps; only the back key or a button closes
        // it.
        dialog.setBlocking(true);
        dialog.setCloseOnTouchOutside(false);
        ScreenManager.getInstance().showDialog(dialog);
    }

    private void showPasswordExpiryAlert(String passwordExpiryDate, String serverDate) {
        // Day count from the server date to the expiry date, so a result of 0 or below means it
        // has already expired.
        long daysLeft = DateUtils.daysBetween(serverDate, passwordExpiryDate);
        StringBuilder builder;
        // One day or less, including overdue, is reported as today.
        if (daysLeft <= 1L) {
            builder = new StringBuilder(TextResources.getInstance().getText("password.expire.alert.message.start"));
            builder.append(" ");
            builder.append("today.");
        } else {
            // With the default of 10, an expiry 11 days away shows nothing and one 10 days away
            // shows the alert.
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

    @Override
    public void onActivationRequired(ActivationController controller, String error, int code) {
        showActivationScreen(controller, error);
    }

    @Override
    public void onVerificationRequired(ActivationController controller, String phoneNumber, String serialNumber, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        // History is cleared so Back cannot return to earlier activation screens.
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new VerificationScreen(controller, phoneNumber, serialNumber, message));
    }

    @Override
    public void onPasswordUpdateRequired(ActivationController controller, ActivationUser user, String message, boolean expired) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new UpdatePasswordScreen(controller, user, message, expired));
    }

    @Override
    public void onActivated() {
        // Register for push only when no token is stored yet and push is enabled.
        if (StringUtils.isEmpty(UserSettings.getString("device.gcm.registrationid")) && PushSettings.isEnabled()) {
            FCMReceiver.register();
        }
        AppPreferences.put("launchAppOnPowerUP", Boolean.TRUE);
    }

    @Override
    public void onLoginRequired(ActivationController controller, String userName, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        // Dialogs are closed as well, so no stale dialog stays over the login screen.
        ScreenManager.getInstance().closeDialogs();
        ScreenManager.getInstance().show(new LoginScreen(controller, this, userName, message));
    }

    @Override
    public void onClearDataRequested(ActivationController controller) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ServiceManager.getInstance().getCommManager().submit(new ClearDataMessage());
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
        ScreenManager.getInstance().showDialog(dialog);
    }

    @Override
    public void onAccountSelectionRequired(ActivationController controller, String userName, String message) {
        showAccountScreen(controller, userName, message);
    }

    @Override
    public void onLoginComplete(ActivationController controller) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        // Drive detection starts only when it is enabled and the user is not clocked in.
        if (UserSettings.getBoolean("auto.drive.detection.setting", false) && !TimesheetManager.getInstance().isClockedIn()) {
            TripMotionDetectionService.getInstance().start();
        }
        // Any pending home action is dropped so it does not run on the new home screen.
        HomeState.pendingAction = null;
        HomeScreen homeScreen;
        if (NativeActivity.instance.isTablet()) {
            homeScreen = new HomeScreen();
        } else {
            homeScreen = new PhoneHomeScreen();
        }
        ScreenManager.getInstance().show(homeScreen);
        // The alert needs both the server date and the expiry date.
        if (!StringUtils.isEmpty(controller.serverDate) && !StringUtils.isEmpty(controller.passwordExpiryDate)) {
            showPasswordExpiryAlert(controller.passwordExpiryDate, controller.serverDate);
        }

        // reopen the screen the app was started for
        String startController = NativeActivity.startController;
        if (startController != null) {
            Screen screen = null;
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
                screen = new POIListController();
            }
            if (screen != null) {
                ScreenManager.getInstance().show(screen);
            }
        }
        // Repeats the registration check done in onActivated, for login paths that do not pass
        // through activation.
        if (StringUtils.isEmpty(UserSettings.getString("device.gcm.registrationid")) && PushSettings.isEnabled()) {
            FCMReceiver.register();
        }
    }

    @Override
    public void onCompanySelectionRequired(ActivationController controller, String userName, String message) {
        showCompanyScreen(controller, userName, message);
    }

    @Override
    public void onDeactivateRequested(ActivationController controller) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deactivation is submitted before the dialog is dismissed, the reverse of the
                // clear-data order.
                ServiceManager.getInstance().getCommManager().submit(new DeactivationMessage());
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
        ScreenManager.getInstance().showDialog(dialog);
    }

    @Override
    public void onBridgeUrlRequested(ActivationController controller) {
        int padding = DisplayUtils.dpToPx(5);
        LinearLayout layout = new LinearLayout(NativeActivity.instance);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(NativeActivity.instance);
        label.setText(TextResources.getInstance().getText("bridgeurl.title"));
        label.setTextColor(ColorResources.getInstance().getColor("auth.dialog.label"));
        StyleResources.getInstance().applyStyle(label, "auth.dialog.label");
        label.setPadding(0, 0, 0, padding);
        layout.addView(label);
        EditText urlField = new EditText(NativeActivity.instance);
        urlField.setText(BridgeConfig.getBridgeUrl());
        if (!NativeActivity.instance.isTablet()) {
            // On phones only, the IME is told that another focusable field follows.
            urlField.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
        }
        StyleResources.getInstance().applyStyle(urlField, "auth.dialog.text");
        urlField.setPadding(padding, padding, padding, padding);
        layout.addView(urlField);
        DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The URL is saved exactly as typed, without any checks.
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
        ConfirmDialog dialog = new ConfirmDialog("bridgeurl.set", null, "update.title", "cancel.title", updateListener, cancelListener);
        dialog.setContentView(layout);
        ScreenManager.getInstance().showDialog(dialog);
    }

    @Override
    public void savePassword(String password) {
        // The password is saved exactly as given to the "upw" setting.
        UserSettings.setString("upw", password);
    }

    @Override
    public void onUserFound(ActivationController controller, ActivationUser user, String message, boolean confirm) {
        // confirm chooses the confirm screen, which keeps history, over the details screen, which
        // clears it.
        if (confirm) {
            showUserConfirmScreen(controller, user, message);
        } else {
            showUserDetailsScreen(controller, user, message);
        }
    }

    void showActivationScreen(ActivationController controller, String error) {
        // Only failures are logged to analytics; a first activation screen has a null error.
        if (error != null) {
            Analytics.logEvent("Activation.Fail");
        }
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new ActivationScreen(controller, null, error));
    }

    void showUserConfirmScreen(ActivationController controller, ActivationUser user, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        // History is kept here, unlike the other screen changes.
        ScreenManager.getInstance().show(new UserConfirmScreen(controller, user, message));
    }

    void showUserDetailsScreen(ActivationController controller, ActivationUser user, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new UserDetailsScreen(controller, user, message));
    }

    public void showAccountScreen(ActivationController controller, String userName, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new AccountScreen(controller, userName, message));
    }

    public void showCompanyScreen(ActivationController controller, String userName, String message) {
        ServiceManager.getInstance().getCommManager().setProgressListener(null);
        ScreenManager.getInstance().clearHistory();
        ScreenManager.getInstance().show(new CompanyScreen(controller, userName, message));
    }
}
