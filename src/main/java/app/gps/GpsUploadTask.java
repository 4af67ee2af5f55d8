/*
 * Uploads saved GPS fixes to the server in an MDM2014 message and deletes each batch once a reply
 * arrives. execute repeats the base CommTask exchange while GpsCollector.savedFixCount() is above
 * zero. writeBody stores the batch from getFixesForUpload in gpsPoints and writes one GPS element
 * per fix under GPSINFO. readBody reacts to the reply's FSS and FGPS flags, then deletes exactly
 * the fixes held in gpsPoints.
 */
package app.gps;

import app.collect.SortableList;
import app.di.ServiceManager;
import xml.MessageWriter;
import app.notifications.NotificationProtocol;
import app.notifications.NotificationService;
import app.sync.CommTask;
import app.util.DateUtil;
import app.util.Logger;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.Date;

public class GpsUploadTask extends CommTask {
    private static final Logger log = Logger.getLogger("NetworkIO");

    private SortableList gpsPoints; // Fixes in gps table that need to be uploaded

    public GpsUploadTask() {
        super("Uploading Gps", "MDM2014", "MDM18");
    }

    /**
     * Uses the tag GPS. buildNamedGps lets other messages reuse the same layout under a different
     * tag.
     */
    public static MessageWriter buildGps(GpsFix fix) {
        return buildNamedGps(fix, "GPS");
    }

    public static MessageWriter buildNamedGps(GpsFix fix, String tag) {
        MessageWriter section = new MessageWriter(tag);
        // The TIME_STAMP is written as compact GMT and the coordinates as doubles. CS, DIR, SPD
        // and A are integers, and DU is always the literal kmh.
        section.addAttribute("DTM", DateUtil.formatCompactGmt(fix.getDate("TIME_STAMP")));
        section.addDouble("CLAT", fix.getDouble("LATITUDE"));
        section.addDouble("CLON", fix.getDouble("LONGITUDE"));
        section.addInt("CS", fix.getInt("STATUS_CODE"));
        section.addInt("DIR", fix.getInt("DIRECTION"));
        section.addInt("SPD", fix.getInt("SPEED"));
        section.addAttribute("DU", "kmh");
        section.addInt("A", fix.getInt("HORIZONTAL_ACCURACY"));

        return section;
    }

    /**
     * Each round's readBody deletes its batch, which lowers savedFixCount and ends the loop. An
     * IOException from any round stops the loop and propagates.
     */
    @Override
    public void execute() throws IOException {
        //upload until we have caught up
        while (GpsCollector.savedFixCount() > 0)
            super.execute();
    }

    @Override
    public void writeBody(OutputStream os) throws IOException {
        log.info("GpsUploadTask", "Building GpsUploadTask");

        //get the GPS fixes to be uploaded
        gpsPoints = ServiceManager.getInstance().getGpsPollingService().getFixesForUpload();
        MessageWriter writer = new MessageWriter("MDM2014");

        // Header attributes: work id, device id, device model and the current time in compact GMT.
        writer.addInt("U", ApplicationController.getInstance().getSession().getWorkId());
        writer.addInt("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
        writer.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
        writer.addAttribute("DTM", DateUtil.formatCompactGmt(new Date()));
        writer.addAttribute("NEG", "1");
        MessageWriter section = new MessageWriter("GPSINFO");
        log.debug("GpsUploadTask", "marshal: marshalling " + gpsPoints.size() + " points");
        for (int pt = 0; pt < gpsPoints.size(); ++pt) {
            section.addChild(buildGps((GpsFix) gpsPoints.get(pt)));
        }
        writer.addChild(section);
        // The status request is added unless the setting is explicitly false, since the default is
        // true.
        if (UserSettings.getBoolean("device.upload.additional.info", true)) {
            writer.addChild(buildStatusRequest());
        }
        writer.write(os);
    }

    @Override
    protected void readBody(InputStream is) throws IOException {
        //Build the response message and extract all the values
        AbstractMap fields = parseResponse(is).getAttributes();
        // The FSS and FGPS flags each enqueue a notification with the payload sync or gps. If the
        // FSSNI or FGPSNI header parses to null, a version 1 protocol is created so the payload
        // can still be sent.
        if (isTrue((String) fields.get("FSS"))) {
            NotificationProtocol notificationProtocol = NotificationService.parseHeader((String) fields.get("FSSNI"));
            if (notificationProtocol == null) {
                notificationProtocol = new NotificationProtocol();
                notificationProtocol.setProtocolVersion(1);
            }
            notificationProtocol.setPayload("sync");

            // With no network service, the notification is dropped, but the fixes are still
            // deleted below.
            if (ServiceManager.getInstance().getNetworkService() != null) {
                ServiceManager.getInstance().getNetworkService().enqueue(notificationProtocol);
            }
        }

        if (isTrue((String) fields.get("FGPS"))) {
            NotificationProtocol notificationProtocol = NotificationService.parseHeader((String) fields.get("FGPSNI"));
            if (notificationProtocol == null) {
                notificationProtocol = new NotificationProtocol();
                notificationProtocol.setProtocolVersion(1);
            }
            notificationProtocol.setPayload("gps");

            if (ServiceManager.getInstance().getNetworkService() != null) {
                ServiceManager.getInstance().getNetworkService().enqueue(notificationProtocol);
            }
        }

        //mark all the GPS fixes that were uploaded as no longer needed
        for (int i = 0; i < gpsPoints.size(); ++i) {
            // Deletion comes last, so an exception earlier in readBody leaves the whole batch
            // stored for the next round.
            GpsFix fix = (GpsFix) gpsPoints.get(i);
            // The guard skips formatting the timestamp when level 2 logging is off.
            if (log.isLevelEnabled(2))
                log.debug("GpsUploadTask", "GpsUploadAck: deleting GPS fix, timestamp="
                        + DateUtil.formatLocalTimestamp(fix.getDate("TIME_STAMP")));

            ServiceManager.getInstance().getPollingService().delete(fix);
        }
    }
}
