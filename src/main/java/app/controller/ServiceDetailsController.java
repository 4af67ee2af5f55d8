/*
 * Shows one Service's details: its name, whether it is active, its status, its class name and its
 * status message, each as a label row and a value row. A menu bar offers actions that depend on
 * the current status. Tapping start, stop, wake-up or refresh acts on the service and then asks
 * the page navigator to refresh, while taps on unknown IDs are ignored.
 */
package app.controller;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import java.util.ArrayList;

import app.di.Service;
import app.di.ThreadedService;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

public class ServiceDetailsController extends BaseViewController implements View.OnClickListener {
    /**
     * Package-private and assigned once, in the constructor; every row and action reads status
     * from it at the moment it is built.
     */
    Service service;

    /**
     * Button IDs are filled in by buildActions and compared against view IDs in onClick, so they
     * are only meaningful after a view has been built.
     */
    private int stopButtonId;
    private int startButtonId;
    private int wakeupButtonId;
    private int refreshButtonId;

    public ServiceDetailsController(Service service) {
        super("ServiceDetailsController");
        this.service = service;
    }

    private void addDetailRow(Context context, ViewGroup parent, CharSequence item, CharSequence value) {
        // A null label or a null value is skipped on its own, so a row may show just one of the
        // two lines. Label rows get top padding and value rows bottom padding, which groups each
        // pair.
        if (item != null) {
            TextView selectionItem1 = new TextView(context);
            selectionItem1.setText(item);
            AndroidFontManager.getInstance().applyToTextView(selectionItem1, "service.details.text");
            selectionItem1.setPadding(Dimens.sidePadding, Dimens.verticalPadding, Dimens.sidePadding, 0);
            parent.addView(selectionItem1);
        }

        if (value != null) {
            TextView selectionItem2 = new TextView(context);
            selectionItem2.setText(value);
            AndroidFontManager.getInstance().applyToTextView(selectionItem2, "service.details.desc");

            selectionItem2.setPadding(Dimens.sidePadding, 0, Dimens.sidePadding, Dimens.verticalPadding);
            // The transformation hides carriage-return characters in the value text, for example
            // in a status message.
            selectionItem2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            parent.addView(selectionItem2);
        }
    }

    private ArrayList<TabItem> buildActions() {
        ArrayList<TabItem> result = new ArrayList<>();
        // New IDs are taken on every build, so onClick always matches the buttons of the latest
        // view.
        startButtonId = nextId();
        stopButtonId = nextId();
        wakeupButtonId = nextId();
        refreshButtonId = nextId();

        // status 0 is stopped, 2 is idle
        if (this.service.getStatus() == 0) {
            result.add(new TabItem(0, startButtonId, "service.start", R.drawable.menu_job_case));
        }
        if (this.service.getStatus() != 0) {
            result.add(new TabItem(0, stopButtonId, "service.stop", R.drawable.menu_job_case));
        }
        if (this.service.getStatus() == 2 && this.service instanceof ThreadedService) {
            result.add(new TabItem(0, wakeupButtonId, "service.wakeup", R.drawable.menu_job_case));
        }
        result.add(new TabItem(0, refreshButtonId, "service.refresh", R.drawable.menu_job_case));

        return result;
    }

    private String statusText(int status) {
        String result = "";
        // Status codes other than 3, 2 or 0 produce an empty string, so the status row then shows
        // a blank value.
        switch (status) {
            case 3:
                result = "Working";
                break;
            case 2:
                result = "Idle";
                break;
            case 0:
                result = "Stopped";
                break;
        }

        return result;
    }

    @Override
    public View createView(Context context) {
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        PageHeader pageHeader = new PageHeader(context, this.service.getName());
        rootLayout.addView(pageHeader);
        addDetailRow(context, rootLayout, TextResources.getInstance().getText("service.name"), this.service.getName());
        // The active flag is shown as the localized yes or no text, not as a boolean.
        addDetailRow(context, rootLayout, TextResources.getInstance().getText("service.running"), this.service.isActive() ? TextResources.getInstance().getText("confirm.yes") : TextResources.getInstance().getText("confirm.no"));
        addDetailRow(context, rootLayout, TextResources.getInstance().getText("service.status"), statusText(this.service.getStatus()) + "");
        addDetailRow(context, rootLayout, TextResources.getInstance().getText("service.class"), this.service.getClass().getName());
        addDetailRow(context, rootLayout, TextResources.getInstance().getText("service.message"), this.service.getStatusMessage());
        MenuBar actionBar = new MenuBar(context, buildActions(), this);
        FooterLayout footerView = new FooterLayout(context, rootLayout, actionBar);
        return footerView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == startButtonId) {
            this.service.start();

        } else if (view.getId() == stopButtonId) {
            this.service.stop();
        } else if (view.getId() == wakeupButtonId) {
            // The instanceof check keeps the cast valid, although the wake-up button is only built
            // for ThreadedService.
            if (this.service instanceof ThreadedService)
                ((ThreadedService) this.service).wakeUp();
        } else if (view.getId() != refreshButtonId) {
            // Any ID other than the four action buttons returns without refreshing; the refresh
            // button itself falls through to the refresh with no other action.
            return;
        }

        PageNavigator.getInstance().refresh();
    }
}
