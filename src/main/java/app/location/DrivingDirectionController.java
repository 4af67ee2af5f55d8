/*
 * Shows driving direction steps as a plain list of text rows under a "directions" header. The list
 * constructor reverses the given steps and turns each into a row of its SEQUENCE_NUMBER, a hyphen
 * and its direction string. createView then wraps these rows in DirectionAdapter inside a footer
 * layout. Leaving the screen, by back press or launchDirections, requests a page refresh and then
 * pops this page.
 */
package app.location;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.collect.SortableList;
import app.directions.DrivingDirectionStep;
import app.di.ServiceManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Collections;

public class DrivingDirectionController extends BaseViewController implements OnItemClickListener {

	private int type;
	DirectionAdapter adapter;
	/**
	 * Filled by the constructors before createView hands it to DirectionAdapter as the row data.
	 */
	ArrayList<DirectionItem> items = new ArrayList<DirectionItem>();

	private Context context;
	private SortableList<DrivingDirectionStep> locations = new SortableList<DrivingDirectionStep>();

	public DrivingDirectionController(int type) {
		super("DrivingDirectionListController");
		this.type = type;
		for(int i=0;i<locations.size();i++){
			items.add(new DirectionItem(locations.get(i).toString(),0));
		}
	}

	public DrivingDirectionController(SortableList<DrivingDirectionStep> list) {
		// Delegates to the int constructor with type 1 before replacing the step list.
		this(1);
		locations = list;
		// locations and list are the same object here, so the caller's list is reversed in place.
		// Steps numbered 1, 2, 3 in that order become rows "3-…", "2-…", "1-…".
		Collections.reverse(locations);
		for(int i=0;i<list.size();i++){
			items.add(new DirectionItem(list.get(i).getInt("SEQUENCE_NUMBER")+"-"+list.get(i).getDirectionString(),0));
		}
	}

	/**
	 * The refresh request is issued before back(), so it is queued even as this screen closes and
	 * lays out the screen beneath again.
	 */
	public void launchDirections() {
		PageNavigator.getInstance().refresh();
		PageNavigator.getInstance().back();
	}

	@Override
	public View createView(Context ctx)
	{
		this.context = ctx;
		LinearLayout container = new LinearLayout(ctx);
		container.setOrientation(LinearLayout.VERTICAL);
		
		PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("directions"), true);
		container.addView(header);
		adapter = new DirectionAdapter(ctx, items);
		
		ListView list = new ListView(ctx);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setBackgroundResource(R.drawable.list_background);
		container.addView(list);

		// The view returned to the page is this FooterLayout wrapping the container, not the
		// container itself.
		View footerView = new FooterLayout(ctx, container, null, null,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		return footerView;
	}

	@Override
	public void onBack() {
		// Routes the back press through launchDirections so the refresh request goes out before
		// the page is popped.
		launchDirections();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View target, int position, long id)
	{
       
    }
	
	private class DirectionItem {
		private final int kind;
		private final String text;
				
		public DirectionItem(String text, int kind) {
			this.text = text;
			this.kind = kind;
		}

		public String getText() {
			return text;
		}
	}
	
	private class DirectionAdapter extends ArrayAdapter<DirectionItem> {
		private DirectionAdapter(Context context, ArrayList<DirectionItem> objects) {
			super(context, android.R.layout.simple_list_item_1, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context ctx = getContext();
			TextView view = null;
			DirectionItem item = getItem(position);
			
			// Recycled views keep the styling applied when they were first built, so only the text
			// below is set on each call.
			if (convertView != null)
			{
				view = (TextView)convertView;
			}else {
				view = new TextView(ctx);
				view.setId(1);
				view.setTag(item);
				int padding = Dimens.padding;
				view.setPadding(padding, padding, padding, padding);
				AndroidFontManager.getInstance().applyToTextView(view, "service.details.desc");
				view.setMaxLines(4);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setBackgroundColor(Color.WHITE);
				view.setCompoundDrawablePadding(padding);
				// On touchscreen devices each row is at least as tall as the list background
				// drawable's intrinsic height.
				if (NativeActivity.instance.hasTouchscreen())
				{
					view.setMinimumHeight(ctx.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
				}	
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			}
			
			if (item != null){
				view.setText(item.getText());
			}
			return view;
		}
	}
}
