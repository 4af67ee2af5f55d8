/*
 * Shows the stored messages as a swipeable list with four filter tabs and a clear-all button.
 * createAdapter loads every message matching Message.NOT_DELETED, wraps it in MessageAdapter and
 * runs the current filter, whose result comes back to onFilterComplete. A tap on a filter tab in
 * onClick changes currentFilter and filters again; clear-all asks for confirmation first, then
 * submits a DeleteMessageTask. Rows are built in code, and each one holds a date view and a hidden
 * delete button under shared view ids. toggleRowDetails uses the fields expandedRow, expanded and
 * detailsShown to track which row shows its delete button, so a tap on an open row closes it
 * instead of opening the message.
 */
package app.message;


import app.util.DateUtil;
import app.util.FlurryUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.SwipeListener;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import persistence.Condition;
import persistence.Record;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.MenuBar;
import com.brasatix.device.ui.MenuButton;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.TabItem;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import app.ui.list.BaseController;

public class MessageListController extends BaseController implements Filter.FilterListener {

    /**
     * Filter keys. They are stored in currentFilter and passed as the Filter constraint;
     * MessageFilter.toFilterType maps each one back to a Condition, so the two sets of strings
     * must stay equal.
     */
    private static String filterAll = "all";
    private static String filterUnread = "unread";
    private static String filterLatest = "latest";
    private static String filterRead = "read";

    /**
     * Adapter position of the last row swiped right to left; -1 until the first such swipe.
     */
    int selectedPosition = -1;
    /**
     * TableRow of the row whose delete button was last revealed; toggleRowDetails hides its button
     * again when another row is swiped or tapped.
     */
    private View expandedRow;
    /**
     * True while a delete button is showing; a tap then only closes it instead of opening the
     * message details.
     */
    boolean expanded = false;
    /**
     * Together with selectedPosition, makes a second right-to-left swipe on the same row
     * alternately close and reopen its delete button.
     */
    boolean detailsShown = true;
    private String currentFilter = filterAll;
    private Context context;
    /**
     * View ids shared with the rows that MessageAdapter builds, which declares the same values;
     * toggleRowDetails finds the table, row, date view and delete button through them, so both
     * sets must match.
     */
    private int tableLayoutId=6;
    private int contentViewId=10;
    private int deleteButtonId=12;
    private int rowHeightId=13;
    private int tableRowId = 7;

    /**
     * Messages loaded by the last createAdapter call; confirmClearAll passes this list to
     * DeleteMessageTask.
     */
    SortableList<Message> messages;

    // menubar items
    private TabItem allFilterItem = new TabItem(0, nextMenuId(), "messages.all", R.drawable.menu_all_messages);
    /**
     * The first constructor argument of each tab runs 0 to 3, while the ids come from nextMenuId,
     * and onClick tells the tabs apart only by those ids.
     */
    private TabItem unreadFilterItem = new TabItem(1, nextMenuId(), "messages.unread", R.drawable.menu_unread);
    private TabItem latestFilterItem = new TabItem(2, nextMenuId(), "messages.latest", R.drawable.menu_schedule);
    private TabItem readFilterItem = new TabItem(3, nextMenuId(), "messages.read", R.drawable.menu_read);
    /**
     * Built in the constructor after the four tabs, so it takes the next id from nextMenuId.
     */
    private MenuButton clearAllItem;

    protected MessageAdapter adapter;

    /**
     * Registers the four filter tabs and the clear-all button with the base controller, then
     * restores the saved sort state.
     */
    public MessageListController() {
        super("MessageListController");

        addOption(allFilterItem);
        addOption(unreadFilterItem);
        addOption(readFilterItem);
        addOption(latestFilterItem);

        clearAllItem = new MenuButton(nextMenuId(), "messages.clearall", 0);
        addItem(clearAllItem);

        // Runs last, once the menu items exist, so the restored sort state can refer to them.
        restoreSortState();
    }

    @Override
    public String getEmptyText() {
        return TextResources.getInstance().getText("messages.list.nomessagesitem");
    }

    /**
     * Returns the localized title text, not a fixed identifier, so the key changes with the
     * language.
     */
    @Override
    public String getKey() {
        return TextResources.getInstance().getText("messages.title");
    }

    /**
     * Decides what a row click means by asking touchListener for the last swipe. A right-to-left
     * swipe reveals the row's delete button in place of its date. Any other swipe closes an open
     * button. A plain tap closes an open button if one is showing; if none was showing, it opens
     * MessageDetailsController for the message at position.
     */
    public void toggleRowDetails(View view, int position) {
        //for DELETING FUNCTIONALITY
        if (touchListener.hasDirection()) {
            // Right-to-left swipe: the date view (contentViewId) and the delete button share the
            // row's TableRow, so one is hidden whenever the other is shown.
            if (touchListener.getDirection() == SwipeListener.SwipeDirection.RL) {

                // The clicked view is the RelativeLayout built in getView; its own id is
                // rowHeightId, so findViewById(rowHeightId) returns the row itself and its height
                // sizes the button.
                RelativeLayout relativeLayout = (RelativeLayout)view;
                relativeLayout.setAnimation(createSlideInAnimation());
                relativeLayout.setVisibility(View.VISIBLE);

                TableRow trview = null;
                // Reveals the button on the swiped row first. The block below then reconciles this
                // with the row opened before.
                if(relativeLayout.findViewById(tableLayoutId) != null) {
                    TableLayout tableLayout = (TableLayout)relativeLayout.findViewById(tableLayoutId);
                    trview = (TableRow)tableLayout.findViewById(tableRowId);
                    // The button is given the row's current height so it fills the row instead of
                    // its default size.
                    if(tableLayout.findViewById(tableRowId).findViewById(deleteButtonId) != null) {
                        trview = (TableRow)tableLayout.findViewById(tableRowId);
                        trview.findViewById(deleteButtonId).setMinimumHeight(relativeLayout.findViewById(rowHeightId).getHeight());
                        if(trview.findViewById(contentViewId)!=null){
                            trview.findViewById(contentViewId).setVisibility(View.GONE);
                        }
                        trview.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
                        expanded = true;
                    }
                }
                // A row was opened before, so the outcome depends on whether the same position is
                // swiped again.
                if(expandedRow != null && expandedRow.findViewById(deleteButtonId) != null) {
                    // Another row: close the old one (delete button hidden, date shown) and keep
                    // the new one open.
                    if (selectedPosition != position) {
                        expandedRow.findViewById(deleteButtonId).setVisibility(View.GONE);
                        if (expandedRow.findViewById(contentViewId) != null) {
                            expandedRow.findViewById(contentViewId).setVisibility(View.VISIBLE);
                        }
                        trview.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
                        trview.findViewById(deleteButtonId).setMinimumHeight(relativeLayout.findViewById(rowHeightId).getHeight());
                        if(trview.findViewById(contentViewId)!=null){
                            trview.findViewById(contentViewId).setVisibility(View.GONE);
                        }
                        expanded = true;
                        detailsShown = true;
                    } else if (detailsShown) {
                        trview.findViewById(deleteButtonId).setVisibility(View.GONE);
                        if (trview.findViewById(contentViewId) != null) {
                            trview.findViewById(contentViewId).setVisibility(View.VISIBLE);
                        }
                        expanded = false;
                        detailsShown = false;
                    } else {
                        trview.findViewById(deleteButtonId).setVisibility(View.VISIBLE);

                        trview.findViewById(deleteButtonId).setMinimumHeight(relativeLayout.findViewById(rowHeightId).getHeight());
                        if(trview.findViewById(contentViewId)!=null){
                            trview.findViewById(contentViewId).setVisibility(View.GONE);
                        }
                        expanded = true;
                        detailsShown = true;
                    }
                }
                // The new position is stored only after the comparisons above, since they need the
                // previous one.
                if (selectedPosition != position) {
                    selectedPosition = position;
                }
                // Remembers this row so a later swipe or tap can close its button.
                expandedRow = trview;
            } else {
                // We are swiping left to right. Check if we have any swipemenu
                // opened for right to left
                if (expandedRow != null && expandedRow.findViewById(deleteButtonId) != null) {
                    // Left-to-right swipe: puts the date back in place of the delete button on the
                    // last opened row.
                    expandedRow.findViewById(deleteButtonId).setVisibility(View.GONE);

                    if(expandedRow.findViewById(contentViewId) != null ) {
                        expandedRow.findViewById(contentViewId).setVisibility(View.VISIBLE);
                    }

                }
                // Both flags are cleared so the next tap opens the message again.
                if (expanded) {
                    detailsShown = false;
                    expanded = false;
                }
            }
        }
        else {
            // Plain tap: whatever happens next, any open delete button closes first.
            if (expandedRow != null && expandedRow.findViewById(deleteButtonId) != null) {
                expandedRow.findViewById(deleteButtonId).setVisibility(View.GONE);

                if(expandedRow.findViewById(contentViewId) != null ) {
                    expandedRow.findViewById(contentViewId).setVisibility(View.VISIBLE);
                }
            }
            // Opens the details only when no button was open; otherwise the tap just closed it,
            // and the flags are reset so the next tap opens the message.
            if (!expanded) {
                FlurryUtil.logEvent("MessagesList.Select.Tap");
                Message record = adapter.getItem(position);
                PageNavigator.getInstance().push(new MessageDetailsController(record));
            } else {
                detailsShown = false;
                expanded = false;
            }
        }
    }

    /**
     * Builds yes and no listeners, then picks a confirmation text for the current filter. Yes
     * dismisses the dialog and submits a DeleteMessageTask for the messages list through the UI
     * provider; when it completes, an event is logged and the page is refreshed.
     */
    public void confirmClearAll () {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Deletion runs as a task; the page is refreshed only in its completion callback,
                // after the deletion is done.
                ServiceManager.getInstance().getUiProvider().submit(new DeleteMessageTask(messages, new DeleteMessageTask.DeleteCallback() {

                    @Override
                    public void onComplete() {
                        FlurryUtil.logEvent("MessagesList.ClearAll.Tap");
                        PageNavigator.getInstance().refresh();
                    }
                }));
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // Stays null if currentFilter matches none of the four keys; onClick only ever sets one of
        // those keys.
        ConfirmDialog dialog = null;

        if(currentFilter.equals(filterAll)) {
            dialog = new ConfirmDialog("messages.delete.title",
                    TextResources.getInstance().getText("messages.delete.allmessage"), "confirm.yes", "confirm.no",
                    yesListener, noListener);
        }
        else if(currentFilter.equals(filterUnread)) {
            dialog = new ConfirmDialog("messages.delete.title",
                    TextResources.getInstance().getText("messages.delete.unreadmessage"), "confirm.yes", "confirm.no",
                    yesListener, noListener);
        }
        else if(currentFilter.equals(filterRead)) {
            dialog = new ConfirmDialog("messages.delete.title",
                    TextResources.getInstance().getText("messages.delete.readmessage"), "confirm.yes", "confirm.no",
                    yesListener, noListener);
        }
        else if(currentFilter.equals(filterLatest)) {
            dialog = new ConfirmDialog("messages.delete.title",
                    TextResources.getInstance().getText("messages.delete.latestmessage"), "confirm.yes", "confirm.no",
                    yesListener, noListener);
        }
        // The same yes and no listeners serve every filter; only the message text differs.
        PageNavigator.getInstance().showDialog(dialog);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Clears a notification once the list is visible.
        NotificationHelper.cancel(2);
    }

    /**
     * Matches the clicked view id against the menu items. A filter tab stores its key and marks
     * itself as selected, then filtering starts. Clear-all only opens the confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        BaseController.LOG.debug("ListController", "Clicked view with id : " + v.getId());
        TabItem updatedItem = null;
        boolean refresh = false;

        if (v.getId() == allFilterItem.getId()) {
            FlurryUtil.logEvent("MessagesList.FilterAll.Tap");
            currentFilter = filterAll;
            updatedItem = allFilterItem;
            refresh = true;
        }
        else if (v.getId() == unreadFilterItem.getId()) {
            FlurryUtil.logEvent("MessagesList.FilterUnread.Tap");
            currentFilter = filterUnread;
            updatedItem = unreadFilterItem;
            refresh = true;
        }
        else if (v.getId() == latestFilterItem.getId()) {
            FlurryUtil.logEvent("MessagesList.FilterLatest.Tap");
            currentFilter = filterLatest;
            updatedItem = latestFilterItem;
            refresh = true;
        }
        else if (v.getId() == readFilterItem.getId()) {
            FlurryUtil.logEvent("MessagesList.FilterRead.Tap");
            currentFilter = filterRead;
            updatedItem = readFilterItem;
            refresh = true;
        }
        else if (v.getId() == clearAllItem.getId()) {
            confirmClearAll();
        }

        // Runs only for filter tabs; clear-all leaves the filter, the selection and the menu bar
        // states as they are.
        if(refresh) {
            selected = updatedItem;
            // Filtering is asynchronous; the count arrives in onFilterComplete on this controller.
            adapter.getFilter().filter(currentFilter, this);
            // Looks up the menu bar by its fixed view id so the tapped tab is shown as active.
            MenuBar menuBar = (MenuBar) NativeActivity.instance.findViewById(5003);
            menuBar.updateItemStates(v.getId(), true);
        }
    }

    /**
     * Receives the number of messages left after filtering. With zero, it hides the list and shows
     * an empty text for the active filter. The all filter and any unknown key both use the general
     * no-messages text. With any other count, the list is shown again.
     */
    @Override
    public void onFilterComplete(int count) {
        if (listView == null) {
            // filtered while the view is built: the list is not there yet
            return;
        }
        // Example: with the read filter and three unread messages, count is 0, so the list hides
        // and the read-specific empty text appears.
        if (count==0) {
            listView.setVisibility(View.GONE);
            if(currentFilter.equals(filterUnread)) {
                setEmptyText(TextResources.getInstance().getText("messages.list.empty.unread"));
            } else if(currentFilter.equals(filterLatest)) {
                setEmptyText(TextResources.getInstance().getText("messages.list.empty.latest"));
            } else if(currentFilter.equals(filterRead)) {
                setEmptyText(TextResources.getInstance().getText("messages.list.empty.read"));
            } else {
                setEmptyText(TextResources.getInstance().getText("messages.list.nomessagesitem"));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every focused view moves down to clear-all, and clear-all moves down to the all-filter
        // tab, which closes the focus loop over the menu bar.
        v.setNextFocusDownId(clearAllItem.getId());

        if (v.getId() == clearAllItem.getId()) {
            // custom focus path
            v.setNextFocusDownId(allFilterItem.getId());
        }
    }

    /**
     * Every item click goes to toggleRowDetails, which decides between swipe handling and opening
     * the message.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int index, final long id) {
        toggleRowDetails(view, index);
    }

    /**
     * Reloads the messages each time it is called. It empties the previous adapter and its
     * unfiltered copy, builds a new adapter when messages exist, sorts it and applies
     * currentFilter. When nothing is found, the earlier adapter is returned empty, or a new empty
     * one is made on the first call.
     */
    @Override
    public ArrayAdapter createAdapter(Context context) {
        // Deleted messages are left out at load time; the filters then narrow this set further.
        messages = ServiceManager.getInstance().getPollingService().queryAll(Message.TYPE, Message.NOT_DELETED);
        this.context = context;
        // Emptied first so a previously shown adapter no longer holds old rows or old unfiltered
        // items.
        if (adapter != null) {
            adapter.clear();
            adapter.originalItems.clear();
        }
        if (messages.size()> 0) {
            adapter = new MessageAdapter(context, messages);
            // The sort is applied before filtering, so the filter works on items already in order.
            applySort(selected, adapter, descending);
            adapter.getFilter().filter(currentFilter, this);
        } else if (adapter == null) {
            // empty list
            adapter = new MessageAdapter(context, new ArrayList<Message>());
        }

        return adapter;
    }

    /**
     * Refreshes the page only when a sync changed messages or language, since both alter what the
     * rows show.
     */
    @Override
    public void onSyncResult(SyncTask.SyncResult result) {
        if(result.isMessagesChanged()  || result.isLanguageChanged()) {
            PageNavigator.getInstance().refresh();
        }
    }

    /**
     * Always returns null; this controller builds no comparator of its own.
     */
    @Override
    public Comparator<? extends Record> createComparator(TabItem item, boolean isClicked) {
        return null;
    }
    /**
     * Adapter that keeps an unfiltered copy of the messages and builds each row in code. The shown
     * list is replaced by MessageFilter. Each row gets a date view and a hidden delete button
     * whose click deletes that row's message.
     */
    private class MessageAdapter extends ArrayAdapter<Message> {
        private MessageFilter messageFilter;
        /**
         * Copy of the items as given to the constructor; every filter run starts from it, so
         * switching filters never loses messages that the previous filter left out.
         */
        public ArrayList<Message> originalItems;
        /**
         * Must equal the controller's ids of the same names, because toggleRowDetails looks up
         * these views in rows built here.
         */
        private int tableLayoutId=6;
        private int contentViewId=10;
        private int tableRowId=7;
        private int deleteButtonId=12;
        private int rowHeightId=13;

        /**
         * Copies the items into originalItems before any filtering, and creates the filter at
         * once.
         */
        public MessageAdapter(Context context, ArrayList<Message> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            originalItems = new ArrayList<Message>();
            originalItems.addAll(items);
            messageFilter = new MessageFilter();
        }

        /**
         * Finds or creates the date view in parentView and fills it. Today's messages show the
         * today text, yesterday's show the yesterday text, and older ones show a formatted date
         * and a space. The time is appended in every case. With a touchscreen the view gets an
         * icon and is appended to the TableRow; without one it is placed below returnTimeView in
         * the row.
         */
        void bindDate(Context context, ViewGroup parentView, Object object, TextView returnTimeView) {

            TextView dateDetailView = (TextView) parentView.findViewById(contentViewId);
            // Created only once per parent. getView empties the TableRow on every bind, so the
            // touchscreen date view is rebuilt each time; in non-touch mode the view stays in the
            // row and is only updated.
            if (dateDetailView == null) {
                dateDetailView = new TextView(context);

                if(NativeActivity.instance.hasTouchscreen()) {
                    dateDetailView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jobs_schedule, 0);
                    parentView.addView(dateDetailView);
                } else {
                    parentView.addView(dateDetailView, createLayoutParams(returnTimeView));
                }
            }

            Date date = (Date) object;
            StringBuilder detailsDate = new StringBuilder();


            // One day is 60*60*24*1000 = 86,400,000 ms. With start of today T, a message at T -
            // 3,600,000 falls in the yesterday branch, and one at T - 90,000,000 gets the full
            // date.
            if (date.getTime()>= DateUtil.startOfToday()) {
                detailsDate.append(TextResources.getInstance().getText("messages.date.today"));
            }else if (date.getTime()< (DateUtil.startOfToday() - 60*60*24*1000)) {

                String dateLong = DateUtil.formatDate(date);
                String timeLong = " ";

                detailsDate.append(dateLong).append(timeLong);
            }else {
                detailsDate.append(TextResources.getInstance().getText("messages.date.yesterday"));
            }

            // The time is appended after every branch, so the text always ends with it.
            String time = DateUtil.formatTime(date);
            detailsDate.append(time);

            dateDetailView.setText(detailsDate.toString());
            dateDetailView.setPadding(Dimens.sidePadding, Dimens.detailTopPadding, Dimens.sidePadding, 0);
            // The id is set on every call so later lookups by contentViewId find this view,
            // including one created just above.
            dateDetailView.setId(contentViewId);
            dateDetailView.setVisibility(View.VISIBLE);

            AndroidFontManager.getInstance().applyToTextView(dateDetailView, "formlist.item.text");
        }

        /**
         * Adds a hidden delete button to parenView only if none is there yet. Its click handler
         * keeps index, rowView and arrayAdapter. getView empties the TableRow before calling this,
         * so each bind creates a new button that holds the current position.
         */
        void addDeleteButton(final Context context, final ViewGroup parenView, final int index, final ViewGroup rowView, final MessageAdapter arrayAdapter) {
            if(parenView.findViewById(deleteButtonId) == null) {
                Button deleteButton = new Button(context);
                deleteButton.setText("Delete");
                deleteButton.setVisibility(View.GONE);
                deleteButton.setPadding(Dimens.buttonPadding, 0, Dimens.buttonPadding, 0);
                deleteButton.setId(deleteButtonId);
                deleteButton.setGravity(Gravity.CENTER);
                AndroidFontManager.getInstance().applyToTextView(deleteButton, "formlist.itemname");
                deleteButton.setBackgroundColor(Color.RED);
                deleteButton.setTextColor(Color.WHITE);
                // 27% of the usable window width; see computeButtonWidth.
                deleteButton.setWidth(computeButtonWidth(context));
                deleteButton.setHeight(LayoutParams.MATCH_PARENT);
                // Uses the row's height at bind time; toggleRowDetails sets the minimum height
                // again when the button is revealed, because a new row may not be measured yet.
                deleteButton.setMinimumHeight(rowView.getHeight());
                deleteButton.setFocusableInTouchMode(true);
                // Not focusable in normal navigation but focusable in touch mode, so a tap on it
                // is not passed on as a list item click.
                deleteButton.setFocusable(false);

                // The listener keeps index from this bind; a later bind replaces the whole button,
                // so the index stays current.
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View deleteView) {
                        onDeleteClick(rowView, index, arrayAdapter, deleteView);
                    }
                });

                parenView.addView(deleteButton);
            }
        }

        /**
         * Places a view below the given view and aligns its left and right edges with it; used for
         * the non-touch layout.
         */
        RelativeLayout.LayoutParams createLayoutParams(TextView returnTimeView) {
            RelativeLayout.LayoutParams detailLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            detailLayoutParams.addRule(RelativeLayout.BELOW, returnTimeView.getId());

            detailLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, returnTimeView.getId());
            detailLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, returnTimeView.getId());

            return detailLayoutParams;
        }

        /**
         * Returns 27% of the window width in pixels. From API level R it takes the window bounds
         * minus the left and right system-bar insets; earlier versions use the display's full
         * widthPixels. Example: 1080 px wide with no side insets gives 1080*27/100 = 291, since
         * integer division drops the .6.
         */
        public int computeButtonWidth(Context context)
        {
            int width;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                width = windowMetrics.getBounds().width()
                        - (insets.left + insets.right);
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                width = outMetrics.widthPixels;
            }
            // The multiplication comes before the division, so the integer result loses less
            // precision.
            return width*27/100;
        }

        /**
         * On delete click.
         * @param rowView the row view
         * @param index the index
         * @param arrayAdapter the array adapter
         * @param deleteView the delete button
         */
        public void onDeleteClick(ViewGroup rowView, int index, MessageAdapter arrayAdapter, View deleteView) {
            // the index is a position in the filtered list shown by this adapter
            Message message = getItem(index);

            // DeleteMessageTask takes a SortableList, so the single message is wrapped in a
            // one-element list.
            SortableList<Message> selectedList = new SortableList<>();
            selectedList.add(message);

            // As with clear-all, the page refreshes only after the task reports completion.
            ServiceManager.getInstance().getUiProvider().submit(new DeleteMessageTask(selectedList, new DeleteMessageTask.DeleteCallback() {

                @Override
                public void onComplete() {
                    FlurryUtil.logEvent("MessageDetails.Delete");
                    PageNavigator.getInstance().refresh();
                }
            }));
        }

        /**
         * The filter is normally made in the constructor; this null check recreates it if it is
         * ever missing.
         */
        @Override
        public Filter getFilter() {
            if (messageFilter == null) {
                messageFilter = new MessageFilter();
            }
            return messageFilter;
        }

        /**
         * Filters originalItems by the Condition matching the constraint key. performFiltering
         * runs on the Filter's worker thread and publishResults on the UI thread, as
         * android.widget.Filter does. An empty constraint returns the whole unfiltered list.
         */
        private class MessageFilter extends Filter {

            /**
             * Unknown keys fall through to Message.NOT_DELETED, the same as the all filter.
             */
            private Condition toFilterType(String filterType) {
                Condition condition = Message.NOT_DELETED;

                if(filterType.equals(filterAll)) {
                    condition = Message.NOT_DELETED;
                }
                else if(filterType.equals(filterUnread)) {
                    condition = Message.NOT_VIEWED;
                }
                else if(filterType.equals(filterLatest)) {
                    condition = Message.CREATED_TODAY;
                }
                else if(filterType.equals(filterRead)) {
                    condition = Message.VIEWED;
                }

                return condition;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is lower-cased, so a key such as "Unread" still matches the
                // lower-case keys.
                constraint = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // An empty constraint skips matching entirely; see the else branch.
                if (constraint != null && constraint.toString().length() > 0) {
                    Condition condition = toFilterType(constraint.toString());
                    ArrayList<Message> newList = new ArrayList<Message>();
                    // Reads from originalItems, never from the shown items, so each filter starts
                    // from the full list.
                    int size = originalItems.size();

                    for (int i = 0; i < size; i++) {
                        Message m = originalItems.get(i);
                        if (condition.matches(m)) {
                            newList.add(m);
                        }
                    }

                    filterResults.values = newList;
                    filterResults.count = newList.size();
                } else {
                    // For an empty constraint, the results hold originalItems itself, not a copy.
                    synchronized (this) {
                        filterResults.values = originalItems;
                        filterResults.count = originalItems.size();
                    }
                }
                return filterResults;
            }

            /**
             * Replaces the adapter's shown items with the filtered list, adding them one by one,
             * then notifies the list view.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<Message> newList = (ArrayList<Message>) results.values;
                int size;

                MessageAdapter.this.notifyDataSetChanged();
                // The old items are cleared before the new ones are added, so rows from the
                // previous filter do not stay on screen.
                MessageAdapter.this.clear();

                size = newList.size();
                for (int i = 0 ; i < size; i++) {
                    MessageAdapter.this.add(newList.get(i));
                }
                MessageAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Builds a row only when no recycled view is given. The row holds an icon (id 1), a title
         * (id 4), a two-line text (id 5) and a TableLayout with one TableRow for the date and
         * delete button. Every call then binds the message at index: icon and colors by read
         * state, a fresh date view and delete button, subject and text. Without a touchscreen the
         * layout is changed to hide the icon.
         */
        @Override
        public View getView(final int index, View convertView, final ViewGroup parent) {
            final ViewGroup row;
            // Recycled rows are always RelativeLayouts built below, so the cast and the lookups by
            // id hold.
            if (convertView != null ) {
                row = (RelativeLayout)convertView;
            }
            else {
                Context context = getContext();
                StateListDrawable states = new StateListDrawable();

                // Selected and pressed states use the system list selector; the last entry
                // supplies the normal background.
                states.addState(new int[] { android.R.attr.state_selected },
                        NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
                states.addState(new int[] { android.R.attr.state_pressed },
                        NativeActivity.instance.getResources().getDrawable(android.R.drawable.list_selector_background));
                states.addState(new int[] { 0 },
                        NativeActivity.instance.getResources().getDrawable(R.drawable.list_background));

                row = new RelativeLayout(context);
                // The minimum height comes from the background drawable, so every row is at least
                // as tall as its image.
                row.setMinimumHeight(context.getResources().getDrawable(R.drawable.list_background).getIntrinsicHeight());
                row.setBackgroundDrawable(states);

                TextView titleView = new TextView(context);
                titleView.setId(4);
                titleView.setMaxLines(1);
                titleView.setPadding(Dimens.titleSidePadding, Dimens.titleTopPadding, Dimens.titleSidePadding, 0);
                AndroidFontManager.getInstance().applyToTextView(titleView, "messagelist.item.title");
                titleView.setEllipsize(TextUtils.TruncateAt.END);

                TableLayout tableLayout = new TableLayout(context);
                tableLayout.setId(tableLayoutId);
                RelativeLayout.LayoutParams tableLayoutParams = new RelativeLayout.LayoutParams
                    (LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
                tableLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                tableLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                tableLayout.setPadding(0, 0, Dimens.sidePadding, 0);
                // At this point the row is not measured yet, so these heights are taken before
                // layout.
                tableLayout.setMinimumHeight(row.getHeight());

                TableRow tableRow = new TableRow(context);
                tableRow.setId(tableRowId);
                tableRow.setMinimumHeight(tableLayout.getHeight());

                tableLayout.addView(tableRow);

                ImageView imageView = new ImageView(context);
                imageView.setPadding(Dimens.iconSidePadding, Dimens.iconTopPadding, Dimens.iconSidePadding, 0);
                imageView.setId(1);
                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams
                (   LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
                imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                row.addView(imageView, imageLayoutParams);

                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams
                    (LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

                // The title lies between the icon on the left and the date and button table on the
                // right.
                titleLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
                titleLayoutParams.addRule(RelativeLayout.LEFT_OF, tableLayout.getId());
                titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());

                row.addView(titleView, titleLayoutParams);
                row.addView(tableLayout, tableLayoutParams);

                TextView textView = new TextView(context);
                textView.setId(5);
                textView.setMaxLines(2);
                textView.setPadding(0, 0, 0, Dimens.textPadding);
                AndroidFontManager.getInstance().applyToTextView(textView, "messagelist.item.text");
                textView.setEllipsize(TextUtils.TruncateAt.END);

                RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams
                    (LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

                textLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
                textLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
                textLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, titleView.getId());

                row.addView(textView, textLayoutParams);

            }

            // index is a position in the filtered list, so getItem returns the message shown in
            // that row.
            Message message = this.getItem(index);

            Date date = message.getDate("CREATED_DATE");
            boolean isViewed = message.getBoolean("IS_VIEWED");

            ImageView imageView = (ImageView)row.findViewById(1);

            imageView.setImageResource(isViewed ? R.drawable.message_read : R.drawable.message_unread);
            // for swiping
            row.setId(rowHeightId);
            // rowLayout itself is not used below; the TableRow inside it is what gets rebuilt.
            TableLayout rowLayout = (TableLayout)row.findViewById(tableLayoutId);
            TableRow rowview = (TableRow)row.findViewById(tableRowId);

            // Removes the previous date view and delete button, so bindDate and addDeleteButton
            // recreate them for this index instead of reusing views that belong to another
            // message.
            rowview.removeAllViews();
            // With a touchscreen the date goes into the TableRow beside the delete button, so a
            // swipe can swap the two. Otherwise it goes into the row below the title.
            if(NativeActivity.instance.hasTouchscreen())
                bindDate(MessageListController.this.context, rowview, date, ((TextView)row.findViewById(4)));
            else
                bindDate(MessageListController.this.context, row, date,
                    ((TextView)row.findViewById(4)));
            // Passes the controller's adapter field, which createAdapter sets to the adapter in
            // use; onDeleteClick takes its message from getItem on this adapter.
            addDeleteButton(MessageListController.this.context, rowview, index, row, adapter);

            TextView titleView = (TextView)row.findViewById(4);
            titleView.setText(message.getString("SUBJECT"));

            TextView textView = (TextView)row.findViewById(5);
            textView.setText(message.getString("TEXT"));

            // The date view was just created or found by bindDate, so the lookup by contentViewId
            // does not fail.
            TextView dateDetailView = (TextView)row.findViewById(contentViewId);
            if (isViewed) {
                titleView.setTextColor (AndroidColorManager.getInstance().getColor("messagelist.item.read.title"));
                textView.setTextColor (AndroidColorManager.getInstance().getColor("messagelist.item.read.text"));
                dateDetailView.setTextColor(AndroidColorManager.getInstance().getColor("messagelist.subitem.read.text"));
            }
            else {
                titleView.setTextColor (AndroidColorManager.getInstance().getColor("messagelist.item.unread.title"));
                textView.setTextColor (AndroidColorManager.getInstance().getColor("messagelist.item.unread.text"));
                dateDetailView.setTextColor(AndroidColorManager.getInstance().getColor("messagelist.subitem.unread.text"));
            }

            // Non-touch layout: no icon, and the text is placed below the date view with its
            // padding adjusted.
            if(!NativeActivity.instance.hasTouchscreen()) {
                imageView.setVisibility(View.GONE);
                // New layout params are set on each bind, so the text follows the current date
                // view.
                textView.setLayoutParams(createLayoutParams(dateDetailView));

                titleView.setPadding(Dimens.textPadding, Dimens.titleTopPadding, Dimens.titleSidePadding, 0);
                dateDetailView.setPadding(Dimens.textPadding, Dimens.detailTopPadding, Dimens.sidePadding, 0);
                textView.setPadding(Dimens.textPadding, 0, Dimens.textPadding, Dimens.textPadding);
            }
            return row;
        }
    }
}
