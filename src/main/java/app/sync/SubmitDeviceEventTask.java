/*
 * Uploads one device event with its id and time in an MDM2041 request. canSubmit decides whether
 * the event is queued at all. When GPS stitching is enabled, a GpsStitchData record is attached
 * and its last valid fix is sent with the event. The persisted form holds the event id, the date
 * as compact GMT text and the record's id, or -1 when there is none, and the record is looked up
 * again by that id on restore.
 */
package app.sync;

import app.comm.DispatchMessage;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.gps.GpsUploadTask;
import xml.MessageWriter;
import app.timecard.TimecardActionManager;
import app.util.DateUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SubmitDeviceEventTask extends PersistableCommTask {

    private int eventId;
    
    /**
     * Private, so new events are only built through submit, after canSubmit passes.
     */
    private SubmitDeviceEventTask(int eventId, Date gpsLogDate) {
        super("Submitting Device Event", "MDM2041", "MDM2042", gpsLogDate);
        this.eventId = eventId;
        if (ServiceManager.getInstance().getGpsPollingService().isStitchingEnabled()) {
            dbRecord = new GpsStitchData(false, gpsLogDate);
        }
    }
    public SubmitDeviceEventTask(DispatchMessage message) {
        super("Submitting Device Event", "MDM2041", "MDM2042", message);
    }
    
    /**
     * Requires an activated device, a logged-in session and a EULA. Then either a timecard action
     * must be allowed or "off.duty.gps" must be set (default true). Finally the device must be
     * within an operation, or the last user action must be under "active.duration" hours old
     * (default 12). For example, 12 × 3600000 gives 43,200,000 ms, so an action 13 hours ago
     * fails. Any exception yields false.
     */
    private static boolean canSubmit() {
        try {
            if (ApplicationController.getInstance().getDataStore().isActivated() 
                    && ApplicationController.getInstance().getSession().isLoggedIn()
                    && ApplicationController.getInstance().hasEula()) {
                if (TimecardActionManager.getInstance().canPerformAction() ||
                        UserSettings.getBoolean("off.duty.gps", true)) {
                    return TimecardActionManager.getInstance().isWithinOperation() ||
                        (System.currentTimeMillis() - ServiceManager.getInstance().getGpsService().getLastUserActionTime()) 
                        < (UserSettings.getInt("active.duration", 12) * 3600000L);
                }
            }
        } catch (Exception e) {
            // any failure means the event is not submitted
        }
        return false;
    }

    public static void submit(int eventId, Date gpsLogDate) {
        if (canSubmit()) {
            ServiceManager.getInstance().getGpsService().queueTask(new SubmitDeviceEventTask(eventId, gpsLogDate));
        }
    }
    
    @Override
    protected void readFields(DataInputStream in, int version) throws IOException {
        eventId = in.readInt();
        date = DateUtil.parseDate(in.readUTF());
        
        long dbRecordId = in.readLong();
        // -1 is the marker writeFields uses when there is no stitch record.
        if (dbRecordId != -1) {
            dbRecord = (GpsStitchData) ServiceManager.getInstance().getPollingService().findByKeyPaged(GpsStitchData.descriptor, new Long(dbRecordId), version);
        }
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(eventId);
        out.writeUTF(DateUtil.formatCompactGmt(date));
        out.writeLong(dbRecord != null ? dbRecord.getId() : -1);
    }

    @Override
    protected void writeBody(OutputStream os) throws IOException {
        MessageWriter mw = buildTimedRequest();
        MessageWriter w = new MessageWriter("DE");
        w.addInt("EID", eventId);
        w.addAttribute("DTM", DateUtil.formatCompactGmt(date));
        // The GPS child is added only when both the record and its last valid fix exist.
        if (dbRecord != null && dbRecord.getLastValidGps() != null) {
            w.addChild(GpsUploadTask.buildGps(dbRecord.getLastValidGps()));
        }
        mw.addChild(w);
        
        // The status child is added unless "device.upload.additional.info" is set to false; it
        // defaults to true.
        if (UserSettings.getBoolean("device.upload.additional.info", true)) {
            mw.addChild(buildStatusRequest());
        }
        
        mw.write(os);
    }
    
    @Override
    public void readBody(InputStream is) throws IOException {
        // The response is parsed only to check it; nothing is read from it.
        parseResponse(is);
        super.readBody(is);
    }
}
