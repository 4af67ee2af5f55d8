package app.sync;

import java.io.IOException;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;
import xml.MessageReader;
import xml.MessageWriter;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

/**
 * Notification poller task which sends a request to the server with the last valid notification sync
 * time and the notification profile details.
 *
 */
public class NotificationPollerTask extends CommTask {

    private static final Logger log = Logger.getLogger("NetworkIO");

    private static TimerTask pollerTask;

    private static long frequency = 0;

    /**
     * Initialize Task ID and request and response tags.
     *
     */
    private NotificationPollerTask() {
        super("NotificationPollerTask", "MDM2034", "MDM2035");
    }

    // Restart the notification poller thread is the polling frequency is
    // updated.

    public static synchronized void schedule2() {
        // The setting is in seconds; missing or below 120 seconds it is raised to two minutes,
        // e.g. 30 becomes 120000 ms.
        long frequency = ((long) (UserSettings
                .getInt("device.notification.polling.frequency",
                -1) * 1000));
        if(frequency < 2.0 * 60 * 1000 ){
            frequency = (long)(2.0 * 60 * 1000); 
        }
        // A running poller with an unchanged frequency is left alone; a changed frequency restarts
        // it.
        if (pollerTask != null) {
            if (frequency == NotificationPollerTask.frequency) {
                return;
            }
            stopPoller();
        }
        startPoller(frequency);
    }

    private static void startPoller(final long freq) {
        log.debug(
                "NotificationPollerTask",
                "Starting the Notification Poller with frequency : " + freq);
        // The static frequency is recorded so later calls to schedule2 can detect a change.
        frequency = freq;
        // Start the polling timer
        pollerTask = new TimerTask() {

            /**
             * This method will be invoked by the polling Timer scheduler at
             * every freq. milliseconds.
             *
             * Sends a notification poll request when the network is online.
             *
             */
            @Override
            public void run() {
                // Exceptions are caught so one failed poll does not stop later timer runs.
                try {
                    if (ServiceManager.getInstance().getGpsService()
                            .isNetworkAvailable()
                            ) {

                        // Let's execute MDM2034 notification polling message
                        new NotificationPollerTask().execute();

                    }
                } catch (final Exception e) {
                    log.errorWithThrowable(
                            "NotificationPollerTask",
                            "Error while executing the poller..",
                            e);
                }
            }
        };

        // The first run is delayed by one period and then repeats at that fixed period.
        ApplicationController.getInstance().getTimer()
                .schedule(pollerTask, freq, freq);
    }

    // Stop the Notification Poller Thread
    public static void stopPoller() {
        // Not synchronized itself; schedule2 calls it while holding the class lock.
        if (pollerTask != null) {
            pollerTask.cancel();
            pollerTask = null;
        }
    }

    /**
     * Writes to the given output stream all the notification data available.
     *
     * @param outputStream output stream to write message to.
     */
    @Override
    protected void writeBody(final OutputStream outputStream) {
        try {
            final ApplicationController appController = ApplicationController
                    .getInstance();
            // write the message for the reading
            final MessageWriter writer = new MessageWriter("MDM2034");
            writer.addInt("DID", appController
                    .getDataStore().getDeviceId());
            writer.addInt("UID", appController.getSession()
                    .getWorkId());
            writer.addAttribute("SN", appController.getDataStore()
                    .getSerialNumber());
            // Without a stored sync time a fixed early default is sent so the server returns all
            // notifications.
            writer.addAttribute("LS", UserSettings
                    .getStringOrDefault(
                            "lastNotificationSyncTime",
            "20010101000000000"));
            writer.write(outputStream);

        } catch (final Exception e) {
            log.errorWithThrowable(
                    "NotificationPollerTask",
                    "Error in sending the Notification Poll request.",
                    e);
        }
    }

    /**
     * Reads from the given input stream.
     *
     * @param input the input stream to read from.
     */
    @Override
    protected void readBody(final InputStream input) throws IOException {

        try {

            final MessageReader reader = parseResponse(input);

            final String dateVal = (String) reader.getAttributes().get("DTM");

            // The sync time is only advanced when the response carries a non-blank DTM.
            if (!StringUtil.isBlank(dateVal)) {
                UserSettings
                .setString(
                        "lastNotificationSyncTime",
                        dateVal);

            }


            final String origionalMessage = (String) reader.getAttributes().get("NR");

            final NotificationService notService = ServiceManager.getInstance()
                    .getNetworkService();
            // Notifications are ignored when the network service is missing or disabled, but the
            // sync time above is still updated.
            if (!StringUtil.isBlank(origionalMessage) && notService != null
                    && notService.isActive()) {

                // Individual notifications are separated by the DEL character.
                final SortableList list = StringUtil
                        .splitByChar(origionalMessage, '\u007F');
                for (int i = 0; i < list.size(); i++) {

                    final NotificationProtocol notification = NotificationService
                            .parseMessage((String) list.get(i));
                    if (log.isLevelEnabled(2)) {
                        log.debug(
                                "NotificationPollerTask",
                                "Origional Message is : "
                                + list.get(i));
                        log.debug("NotificationPollerTask",
                                "Notification is : " + notification);
                    }
                    notService.matches(notification);
                }

            }

        } catch (final Exception e) {
            log
            .errorWithThrowable(
                    "NotificationPollerTask",
                    "Got the invalid response from server for Notification Poller",
            e);
        }

    }

}
