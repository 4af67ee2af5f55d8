/*
 * Provides a base screen that stacks an optional title, an optional header view, a content area
 * and a detail view inside a footer layout. The default content is a top pane, a two-button bar
 * and a bottom pane. Clicks on the bar are dispatched by the buttons' current labels to one of
 * three animations: both panes shown, top expanded or bottom expanded. Each animation resizes the
 * panes and the detail view over 300 ms and then relabels the buttons, so the labels carry the
 * state. The static savedHeight holds the detail view's height across collapses and is shared by
 * every instance.
 */
package com.brasatix.device.ui;

import android.animation.IntEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import app.di.ServiceManager;
import app.sync.SyncTask.ResultCallback;
import app.resources.TextResources;
import app.util.Logger;

import com.brasatix.ffm.R;

public abstract class SplitViewBase extends BaseViewController implements ResultCallback {

	protected static final Logger LOG = Logger.getLogger("UIInfo");
	/**
	 * Detail view height recorded by animateToMap; it stays 0 until then, and the other animations
	 * restore the detail view only when it is non-zero.
	 */
	public static int savedHeight = 0;

	public MenuBar mainView;

	public Button leftButton;

	public Button rightButton;

	public ImageButton leftIcon;

	public ImageButton rightIcon;

	public LinearLayout rootLayout;

	public LinearLayout contentLayout;

	public LinearLayout topPane;

	public LinearLayout buttonBar;

	public LinearLayout bottomPane;

	public boolean dirty = false;

	private final long animationDuration = 300;

	/**
	 * switchMode compares by string value, and the click handlers pass these constants.
	 */
	public final String MODE_SPLIT = "SPILT_VIEW";
	public final String MODE_EXPAND_TOP = "EXPAND_TOP_VIEW";
	public final String MODE_EXPAND_BOTTOM = "EXPAND_BOTTOM_VIEW";
	public final int SPLIT_COUNT = 3;
	public final int DEFAULT_STATE = 1;

	/**
	 * Runs the delayed relabelling; onBack clears and nulls it, so animations depend on it being
	 * set until then.
	 */
	private Handler handler = new Handler();

	private boolean hideTitle = false;

	/**
	 * When true, createView calls buildCustomLayout instead of creating the panes and the button
	 * bar, and those fields are left to the subclass.
	 */
	private boolean customLayout = false;

	public void setCustomLayout(boolean customLayout) {
		this.customLayout = customLayout;
	}

	private IntEvaluator evaluator = new IntEvaluator();

	abstract public View createHeaderView(Context ctx);

	abstract public String getTitle();

	abstract public MenuBar createDetailView();

	abstract public void buildCustomLayout();

	public abstract void configureTopPane();

	abstract public void onSplitChanged(boolean is2Split);

	public SplitViewBase(String name) {
		super(name);
	}

	public void setHideTitle(boolean hideTitle) {
		this.hideTitle = hideTitle;
	}

	public void switchMode(String mode) {

		// MODE_SPLIT runs animateToList, MODE_EXPAND_BOTTOM runs animateToSplit and
		// MODE_EXPAND_TOP runs animateToMap; any other string does nothing.
		switch (mode) {
		case MODE_SPLIT:
			animateToList();
			break;
		case MODE_EXPAND_BOTTOM:
			animateToSplit();
			break;
		case MODE_EXPAND_TOP:
			animateToMap();
			break;
		default:
			break;
		}
	}

	/*
	 * Subclasses need to implement the below methods
	 */

	public abstract View createBottomView();

	public abstract LinearLayout configurePane(LinearLayout topPane);

	private void handleLeftClick() {
		// The action follows the button's current label, which each animation rewrites, and any
		// other label ignores the click. For example, the initial "list" label leads to
		// animateToSplit, after which the label reads the split-view text and the next click leads
		// to animateToList.
		String mode = null;
		if (leftButton.getText().toString().equals(TextResources.getInstance().getText("button.split.view.text"))) {
			mode = MODE_SPLIT;
		} else if (leftButton.getText().toString().equals(TextResources.getInstance().getText("button.list.text"))) {
			mode = MODE_EXPAND_BOTTOM;
		} else
			return;
		switchMode(mode);
	}

	private void handleRightClick() {

		// The map label leads to animateToMap and the list label to animateToSplit; after
		// animateToMap this button reads the list label.
		String mode = null;

		if (rightButton.getText().toString().equals(TextResources.getInstance().getText("button.map.text"))) {
			mode = MODE_EXPAND_TOP;
		} else if (rightButton.getText().toString().equals(TextResources.getInstance().getText("button.list.text"))) {
			mode = MODE_EXPAND_BOTTOM;
		} else
			return;

		switchMode(mode);
	}

	protected void setDetailVisible(boolean visible) {
		if (mainView != null) {
			mainView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	static IntEvaluator getEvaluator(SplitViewBase split) {
		return split.evaluator;
	}

	static void dispatchLeftClick(SplitViewBase split) {
		split.handleLeftClick();
	}

	static void dispatchRightClick(SplitViewBase split) {
		split.handleRightClick();
	}

	public boolean canExpand() {
		return true;
	}

	public void animateToSplit() {

		int from, to;

		// A measured height of 0 means the detail view is collapsed. The bottom target then leaves
		// room to restore savedHeight: with content 1000, bar 85 and savedHeight 200 it is 715,
		// and otherwise 915.
		if (mainView.getMeasuredHeight() == 0) {
			from = contentLayout.getMeasuredHeight() - buttonBar.getMeasuredHeight();
			to = savedHeight;
		} else {
			from = contentLayout.getMeasuredHeight();
			to = buttonBar.getMeasuredHeight();
		}

		int total = from - to;

		// The animator's value ends at total; each frame moves every pane from its current
		// measured height toward its target by the interpolated fraction.
		ValueAnimator slideAnimator = ValueAnimator.ofInt(total);

		slideAnimator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				TimeInterpolator impl = slideAnimator.getInterpolator();
				float fraction = slideAnimator.getAnimatedFraction();

				topPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						topPane.getMeasuredHeight(), 0);
				bottomPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						bottomPane.getMeasuredHeight(), value);

				// The detail view grows back only if a height was saved earlier.
				if (savedHeight != 0) {
					mainView.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
							mainView.getMeasuredHeight(), savedHeight);
				}
				// The changed layout params take effect only after a layout request.
				contentLayout.requestLayout();
			}
		});

		slideAnimator.setDuration(animationDuration);
		slideAnimator.start();
		// The labels change after 250 ms, shortly before the 300 ms animation ends; the new labels
		// decide what the next click does.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				leftButton.setText(TextResources.getInstance().getText("button.split.view.text"));
				rightButton.setText(TextResources.getInstance().getText("button.map.text"));
				leftIcon.setImageResource(R.drawable.icon_split);
				rightIcon.setImageResource(R.drawable.icon_split_down);

			}
		}, 250);
	}

	public void animateToList() {

		// Both panes get the same target, half of what remains after the bar and the saved detail
		// height; with 1000, 85 and 200 each gets (1000 - 85 - 200) / 2 = 357.
		int total = (contentLayout.getMeasuredHeight() - buttonBar.getMeasuredHeight() - savedHeight) / 2;

		ValueAnimator slideAnimator = ValueAnimator.ofInt(total);

		slideAnimator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				TimeInterpolator impl = slideAnimator.getInterpolator();
				float fraction = slideAnimator.getAnimatedFraction();

				topPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						topPane.getMeasuredHeight(), value);
				bottomPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						bottomPane.getMeasuredHeight(), value);

				if (savedHeight != 0) {
					mainView.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
							mainView.getMeasuredHeight(), savedHeight);
				}
				contentLayout.requestLayout();
			}
		});

		slideAnimator.setDuration(animationDuration);
		slideAnimator.start();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				leftButton.setText(TextResources.getInstance().getText("button.list.text"));
				rightButton.setText(TextResources.getInstance().getText("button.map.text"));
				leftIcon.setImageResource(R.drawable.icon_split_up);
				rightIcon.setImageResource(R.drawable.icon_split_down);
				// Subclasses are told that the layout shows both panes again.
				onSplitChanged(false);
			}
		}, 250);
	}

	public void animateToMap() {

		// The height is recorded before the detail view shrinks; if it is already collapsed this
		// stores 0, and later animations then leave the detail view alone.
		savedHeight = mainView.getMeasuredHeight();

		// The top pane also takes the space the detail view gives up: with 1000, 85 and 200 its
		// target is 1115, while the bottom pane and the detail view shrink to 0.
		int total = contentLayout.getMeasuredHeight() - buttonBar.getMeasuredHeight() + savedHeight;

		ValueAnimator slideAnimator = ValueAnimator.ofInt(total);

		slideAnimator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				TimeInterpolator impl = slideAnimator.getInterpolator();
				float fraction = slideAnimator.getAnimatedFraction();

				topPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						topPane.getMeasuredHeight(), value);
				bottomPane.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						bottomPane.getMeasuredHeight(), 0);

				mainView.getLayoutParams().height = getEvaluator(SplitViewBase.this).evaluate(impl.getInterpolation(fraction),
						mainView.getMeasuredHeight(), 0);
				contentLayout.requestLayout();
			}
		});

		slideAnimator.setDuration(animationDuration);
		slideAnimator.start();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				leftButton.setText(TextResources.getInstance().getText("button.split.view.text"));
				rightButton.setText(TextResources.getInstance().getText("button.list.text"));
				leftIcon.setImageResource(R.drawable.icon_split);
				rightIcon.setImageResource(R.drawable.icon_split_up);
				onSplitChanged(true);
			}
		}, 250);
	}

	@Override
	public View createView(Context ctx) {

		rootLayout = new LinearLayout(ctx);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		PageHeader sectionHeader = null;

		// The title header is skipped when setHideTitle(true) was called before the view was
		// built.
		if (!hideTitle) {
			sectionHeader = new PageHeader(ctx, getTitle(), true);

			rootLayout.addView(sectionHeader);
		}

		View headerView = null;

		headerView = createHeaderView(ctx);

		if (headerView != null) {
			headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			rootLayout.addView(headerView);
		}

		if (customLayout) {
			buildCustomLayout();
		} else {

			contentLayout = new LinearLayout(ctx);
			contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			topPane = new LinearLayout(ctx);
			topPane.setId(1);
			// The pane goes through configurePane first, then gets its gravity, and then
			// configureTopPane runs before the pane is added to the content.
			configurePane(topPane);

			topPane.setGravity(Gravity.CENTER_VERTICAL);
			configureTopPane();
			contentLayout.addView(topPane);

			buttonBar = new LinearLayout(ctx);

			buttonBar.setBackgroundColor(Color.WHITE);

			// Fixed height in pixels; the animations subtract the bar's measured height from the
			// content height.
			int buttonHeight = 85;
			buttonBar.setGravity(Gravity.CENTER);
			buttonBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight));
			buttonBar.setOrientation(LinearLayout.HORIZONTAL);
			// Each group has weight 1, so the two groups share the width left after the 5-pixel
			// divider equally.
			buttonBar.setWeightSum(2);

			LinearLayout leftGroup = new LinearLayout(ctx);

			leftGroup.setBackgroundResource(R.drawable.black_border);
			leftGroup.setGravity(Gravity.CENTER);

			LayoutParams leftParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

			leftGroup.setLayoutParams(leftParams);
			leftGroup.setOrientation(LinearLayout.HORIZONTAL);

			leftIcon = new ImageButton(ctx);
			leftIcon.setImageResource(R.drawable.icon_split_up);
			leftIcon.setPadding(20, 1, 30, 1);
			LayoutParams leftIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			leftIcon.setLayoutParams(leftIconParams);
			// The icon and the label in a group dispatch the same click, so either one changes the
			// layout.
			leftIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchLeftClick(SplitViewBase.this);
				}
			});
			leftIcon.setBackgroundColor(Color.TRANSPARENT);

			leftButton = new Button(ctx);

			leftButton.setBackgroundColor(Color.TRANSPARENT);
			leftButton.setText(TextResources.getInstance().getText("button.list.text"));
			leftButton.setPadding(10, 1, 5, 1);
			leftButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchLeftClick(SplitViewBase.this);
				}
			});

			leftGroup.addView(leftButton);
			leftGroup.addView(leftIcon);

			buttonBar.addView(leftGroup);

			View divider = new View(ctx);
			divider.setLayoutParams(new LayoutParams(5, LayoutParams.MATCH_PARENT));
			divider.setBackgroundColor(Color.WHITE);

			buttonBar.addView(divider);

			LinearLayout rightGroup = new LinearLayout(ctx);

			rightGroup.setBackgroundResource(R.drawable.black_border);
			rightGroup.setGravity(Gravity.CENTER);
			LayoutParams rightParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);

			rightGroup.setLayoutParams(rightParams);
			rightGroup.setOrientation(LinearLayout.HORIZONTAL);

			rightIcon = new ImageButton(ctx);
			rightIcon.setImageResource(R.drawable.icon_split_down);
			rightIcon.setPadding(20, 1, 30, 1);
			LayoutParams rightIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			rightIcon.setLayoutParams(rightIconParams);
			rightIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchRightClick(SplitViewBase.this);
				}
			});
			rightIcon.setBackgroundColor(Color.TRANSPARENT);

			rightButton = new Button(ctx);

			rightButton.setBackgroundColor(Color.TRANSPARENT);
			rightButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			rightButton.setPadding(10, 1, 5, 1);
			rightButton.setText(TextResources.getInstance().getText("button.map.text"));

			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchRightClick(SplitViewBase.this);
				}
			});
			rightGroup.addView(rightButton);
			rightGroup.addView(rightIcon);

			buttonBar.addView(rightGroup);
			contentLayout.addView(buttonBar);

			bottomPane = new LinearLayout(ctx);

			bottomPane.setId(3);
			configurePane(bottomPane);
			bottomPane.setGravity(Gravity.CENTER_VERTICAL);
			bottomPane.addView(createBottomView());
			contentLayout.addView(bottomPane);

			rootLayout.addView(contentLayout);
		}

		// The detail view comes from createDetailView and is placed by the footer layout around
		// rootLayout.
		return new FooterLayout(ctx, rootLayout, createDetailView(), null, LayoutParams.WRAP_CONTENT);

	}

	@Override
	public void onBack() {
		// Drops pending relabel runnables so that they do not change the buttons after the screen
		// is left.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onBack();
	}

	@Override
	public void onShow() {
		super.onShow();
		// Registers this screen with the GPS service as a result listener each time it is shown.
		ServiceManager.getInstance().getGpsService().addResultListener(this);
	}
}
