/*
 * Builds a read-only diagnostics page as a list of text lines, each a localized label followed by
 * a live value. The sources are the session, device data store, configuration constants, stored
 * user settings, the network, GPS and polling services, and the local clock. All values are read
 * once inside createView, so the page shows a snapshot taken when the view is built. Lines are
 * appended in display order. Some lines appear only under conditions: FCM availability, the
 * in-vehicle pairing setting, a successful IP lookup and the state of the last GPS fix.
 * SummaryAdapter renders each string as a multi-line TextView.
 */
package app.controller;

import app.collect.SortableList;
import app.util.DateUtil;
import app.util.Logger;
import app.util.UserSettings;
import app.resources.TextResources;
import app.resources.AndroidFontManager;
import app.gps.GpsFix;
import app.comm.CommunicationService;
import app.comm.DispatchMessage;
import app.di.ServiceManager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.config.AppConfig;

public class SummaryController extends BaseViewController {

    SummaryController.SummaryAdapter adapter;

    private static final Logger log = Logger.getLogger("UIInfo");

    public SummaryController() {
        super("SummaryController");
    }

    @Override
    public View createView(Context ctx) {
        LinearLayout summaryPanelLayout = new LinearLayout(ctx);
        summaryPanelLayout.setOrientation(LinearLayout.VERTICAL);

        PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("summary.title"), true);
        summaryPanelLayout.addView(header);

        // Captured once and used for the current date/time line near the end, so that line
        // reflects when the page was built.
        Date now = new Date();

        SortableList<String> data = new SortableList<String>();
        data.add(TextResources.getInstance().getText("summary.userid") + " " + ApplicationController.getInstance().getSession().getWorkId());
        data.add(TextResources.getInstance().getText("summary.deviceid") + " " + ApplicationController.getInstance().getDataStore().getDeviceId());
        data.add(TextResources.getInstance().getText("summary.companyid") + " " + ApplicationController.getInstance().getSession().getCompanyId());
        data.add(TextResources.getInstance().getText("summary.companyname") + " " + ApplicationController.getInstance().getSession().getCompanyName());
        data.add(TextResources.getInstance().getText("summary.user.prefname") + " " + ApplicationController.getInstance().getSession().getPreferredName());
        // The char ' ' joins first and last name into the string already being built, giving
        // "First Last".
        data.add(TextResources.getInstance().getText("summary.user.name") + " " + ApplicationController.getInstance().getSession().getFirstName() + ' ' + ApplicationController.getInstance().getSession().getLastName());
        data.add(TextResources.getInstance().getText("summary.versionno") + " " + AppConfig.VERSION);
        data.add(TextResources.getInstance().getText("summary.serverurl") + " " + CommunicationService.getBridgeUrl());
        data.add(TextResources.getInstance().getText("summary.devicetypeid") + " " + AppConfig.DEVICE_TYPE_ID);
        // The FCM status line is added only when the receiver reports it is available. An unset
        // status shows "Not Registered".
        if (FCMReceiver.isAvailable()) {
            data.add(TextResources.getInstance().getText("summary.fcm.status") + " " + UserSettings.getStringOrDefault(
                "device.gcm.status", "Not Registered"));
        }
        // The pairing line appears only when in-vehicle pairing is enabled. A stored license plate
        // means paired and shows the plate; a null plate shows the unpaired text.
        if (UserSettings.getBoolean("device.invehiclepairing", false)) {
            if (UserSettings.getString("emrm.pairedLicensePlateNumber") != null) {
                data.add(TextResources.getInstance().getText("summary.vehicle.pairing.title") + " " + TextResources.getInstance().getText("summary.vehicle.pairing.msg")
                    + " " + UserSettings.getString("emrm.pairedLicensePlateNumber"));
            } else {
                data.add(TextResources.getInstance().getText("summary.vehicle.pairing.title") + " "
                    + TextResources.getInstance().getText("summary.vehicle.unpaired"));
            }
        }

        // Any exception from the IP lookup drops that line and logs it, so a network-service
        // failure does not stop the rest of the page from being built.
        try {
            data.add(TextResources.getInstance().getText("summary.ipaddress") + " " + ServiceManager.getInstance().getNetworkService().getIpAddress());
        } catch (Exception e) {
            log.debug("SummaryController", "Unable to obtain ip address");
        }

        // GPS
        
        // GPS Polling Service
        data.add(TextResources.getInstance().getText("summary.gpsservicestatus") + " " + ServiceManager.getInstance().getGpsPollingService().getStatus());
    	data.add(TextResources.getInstance().getText("summary.gpspollrate") + " " + UserSettings
    			.getString("gps.collection.interval"));
    	data.add(TextResources.getInstance().getText("summary.gpsqueuesize") + " " + ServiceManager.getInstance().getPollingService().count(GpsFix.schema));

        // GPS Fix
        GpsFix gpsFix;
        // A null last fix shows "not available" for the time and skips all position lines.
        if (ServiceManager.getInstance().getGpsPollingService().getLastFix() == null) {
            data.add(TextResources.getInstance().getText("summary.lastgpsdatetime") + " " + TextResources.getInstance().getText("summary.na"));
        } else {
            // The fix is fetched again here, and the null check below covers the case where it
            // changes between the two calls. Date, time, latitude, longitude, direction and speed
            // are listed only when the fix holds a valid position; otherwise a single
            // "unavailable" line replaces them.
            gpsFix = ServiceManager.getInstance().getGpsPollingService().getLastFix();
            if (gpsFix != null && gpsFix.hasValidPosition()) {
                data.add(TextResources.getInstance().getText("summary.lastgpsdatetime") + " " + DateUtil.formatDate(gpsFix.getDate("TIME_STAMP")) + " " +
                    DateUtil.formatTime(gpsFix.getDate("TIME_STAMP")));
                data.add(TextResources.getInstance().getText("summary.latitude") + " " + gpsFix.getLatitude());
                data.add(TextResources.getInstance().getText("summary.longitude") + " " + gpsFix.getLongitude());
                data.add(TextResources.getInstance().getText("summary.direction") + " " + gpsFix.getDirection());
                data.add(TextResources.getInstance().getText("summary.speed") + " " + gpsFix.getSpeed());
            } else {
                data.add(TextResources.getInstance().getText("summary.currentgpsdataunavailable"));
            }
        }

        // The stored sync timestamp is parsed back into a Date so it is shown in the same date and
        // time format as the other lines. When the timestamp is missing, "not available" is shown
        // instead.
        String lastServerSyncTimeStamp = UserSettings.getString("lastSyncDatetime");
        String lastDateTime;
        if (lastServerSyncTimeStamp == null) {
            lastDateTime = TextResources.getInstance().getText("summary.na");
        } else {
            Date dt = DateUtil.parseDate(lastServerSyncTimeStamp);
        	lastDateTime = DateUtil.formatDate(dt) + " " + DateUtil.formatTime(dt);
        }
        data.add(TextResources.getInstance().getText("summary.lastserversyncdatetime") + " " + lastDateTime);
       	
        data.add(TextResources.getInstance().getText("summary.serverpollrate") + " " + UserSettings.getString("server.sync.interval"));
        data.add(TextResources.getInstance().getText("summary.httpqueuesize") + " " + ServiceManager.getInstance().getPollingService().count(DispatchMessage.descriptor));
        data.add(TextResources.getInstance().getText("summary.mediaqueuesize") + " " + ServiceManager.getInstance().getGpsService().getMultimediaQueueSize());

        // Local time and locale
        data.add(TextResources.getInstance().getText("summary.currentdatetime") + " " + DateUtil.formatDate(now) + " " + DateUtil.formatTime(now));
        // TimeZone.getRawOffset is in milliseconds and excludes daylight saving. For example,
        // UTC+2 shows "Offset: 7200000".
        data.add(TextResources.getInstance().getText("summary.calendartimezone") + " " + Calendar.getInstance().getTimeZone().getID() + " Offset: " + Calendar.getInstance()
            .getTimeZone().getRawOffset());

        adapter = new SummaryAdapter(ctx, data);
        ListView listView = new ListView(ctx);
        // No item click handler is set, so rows only display text.
        listView.setOnItemClickListener(null);
        listView.setAdapter(adapter);
        listView.setBackgroundResource(R.drawable.list_background);

        summaryPanelLayout.addView(listView);

        return new FooterLayout(ctx, summaryPanelLayout, null, null, -2);
    }

    /**
     * Adapter that turns each summary string into a padded, multi-line, vertically centered
     * TextView.
     */
    private class SummaryAdapter extends ArrayAdapter<String> {

        private SummaryAdapter(Context ctx, ArrayList<String> s) {
            super(ctx, android.R.layout.simple_list_item_1, s);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            TextView v;
            Context ctx = getContext();
            String temp = getItem(position);

            // Recycled rows are reused as they are. Styling is applied only when a new TextView is
            // created, while the text is set on every call, so a reused row shows its new item.
            if (view != null) {
                v = (TextView) view;
            } else {
                v = new TextView(ctx);
                v.setId(1);
                // The tag is set only at creation, so on a recycled row it still holds the first
                // item that row displayed.
                v.setTag(temp);

                int p = Dimens.textPadding;
                v.setPadding(p, p, p, p);
                AndroidFontManager.getInstance().applyToTextView(v, "summary.list.text");
                v.setSingleLine(false);
                v.setGravity(Gravity.CENTER_VERTICAL);
                if (NativeActivity.instance.hasTouchscreen()) {
                    // On touch devices the row is at least as tall as the list background
                    // drawable, matching the page's other list rows.
                    v.setMinimumHeight(ctx.getDrawable(R.drawable.list_background).getIntrinsicHeight());
                }
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // A null item leaves a recycled row's earlier text in place.
            if (temp != null) {
                v.setText(temp);
            }

            return v;
        }

    }

}
