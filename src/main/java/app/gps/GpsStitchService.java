package app.gps;

import app.comm.GpsStitchData;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.di.ThreadedService;
import app.util.Logger;
import app.util.UserSettings;
import persistence.Condition;
import persistence.PersistenceService;

import java.util.Date;

/**
 * This class waits for GPS data needed to stitch the GPS data associated with an event. Before processing the
 * pending stitch records it forces a GPS collection and waits until a fix arrives or the wait time runs out.
 * <p/>
 * The waiting thread is released in onFix.
 */
public class GpsStitchService extends ThreadedService implements GpsCollector.FixListener {
    private static final Logger log = Logger.getLogger("GPSInfo");
    // mutex to wakeup the thread
    private static final Object gpsLock = new Object();
    GpsFix lastGps; // last GPS fix known before forcing a new collection
    GpsFix futureGps; // GPS fix taken after time_wait was over
    GpsFix fallbackGps; // rejected GPS in place of futureGPS if GPS search gets timed out
    int restrictionCode;

    /**
     * Creates the stitch service with the given name.
     */
    public GpsStitchService(String name) {
        super(name);
    }

    private void processData(GpsStitchData gpsStitchData) {
        log.debug("GpsStitchService", "Start Data Process");
        boolean isLastGpsGood = false;
        boolean isFutureGpsGood = false;
        long lastGpsTimeDiff = -1;
        long futureGpsTimeDiff = -1;

        // Restriction code -4 is stored by onFix; when it is set no fix is attached, but the
        // record is still marked ready and saved below.
        if (restrictionCode != -4) { // GPS is not restricted
            if (lastGps != null) {
                lastGpsTimeDiff = gpsStitchData.getEventExecutionTime() - lastGps.getTimestamp();
                // The limit is read in seconds and turned into milliseconds. With the default of
                // 180, a last fix taken up to 179999 ms before the event is accepted. A fix
                // stamped after the event gives a negative difference, which also passes.
                isLastGpsGood = lastGpsTimeDiff < UserSettings.getInt("device.gps.max.stitch.time.past", 180) * 1000;
                log.debug("GpsStitchService", "Last GPS is not null...." + isLastGpsGood);
            }
            // A future fix equal to the last fix means no new fix arrived while waiting. It is
            // then not judged a second time as a future candidate.
            if (futureGps != null && !futureGps.equals(lastGps)) {
                futureGpsTimeDiff = futureGps.getTimestamp() - gpsStitchData.getEventExecutionTime();
                isFutureGpsGood = futureGpsTimeDiff < UserSettings.getInt("device.gps.max.stitch.time.future", 180) * 1000;
                log.debug("GpsStitchService", "Future GPS is not null " + isFutureGpsGood);
            }

            if (isLastGpsGood && isFutureGpsGood) {
                log.debug("GpsStitchService", "Both gps is good");
                // When both fixes are in range, the one closer in time to the event wins, and a
                // tie goes to the future fix.
                gpsStitchData.setEventGps(futureGpsTimeDiff <= lastGpsTimeDiff ? futureGps : lastGps);
                // onReset is called only when a fix was actually attached to the record.
                ServiceManager.getInstance().getGpsPollingService().onReset();
            } else if (isLastGpsGood) {
                log.debug("GpsStitchService", "Last GPS is good");
                gpsStitchData.setEventGps(lastGps);
                ServiceManager.getInstance().getGpsPollingService().onReset();
            } else if (isFutureGpsGood) {
                log.debug("GpsStitchService", "future GPS is good");
                gpsStitchData.setEventGps(futureGps);
                ServiceManager.getInstance().getGpsPollingService().onReset();
            } else {
                log.debug("GpsStitchService", "None of the GPS points is good");
                // No fix was close enough, so the record keeps the last known fix and the rejected
                // fix for reference. The event fix is left unset.
                gpsStitchData.setLastValidGps(lastGps);
                gpsStitchData.setApproxGps(fallbackGps);
            }
        } else { // restrictions are on, don't wait for the GPS...
            log.error("GpsStitchService", "GPS is restricted, no stitching will happen...");
        }

        // The record is marked ready even when no fix was found. This stops the same record from
        // being picked up again on the next pass.
        gpsStitchData.setReadyToSend(true);
        log.debug("GpsStitchService", "Update the GPS Stitch data");
        ServiceManager.getInstance().getPollingService().insertRecord(gpsStitchData);
        // A timestamp of 0 in this log entry marks a missing fix.
        Logger.logStitchPerformed(gpsStitchData.getEventExecutionTime(), gpsStitchData.getEventGps() == null ? 0 : gpsStitchData.getEventGps().getTimestamp(),
                gpsStitchData.getLastValidGps() == null ? 0 : gpsStitchData.getLastValidGps().getTimestamp(), gpsStitchData.getApproxGps() == null ? 0 : gpsStitchData.getApproxGps().getTimestamp());

        // stitch data is prepared, lets wake up GPS so that it can fetch current GPS point...
        if (ServiceManager.getInstance().getGpsService() != null && ServiceManager.getInstance().getGpsService().isActive()) {
            ServiceManager.getInstance().getGpsService().wakeUp();
        }
        log.debug("GpsStitchService", "End data Process");
    }

    @Override
    public void onFix(int responseCode, String reasonPhrase, boolean isCached) {
        this.restrictionCode = responseCode;
        // Only these response codes release the waiting thread. For any other code the waiter
        // sleeps until the wait timeout runs out, but the code is still recorded.
        if (responseCode == 0 || responseCode == -4 || responseCode == 1 || responseCode == 117) {
            // wake up users
            synchronized (gpsLock) { // get the object lock
                try {
                    log.info("GpsStitchService", "---- Notifying whoever is wating on mutex in stitch service------");
                    // notifyAll is called while holding gpsLock, so the monitor rule is met here.
                    gpsLock.notifyAll();
                } catch (java.lang.IllegalMonitorStateException e) {
                    log.debug("GpsStitchService", " no object has lock on this mutex....  ");
                }
            }
        }
    }

    @Override
    public void start() {
        // The listener is registered before the thread starts, so no fix notification is missed
        // during the first wait.
        ServiceManager.getInstance().getGpsPollingService().addListener(this);
        super.start();
    }

    @Override
    public void stop() {
        ServiceManager.getInstance().getGpsPollingService().removeListener(this);
        super.stop();
    }

    @Override
    public long getWaitTime() {
        // run every 15 minutes to cleanup and check
    	return 6000 * 150;
    }

    /**
     * Stitches GPS fixes to all stitch records that are not yet ready to send.
     */
    @Override
    protected void doWork() {
        log.debug("GpsStitchService", "Starting Work...");
        // The value is reset before each pass, so a restriction code left over from an earlier
        // pass does not carry into this one. -99 is not one of the codes onFix treats as a
        // release.
        this.restrictionCode = -99;
        PersistenceService ps = ServiceManager.getInstance().getPollingService();
        int cnt = ps.count(GpsStitchData.descriptor, new Condition("READY_TO_SEND", 1, Boolean.FALSE));
        if (cnt > 0) {
            log.debug("GpsStitchService", "No. of Items to be processed : " + cnt + "  Going to get GPS Points...");

            waitForGps();
            log.debug("GpsStitchService", "Gps points found..........");

            // The query is run only after the wait, so records added while waiting are included in
            // this pass.
            SortableList sl = ps.queryAll(GpsStitchData.descriptor, new Condition("READY_TO_SEND", 1, Boolean.FALSE));
            int count = 0;
            while (count < sl.size()) {
                log.debug("GpsStitchService", "Processing record : " + (count + 1) + " of " + sl.size());
                GpsStitchData gpsStitchData = (GpsStitchData) sl.get(count);
                // Codes -4 and 117 mean there is no point waiting for a newer fix, so the record
                // is processed with whatever fixes are already held.
                if (restrictionCode == -4 || restrictionCode == 117) {
                    log.debug("GpsStitchService", "GPS is restricted or consent is denied, don't wait for GPS process the data right away....");
                    // don't do anything just process the data
                } else if (futureGps == null || futureGps.equals(lastGps) || futureGps.getTimestamp() - gpsStitchData.getEventExecutionTime() >= 0) {
                    log.debug("GpsStitchService", "Starting GpsStitchService.processData");
                } else { // GPS fix is older than the event, so wait for a newer fix
                    log.debug("GpsStitchService", "---------->>>>>>>>>>> GPS data is older than the data, Going to get gps agagin <<<<<<<<<---------------------");
                    waitForGps();
                    log.debug("GpsStitchService", "------------->>>>>>>> GPS found again for stitching <<<<<<<--------------");
                }
                processData(gpsStitchData);
                count++;
            }
            // check again if any pending records to be processed, just to be on safer side
            if (ps.count(GpsStitchData.descriptor, new Condition("READY_TO_SEND", 1, Boolean.FALSE)) > 0) {
                log.debug("GpsStitchService", "There is more data in the queue that need to be processed.. Restart the work...");
                // This recursive call repeats the whole pass, including a new GPS wait, until no
                // unsent records remain.
                doWork();
            }
            log.debug("GpsStitchService", "END of Work...");
        } else {
            log.debug("GpsStitchService", "No pending items to be processed. Returning...");
        }
    }

    /**
     * A pending stitch record was dropped: a wait for GPS is released so the pass ends now.
     */
    public void flush() {
        synchronized (gpsLock) {
            gpsLock.notifyAll();
        }
    }

    public void waitForGps() {
        // The current fix is saved before forcing a collection, because the new fix replaces what
        // getLastFix returns.
        lastGps = ServiceManager.getInstance().getGpsPollingService().getLastFix(); // get last GPS fix before getting a new fix because new fix will come overwrite last fix...
        ServiceManager.getInstance().getGpsPollingService().forceGpsCollection();
        //wait for the gps
        // hold the execution until GPS data comes
        synchronized (gpsLock) {
            try {
                log.debug("GpsStitchService", "Going to wait for GPS. Wait time: " + UserSettings.getInt("device.gps.max.wait.time", 90) * 1000 + "  CurrentTime : " + new Date());
                // The setting is in seconds, so the default of 90 gives a 90000 ms timeout. The
                // wait ends early only when onFix calls notifyAll. If that call happens before
                // this wait starts, it is lost.
                gpsLock.wait(UserSettings.getInt("device.gps.max.wait.time", 90) * 1000); // 1.5 minute timeout by default
                log.debug("GpsStitchService", "Gps wait is over CurrentTime: " + new Date());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // gps request finished save latest gps info
        futureGps = ServiceManager.getInstance().getGpsPollingService().getLastFix();
        // The rejected fix is used as the approximate position when no accepted fix is close
        // enough to the event.
        fallbackGps = ServiceManager.getInstance().getGpsPollingService().getRejectedFix(); // this is the approx/cached value if GPS points are not getting
    }
}
