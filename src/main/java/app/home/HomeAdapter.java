/*
 * Adapts one page of home-menu entries to a RecyclerView grid and lets the user reorder them with
 * a long-press drag. The constructor attaches an ItemTouchHelper, and its callback drives
 * moveItem. During a drag, only move notifications are sent. When the drag ends, the list is
 * changed once and the ItemMoveListener is told. Binding sizes each cell from its container, shows
 * an icon with a label or a live record count, and styles available and unavailable entries
 * differently. Taps on a cell go to ItemHolder.onClick, which opens the entry's page. The shared
 * pressed flag links each title's touch and focus listeners, so a first tap that only gives focus
 * still clicks.
 */
package app.home;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.shutdown.ShutdownDialogs;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.UserSettings;
import persistence.Condition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ViewController;
import com.brasatix.ffm.R;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ItemHolder> {
    protected static final Logger log = Logger.getLogger("UIInfo");
    /**
     * Set on touch-down on a title and read by that title's focus listener. One flag is shared by
     * every title this adapter binds, and it is reset after each focus change.
     */
    private boolean pressed;
    /**
     * The page list handed in by the caller. It is changed in place when a drag ends, so the
     * caller sees the new order without copying.
     */
    private List<HomeController.MenuItem2> items;
    private LayoutInflater inflater;
    private HomeAdapter self;
    private ItemMoveListener listener;
    private HomeController.MenuItem2 clickedItem;
    /**
     * Adapter position where the current drag started, or -1 when no drag is under way. It is set
     * on the first onMove and used and reset in clearView.
     */
    int draggedFrom = -1;
    public ItemTouchHelper touchHelper;
    public ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        // -1 until the first onMove of a drag, then the position where the dragged item currently
        // shows.
        int lastPosition = -1;
        int targetPosition = -1;

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts a drag, alongside the shake started in ItemHolder.onLongClick.
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // 15 combines the up, down, left and right drag directions so items can move anywhere
            // in the grid. A swipe value of 0 turns swiping off, which is why onSwiped can stay
            // empty.
            return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Only the first move of a drag records where it started.
            if (this.lastPosition == -1) {
                HomeAdapter.this.draggedFrom = source.getAdapterPosition();
            }
            this.lastPosition = source.getAdapterPosition();
            this.targetPosition = target.getAdapterPosition();
            // The list is not touched here; only the move is notified, so the views shift while
            // the stored order stays as it was.
            HomeAdapter.this.moveItem(this.lastPosition, this.targetPosition, true);
            this.lastPosition = this.targetPosition;
            this.targetPosition = -1;
            // Returning true accepts the move, so ItemTouchHelper keeps tracking the item at its
            // new position.
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // No move happened, as with a long press and no drag, so only the shake animation on
            // that item's view is stopped.
            if (this.lastPosition == -1) {
                recyclerView.getChildAt(viewHolder.getAdapterPosition()).clearAnimation();
            }
            // Applies the whole drag as one list change: the item still stored at draggedFrom goes
            // to the final position. Example: dragging B from 1 to 4 in [A,B,C,D,E] gives onMove
            // steps 1→2, 2→3 and 3→4. This call then moves index 1 to index 4, giving [A,C,D,E,B].
            if (this.lastPosition != -1) {
                HomeAdapter.this.moveItem(this.lastPosition, HomeAdapter.this.draggedFrom, false);
                // During the drag, the views were moved only by notifications, so every item is
                // rebound from the updated list.
                HomeAdapter.this.self.notifyDataSetChanged();
                HomeAdapter.this.draggedFrom = -1;
            }
            // Resets both markers for the next drag, whether or not anything moved.
            this.lastPosition = -1;
            this.targetPosition = -1;
        }
    };

    public interface ItemMoveListener {
        void onItemMoved();
    }

    /**
     * mainView is the page's RecyclerView. The touch helper is attached to it here, so dragging
     * works as soon as the adapter exists.
     */
    HomeAdapter(Context context, List<HomeController.MenuItem2> Items, RecyclerView mainView, ItemMoveListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = Items;
        this.self = this;
        this.touchHelper = new ItemTouchHelper(this.itemTouchCallback);
        this.touchHelper.attachToRecyclerView(mainView);
        this.listener = listener;
    }

    // Notifies a move from firstPos to secondPos; unless visualOnly, the item at secondPos is also moved to firstPos in the list.
    private void moveItem(int firstPos, int secondPos, boolean visualOnly) {
        if (!visualOnly) {
            // With firstPos as the drop position and secondPos as the start, the item at the start
            // is removed and reinserted at the drop index. The listener is called after that, so
            // it sees the list already in its new order.
            HomeController.MenuItem2 moving = this.items.get(secondPos);
            this.items.remove(secondPos);
            this.items.add(firstPos, moving);
            this.listener.onItemMoved();
        }
        // Sent in both modes, so the RecyclerView also animates each step of a drag while the list
        // is left alone.
        notifyItemMoved(firstPos, secondPos);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup container, int arg1) {
        View view = this.inflater.inflate(R.layout.recyclerview_item, container, false);
        // In portrait, each cell takes a third of the container each way (3x3). In landscape
        // (orientation 2), it takes half the height and a quarter of the width (4 columns by 2
        // rows). Example: a 1200x800 landscape container gives cells at least 300 wide and 400
        // high.
        int height = container.getMeasuredHeight() / 3;
        int width = container.getMeasuredWidth() / 3;
        if (NativeActivity.instance.getResources().getConfiguration().orientation == 2) {
            height = container.getMeasuredHeight() / 2;
            width = container.getMeasuredWidth() / 4;
        }
        view.setMinimumWidth(width);
        view.setMinimumHeight(height);
        ItemHolder viewHolder = new ItemHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        holder.icon.setImageResource(this.items.get(position).iconRes);
        holder.title.setText(TextResources.getInstance().getText(this.items.get(position).labelKey));
        final RelativeLayout button = holder.button;
        TextView title = holder.title;
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setPadding(2, 2, 2, 2);
        AndroidFontManager.getInstance().applyToTextView(title, "home.item.label");
        // The label is as wide as the icon drawable. With single line and marquee set, long text
        // is kept to the icon's width instead of widening the cell.
        title.setWidth(NativeActivity.instance.getResources().getDrawable(this.items.get(position).iconRes).getIntrinsicWidth());
        // Gravity 1 centres the text horizontally.
        title.setGravity(1);
        title.setTextColor(-1);
        // Items with a count source show a record count instead of their label. Exactly 1 uses the
        // singular text, and more than 1 uses the plural, e.g. 3 becomes "3 " plus the plural
        // text. A count of 0, including when counting throws, keeps the plain label.
        if (this.items.get(position).countFilter != null) {
            int count = 0;
            try {
                count = ServiceManager.getInstance().getPollingService().count(this.items.get(position).countFilter, this.items.get(position).countSort);
            } catch (Exception ex) {
                log.errorWithThrowable("HomeControllerAdapter", "Exception while counting the items.....", ex);
            }
            if (count == 1) {
                title.setText(count + " " + TextResources.getInstance().getText(this.items.get(position).singularKey));
            } else if (count > 1) {
                title.setText(count + " " + TextResources.getInstance().getText(this.items.get(position).pluralKey));
            }
        }
        // Only state 0 items get press and focus feedback and the click forwarding below. Other
        // states are drawn dimmed on a flat background with no listeners added.
        if (this.items.get(position).getState() == 0) {
            holder.icon.setAlpha(255);
            title.setTextColor(AndroidColorManager.getInstance().getColor("home.item.label"));
            // Eight radii, an x and a y for each corner, round all four corners by 6 pixels. There
            // is no inner shape, so the drawable is filled.
            float[] outerR = {6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f};
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable pressedShape = new ShapeDrawable(rr);
            pressedShape.getPaint().setColor(AndroidColorManager.getInstance().getColor("home.selected.item.background"));
            ShapeDrawable enabledShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));
            enabledShape.getPaint().setColor(AndroidColorManager.getInstance().getColor("home.item.background"));
            StateListDrawable states = new StateListDrawable();
            // Focused and pressed share the selected colour. The {0} entry matches any state and
            // comes last, so it acts as the fallback.
            states.addState(new int[]{android.R.attr.state_focused}, pressedShape);
            states.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
            states.addState(new int[]{0}, enabledShape);
            title.setBackgroundDrawable(states);
            // Because the title is focusable in touch mode, a first tap on it gives it focus
            // rather than a click. The focus listener below turns that tap into a click.
            title.setFocusableInTouchMode(true);

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button.performClick();
                }
            });
            title.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    // Action 0 is down: it marks pressed but returns false, so the view still gets
                    // the event. After a down, an up (1) or move (2) keeps the mark, and any other
                    // action clears it.
                    if (ev.getAction() == 0) {
                        HomeAdapter.this.pressed = true;
                        return false;
                    } else if (!HomeAdapter.this.pressed || (ev.getAction() != 1 && ev.getAction() != 2)) {
                        HomeAdapter.this.pressed = false;
                        return false;
                    } else {
                        return false;
                    }
                }
            });
            title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only focus gained from a touch that began on this title counts as a tap.
                    // Focus from other sources, or losing focus, just clears the flag.
                    if (hasFocus && v.isInTouchMode() && HomeAdapter.this.pressed) {
                        button.performClick();
                    }
                    HomeAdapter.this.pressed = false;
                }
            });
        } else {
            // An alpha of 96 out of 255 dims the icon to about 38% opacity.
            holder.icon.setAlpha(96);
            title.setTextColor(AndroidColorManager.getInstance().getColor("home.deactive.item.label"));
            ShapeDrawable disabledShape = new ShapeDrawable(new RoundRectShape(new float[]{6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f}, null, null));
            disabledShape.getPaint().setColor(AndroidColorManager.getInstance().getColor("home.deactive.item.background"));
            title.setBackgroundDrawable(disabledShape);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Handles the whole cell view: taps open the item's page, long presses shake it, and touches
     * dim and focus it.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        RelativeLayout button;
        ImageView icon;
        TextView title;

        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
            this.icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
            this.title = (TextView) itemView.findViewById(R.id.menu_item_title);
            this.button = (RelativeLayout) itemView.findViewById(R.id.menu_button);
        }

        @Override
        public void onClick(View v) {
            // The item is looked up by its current adapter position, so any reordering already
            // applied by a drag is reflected.
            HomeAdapter.this.clickedItem = HomeAdapter.this.items.get(getAdapterPosition());
            // Items in state 1 or 2 ignore taps entirely.
            if (HomeAdapter.this.clickedItem.getState() == 0) {
                ServiceManager.getInstance().getStateProvider().beep(-2);
                // For entries without a target page: exit first turns GPS reporting on if polling
                // is off, then asks for confirmation. Any other such entry, the safety alert, does
                // nothing here.
                if (HomeAdapter.this.clickedItem.target == null) {
                    if (HomeAdapter.this.clickedItem.labelKey.equals("exit.title")) {
                        HomeAdapter.log.debug("HomeControllerAdapter", "gps for exit called................");
                        if (!UserSettings.getBoolean("device.gpspolling", false)) {
                            ServiceManager.getInstance().onGpsStateChanged(true);
                        }
                        SyncAppBarItem.getInstance().reset();
                        new ShutdownDialogs().showExitConfirm();
                        return;
                    }
                    return;
                } else if (HomeAdapter.this.clickedItem.target.equals(TripController.class)) {
                    // Trips whose END_TIME is missing are still open. If one exists, the trip page
                    // opens on the first of them instead of creating a fresh TripController.
                    SortableList openTrips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
                    if (openTrips.size() > 0) {
                        HomeAdapter.log.debug("HomeControllerAdapter", "Found a open trip lets show trip end view.....................");
                        PageNavigator.getInstance().push(new TripController(((MileageTrip) openTrips.get(0)).getClientId(), BaseViewController.Origin.ISFROM_HOME));
                        return;
                    }
                }
                try {
                    // Other targets are created through their no-argument constructor and must be
                    // ViewControllers. If creation or the cast fails, the error is logged, nothing
                    // is pushed, and the analytics tag is skipped.
                    PageNavigator.getInstance().push((ViewController) HomeAdapter.this.clickedItem.target.newInstance());
                    if (HomeAdapter.this.clickedItem.tag != null) {
                        FlurryUtil.logEvent(HomeAdapter.this.clickedItem.tag);
                    }
                } catch (Exception ex) {
                    HomeAdapter.log.errorWithThrowable("HomeControllerAdapter", "Cannot show next page", ex);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(NativeActivity.instance, R.anim.shake));
            // Returning true consumes the long press, so the cell's click does not also fire after
            // it.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Down (0) dims the cell to 40% and focuses it, and up (1) or cancel (3) restores it.
            // Every case returns false, so click, long-click and drag handling still see the
            // event.
            switch (ev.getActionMasked()) {
                case 0:
                    v.setFocusable(true);
                    v.setAlpha((float) 0.4d);
                    v.requestFocus();
                    return false;
                case 1:
                case 3:
                    v.setFocusable(false);
                    v.setAlpha(1.0f);
                    return false;
                case 2:
                default:
                    return false;
            }
        }
    }
}
