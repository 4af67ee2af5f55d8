/*
 * Form field base that holds attached media messages. It builds a row with an attach icon and a
 * label and, once items exist, adds a count badge that opens the media editor. Current items and
 * the items present when the form was opened are kept in two maps keyed by each message's
 * multimedia time. addOriginal and addItem fill these maps, editor callbacks change the current
 * one, and syncItems, restoreItems or queueRemovals reconcile the two, deleting files through the
 * storage service. buildLayout must first run with update false to create the views; refresh and
 * the editor callbacks then rerun it with update true.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

import app.collect.EnumerableMap;
import app.collect.SortComparator;
import app.collect.SortableList;
import app.comm.GpsStitchData;
import app.di.ServiceManager;
import app.forms.MultiMediaMessage;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.util.Logger;
import camera.CameraService;
import camera.MediaListener;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

public abstract class AttachmentField extends InputField
{
    protected static final Logger logger = Logger.getLogger("UIInfo");
    protected LinearLayout rootLayout;
    protected ImageView attachImage;
    /**
     * Snapshot of the items present when the form was opened. Compared with items to find which
     * attachments were added or removed since then.
     */
    protected EnumerableMap<Date, MultiMediaMessage> originalItems = new EnumerableMap();
    /**
     * Current attachments, keyed by multimedia time. getItems, getValue and the badge count all
     * read this map.
     */
    protected EnumerableMap<Date, MultiMediaMessage> items;
    /**
     * Remembered from the last buildLayout call, so refresh and the editor reuse the same mode.
     */
    private boolean batchMode = false;
    /**
     * Set by the touch listener and read by the focus listener, which resets it after every focus
     * change.
     */
    private boolean touching = false;
    RelativeLayout rowLayout;

    public AttachmentField(int type, String name)
    {
        super(type, name);
        this.items = new EnumerableMap();
    }

    /**
     * Adds the label (id 15) to the row, placed beside the attach image (id 11). It is laid out
     * against the count badge (id 13) only when that badge is already in the row, which is why
     * buildLayout removes and re-adds this label after creating the badge.
     */
    private void addLabel(Context context)
    {
        TextView textView = new TextView(context);
        textView.setId(15);
        textView.setGravity(16);
        textView.setEnabled(false);
        textView.setHorizontallyScrolling(false);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setMaxLines(2);

        if (!NativeActivity.instance.hasTouchscreen())
            textView.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");

        AndroidFontManager.getInstance().applyToTextView(textView, "inputfield.label");
        textView.setText(getLabelText());

        RelativeLayout.LayoutParams attachFormat = new RelativeLayout.LayoutParams(-2, -2);

        attachFormat.addRule(1, 11);
        attachFormat.addRule(15);
        if (rowLayout.findViewById(13) != null)
            attachFormat.addRule(0, 13);
        attachFormat.setMargins(0, 0, 5, 0);
        rowLayout.addView(textView, attachFormat);
    }

    /**
     * Starts the storage service on every call before returning it, so callers can delete files
     * without first making sure it runs.
     */
    protected CameraService getDataManager()
    {
        ServiceManager sManager = ServiceManager.getInstance();

        sManager.startService(sManager.getStorageService());

        return sManager.getStorageService();
    }

    /**
     * Passes no form version, no date and no numbering, so items come back sorted but unchanged;
     * returns null when there are none.
     */
    public SortableList<MultiMediaMessage> getAllItems()
    {
        return getItems(-1, null, false);
    }

    /**
     * Returns null rather than an empty list when there are no items. A positive form version and
     * a non-null submission date are written into every item itself, not into copies.
     */
    public SortableList<MultiMediaMessage> getItems(int formVersion, Date batchDate, boolean batchnumber)
    {
        if ((this.items == null) || (this.items.size() == 0))
            return null;

        // Items are collected in the map's own order and then sorted by multimedia time, earliest
        // first.
        SortableList<MultiMediaMessage> temp = new SortableList<MultiMediaMessage>(this.items.size());
        Enumeration enu = this.items.elements();
        while (enu.hasMoreElements()) {
            MultiMediaMessage photo = (MultiMediaMessage)enu.nextElement();
            if (formVersion > 0) {
                photo.setFormVersionId(formVersion);
            }
            if (batchDate != null)
            {
                photo.setFormSubmissionTime(batchDate);
            }
            temp.add(photo);
        }
        SortableList<MultiMediaMessage> sortedItems = temp.sortedCopy(new SortComparator<MultiMediaMessage>()
        {
            @Override
            public int compare(MultiMediaMessage t1, MultiMediaMessage t2)
            {
                return t1.getMultimediaTime().compareTo(t2.getMultimediaTime());
            }
        });
        // With numbering, sequences follow time order: of three items the earliest gets 1 and the
        // latest 3. The sequence is written into the shared item objects, not into copies.
        if ((batchnumber) && (sortedItems.size() > 0)) {
            int i = 1;
            SortableList<MultiMediaMessage> newItems = new SortableList<MultiMediaMessage>(sortedItems.size());
            for (MultiMediaMessage item : sortedItems)
            {
                item.setSequence(i++);
                newItems.add(item);
            }
            return newItems;
        }
        return sortedItems;
    }

    protected abstract View.OnClickListener getClickListener();

    protected abstract String getLabelText();

    protected abstract StateListDrawable createIcon(Context context);

    public void addOriginal(MultiMediaMessage photo)
    {
        this.originalItems.put(photo.getMultimediaTime(), photo);
    }

    public void addItem(MultiMediaMessage photo)
    {
        this.items.put(photo.getMultimediaTime(), photo);
    }

    /**
     * Reports the item count as text, for example "2" for two items. With no items, a mandatory
     * field yields an empty string; otherwise the initial value is kept.
     */
    @Override
    public String getValue()
    {
        String retVal = "404";
        if ((this.items == null) || (this.items.size() == 0))
        {
            if (this.mandatory) {
                retVal = "";
            }
        }
        else {
            retVal = "" + this.items.size();
        }
        return retVal;
    }

    /**
     * Deletes the stored file and the message with its GPS data for every current item.
     */
    @Override
    public void clear()
    {
        if ((this.items != null) && (this.items.size() > 0)) {
            Enumeration enu = this.items.elements();
            while (enu.hasMoreElements()) {
                MultiMediaMessage media = (MultiMediaMessage)enu.nextElement();
                getDataManager().deleteFile(media.getMediaPath());
                media.deleteWithGps();
            }
        }
    }

    /**
     * Only moves focus to the attach image; the views themselves are made in buildLayout, so
     * attachImage must already exist.
     */
    @Override
    public void createView()
    {
        this.attachImage.requestFocus();
    }

    /**
     * Targets the header text view with id 12 that buildLayout creates, so the layout must be
     * built first.
     */
    @Override
    public void setLabelText(String s)
    {
        ((TextView)this.rootLayout.findViewById(12)).setText(s);
    }

    @Override
    public void setValueText(String s)
    {
    }

    /**
     * With update false, builds a new root holding a header label and a row with the attach image
     * and its label. With update true, the existing views are kept and only the badge is
     * refreshed, so the first call must use false. In both cases the views list is rebuilt to hold
     * just the root.
     */
    protected void buildLayout(Context context, boolean update, boolean batchMode)
    {
        this.views.clear();

        this.batchMode = batchMode;

        if (!update) {
            this.rootLayout = new LinearLayout(context);
            this.rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

            this.rootLayout.setOrientation(1);

            TextView labelText = new TextView(context);
            labelText.setGravity(16);
            labelText.setId(12);
            labelText.setText(this.label);
            labelText.setTextColor(labelColor);

            AndroidFontManager.getInstance().applyToTextView(labelText, "inputfield.label");
            labelText.setHorizontallyScrolling(false);
            this.rootLayout.addView(labelText);

            this.rootLayout.setFocusable(true);

            this.rowLayout = new RelativeLayout(context);
            this.rowLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            this.rowLayout.setClickable(true);
            // Touchscreen devices take clicks on the row; other devices take them on the root, set
            // further below.
            if (NativeActivity.instance.hasTouchscreen()) {
                this.rowLayout.setOnClickListener(getClickListener());
            }

            this.attachImage = new ImageView(context);
            this.attachImage.setId(11);
            this.attachImage.setFocusableInTouchMode(true);
            // remembers a touch so that the focus gained from it opens the attachment
            this.attachImage.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == 0) {
                        AttachmentField.this.touching = true;
                    } else if ((AttachmentField.this.touching) && ((event.getAction() == 1) || (event.getAction() == 2)))
                    {
                        AttachmentField.this.touching = true; } else {
                        AttachmentField.this.touching = false;
                    }
                    return false;
                }
            });
            // A click is performed only when focus came from a touch in touch mode. Afterwards the
            // root's own focus listener, if any, is told of the change, so code watching the root
            // also sees the image's focus.
            this.attachImage.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if ((hasFocus) && (v.isInTouchMode()) && (AttachmentField.this.touching)) {
                        AttachmentField.this.attachImage.performClick();
                    }
                    AttachmentField.this.touching = false;

                    if (AttachmentField.this.rootLayout.getOnFocusChangeListener() != null)
                        AttachmentField.this.rootLayout.getOnFocusChangeListener().onFocusChange(AttachmentField.this.rootLayout, hasFocus);
                }
            });
            if (createIcon(context) != null) {
                this.attachImage.setImageDrawable(createIcon(context));
            }
            RelativeLayout.LayoutParams formatParams = new RelativeLayout.LayoutParams(-2, -2);
            formatParams.addRule(9);
            formatParams.addRule(15);
            formatParams.setMargins(5, 0, 5, 0);

            this.rowLayout.addView(this.attachImage, formatParams);

            addLabel(context);

            this.rootLayout.addView(this.rowLayout);

            if (!NativeActivity.instance.hasTouchscreen()) {
                this.rootLayout.setOnClickListener(getClickListener());

                this.rootLayout.setBackgroundResource(R.drawable.generic_background);
            }
        }
        // If the badge already exists, its count text is updated only in update mode, because a
        // freshly built badge already shows the count. If the badge is missing, it is created at
        // the row's end and the label is re-added so it lays out against it.
        if ((this.items != null) && (this.items.size() > 0)) {
            View badge = this.rootLayout.findViewById(13);
            if (badge != null)
            {
                if (update) {
                    TextView countLbl = (TextView)this.rootLayout.findViewById(14);
                    countLbl.setText(" " + this.items.size() + " ");
                }
                badge.setVisibility(0);
            } else {
                this.rowLayout.removeView(this.rowLayout.findViewById(15));

                RelativeLayout.LayoutParams attachFormat = new RelativeLayout.LayoutParams(-2, -2);

                attachFormat.addRule(11);
                attachFormat.addRule(15);
                attachFormat.setMargins(0, 0, 5, 0);
                this.rowLayout.addView(createCountBadge(context), attachFormat);

                addLabel(context);
            }
        } else if (update) {
            View badge = this.rootLayout.findViewById(13);
            if (badge != null)
            {
                badge.setVisibility(8);
            }
        }
        this.views.add(this.rootLayout);
    }

    /**
     * Each original item missing from the current map is passed to sendItem. The stored file of
     * each current item that is not among the originals is deleted.
     */
    public void syncItems() {
        for (Map.Entry keyValue : this.originalItems.entrySet())
        {
            if (!this.items.containsKey(keyValue.getKey())) {
                sendItem((MultiMediaMessage)keyValue.getValue());
            }
        }

        for (Map.Entry keyValue : this.items.entrySet())
        {
            if (!this.originalItems.containsKey(keyValue.getKey()))
            {
                getDataManager().deleteFile(((MultiMediaMessage)keyValue.getValue()).getMediaPath());
            }
        }
    }

    /**
     * Discards the changes made since the form was opened: files of items added since then are
     * deleted and the original items become the current ones again.
     */
    public void restoreItems() {
        for (Map.Entry keyValue : this.items.entrySet())
        {
            if (!this.originalItems.containsKey(keyValue.getKey()))
            {
                getDataManager().deleteFile(((MultiMediaMessage)keyValue.getValue()).getMediaPath());
                ((MultiMediaMessage)keyValue.getValue()).deleteWithGps();
            }
        }
        this.items.clear();
        this.items.putAll(this.originalItems);
        refresh();
    }

    /**
     * Deletes the stored files of original items that are no longer current; both maps are left
     * unchanged.
     */
    public void queueRemovals() {
        for (Map.Entry keyValue : this.originalItems.entrySet())
        {
            if (!this.items.containsKey(keyValue.getKey()))
            {
                getDataManager().deleteFile(((MultiMediaMessage)keyValue.getValue()).getMediaPath());
            }
        }
    }

    /**
     * Inserts the item into the polling service marked not ready to send. Its GPS stitch record is
     * inserted too when the MEDIA_GPS entry holds one; any other value under that key is ignored.
     */
    protected void sendItem(MultiMediaMessage item) {
        item.setObject("READY_TO_SEND", Boolean.FALSE);
        ServiceManager.getInstance().getPollingService().insertRecord(item);

        Object gps = item.get("MEDIA_GPS");
        if ((gps != null) && ((gps instanceof GpsStitchData))) {
            GpsStitchData stitchItem = (GpsStitchData)gps;
            ServiceManager.getInstance().getPollingService().insertRecord(stitchItem);
        }
    }

    public ImageView getAttachImage() {
        return this.attachImage;
    }

    /**
     * Does nothing until buildLayout has created attachImage. After that, reruns buildLayout in
     * update mode with the image's context and the last batch mode.
     */
    public void refresh() { if (this.attachImage != null)
            buildLayout(this.attachImage.getContext(), true, this.batchMode); }

    /**
     * Builds the badge (id 13): a count text (id 14) in an oval of the batch background color,
     * above an image (id 16) whose drawable follows view state. The count is read from items only
     * at creation; later changes come from buildLayout.
     */
    protected View createCountBadge(Context context)
    {
        RelativeLayout countBadgeLayout = new RelativeLayout(context);
        countBadgeLayout.setClickable(true);
        countBadgeLayout.setId(13);
        countBadgeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        ImageView viewAttachedImage = new ImageView(context);
        viewAttachedImage.setId(16);
        viewAttachedImage.setFocusable(true);

        TextView countTxt = new TextView(context);
        countTxt.setId(14);
        countTxt.setPadding(2, 2, 2, 2);
        countTxt.setTextColor(AndroidColorManager.getInstance().getColor("home.item.batch.text"));
        AndroidFontManager.getInstance().applyToTextView(countTxt, "home.item.batch.text");
        countTxt.setText(" " + this.items.size() + " ");

        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(-2, -2);
        countParams.addRule(7, 16);
        countParams.addRule(10);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(AndroidColorManager.getInstance().getColor("home.item.batch.background"));
        countTxt.setBackgroundDrawable(circle);
        countBadgeLayout.addView(countTxt, countParams);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The editor receives the current items sorted by time and starts at index 0. Its
                // callbacks change items directly.
                MediaUtils.resetIndex();

                MediaUtils.openEditor(AttachmentField.this.getTitle(), NativeActivity.instance, AttachmentField.this.getAllItems(), AttachmentField.this.batchMode, new MediaListener() {
                    @Override
                    public void onMediaAdded(MultiMediaMessage photo) {
                        // Added or edited media is stored under its multimedia time.
                        if (photo != null) {
                            AttachmentField.this.items.put(photo.getMultimediaTime(), photo);
                        }
                    }

                    @Override
                    public void onMediaRemoved(MultiMediaMessage photo) {
                        if (photo != null) {
                            AttachmentField.this.items.remove(photo.getMultimediaTime());
                            // When the field has been modified, files of original items are kept
                            // here, since syncItems and queueRemovals still compare against the
                            // originals; only a newly added item's file is deleted. When
                            // unmodified, the file is deleted in either case.
                            if (AttachmentField.this.modified) {
                                if (!AttachmentField.this.originalItems.containsKey(photo.getMultimediaTime())) {
                                    AttachmentField.this.getDataManager().deleteFile(photo.getMediaPath());
                                }
                            }
                            else {
                                AttachmentField.this.getDataManager().deleteFile(photo.getMediaPath());
                            }
                            photo.deleteWithGps();

                            // Rebuilds in update mode so the badge count follows the removal, or
                            // the badge's visibility changes when the last item goes.
                            AttachmentField.this.buildLayout(AttachmentField.this.rootLayout.getContext(), true, AttachmentField.this.batchMode);
                            AttachmentField.this.rootLayout.invalidate();
                        }
                    }
                });
            } } ;
        StateListDrawable listSelector = new StateListDrawable();
        listSelector.addState(new int[] { 16842908 }, context.getResources().getDrawable(R.drawable.field_attach_selected));

        listSelector.addState(new int[] { 16842919 }, context.getResources().getDrawable(R.drawable.field_attach_pressed));

        listSelector.addState(new int[] { 0 }, context.getResources().getDrawable(R.drawable.field_attach_default));
        viewAttachedImage.setImageDrawable(listSelector);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(-2, -2);
        imageParams.addRule(3, countTxt.getId());
        imageParams.addRule(12);
        countBadgeLayout.addView(viewAttachedImage, imageParams);
        // On touchscreen devices the whole badge takes clicks; otherwise only the focusable image
        // does.
        if (NativeActivity.instance.hasTouchscreen())
            countBadgeLayout.setOnClickListener(listener);
        else {
            viewAttachedImage.setOnClickListener(listener);
        }
        return countBadgeLayout;
    }
}
