/*
 * Builds a job-actions page that shows actions as pages in a ViewFlipper, one card per page, and
 * moves between pages on horizontal swipes. buildView puts the result of buildContent inside a
 * ScrollView wrapped in a FooterLayout. buildContent stacks a header, the job's id and its name
 * above the flipper, and creates each page with buildActionItem. The inherited selectedIndex is
 * shared state: buildContent sets it from the job's active action, and FlingListener moves it in
 * step with the flipper. useSingleFlip must be settled before any page is built, because
 * buildActionItem reads it to decide whether to draw page dots.
 */
package app.job;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.collect.SortableList;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.FlurryUtil;
import app.util.UserSettings;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

/**
 * This page displays job actions in a flip view.  Users can navigate through the
 * actions by flipping right or left.  This view is used when less than 7 actions
 * exist for a job.
 */
public class JobActionsFlipScreen extends JobActionController
{
	public JobActionsFlipScreen(Job j)
	{
		super(j);
	}
	
	/**
	 * Held in a field so the anonymous touch listener can reach the detector that buildContent
	 * creates.
	 */
	private GestureDetector gestureDetector;
	private boolean useSingleFlip = true; // determines whether to display one page or all pages to flip through

	@Override
	protected View buildView(Context context)
	{
		// log event for reaching this page
	    FlurryUtil.logEvent("JA.LessThanSeven.Load"); // Load = JobActionsFlipScreen

		// The scroll view is also the touch target for the fling detector, so buildContent
		// receives it as containerToScroll.
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(buildContent(context, scrollView));
		
		return new FooterLayout(context, scrollView, null, null, -3);
	}
	
	private LinearLayout buildContent(Context context, View containerToScroll)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(new PageHeader(context, TextResources.getInstance().getText("jobs.actions.title"), true));

		ImageView photo = new ImageView(context);
		photo.setBackgroundResource(R.drawable.jobs_title);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, Dimens.margin, 0, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		layout.addView(photo, params);
		
		TextView tv = new TextView(context);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setText(job.getDisplayId());
		AndroidFontManager.getInstance().applyToTextView(tv, "jobaction.header.title");
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		tv = new TextView(context);
		tv.setPadding(0, 0, 0, Dimens.spacing);
		tv.setText(job.getString("NAME"));
		AndroidFontManager.getInstance().applyToTextView(tv, "jobaction.jobname.title");
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(tv);

		ViewFlipper flipper = new ViewFlipper(context);
		// With an active action, the page opened is the one nextActionIndex derives from it;
		// otherwise the first action opens.
		if (job.getActiveAction() != null)
		{
			int editIndex = nextActionIndex(job.getActiveAction());
			selectedIndex = editIndex;
		}
		else
		{
			selectedIndex = 0;
		}

		for (JobActionEntry entry : jobActions)
		{
			// The flag stays true only if every action is non-repeatable and required; a single
			// repeatable or optional action switches to one page per action. Example: three
			// actions where the second is repeatable gives true & false, so the flag ends false.
			// With no actions at all it stays true.
			useSingleFlip = useSingleFlip & (!entry.getAction().isRepeatable() && entry.getAction().isRequired());
		}
		
		if (useSingleFlip)
		{
			// Single mode builds only the page at selectedIndex and passes index 0, since no dots
			// are drawn; selectedIndex must therefore lie within jobActions.
			View item = buildActionItem(context, jobActions.get(selectedIndex).getAction(), jobActions.get(selectedIndex).selected, 0);
			flipper.addView(item);
		}
		else
		{
			// Pages are added in list order, so flipper child i is jobActions entry i, which
			// FlingListener relies on when it moves selectedIndex together with the flipper.
			int index = 0;
			for (JobActionEntry entry : jobActions)
			{
				View item = buildActionItem(context, entry.getAction(), entry.selected, index++);
				flipper.addView(item);
			}
		}
		
		layout.addView(flipper);
	
		// A new ViewFlipper shows its first child, so it is advanced selectedIndex times. Example:
		// selectedIndex 2 calls showNext twice and shows child 2.
		if (selectedIndex != 0 && !useSingleFlip)
		{
			int showIndex = 0;
			while (showIndex != selectedIndex)
			{
				flipper.showNext();
				showIndex++;
			}
		}

		// gesture detection for flip
		gestureDetector = new GestureDetector(context, new FlingListener(flipper));
		// Returning the detector's result lets events it does not claim, such as the initial
		// press, fall through to the ScrollView's own scrolling.
		containerToScroll.setOnTouchListener(new View.OnTouchListener()
		{
		    public boolean onTouch(View view, MotionEvent motionEvent) 
		    {		    	
		        return gestureDetector.onTouchEvent(motionEvent);
		    }
		});

		return layout;
	}

	/**
	 * Turns horizontal flings into page changes and keeps selectedIndex equal to the flipper's
	 * displayed child. Down and scroll events report false, so the ScrollView still handles
	 * vertical drags.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener
	{
		ViewFlipper flipper;
		
		public FlingListener(ViewFlipper flipper)
		{
			this.flipper = flipper;
		}
		
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// e1 is the initial press and e2 the final move; a leftward travel of more than
				// 120 pixels at more than 200 pixels per second advances a page. Example: press at
				// x 300, release at x 150, velocityX -400 gives 150 > 120 and 400 > 200, so the
				// next page shows unless selectedIndex is already last. This bound matters because
				// showNext on its own would wrap from the last page to the first.
				if ((e1.getX() - e2.getX()) > 120.0F)
				{
					if (Math.abs(velocityX) > 200.0F)
					{
						if (flipper != null && selectedIndex < jobActions.size()-1)
						{
							flipper.showNext();
							selectedIndex++;
						}
					}
				} 
				else if ((e2.getX() - e1.getX()) > 120.0F)
				{
					if (Math.abs(velocityX) > 200.0F)
					{
						if (flipper != null && selectedIndex > 0)
						{
							flipper.showPrevious();
							selectedIndex--;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			// Reported as handled even when the checks failed or the block above threw.
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}
	}

	/**
	 * Builds one page: a card holding a timer icon, a divider and a marquee title over a
	 * description, then optional page dots and an overlaid icon row. Only a selected entry's card
	 * gets a click handler, a focus/press highlight and focus; other cards ignore taps.
	 */
	private View buildActionItem(Context context, final JobAction action, boolean selected, int index)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout container = new RelativeLayout(context);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		container.setClickable(true);
		container.setFocusable(true);

		String title = action.getName();
		String desc = getActionDescription(action, selected);
		container.setFocusable(true);

		if (selected)
		{
			container.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					executeAction(action);
				}
			});

			// add the states to the drawable.
			StateListDrawable bg = new StateListDrawable();
			// StateListDrawable uses the first matching entry, so the highlights come first and
			// the catch-all entry with state 0 must stay last.
			bg.addState(new int[] { android.R.attr.state_focused }, context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd_selected));
			bg.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd_selected));
			bg.addState(new int[] { 0 }, context.getResources().getDrawable(R.drawable.jobactions_button_bkgrd));
			container.setBackgroundDrawable(bg);

			container.requestFocus();
		}
		else
		{
			container.setBackgroundResource(R.drawable.jobactions_button_bkgrd);
		}

		int timerIcon = getTimerIconRes(action.getInt("TIMER_OPTIONS_ID"), selected);

		// isFocused always answers true so the marquee keeps running, and the focus callbacks pass
		// on only gains of focus. The repeat limit of -1 set below scrolls the title indefinitely.
		TextView titleTV = new TextView(context) // text view that forces text selection in order for marquee to work
		{
			@Override
			public boolean isFocused()
			{
				return true;
			}

			@Override
			public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
			{
				if (focused)
				{
					super.onFocusChanged(focused, direction, previouslyFocusedRect);
				}
			}

			@Override
			public void onWindowFocusChanged(boolean hasWindowFocus)
			{
				if (hasWindowFocus)
				{
					super.onWindowFocusChanged(hasWindowFocus);
				}
			}
		};
		
		titleTV.setText(title);
		titleTV.setSingleLine();
		titleTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		titleTV.setHorizontallyScrolling(true);
		titleTV.setMarqueeRepeatLimit(-1);
		AndroidFontManager.getInstance().applyToTextView(titleTV, "jobaction.name.title");
		
		TextView descTV = new TextView(context);
		
		descTV.setText(desc);
		
		descTV.setSingleLine();
		descTV.setEllipsize(TextUtils.TruncateAt.END);
		AndroidFontManager.getInstance().applyToTextView(descTV, "jobaction.name.desc");

		ImageView stripe = new ImageView(context);
		// The fixed ids 11 and 12 let the RIGHT_OF rules chain the timer icon, divider and text;
		// they only need to be distinct within this container.
		stripe.setId(12);
		stripe.setBackgroundResource(R.drawable.divider_thick);
		
		ImageView timerTV = new ImageView(context);
		RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		timerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		timerTV.setId(11);
		timerTV.setImageResource(timerIcon);
		timerTV.setPadding(Dimens.inset, Dimens.inset, Dimens.margin, Dimens.inset);
		timerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(timerTV, timerParams);

		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		viewParams.addRule(RelativeLayout.RIGHT_OF, timerTV.getId());
		viewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(stripe, viewParams);
		
		LinearLayout descContainer = new LinearLayout(context);
		descContainer.setOrientation(LinearLayout.VERTICAL);
		descContainer.setGravity(Gravity.LEFT);
		descContainer.addView(titleTV);
		descContainer.addView(descTV);
		descContainer.setPadding(Dimens.margin, 0, Dimens.inset, 0);

		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.RIGHT_OF, stripe.getId());
		textParams.addRule(RelativeLayout.CENTER_VERTICAL);
		textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textParams.setMargins(Dimens.gap, 0, Dimens.gap, 0);
		container.addView(descContainer, textParams);
		
		layout.addView(container);

		// Dots appear only when every action has its own page; index picks the lit dot.
		if (!useSingleFlip)
		{
			addPageDots(context, layout, index);
		}

		//row 2 of the action
		SortableList<String> actionKeys = parseActionKeys(action);
		// With no action keys and no form there is no icon row, so the page is returned full-width
		// without a frame.
		if (actionKeys == null && action.getFormId() == 0)
		{
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return layout;
		}
		
		return wrapWithActionIcons(context, layout, actionKeys, action.getFormId());
	}

	/**
	 * Overlays the icon row on the top-right corner of content inside a FrameLayout, so icons sit
	 * over the card rather than on their own line. Icons run form, phone, web, printer, for a form
	 * id and the keys CALL, WEB and PRINT.
	 */
	private View wrapWithActionIcons(Context context, View content, SortableList<String> actionKeys, int formId)
	{
		FrameLayout frame = new FrameLayout(context);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		// This replaces the RIGHT gravity given to the constructor, so the frame itself is
		// centered.
		frameParams.gravity = Gravity.CENTER_HORIZONTAL;
		frame.setLayoutParams(frameParams);
		frame.addView(content);
		
		if (actionKeys != null || formId != 0)
		{
			LinearLayout row = new LinearLayout(context);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			row.setOrientation(LinearLayout.HORIZONTAL);

			// The form icon also needs the show.forms setting, which defaults to false; with it
			// off and no keys, an empty row is still added.
			if (formId != 0 && UserSettings.getBoolean("show.forms", false))
			{
				ImageView imageView = new ImageView(context);
				imageView.setImageResource(R.drawable.common_form);
				imageView.setPadding(Dimens.iconPadding, 0, Dimens.iconPadding, 0);
				row.addView(imageView);
			}
			
			if (actionKeys != null)
			{
				if (actionKeys.contains("CALL"))
				{
					ImageView imageView = new ImageView(context);
					imageView.setImageResource(R.drawable.common_ph);
					imageView.setPadding(Dimens.iconPadding, 0, Dimens.iconPadding, 0);
					row.addView(imageView);
				}
				if (actionKeys.contains("WEB"))
				{
					ImageView imageView = new ImageView(context);
					imageView.setImageResource(R.drawable.common_web);
					imageView.setPadding(Dimens.iconPadding, 0, Dimens.iconPadding, 0);
					row.addView(imageView);
				}
				if (actionKeys.contains("PRINT"))
				{
					ImageView imageView = new ImageView(context);
					imageView.setImageResource(R.drawable.common_printer);
					imageView.setPadding(Dimens.iconPadding, 0, Dimens.iconPadding, 0);
					row.addView(imageView);
				}
			}
			FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
			rowParams.setMargins(0,Dimens.margin,Dimens.margin,0);
			frame.addView(row, rowParams);
		}
		return frame;
	}
	
	/**
	 * One dot per action, lit only at selected. Example: three actions with selected 1 give grey,
	 * white, grey.
	 */
	private void addPageDots(Context context, LinearLayout layout, int selected)
	{
		LinearLayout dotsLayout = new LinearLayout(context);
		dotsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		dotsLayout.setOrientation((LinearLayout.HORIZONTAL));
		dotsLayout.setPadding(0,Dimens.gap,0,0);
		dotsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(Dimens.spacing, 0, Dimens.spacing, 0);
		
		for (int i = 0; i < jobActions.size(); i++)
		{
			ImageView imageView = (selected == i) ? createDot(context, true) : createDot(context, false);
			dotsLayout.addView(imageView, params);
		}
		
		layout.addView(dotsLayout);
	}
	
	private ImageView createDot(Context context, boolean on)
	{
		ImageView imageView = new ImageView(context);
		int resId = on ? R.drawable.whitedot : R.drawable.greydot;
		imageView.setBackgroundResource(resId);
		
		return imageView;
	}
}
