/*
 * Builds a fixed-height page title strip: a gradient background wrapper holding a single-line
 * title on the left and, when showTime is true, the current date on the right. Colours and fonts
 * are looked up by key from the colour and font managers, and setTitle later changes only the
 * title text.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.util.DateUtil;

import java.util.Date;

public class PageHeader extends RelativeLayout
{
	/**
	 * Height in density-independent pixels. The constructor multiplies it by the display density,
	 * so 25 becomes 50 pixels at density 2.0.
	 */
	final int height = 25;

    TextView dateView;
	TextView titleView;

	/**
	 * The two-argument form always shows the date.
	 */
	public PageHeader(Context context, String title) { this(context, title, true); }

	public PageHeader(Context context, String title, boolean showTime)
	{

		super(context);

		final float scale = (float)context.getResources().getDisplayMetrics().density;

		RelativeLayout headerWrapper = new RelativeLayout(context);

		GradientDrawable backdrop = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						AndroidColorManager.getInstance().getColor("viewheader.gradient_0"),
						AndroidColorManager.getInstance().getColor("viewheader.gradient_1")});

		headerWrapper.setBackgroundDrawable(backdrop);

		LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, (int) (height * scale));

		// The wrapper takes the full width and the scaled height, and both text views are laid out
		// inside it.
		addView(headerWrapper, padding);

		// The date view is created only when showTime is true. Otherwise dateView stays null,
		// which is why the title's LEFT_OF rule below sits under the same check.
		if(showTime)
		{
			this.dateView = new TextView(context);
			dateView.setId(1);
			dateView.setTextColor(AndroidColorManager.getInstance().getColor("page.header.date"));
			AndroidFontManager.getInstance().applyToTextView(dateView, "page.header.date");
			dateView.setShadowLayer(4.0f, 0.0f, 0.0f, AndroidColorManager.getInstance().getColor("default.shadow"));
			dateView.setPadding(0, 1, 5, 1);
			// The date is formatted once at construction and is not refreshed afterwards.
			dateView.setText(DateUtil.formatDate(new Date()));
			RelativeLayout.LayoutParams dateViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			dateViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			dateViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			headerWrapper.addView(dateView, dateViewParams);
		}

		this.titleView = new TextView(context);
		titleView.setId(2);
		titleView.setTextColor(AndroidColorManager.getInstance().getColor("page.header.text"));
		AndroidFontManager.getInstance().applyToTextView(titleView,"page.header.text");
		titleView.setShadowLayer(4.0f, 0.0f, 0.0f,
						AndroidColorManager.getInstance().getColor("default.shadow"));
		titleView.setPadding(5, 1, 0, 1);
		titleView.setText(title);
		// One line with an end ellipsis keeps a long title from wrapping inside the fixed height.
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// With a date present, the title also ends left of it, so a long title is ellipsized
		// before it reaches the date instead of overlapping it.
		if(showTime) {titleViewParams.addRule(RelativeLayout.LEFT_OF, dateView.getId()); }
		headerWrapper.addView(titleView, titleViewParams);
	}

	public void setTitle(String title)
    {
        if(titleView!=null)
        {
            titleView.setText(title);
        }
    }
}
