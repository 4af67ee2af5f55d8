/*
 * Shows a short toast naming the paired vehicle right away and then every hour, for as long as a
 * plate number is stored under "emrm.pairedLicensePlateNumber". refreshPairingToast checks that
 * setting and either cancels the running task or schedules a PairingToastTask on the application
 * timer. The task builds the text and passes it through showMessage to displayToast, which posts
 * the toast to the UI thread. The static timerTask is the shared state, and refresh is
 * synchronized so two concurrent calls cannot both see it as null and schedule two tasks.
 */
package app.fleet;

import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.Logger;
import app.util.UserSettings;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;

import java.util.TimerTask;

public class PairingToast {
    private static PairingToast instance = null;
    private static Toast toast;
    private static final Logger logger = Logger.getLogger("UIInfo");
    private static TimerTask timerTask;

    private PairingToast() {}

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static PairingToast getInstance() {
        if (instance == null) {
            instance = new PairingToast();
        }
        return instance;
    }

    private void displayToast(final String message) {
        // Gives the calling thread a Looper if it has none, such as the thread that runs
        // PairingToastTask.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
            public void run() {
                // Nothing is shown unless the application is started, and the toast is tied to
                // NativeActivity.instance.
                if (ApplicationController.isStarted()) {
                    toast = Toast.makeText(NativeActivity.instance, message, Toast.LENGTH_SHORT);

                    // Places the toast at the top, offset down by a sixth of the display height;
                    // for example, a 1920 px tall display gives a 320 px offset.
                    toast.setGravity(Gravity.TOP, 0, ((WindowManager) NativeActivity.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight()/6);
                    toast.show();
                }
            }
        });

    }

    private void startPeriodicToast() {
        // Cancels any earlier task first, so at most one periodic task stays scheduled.
        cancelTimer();
        timerTask = new PairingToastTask();
        // A delay of 0 runs the first toast at once, and the period of 3,600,000 ms repeats it
        // every hour.
        ApplicationController.getInstance().getTimer().schedule(timerTask, 0, 3600000);

    }

    private void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public synchronized void refreshPairingToast() {
        // A null plate number means no vehicle is paired, so the hourly toast stops. When a plate
        // is set, the task starts only if none is running, so repeated refreshes do not restart
        // the hour.
        if (UserSettings.getString("emrm.pairedLicensePlateNumber") == null) {
            cancelTimer();

        } else if (timerTask == null) {
            startPeriodicToast();
        }
    }
    /**
     * Inner class, not static, so run can pass the enclosing PairingToast to showMessage.
     */
    class PairingToastTask extends TimerTask {

        public void run() {
            try {
                // Text is the localized pairing message, a space, then the stored plate number,
                // which is read again on each run so it reflects the current setting.
                showMessage(PairingToast.this,
                        TextResources.getInstance().getText("summary.vehicle.pairing.msg")+ " " +
                                UserSettings.getString("emrm.pairedLicensePlateNumber"));
            } catch (Exception e) {
                // Any failure while building or posting the toast is logged here instead of
                // leaving run with an exception.
                logger.errorWithThrowable("",
                        "Error in displaying the Pair/Un-Pair toast message.", e);
            }
        }
    }

    static void showMessage(PairingToast controller, String key) {
        controller.displayToast(key);

    }
    static Logger getLogger() {
        return logger;
    }
    static Toast getToast() {
        return toast;
    }
    static void setToast(final Toast toast ) {
        PairingToast.toast = toast;
    }
}
