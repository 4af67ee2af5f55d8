/*
 * Lets a form field collect photos. Opening the picker pauses GPS polling and starts either
 * gallery capture or simple camera capture, passing this field as the ResultCallback. Each
 * accepted result lands in onResult, which stores it in the inherited items map keyed by its
 * multimedia time. The photo is then shown either in a full-screen notes view on touch devices or
 * in the media editor, and the field layout is rebuilt. The static lastView holds the screen that
 * the notes view swaps back to when it closes.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.FormField;
import app.forms.MultiMediaMessage;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.StringUtil;
import app.util.UserSettings;

import camera.MediaListener;
import camera.ResultCallback;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

import java.io.File;

/** Handles all images that require "Add Photo" view implementation and in turn, triggers the camera **/
public class ImageField extends AttachmentField implements ResultCallback
{
    /** Holds the current view */
    static View lastView;

    /** Builds the field layout; without a touchscreen a click on the attach image opens the picker */
    public ImageField(final Context context, FormField field)
    {
        super(field.getInt("ID"), field.getString("NAME"));

        buildLayout(context, false, false);

        // Only on devices without a touchscreen does a click on the attach image go straight to
        // openPicker.
        if (!NativeActivity.instance.hasTouchscreen())
        {
            attachImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openPicker();
                }
            });
        }
    }

    /**
     * The field is static, so every ImageField shares the one screen that showNotesView restores
     * on back or OK.
     */
    public static void setLastView(View v)
    {
        lastView = v;
    }

    @Override
    protected View.OnClickListener getClickListener()
    {
        // The soft keyboard for the clicked view's window is hidden before the picker opens, so
        // the picker does not open with the keyboard still up.
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((InputMethodManager) NativeActivity.instance
                  .getSystemService(Context.INPUT_METHOD_SERVICE))
                  .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                openPicker();
            }
        };
    }

    @Override
    protected String getLabelText()
    {
        return app.resources.TextResources.getInstance().getText("media.cam.desc.text");
    }

    @Override
    protected StateListDrawable createIcon(Context context)
    {
        // StateListDrawable uses the first entry whose states match. Focused and pressed both show
        // the selected camera image, and the {0} entry, added last, is the default for every other
        // state.
        StateListDrawable icon = new StateListDrawable();
        icon.addState(new int[]
                {android.R.attr.state_focused},
          context.getResources().getDrawable(R.drawable.camera_selected)
        );
        icon.addState(new int[]
                {android.R.attr.state_pressed},
          context.getResources().getDrawable(R.drawable.camera_selected)
        );
        icon.addState(new int[]
                {0},
          context.getResources().getDrawable(R.drawable.camera)
        );
        return icon;
    }

    /**
     * Displays the notes in preview screen below the image and supports drawing / annotating the image
     */
    public void showNotesView(Context context, final MultiMediaMessage media)
    {
        try
        {
            File picPath = new File(media.getMediaPath());

            // When the photo file is gone, only an error dialog is shown, and the method returns
            // with the current screen left in place.
            if (!picPath.exists())
            {
                DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                ConfirmDialog request = new ConfirmDialog(
                  "camera.error.page_title",
                  TextResources.getInstance().getText("camera.error.mass_storage"),
                  "confirm.ok",
                  okclick
                );

                request.setErrorIcon();
                request.setScrollable(true);
                PageNavigator.getInstance().showDialog(request);

                return;
            }

            if (lastView == null)
            {
                // Falls back to the view with id 5000, which PageNavigator assigns to its root
                // RelativeLayout.
                lastView = NativeActivity.instance.findViewById(5000);
            }

            // Captured once as final, so the back and OK handlers restore the screen that was
            // showing when the notes view opened, even if lastView changes later.
            final View cacheView = lastView;

            final RelativeLayout root = new RelativeLayout(context);
            final RelativeLayout.LayoutParams fillSpaceLayout = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT
            );

            root.setLayoutParams(fillSpaceLayout);

            PageHeader header = new PageHeader(
              context,
              TextResources.getInstance().getText("camera.pic.notes.title"),
              false
            );

            // The RelativeLayout rules below refer to ids 1, 2 and 3 on the header, notes page and
            // image. The image is placed below id 1 and above id 2.
            header.setId(1);

            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            root.addView(header, headerParams);

            // OK and Draw share this weight of 1 in the horizontal bottom bar, so the two buttons
            // split its width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              1.0f
            );

            LinearLayout notesPage = new LinearLayout(context);

            notesPage.setId(2);
            notesPage.setLayoutParams(layoutParams);
            notesPage.setOrientation(LinearLayout.VERTICAL);

            // Each focusable widget here overrides onKeyDown, because the back key goes to
            // whichever one has focus. The first back press (repeat count 0) swaps back to
            // cacheView, and held-key repeats fall through to the default handling.
            final EditText notes = new EditText(context)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                    {
                        NativeActivity.instance.setContentView(cacheView);
                        return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }
            };

            // Notes are capped at 1000 characters, and the box shows 2 to 3 lines.
            notes.setFilters(new InputFilter[]
                    {new InputFilter.LengthFilter(1000)});

            notes.setMinLines(2);
            notes.setMaxLines(3);

            // Null or empty notes leave the box blank, so the hint set below is shown.
            if (media.getMediaNotes() != null && media.getMediaNotes().length() > 0)
            {
                notes.setText(media.getMediaNotes());
            }

            notes.setHint(app.resources.TextResources.getInstance().getText("media.notes.help.text"));

            notesPage.addView(notes);

            // Losing focus writes the text back into media and puts it in items again under the
            // same multimedia time, replacing the earlier entry.
            notes.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus == false)
                    {
                        media.setMediaNotes(notes.getText().toString());
                        items.put(media.getMultimediaTime(), media);
                    }
                }
            });

            LinearLayout bottom = new LinearLayout(context);
            bottom.setBackgroundResource(android.R.drawable.bottom_bar);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            bottom.setGravity(Gravity.CENTER_VERTICAL);

            Button ok = new Button(context)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                    {
                        NativeActivity.instance.setContentView(cacheView);
                        return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }
            };

            ok.setLayoutParams(layoutParams);
            ok.setText(TextResources.getInstance().getText("confirm.ok"));
            AndroidFontManager.getInstance().applyToTextView(ok, "form.button.text");
            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((InputMethodManager) NativeActivity.instance
                      .getSystemService(Context.INPUT_METHOD_SERVICE))
                      .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // OK saves the notes itself rather than depending on a focus change, then
                    // returns to cacheView.
                    media.setMediaNotes(notes.getText().toString());
                    items.put(media.getMultimediaTime(), media);
                    NativeActivity.instance.setContentView(cacheView);
                }
            });

            Button draw = new Button(context)
            {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                    {
                        NativeActivity.instance.setContentView(cacheView);
                        return true;
                    }

                    return super.onKeyDown(keyCode, event);
                }
            };

            draw.setLayoutParams(layoutParams);

            Drawable d = context.getResources().getDrawable(R.drawable.icon_draw);
            draw.setText(TextResources.getInstance().getText("media.preview.draw"));
            draw.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            AndroidFontManager.getInstance().applyToTextView(draw, "form.button.text");
            draw.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hide the Soft keyboard
                    ((InputMethodManager) NativeActivity.instance
                      .getSystemService(Context.INPUT_METHOD_SERVICE))
                      .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    new DrawingDialog(media, context, root, ImageField.this, lastView);
                }
            });

            bottom.addView(ok);
            bottom.addView(draw);

            notesPage.addView(bottom);
            notesPage.requestFocusFromTouch();

            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // The notes page and buttons are pinned to the bottom. The image added later fills the
            // space between the header and the notes.
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            root.addView(notesPage, bottomParams);

            // Decoding runs inside its own try, so an OutOfMemoryError only drops the preview
            // image and the notes view is still shown without it.
            try
            {
                ImageView view = new ImageView(context);
                view.setId(3);
                Bitmap bitmap = MediaUtils.decodeScaledBitmap(media.getMediaPath(), 4);
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                  ViewGroup.LayoutParams.FILL_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT
                );
                imageParams.addRule(RelativeLayout.BELOW, header.getId());
                imageParams.addRule(RelativeLayout.ABOVE, notesPage.getId());
                root.addView(view, imageParams);
            }
            catch (OutOfMemoryError o)
            {
                logger.errorWithThrowable("AndroidImageField", "Error in loading and displaying the image..", o);
            }

            // This replaces the whole activity content, which is why closing the notes view has to
            // restore cacheView explicitly.
            NativeActivity.instance.setContentView(root);
        }
        catch (Exception e)
        {
            logger.errorWithThrowable("AndroidImageField", "Error in displaying the notes view.", e);
        }
    }

    /**
     * Try to open either the Camera or the Gallery, depending on the user settings.
     */
    protected void openPicker()
    {
        // GPS polling is paused before the capture screen opens.
        ServiceManager.getInstance().getGpsPollingService().pause();
        attachImage.requestFocus();

        // Gallery capture is opt-in through the device.use.gallery setting, which is false by
        // default. Both paths hand this field over as the callback that later receives onResult.
        if (UserSettings.getBoolean("device.use.gallery", false))
        {
            getDataManager().startCapture(this, true);
        }
        else
        {
            getDataManager().startCaptureSimple(this);
        }
    }

    /**
     * Opens the media editor; media removed there is taken out of this field
     *
     * @param mediaData Media data containing image and notes
     */
    @Override
    public void onEvent(SortableList mediaData)
    {
        // The editor reports changes through MediaListener. Added media is put into items under
        // its multimedia time. Removed media is taken out, has its file deleted by the rule below,
        // and the field layout is rebuilt.
        MediaUtils.openEditor(getTitle(), NativeActivity.instance, mediaData, false, new MediaListener()
        {
            public void onMediaAdded(MultiMediaMessage result)
            {
                if (result != null)
                {
                    items.put(result.getMultimediaTime(), result);
                }
            }

            public void onMediaRemoved(MultiMediaMessage result)
            {
                if (result != null)
                {
                    items.remove(result.getMultimediaTime());

                    // When modified is true, only files whose time key is missing from
                    // originalItems are deleted, so a photo held before this session keeps its
                    // file. When modified is false, the file is deleted outright. Example: with
                    // modified true, an item keyed T that is also in originalItems is removed from
                    // items, but its file stays.
                    if (modified)
                    {
                        if (!originalItems.containsKey(result.getMultimediaTime()))
                        {
                            getDataManager().deleteFile(result.getMediaPath());
                        }
                    }
                    else
                    {
                        getDataManager().deleteFile(result.getMediaPath());
                    }

                    // deleteWithGps runs in both cases, and the layout is rebuilt so the field no
                    // longer shows the removed item.
                    result.deleteWithGps();
                    buildLayout(rootLayout.getContext(), true, false);
                    rootLayout.invalidate();
                }
            }
        });
    }

    @Override
    public void onResult(MultiMediaMessage result)
    {
        // Null results and results with a blank media path are ignored entirely.
        if (result != null && !StringUtil.isBlank(result.getMediaPath()))
        {
            // The media is tagged with this field's id and stored keyed by multimedia time, so a
            // second result with the same time replaces the first.
            result.setFieldId(getId());
            items.put(result.getMultimediaTime(), result);

            // The media index is reset before the editor is opened with just this new item. On
            // touch devices the new photo opens in the notes view, where it can also be drawn on.
            MediaUtils.resetIndex();
            SortableList mediaData = new SortableList<MultiMediaMessage>();
            mediaData.add(result);
            if (NativeActivity.instance.hasTouchscreen())
                showNotesView(rootLayout.getContext(), result);
            else
                onEvent(mediaData);
            // The layout is rebuilt after the notes view or editor has been opened, so the field
            // includes the new item.
            buildLayout(rootLayout.getContext(), true, false);
            rootLayout.requestFocus();
            rootLayout.invalidate();
        }
    }
}
