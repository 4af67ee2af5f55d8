/*
 * Builds a read-only page of diagnostic text each time createView runs. It gathers version,
 * device, user, bridge and queue figures, plus one line for each registered service, into a single
 * string. That string is shown in a scrolling text view under a page header. The text is a
 * snapshot taken when the view is built and is not refreshed while the page stays open.
 */
package app.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.activation.ActivationInfo;
import app.activation.ActivationUser;
import app.comm.CommunicationService;
import app.config.AppConfig;
import app.di.Service;
import app.di.ServiceManager;
import app.resources.TextResources;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;

/**
 * Options > Advanced > Debug: what support asks for (version, activation, user, bridge URL,
 * queues and the state of each service).
 */
public class DebugScreen extends BaseViewController {

    public DebugScreen() {
        super("DebugScreen");
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new PageHeader(context, TextResources.getInstance().getText("debug.title"), true));

        // Both are used directly below, so an activated data store and a session user must exist
        // when the page opens.
        ActivationInfo info = ApplicationController.getInstance().getDataStore();
        ActivationUser user = ApplicationController.getInstance().getSession();
        StringBuilder text = new StringBuilder();
        text.append("Version: ").append(AppConfig.VERSION).append(" (").append(AppConfig.BUILD).append(")\n");
        text.append("Device id: ").append(info.getDeviceId()).append('\n');
        text.append("Serial: ").append(info.getSerialNumber()).append('\n');
        text.append("Phone: ").append(info.getPhoneNumber()).append('\n');
        text.append("User: ").append(user.getWorkId()).append(" / ").append(user.getPin()).append('\n');
        text.append("Bridge: ").append(CommunicationService.getBridgeUrl()).append('\n');
        // The two queue lines appear only when this service is present.
        CommunicationService comm = ServiceManager.getInstance().getGpsService();
        if (comm != null) {
            text.append("Message queue: ").append(comm.getMessageQueueSize()).append('\n');
            text.append("Media queue: ").append(comm.getMultimediaQueueSize()).append('\n');
        }
        // Lists every registered service in list order with the text from getStatusText, for
        // example "Name: Idle".
        for (int i = 0; i < ServiceManager.getInstance().getServices().size(); i++) {
            Service s = (Service) ServiceManager.getInstance().getServices().get(i);
            text.append(s.getName()).append(": ").append(s.getStatusText()).append('\n');
        }

        TextView body = new TextView(context);
        body.setText(text.toString());
        body.setTextColor(Color.BLACK);
        body.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        layout.addView(scroll);
        return new FooterLayout(context, layout, null, null, -2);
    }
}
