/*
 * Builds the detail page for one point of interest as plain Android views. createView stacks a
 * page header, a title block with the name and address, and a scrollable column of rows. The info,
 * address and contact rows each return early when their field is blank, so the column can end up
 * empty. Tapping the address row dispatches a navigation request to the point's coordinates.
 * Tapping the contact row places a call to its phone number. Each added row is followed by a
 * one-pixel separator, and every view that a RelativeLayout rule points at gets its id from
 * nextId.
 */
package app.fleet;

import app.util.StringUtil;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.di.ServiceManager;
import app.directions.NavigationRequest;
import app.location.Address;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

public class PoiInfoController extends BaseViewController {

    /**
     * The point shown. Every row builder reads it when the view is built, and the contact row's
     * click handler reads it again when tapped.
     */
    private PointOfInterest poi;

    public PoiInfoController(PointOfInterest poi) {
        super("PoiInfoController");
        this.poi = poi;
    }

    /**
     * Adds a clickable row with a marker icon on the left, an action image on the right and a
     * title/value text block between them, then a separator. Nothing is added, not even the
     * separator, when the address is blank.
     */
    private void addAddressRow(final Context ctx, ViewGroup viewGroup) {

        if (StringUtil.isBlank(poi.getAddress()))
            return;

        // Only the street and the coordinates come from the point. The other address fields are
        // set to empty strings rather than left unset.
        Address incidentLocation = new Address();
        incidentLocation.setObject("STREET", poi.getAddress());
        incidentLocation.setObject("SUITE", "");
        incidentLocation.setObject("STATE", "");
        incidentLocation.setObject("ZIP", "");
        incidentLocation.setObject("CITY", "");
        incidentLocation.setObject("COUNTRY", "");
        incidentLocation.setDouble("LATITUDE", poi.getLatitude());
        incidentLocation.setDouble("LONGITUDE", poi.getLongitude());

        // The request is built once per view build and captured by the click listener below. A
        // later change to the point does not reach a row that already exists.
        final NavigationRequest request = new NavigationRequest(poi.getName(), incidentLocation);

        RelativeLayout rowLayout = new RelativeLayout(ctx);
        // The ids matter because the text block's RIGHT_OF and LEFT_OF rules look up the icon and
        // action image by id, and a view with no id set cannot be targeted by those rules.
        rowLayout.setId(nextId());
        rowLayout.setFocusable(true);
        rowLayout.setClickable(true);
        rowLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        rowLayout.setPadding(0, Dimens.rowTopPadding, 0, 0);
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap dispatches the same request object through the data service's selected
                // handler.
                ServiceManager.getInstance().getDataService().selectHandler().dispatch(request);
            }
        });

        // icon image
        ImageView ivRowImage = new ImageView(ctx);
        ivRowImage.setId(nextId());
        ivRowImage.setPadding(Dimens.edgePadding, Dimens.innerPadding, Dimens.smallPadding, Dimens.innerPadding);
        ivRowImage.setImageResource(R.drawable.jobs_marker);
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rowLayout.addView(ivRowImage, ivParams);

        // action image
        ImageView ivActionImage = new ImageView(ctx);
        ivActionImage.setId(nextId());
        ivActionImage.setPadding(Dimens.smallPadding, Dimens.innerPadding, Dimens.edgePadding, Dimens.innerPadding);
        ivActionImage.setImageResource(R.drawable.jobs_fire_action);
        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // With ALIGN_PARENT_RIGHT and CENTER_VERTICAL, the action image sits at the right edge,
        // centred on the row's height however many lines the text block wraps to.
        actionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rowLayout.addView(ivActionImage, actionParams);

        LinearLayout innerLayout = new LinearLayout(ctx);
        innerLayout.setId(nextId());
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(Dimens.innerPadding, Dimens.innerPadding, Dimens.innerPadding, Dimens.edgePadding);

        TextView tvTitle = new TextView(ctx);

        String text = TextResources.getInstance().getText("poi.info.address");
        tvTitle.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvTitle, "poiinfo.item.title");
        tvTitle.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.title"));
        innerLayout.addView(tvTitle);

        TextView tvText = new TextView(ctx);
        text = poi.getAddress();
        tvText.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvText, "poiinfo.item.text");
        tvText.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.text"));
        innerLayout.addView(tvText);

        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Anchoring on both sides keeps a long address between the two images instead of running
        // under the action image.
        innerParams.addRule(RelativeLayout.RIGHT_OF, ivRowImage.getId());
        innerParams.addRule(RelativeLayout.LEFT_OF, ivActionImage.getId());

        rowLayout.addView(innerLayout, innerParams);

        viewGroup.addView(rowLayout);
        // The separator goes into the same parent right after the row, so rows and separators
        // alternate.
        addSeparator(ctx, viewGroup);
    }

    /**
     * Builds the same row layout as the address row, with a contact icon, and it is skipped
     * entirely when the phone is blank.
     */
    private void addContactRow(final Context ctx, ViewGroup viewGroup) {

        if (StringUtil.isBlank(poi.getPhone()))
            return;

        RelativeLayout rowLayout = new RelativeLayout(ctx);
        rowLayout.setId(nextId());
        rowLayout.setFocusable(true);
        rowLayout.setClickable(true);
        rowLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        rowLayout.setPadding(0, Dimens.rowTopPadding, 0, 0);
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read from the point at tap time, not captured when the row is
                // built.
                ServiceManager.getInstance().getStateProvider().placeCall(poi.getPhone(), true);
            }
        });

        // icon image
        ImageView ivRowImage = new ImageView(ctx);
        ivRowImage.setId(nextId());
        ivRowImage.setPadding(Dimens.edgePadding, Dimens.innerPadding, Dimens.smallPadding, Dimens.innerPadding);
        ivRowImage.setImageResource(R.drawable.jobs_contact);

        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rowLayout.addView(ivRowImage, ivParams);

        // action image
        ImageView ivActionImage = new ImageView(ctx);
        ivActionImage.setId(nextId());
        ivActionImage.setPadding(Dimens.smallPadding, Dimens.innerPadding, Dimens.edgePadding, Dimens.innerPadding);
        ivActionImage.setImageResource(R.drawable.jobs_fire_action);
        // CENTER scale type shows the action image at its own size without scaling, which the
        // address row does not set.
        ivActionImage.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rowLayout.addView(ivActionImage, actionParams);

        LinearLayout innerLayout = new LinearLayout(ctx);
        innerLayout.setId(nextId());
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(Dimens.innerPadding, Dimens.innerPadding, Dimens.innerPadding, Dimens.edgePadding);

        TextView tvTitle = new TextView(ctx);

        String text = TextResources.getInstance().getText("poi.info.contact");

        tvTitle.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvTitle, "poiinfo.item.title");
        tvTitle.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.title"));
        innerLayout.addView(tvTitle);

        TextView tvText = new TextView(ctx);
        text = poi.getPhone();
        tvText.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvText, "poiinfo.item.text");
        tvText.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.text"));
        innerLayout.addView(tvText);

        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        innerParams.addRule(RelativeLayout.RIGHT_OF, ivRowImage.getId());
        innerParams.addRule(RelativeLayout.LEFT_OF, ivActionImage.getId());

        rowLayout.addView(innerLayout, innerParams);

        viewGroup.addView(rowLayout);
        addSeparator(ctx, viewGroup);
    }

    /**
     * Adds a non-clickable block with the point's name and address that lies outside the scroll
     * view. It is always added, even when the address is blank.
     */
    private void addTitleRow(final Context ctx, ViewGroup viewGroup) {

        LinearLayout layout = new LinearLayout(ctx);
        layout.setId(nextId());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.jobs_description_background);

        TextView tvDescription = new TextView(ctx);
        tvDescription.setPadding(Dimens.innerPadding, Dimens.verticalPadding, Dimens.innerPadding, 0);
        AndroidFontManager.getInstance().applyToTextView(tvDescription, "page.title");
        tvDescription.setTextColor(AndroidColorManager.getInstance().getColor("page.title"));
        tvDescription.setText(poi.getName());

        // The name is kept to one line and cut with an ellipsis at the end.
        tvDescription.setMaxLines(1);
        tvDescription.setSingleLine();
        tvDescription.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(tvDescription, layoutParams);
        // reports itself as focused so the marquee keeps running
        tvDescription = new TextView(ctx) {

            @Override
            public boolean isFocused() {
                return true;
            }

            // Losing window focus is not passed on to TextView, so it never sees the loss and the
            // address marquee keeps scrolling when the window loses focus.
            @Override
            public void onWindowFocusChanged(boolean b) {
                if (b) {
                    super.onWindowFocusChanged(b);
                }
            }

            @Override
            public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                // Only gaining view focus reaches TextView, for the same reason as the
                // window-focus override above.
                if (focused) {
                    super.onFocusChanged(focused, direction, previouslyFocusedRect);
                }
            }
        };
        tvDescription.setPadding(Dimens.innerPadding, 0, Dimens.innerPadding, Dimens.verticalPadding);
        AndroidFontManager.getInstance().applyToTextView(tvDescription, "page.subtitle");
        tvDescription.setTextColor(AndroidColorManager.getInstance().getColor("page.subtitle"));
        // A long address scrolls horizontally, because MARQUEE ellipsizing combined with isFocused
        // always returning true keeps the scroll active.
        tvDescription.setText(poi.getAddress());
        tvDescription.setMaxLines(1);
        tvDescription.setSingleLine();
        tvDescription.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The same WRAP_CONTENT params object is passed for both text views.
        layout.addView(tvDescription, layoutParams);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The block fills the page width, so its background spans the full row even when the texts
        // are short.
        viewGroup.addView(layout, layoutParams2);
    }

    /**
     * Builds an info row with an icon and a title/value text block. It has no action image, and
     * nothing is added when the info is blank.
     */
    private void addInfoRow(final Context ctx, ViewGroup viewGroup) {

        if (StringUtil.isBlank(poi.getInfo()))
            return;

        RelativeLayout rowLayout = new RelativeLayout(ctx);
        rowLayout.setId(nextId());
        rowLayout.setFocusable(true);
        rowLayout.setClickable(true);
        rowLayout.setBackgroundResource(android.R.drawable.list_selector_background);
        // Unlike the address and contact rows, no click listener is set here, so the selector
        // background only shows focus and press.
        rowLayout.setPadding(0, Dimens.rowTopPadding, 0, 0);

        // icon image
        ImageView ivRowImage = new ImageView(ctx);
        ivRowImage.setId(nextId());
        ivRowImage.setPadding(Dimens.edgePadding, Dimens.innerPadding, Dimens.smallPadding, Dimens.innerPadding);
        ivRowImage.setImageResource(R.drawable.poi_info);
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rowLayout.addView(ivRowImage, ivParams);

        LinearLayout innerLayout = new LinearLayout(ctx);
        innerLayout.setId(nextId());
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setPadding(Dimens.innerPadding, Dimens.innerPadding, Dimens.innerPadding, Dimens.edgePadding);

        TextView tvTitle = new TextView(ctx);

        String text = TextResources.getInstance().getText("poi.list.info");
        tvTitle.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvTitle, "poiinfo.item.title");
        tvTitle.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.title"));
        innerLayout.addView(tvTitle);

        TextView tvText = new TextView(ctx);
        text = poi.getInfo();
        tvText.setText(text);
        AndroidFontManager.getInstance().applyToTextView(tvText, "poiinfo.item.text");
        tvText.setTextColor(AndroidColorManager.getInstance().getColor("poiinfo.item.text"));
        innerLayout.addView(tvText);


        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // With only a RIGHT_OF rule, the text block starts after the icon and is bounded on the
        // right by the row itself.
        innerParams.addRule(RelativeLayout.RIGHT_OF, ivRowImage.getId());

        rowLayout.addView(innerLayout, innerParams);

        viewGroup.addView(rowLayout);
        addSeparator(ctx, viewGroup);

    }

    /**
     * Adds a full-width line one pixel high. The LinearLayout params assume a LinearLayout parent,
     * which createView's column is.
     */
    private void addSeparator(final Context ctx, ViewGroup viewGroup) {
        View separator = new View(ctx);
        separator.setBackgroundResource(R.drawable.seperator);
        separator.setPadding(0, Dimens.smallPadding, 0, Dimens.smallPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        viewGroup.addView(separator, layoutParams);
    }

    @Override
    public View createView(Context ctx) {

        // Root column: header, title block and scroll view, top to bottom.
        LinearLayout mainLayout = new LinearLayout(ctx);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("poi.list.info"));
        mainLayout.addView(header);

        // The title block is added straight to the root, so it stays in place while the rows below
        // scroll.
        addTitleRow(ctx, mainLayout);

        // Info, address and contact rows are collected in this column, which is the scroll view's
        // only child, as ScrollView allows just one.
        LinearLayout emptyLayout = new LinearLayout(ctx);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT));

        // The rows appear in call order: info, address, contact. Each appears only if its field is
        // not blank.
        addInfoRow(ctx, emptyLayout);

        addAddressRow(ctx, emptyLayout);

        addContactRow(ctx, emptyLayout);

		ScrollView scrollView = new ScrollView(ctx);
		scrollView.addView(emptyLayout);

		// FILL_PARENT is the older name of MATCH_PARENT, so the scroll view takes all height left
		// below the header and title block.
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mainLayout.addView(scrollView, scrollViewParams);
		
        return mainLayout;
    }

}
