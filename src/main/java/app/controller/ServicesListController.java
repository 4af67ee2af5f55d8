/*
 * Lists every service from ServiceManager in a scrolling list under a header. An inner
 * ArrayAdapter draws each row as one text view with the service name and a status icon. Tapping a
 * row pushes a ServiceDetailsController for that service.
 */
package app.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.ArrayList;

import app.collect.SortableList;
import app.di.Service;
import app.di.ServiceManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

public class ServicesListController extends BaseViewController
        implements AdapterView.OnItemClickListener {
    /**
     * The list is fetched once in the constructor and shared with the adapter, so services added
     * later are not picked up unless the controller is rebuilt.
     */
    SortableList services;
    ServiceListAdapter adapter;

    public ServicesListController() {
        super("ServicesListController");
        this.services = ServiceManager.getInstance().getServices();
    }

    @Override
    public View createView(Context context) {
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        PageHeader pageHeader = new PageHeader(context, TextResources.getInstance().getText("services.title"), true);
        rootLayout.addView(pageHeader);

        // A new adapter is made on each createView; onItemClick reads from the latest one, so
        // positions match the list currently shown.
        this.adapter = new ServiceListAdapter(context, this.services);


        ListView listView = new ListView(context);
        listView.setOnItemClickListener(this);
        listView.setAdapter(this.adapter);
        listView.setBackgroundResource(R.drawable.list_background);
        Drawable separator = context.getDrawable(R.drawable.row_separator);
        listView.setDivider(separator);
        rootLayout.addView(listView);

        return new FooterLayout(context, rootLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // The list position maps straight to the adapter item because the list view has no header
        // views.
        Service selectedService = (Service) this.adapter.getItem(position);
        PageNavigator.getInstance().push(new ServiceDetailsController(selectedService));
    }

    private class ServiceListAdapter extends ArrayAdapter<Service> {
        private ServiceListAdapter(Context context, ArrayList<Service> services) {
            // The stock layout ID only satisfies the ArrayAdapter constructor; getView below
            // builds its own text view instead of inflating it.
            super(context, android.R.layout.simple_list_item_1, services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();

            TextView selectionItem;
            // A recycled row is reused as it is, since every row view is a TextView created by
            // this adapter.
            if (convertView != null) {
                selectionItem = (TextView) convertView;
            } else {
                // This is because we are dynamically creating the view
                // when getView is called.
                selectionItem = new TextView(context);
                // Every new row gets ID 1, and the shown code does not use that ID anywhere.
                selectionItem.setId(1);
                selectionItem.setPadding(Dimens.sidePadding, Dimens.sidePadding,
                        Dimens.sidePadding, Dimens.sidePadding);
                AndroidFontManager.getInstance().
                        applyToTextView(selectionItem, "services.list.text");
                Drawable rowBackground = getContext().getDrawable(R.drawable.list_background);
                // Rows are at least as tall as the list background drawable's own height, so short
                // names still fill a full row.
                selectionItem.setMinimumHeight(rowBackground.getIntrinsicHeight());
                // Names are limited to two lines and cut with an ellipsis at the end.
                selectionItem.setMaxLines(2);
                selectionItem.setHorizontallyScrolling(true);
                selectionItem.setEllipsize(TextUtils.TruncateAt.END);
                selectionItem.setGravity(Gravity.CENTER_VERTICAL);
                selectionItem.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            Service item = (Service) getItem(position);
            // Status 3, 2 and 0 each get their own icon, and any other value falls back to the
            // settings icon, drawn to the left of the name.
            if (item != null) {
                selectionItem.setText(item.getName());
                int status = item.getStatus();
                int resId;
                switch (status) {
                    case 3:
                        resId = R.drawable.service_running;
                        break;
                    case 2:
                        resId = R.drawable.service_idle;
                        break;
                    case 0:
                        resId = R.drawable.service_stopped;
                        break;
                    default:
                        resId = R.drawable.setting_icon;
                        break;
                }
                selectionItem.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                selectionItem.setCompoundDrawablePadding(Dimens.sidePadding);
            }

            return selectionItem;
        }
    }
}
