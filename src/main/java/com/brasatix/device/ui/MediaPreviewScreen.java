/*
 * Builds a full-screen preview of a list of media items and swaps it in as the activity content,
 * returning to a stored input-screen view when the user leaves. The constructor works on state
 * inherited from MediaUtils (items, currentIndex, currentView, callback and savedOrientation) and
 * hands the finished previewLayout to the inherited showItem and saveCurrentEdit helpers.
 * Orientation is unlocked while the preview shows. The back key in the layout or the notes field,
 * the done button, removal of the last item and a construction failure each restore
 * savedOrientation. The buttons edit notes, open a DrawingDialog or remove the current item, and
 * report changes to the MediaListener.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collect.SortableList;
import app.forms.MultiMediaMessage;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.FlurryUtil;
import camera.MediaListener;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

/**
 * An implementation of the {@link MediaUtils} that previews
 * selected images
 */
public class MediaPreviewScreen extends MediaUtils {

    /**
     * Initializes an instance of MediaPreviewScreen
     * 
     * @param fieldTitle
     *            The label for the input field.
     * @param context
     *            The app context.
     * @param mediaObjects
     *            The list of media objects to preview.
     * @param viewOnly
     *            True if only viewing and false if not.
     * @param listener
     *            The listener for when media items are added and removed.
     */
    public MediaPreviewScreen(final String fieldTitle, final Context context,
            SortableList<MultiMediaMessage> mediaObjects, boolean viewOnly,
            MediaListener listener) {
        super();

        try {

            // Also stored in the inherited field; the click handlers below use the listener
            // parameter directly.
            callback = listener;

            // Let the orientation follow the system while the preview is
            // shown and remember it for restoring later.
            savedOrientation = NativeActivity.instance.getRequestedOrientation();
            NativeActivity.instance
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            items = mediaObjects;
            // Looked up only when not already set, so a view found earlier is reused. It is the
            // screen that every exit path goes back to.
            if (currentView == null) {
                // 5000 is the id of the input screen contents
                currentView = NativeActivity.instance
                        .findViewById(5000);
            }

            // Create the top level layout container
            final RelativeLayout previewLayout = new RelativeLayout(context) {

                @Override
                public boolean onKeyDown(int keyCode, android.view.KeyEvent evt) {
                    // Back resets currentIndex to 0, puts the stored view back and restores the
                    // orientation without calling saveCurrentEdit. This layout can receive the key
                    // only because it is made focusable in touch mode below.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        currentIndex = 0;
                        NativeActivity.instance.setContentView(currentView);
                        NativeActivity.instance.setRequestedOrientation(savedOrientation);
                        return true;
                    } else
                        return super.onKeyDown(keyCode, evt);
                }
            };
            previewLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT));
            // Lets the layout take focus and so receive onKeyDown calls for the back key.
            previewLayout.setFocusableInTouchMode(true);

            // Build the header at the top and add it to the layout.
            final PageHeader sectionHeader;
            sectionHeader = new PageHeader(context, fieldTitle, false);
            sectionHeader.setFocusable(false);
            // Ids 10, 11 and 20 are referenced by the BELOW and ABOVE rules that stack the header,
            // preview header, image and footer.
            sectionHeader.setId(10);
            RelativeLayout.LayoutParams sectionHeaderLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            sectionHeaderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            previewLayout.addView(sectionHeader, sectionHeaderLayoutParams);

            // Build the preview header below the section header.
            final TextView previewHeader = new TextView(context);
            previewHeader.setBackgroundResource(android.R.drawable.title_bar);
            previewHeader.setId(11);
            previewHeader.setGravity(Gravity.CENTER);
            previewHeader.setFocusable(false);
            previewHeader.setTextColor(AndroidColorManager.getInstance()
                    .getColor("media.preview.header.text"));
            AndroidFontManager.getInstance().applyToTextView(previewHeader,
                    "media.preview.header.text");
            // A 4 px shadow radius with no offset, in the default shadow color, outlines the
            // header text.
            previewHeader
                    .setShadowLayer(
                            4,
                            0,
                            0,
                            AndroidColorManager.getInstance()
                                    .getColor("default.shadow"));
            previewHeader.setMaxLines(1);
            RelativeLayout.LayoutParams previewHeaderLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            previewHeaderLayoutParams.addRule(
                    RelativeLayout.BELOW,
                    sectionHeader.getId());
            previewLayout.addView(previewHeader, previewHeaderLayoutParams);

            // These params are replaced when the footer is added to previewLayout with
            // footerLayoutParams, which pin it to the bottom.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final LinearLayout footerLayout = new LinearLayout(context);
            footerLayout.setId(20);
            footerLayout.setLayoutParams(layoutParams);
            footerLayout.setOrientation(LinearLayout.VERTICAL);
            final EditText mediaNotesInput = new EditText(context) {

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Gives the same exit as the layout's back handling while the notes field has
                    // focus. The repeat-count check acts only on the first key-down of a held back
                    // key.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        currentIndex = 0;
                        NativeActivity.instance.setContentView(currentView);
                        NativeActivity.instance.setRequestedOrientation(savedOrientation);
                        return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }
            };
            // Notes are limited to 1000 characters and shown in 2 to 3 lines.
            mediaNotesInput
                    .setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
            mediaNotesInput.setMinLines(2);
            mediaNotesInput.setId(15);
            mediaNotesInput.setMaxLines(3);
            // show the notes of the current item, if any
            if (items.get(currentIndex) != null
                    && items.get(currentIndex).getMediaNotes() != null
                    && items.get(currentIndex).getMediaNotes().length() > 0) {
                // Only non-empty notes are copied in; otherwise the hint set below is shown.
                mediaNotesInput.setText(items.get(currentIndex).getMediaNotes());
            }

            mediaNotesInput.setHint(TextResources.getInstance().getText(
                    "media.notes.help.text"));
            footerLayout.addView(mediaNotesInput);

            // add the layout for the buttons
            final LinearLayout buttonLayout = new LinearLayout(context);
            buttonLayout.setFocusable(false);
            buttonLayout.setId(13);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            buttonLayout
                    .setBackgroundResource(android.R.drawable.bottom_bar);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

            final Button mediaDone = createButton(
                    context,
                    TextResources.getInstance().getText("media.preview.ok"),
                    currentView);
            mediaDone.setId(14);
            mediaDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Done saves the current item's edits through the inherited helper and moves
                    // focus to the button. It then restores the orientation and content view.
                    saveCurrentEdit(previewLayout);
                    mediaDone.requestFocus();
                    NativeActivity.instance.setRequestedOrientation(savedOrientation);
                    NativeActivity.instance.setContentView(currentView);
                }
            });

            final Button mediaEdit = createButton(
                    context,
                    TextResources.getInstance().getText(
                            "media.preview.edit.notes"),
                    currentView);
            mediaEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Edits happen in a fresh field inside a ConfirmDialog. The field is prefilled
                    // with the current item's notes and limited the same way as the inline field.
                    final EditText inputText = new EditText(
                            context);
                    inputText.setMinLines(2);
                    inputText.setMaxLines(3);
                    inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                            1000) });
                    inputText
                            .setText(items.get(currentIndex).getMediaNotes());
                    DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // OK writes the notes to the item and reports the item to the listener
                            // as added. It then removes the item and re-inserts it at the same
                            // index, so its position is kept: with [a, b, c] at index 1, b is
                            // removed and put back at 1.
                            MultiMediaMessage mediaObject = items
                                    .get(currentIndex);
                            mediaObject
                                    .setMediaNotes(inputText
                                            .getText()
                                            .toString());
                            if (listener != null) {
                                listener.onMediaAdded(mediaObject);
                            }
                            items.remove(currentIndex);
                            items.add(
                                    currentIndex,
                                    mediaObject);
                            dialog.dismiss();
                            mediaDone.requestFocus();
                        }
                    };
                    DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Cancel only closes the dialog and leaves the item unchanged.
                            dialog.dismiss();
                            mediaDone.requestFocus();
                        }
                    };
                    ConfirmDialog confirmEditInput = new ConfirmDialog(
                            "media.preview.edit.notes",
                            null,
                            "confirm.ok",
                            "confirm.cancel",
                            onOkClickListener,
                            onCancelClickListener);
                    confirmEditInput.setCustomView(inputText);
                    // The dialog is shown through PageNavigator; focus returns to the done button
                    // whether it is confirmed or cancelled.
                    PageNavigator.getInstance().showDialog(
                            confirmEditInput);
                }
            });

            final Button canvasDone = createButton(
                    context,
                    TextResources.getInstance().getText("media.preview.draw"),
                    currentView);
            canvasDone.setCompoundDrawablesWithIntrinsicBounds(context
                    .getResources().getDrawable(R.drawable.icon_draw), null,
                    null, null);
            canvasDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pending edits are saved through the inherited helper before the
                    // DrawingDialog is built from the current item and index. An analytics event
                    // is logged on each tap.
                    saveCurrentEdit(previewLayout);
                    FlurryUtil.logEvent("Draw.Image.Tap");
                    new DrawingDialog(
                            items.get(currentIndex),
                            fieldTitle,
                            mediaObjects,
                            context,
                            listener,
                            previewLayout,
                            currentView,
                            currentIndex);
                    mediaDone.requestFocus();
                }
            });

            final Button mediaRemove = createButton(
                    context,
                    TextResources.getInstance().getText(
                            "media.preview.delete"),
                    currentView);
            mediaRemove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance
                            .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is hidden through the clicked view's window token before
                    // the screen may be swapped away.
                    inputManager.hideSoftInputFromWindow(
                            v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // The listener and onItemSaved both see the item before it leaves the list.
                    if (listener != null) {
                        listener.onMediaRemoved(items.get(currentIndex));
                    }
                    onItemSaved(items.get(currentIndex));
                    items.remove(currentIndex);
                    // An empty list leaves the preview. Otherwise the previous item is shown, or
                    // index 0 stays when the first item was removed. With three items, removing
                    // index 2 shows the new index 1, and removing index 0 shows the former second
                    // item, now at index 0.
                    if (items.size() == 0) {
                        NativeActivity.instance.setRequestedOrientation(savedOrientation);
                        NativeActivity.instance.setContentView(currentView);
                    } else {
                        if (currentIndex - 1 >= 0) {
                            currentIndex = currentIndex - 1;
                            showItem(
                                    previewLayout,
                                    currentIndex);
                        } else if (items.size() > currentIndex) {
                            showItem(
                                    previewLayout,
                                    currentIndex);
                        }
                    }
                }
            });
            // Drawing is offered only when the preview is not view-only.
            if (viewOnly) {
                canvasDone.setVisibility(View.GONE);
            } else {
                canvasDone.setVisibility(View.VISIBLE);
            }
            // The edit-notes button is hidden whether or not viewOnly is set.
            mediaEdit.setVisibility(View.GONE);
            buttonLayout.addView(mediaDone);
            buttonLayout.addView(mediaEdit);
            buttonLayout.addView(canvasDone);
            buttonLayout.addView(mediaRemove);
            footerLayout.addView(buttonLayout);
            footerLayout.requestFocusFromTouch();
            RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            previewLayout.addView(footerLayout, footerLayoutParams);

            final ImageView imageView = new ImageView(context);
            imageView.setFocusable(false);
            imageView.setId(12);
            // FIT_CENTER scales the image to fit while keeping its aspect ratio. The rules below
            // fill the space between the preview header and the footer.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageViewLayoutParams.addRule(
                    RelativeLayout.BELOW,
                    previewHeader.getId());
            imageViewLayoutParams.addRule(
                    RelativeLayout.ABOVE,
                    footerLayout.getId());
            previewLayout.addView(imageView, imageViewLayoutParams);
            // The item at currentIndex is shown only after every child has been added, so showItem
            // is given the complete layout.
            showItem(previewLayout, currentIndex);

            // Touches on the layout go to a GestureDetector with a SwipeListener bound to the same
            // layout. The touch listener returns whatever the detector reports, so touches the
            // detector does not handle are not consumed.
            final GestureDetector detector = new GestureDetector(
                    context,
                    new SwipeListener(previewLayout));
            previewLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
            // The preview replaces the activity content only at the very end, so a failure during
            // construction leaves the previous screen in place.
            NativeActivity.instance.setContentView(previewLayout);

        } catch (Exception e) {
            // On failure the stack trace is printed and savedOrientation restored; the content
            // view is not changed here.
            e.printStackTrace();
            NativeActivity.instance.setRequestedOrientation(savedOrientation);
        }
    }
}
