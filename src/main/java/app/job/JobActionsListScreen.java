/*
 * Shows a job's actions as a scrolling list under a header with the job's id and name, and runs an
 * action when a selected entry is tapped. buildView puts JobActionAdapter over the shared
 * jobActions list; the adapter creates each row's views once and rebinds icon, title, description
 * and action icons for each position. onItemClick saves the visible range before running the
 * action, and the next buildView uses that range with selectedIndex to restore the scroll
 * position. The getTimerIconRes override supplies the list-style timer icons the adapter draws.
 */
package app.job;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import app.collect.SortableList;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.StringUtil;

import java.util.ArrayList;

/**
 * This page displays job actions in a list view.  This view is the default page for
 * job actions when more than 6 actions are available.
 */
public class JobActionsListScreen extends JobActionController implements AdapterView.OnItemClickListener
{
	/**
	 * Kept so onItemClick can read entries back by position.
	 */
	private ArrayAdapter<JobActionEntry> adapter;
	/**
	 * Set by onItemClick; while savedLastVisible is -1, buildView positions the list from
	 * selectedIndex instead.
	 */
	private int savedFirstVisible = -1;
	private int savedLastVisible = -1;
	
	public JobActionsListScreen(Job j)
	{
		super(j);
	}
	
	@Override
	protected View buildView(Context context)
	{
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
	
		l.addView(new PageHeader(context, TextResources.getInstance().getText("jobs.actions.title")));
	
		addHeader(context, l);
	
		adapter = new JobActionAdapter(context, jobActions);
	
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		
		// With no entries the list view is never attached, so only the headers show.
		if (adapter != null && adapter.getCount() > 0)
		{
			lv.setOnItemClickListener(this);
			lv.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
			lv.setSelector(android.R.drawable.list_selector_background);
			lv.setDivider(null);
	
			l.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// If selectedIndex lies past the saved last row, the saved top row shifts down by the
		// difference so the selected row comes into view; otherwise the saved top row returns.
		// Example: saved rows 3 to 8 and selectedIndex 10 give 3 + 2 = 5 as the new top row.
		if (savedLastVisible > 0)
		{
			int lastSelectedIndexPosition = selectedIndex;
			if (selectedIndex > savedLastVisible)
			{
				int offset = selectedIndex - savedLastVisible;
				lastSelectedIndexPosition = savedFirstVisible + offset;
			}
			else
				lastSelectedIndexPosition = savedFirstVisible;
			
			lv.setSelection(lastSelectedIndexPosition);
		}
		else
		{
			// A negative selectedIndex selects the position just past the last item.
			lv.setSelection((selectedIndex >= 0) ? selectedIndex : adapter.getCount());
		}
		
		// When any entry is marked selected, the first such entry takes the selection and focus,
		// replacing the position chosen above.
		if (adapter != null && adapter.getCount() > 0)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (((JobActionEntry) adapter.getItem(i)).isSelected())
				{
					lv.setSelection(i);
					lv.requestFocus(i);
					
					break;
				}
			}
		}
		
		return new FooterLayout(context, l);
	}
	
	/**
	 * Adds a band with the display id as title and the NAME field as subtitle, each cut to one
	 * line with an ellipsis.
	 */
	private void addHeader(Context context, ViewGroup vg)
	{
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setId(nextId());
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setBackgroundResource(R.drawable.jobs_description_background);
	
		TextView title = new TextView(context);
		title.setPadding(Dimens.spacing, Dimens.smallSpacing, Dimens.spacing, 0);
		AndroidFontManager.getInstance().applyToTextView(title, "page.title");
		title.setTextColor(AndroidColorManager.getInstance().getColor("page.title"));
		title.setText(job.getDisplayId());
		title.setMaxLines(1);
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
		headerLayout.addView(title, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	
		TextView secondTitle = new TextView(context);
		secondTitle.setPadding(Dimens.spacing, 0, Dimens.spacing, Dimens.smallSpacing);
		AndroidFontManager.getInstance().applyToTextView(secondTitle, "page.subtitle");
		secondTitle.setTextColor(AndroidColorManager.getInstance().getColor("page.subtitle"));
		secondTitle.setText(job.getString("NAME"));
		secondTitle.setMaxLines(1);
		secondTitle.setSingleLine();
		secondTitle.setEllipsize(TextUtils.TruncateAt.END);
		headerLayout.addView(secondTitle, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		vg.addView(headerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Creates a row's views only when no convertView is given and finds its children by the fixed
	 * ids below, so those ids must stay distinct within a row.
	 */
	private class JobActionAdapter extends ArrayAdapter<JobActionEntry>
	{
		private int iconViewId = 1;
	
		// text view for the action name
		private int titleViewId = 2;
	
		private int tableViewId = 3;
	
		// text view for the action description
		private int descViewId = 4;
	
		// base id for the action icon views
		private int iconIdBase = 10;
	
		private int rowViewId = 5;
	
		private JobActionAdapter(Context context, ArrayList<JobActionEntry> jobActions)
		{
			super(context, android.R.layout.simple_list_item_1, jobActions);
		}
	
		/**
		 * The id is iconIdBase plus the drawable id, and an icon whose id is already in the row is
		 * skipped, so each icon kind appears at most once.
		 */
		void addActionIcon(Context context, int iconResourceId, ViewGroup linearLayout)
		{
			if (linearLayout.findViewById(iconIdBase + iconResourceId) == null)
			{
				ImageView actionIcon = new ImageView(context);
				actionIcon.setImageResource(iconResourceId);
				actionIcon.setPadding(Dimens.smallSpacing, 0, Dimens.smallSpacing, 0);
				actionIcon.setId(iconIdBase + iconResourceId);
				linearLayout.addView(actionIcon);
			}
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context context = getContext();
			RelativeLayout view = null;
	
			// A reused row already has all its children, so only the binding below runs; the cast
			// holds because every row this adapter creates is a RelativeLayout.
			if (convertView != null)
			{
				view = (RelativeLayout) convertView;
			}
			else
			{
				// Selected and pressed rows draw the platform list selector; the state 0 entry is
				// last because StateListDrawable takes the first match.
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[] { android.R.attr.state_selected }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
				bg.addState(new int[] { android.R.attr.state_pressed }, NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
				bg.addState(new int[] { 0 }, NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));
	
				view = new RelativeLayout(context);
				// The minimum height matches the background drawable so short rows still show all
				// of it.
				view.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
				view.setBackgroundDrawable(bg);
	
				ImageView icon = new ImageView(context);
				icon.setId(iconViewId);
	
				icon.setPadding(Dimens.iconInset, Dimens.iconInset, Dimens.textSide, 0);
				RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				iconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				view.addView(icon, iconLp);
	
				TextView title = new TextView(context);
				title.setId(titleViewId);
				title.setPadding(Dimens.textSide, Dimens.textTop, Dimens.textSide, 0);
				AndroidFontManager.getInstance().applyToTextView(title, "formlist.itemname");
				title.setTextColor(AndroidColorManager.getInstance().getColor("formlist.itemname"));
				title.setMaxLines(1);
				title.setEllipsize(TextUtils.TruncateAt.END);
	
				TableLayout iconLayout = new TableLayout(context);
				iconLayout.setId(tableViewId);
				RelativeLayout.LayoutParams iconLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				iconLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				iconLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				iconLayout.setPadding(0, Dimens.spacing, Dimens.spacing, 0);
	
				TableRow tableRow = new TableRow(context);
				tableRow.setId(rowViewId);
				iconLayout.addView(tableRow);
				
				// the title sits between the timer icon and the icon table so that
				// long titles do not overlap the icons
				RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				titleLp.addRule(RelativeLayout.ALIGN_TOP);
				titleLp.addRule(RelativeLayout.LEFT_OF, iconLayout.getId());
				titleLp.addRule(RelativeLayout.RIGHT_OF, icon.getId());

				view.addView(title, titleLp);
				view.addView(iconLayout, iconLayoutLp);
	
				TextView desc = new TextView(context);
				desc.setId(descViewId);
				desc.setPadding(Dimens.textSide, 0, Dimens.textSide, 0);
				desc.setMaxLines(2);
				desc.setEllipsize(TextUtils.TruncateAt.END);
				AndroidFontManager.getInstance().applyToTextView(desc, "formlist.item.text");
				desc.setTextColor(AndroidColorManager.getInstance().getColor("formlist.item.text"));
				RelativeLayout.LayoutParams descLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Sharing the title's edges keeps the description clear of the icon table as well.
				descLp.addRule(RelativeLayout.BELOW, title.getId());
				descLp.addRule(RelativeLayout.ALIGN_LEFT, title.getId());
				descLp.addRule(RelativeLayout.ALIGN_RIGHT, title.getId());
				view.addView(desc, descLp);
			}
	
			JobActionEntry entry = (JobActionEntry) getItem(position);
			String title = entry.getAction().getName();
	
			ImageView icon = (ImageView) view.findViewById(iconViewId);
			// The disabled icon variant marks entries that are not selected.
			icon.setImageResource(getTimerIconRes(entry.getAction().getInt("TIMER_OPTIONS_ID"), entry.isSelected()));
	
			TextView titleTV = (TextView) view.findViewById(titleViewId);
			titleTV.setText(title);
			titleTV.setHorizontallyScrolling(true);
			titleTV.setEllipsize(TextUtils.TruncateAt.END);
			
			TextView descTV = (TextView) view.findViewById(descViewId);
			String desc = getActionDescription(entry.getAction(), entry.isSelected());
			// A blank description is replaced by a localized placeholder.
			if (StringUtil.isBlank(desc))
			{
				desc = TextResources.getInstance().getText("forms.description.unavailable");
			}
			descTV.setText(desc);
	
			TableRow tableRow = (TableRow) view.findViewById(rowViewId);
			// A reused row still holds the previous position's icons, so they are cleared first.
			tableRow.removeAllViews();
			
			SortableList<String> actionKeys = parseActionKeys(entry.getAction());
			
			// if there is no icon on row, then don't bother adding icon layout
			if (entry.getAction().getFormId() == 0 && actionKeys == null)
			{
				// nothing to add
			}
			else
			{
				// Unlike the flip screen, the form icon here shows for any non-zero form id,
				// without checking the show.forms setting.
				if (entry.getAction().getFormId() != 0)
				{
					addActionIcon(context, R.drawable.common_form, tableRow);
				}
				
				if (actionKeys != null)
				{
					if (actionKeys.contains("CALL"))
					{
						addActionIcon(context, R.drawable.common_ph, tableRow);
					}
					
					if (actionKeys.contains("WEB"))
					{
						addActionIcon(context, R.drawable.common_web, tableRow);
					}
					
					if (actionKeys.contains("PRINT"))
					{
						addActionIcon(context, R.drawable.common_printer, tableRow);
					}
				}
			}
	
			return view;
		}
	}

	/**
	 * Maps TIMER_OPTIONS_ID 0 to 3 to the list icons for no timer, start, pause and stop, each
	 * enabled or disabled; other values give -1. Example: 2 with enabled false gives the disabled
	 * pause icon.
	 */
	@Override
	protected int getTimerIconRes(int timerOptionsId, boolean enabled)
	{
		switch (timerOptionsId)
		{
			case 0:  return enabled ? R.drawable.jobaction_list_notimer : R.drawable.jobaction_list_notimer_disable;
			case 1:  return enabled ? R.drawable.jobaction_list_start : R.drawable.jobaction_list_start_disable;
			case 2:  return enabled ? R.drawable.jobaction_list_pause : R.drawable.jobaction_list_pause_disable;
			case 3:  return enabled ? R.drawable.jobaction_list_stop : R.drawable.jobaction_list_stop_disable;
		}
		return -1; // should never get here.
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps on entries that are not selected do nothing.
		if (adapter.getItem(position).isSelected())
		{
			// Saved before the action runs so the next buildView can restore the scroll window.
			savedFirstVisible = parent.getFirstVisiblePosition();
			savedLastVisible = parent.getLastVisiblePosition();
			// devices without a touchscreen go back automatically when the timer is stopped
			if (adapter.getItem(position).getAction().getInt("TIMER_OPTIONS_ID") == 3
					&& !NativeActivity.instance.hasTouchscreen())
			{
				PageNavigator.getInstance().back();
			}
			executeAction(adapter.getItem(position).getAction());
		}
	}
}
