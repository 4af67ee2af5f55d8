/*
 * RelativeLayout that stacks the content view above an optional status bar, which sits above an
 * optional footer pinned to the bottom. Each given view is detached from any previous parent
 * before it is added. Fixed ids 5003 and 5005 let the ABOVE rules refer to the footer and status
 * bar. The status bar is added only when a footer is also given.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brasatix.ffm.R;

public class FooterLayout extends RelativeLayout
{
	public FooterLayout(Context context)
	{
		super(context);
		setBackgroundResource(R.drawable.background_no_watermark);
	}

	public FooterLayout(Context context, View contentView)
	{
		this(context, contentView, null);
	}

	public FooterLayout(Context context, View contentView, View footerView)
	{
		// -2 selects the default watermark-free background.
		this(context, contentView, footerView, null, -2);
	}

	public FooterLayout(Context context, View contentView, View footerView, View statusBarView, int backgroundResourceId)
	{
		super(context);
		// -2 and -3 give the default background and positive ids are used as given; 0 or other
		// negatives leave no background set.
		if(backgroundResourceId == -2 || backgroundResourceId == -3) {
			setBackgroundResource(R.drawable.background_no_watermark);
		} else {
			if(backgroundResourceId > 0) {
				setBackgroundResource(backgroundResourceId);
			}
		}

		if(footerView != null)
		{
			// A view with a parent cannot be added again, as addView would throw, so it is removed
			// from its old parent first.
			ViewGroup parent = (ViewGroup)footerView.getParent();

			if(parent != null)
			{
				parent.removeView(footerView);
			}

			footerView.setId(5003);

			RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			addView(footerView, footerParams);
		}

		if(statusBarView != null)
		{
			ViewGroup parent = (ViewGroup)statusBarView.getParent();

			if(parent != null)
			{
				parent.removeView(statusBarView);
			}

			statusBarView.setId(5005);

			RelativeLayout.LayoutParams statusBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Without a footer the status bar is never added.
			if(footerView != null)
			{
				statusBarLayoutParams.addRule(RelativeLayout.ABOVE, footerView.getId());

				addView(statusBarView, statusBarLayoutParams);
			}
		}

		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// Content fills what is left above the lowest added bar, or the whole layout when there is
		// no footer.
		if(footerView != null)
		{
			if(statusBarView != null)
			{
				contentParams.addRule(RelativeLayout.ABOVE, statusBarView.getId());
			}
			else
			{
				contentParams.addRule(RelativeLayout.ABOVE, footerView.getId());
			}
		}

		addView(contentView, contentParams);
	}
}
