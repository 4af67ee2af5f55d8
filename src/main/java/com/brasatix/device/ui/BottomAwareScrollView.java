package com.brasatix.device.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view extension that notifies listeners when it reaches the bottom.
 */
public class BottomAwareScrollView extends ScrollView
{

	OnBottomReachedListener bottomListener;

	public BottomAwareScrollView(Context context)
	{
		super(context);
	}

	/**
	 * @return Whether the scroll view is at the bottom.
	 */
	public boolean isAtBottom()
	{
		// Assumes at least one child. With none, getChildAt returns null and the next line throws.
		int count = getChildCount();
		View view = getChildAt(count - 1);
		// Zero only when the last child's bottom edge lines up exactly with the bottom of the
		// visible area. For example, a child bottom of 1200, a height of 800 and scrollY of 400
		// gives 0.
		int diff = (view.getBottom() - (getHeight() + getScrollY()));

		if (diff == 0)
		{ // if diff is zero, then the bottom has been reached
			return true;
		}

		return false;
	}

	public OnBottomReachedListener getOnBottomReachedListener()
	{
		return bottomListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY)
	{
		// Checked before super, and on every scroll change. The listener can fire more than once
		// while the view stays at the bottom.
		if (isAtBottom() && bottomListener != null)
		{
			bottomListener.onBottomReached();
		}

		super.onScrollChanged(x, y, oldX, oldY);
	}

	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener)
	{
		bottomListener = onBottomReachedListener;
	}

	public interface OnBottomReachedListener
	{
		void onBottomReached();
	}
}
