/*
 * Static helpers and shared state for the media preview screens. The item list, current index,
 * current view, listener and saved orientation live in static fields, so every caller shares one
 * editor's state at a time. openEditor picks a preview screen by whether the device has a
 * touchscreen. showItem renders the item at an index, saveCurrentEdit writes typed notes back into
 * the list and reports them to the listener, and SwipeListener moves the index on horizontal
 * flings, saving notes before each move. decodeScaledBitmap loads images subsampled against the
 * display size.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;

import app.collect.SortableList;
import app.forms.MultiMediaMessage;
import app.resources.AndroidFontManager;
import app.util.Logger;
import camera.MediaListener;

public class MediaUtils
{
    static View currentView;
    protected static MediaListener callback;
    protected static int currentIndex = 0;
    /**
     * Orientation restored by the back key handler in createButton when leaving the editor.
     */
    protected static int savedOrientation = -1;

    private static final Logger logger = Logger.getLogger("UIInfo");
    protected static SortableList<MultiMediaMessage> items;

    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Buttons share a row equally through weight 1. The back key resets the index, restores the
     * original content view and the orientation in savedOrientation, and consumes the event; other
     * keys get default handling.
     */
    protected static Button createButton(Context context, String text, final View orig)
    {
        Button button = new Button(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    MediaUtils.currentIndex = 0;
                    NativeActivity.instance.setContentView(orig);
                    NativeActivity.instance.setRequestedOrientation(MediaUtils.savedOrientation);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));

        button.setText(text);
        AndroidFontManager.getInstance().applyToTextView(button, "form.button.text");

        return button;
    }

    /**
     * Expects a view holding ids 11 (position text), 12 (image), 14 (a button that takes focus)
     * and, on touchscreens, 15 (notes). Index 0 of three items reads "1 of 3". The image is
     * decoded with factor 4.
     */
    public static void showItem(View view, int index)
    {
        TextView countTxt = (TextView)view.findViewById(11);
        countTxt.setText(index + 1 + " of " + items.size());
        countTxt.invalidate();
        ImageView imgView = (ImageView)view.findViewById(12);
        imgView.setImageBitmap(decodeScaledBitmap(((MultiMediaMessage)items.get(index)).getMediaPath(), 4));
        imgView.invalidate();
        if (NativeActivity.instance.hasTouchscreen()) {
            EditText notesTxt = (EditText)view.findViewById(15);
            notesTxt.setText(((MultiMediaMessage)items.get(index)).getMediaNotes());
            notesTxt.invalidate();
        }
        ((Button)view.findViewById(14)).requestFocus();
    }

    public static void resetIndex() {
        currentIndex = 0;
    }

    /**
     * Hides the soft keyboard, then acts only when the notes are non-empty, so an empty field
     * leaves earlier notes in place. The notes are written into the current item, which goes to
     * the listener's onMediaAdded and is then removed and reinserted at the same index, keeping
     * list order.
     */
    public static void saveCurrentEdit(View fragment)
    {
        InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService("input_method");
        imm.hideSoftInputFromWindow(fragment.getWindowToken(), 2);
        EditText notesTxt = (EditText)fragment.findViewById(15);
        if ((notesTxt.getText() != null) && (notesTxt.getText().length() > 0)) {
            String notes = notesTxt.getText().toString();
            ((MultiMediaMessage)items.get(currentIndex)).setMediaNotes(notes);
            MultiMediaMessage message = (MultiMediaMessage)items.get(currentIndex);
            if (callback != null) {
                callback.onMediaAdded(message);
            }
            items.remove(currentIndex);
            items.add(currentIndex, message);
        }
    }

    public static void onItemSaved(MultiMediaMessage message)
    {
    }

    /**
     * Reads only the image bounds first, then decodes with a power-of-two sample size. With a
     * positive factor, the size is factor times image height over display height: factor 4, height
     * 2400 and display 800 give 12, rounded down to 8. With zero or less, the axis whose size
     * differs more from the display is used: height 3000 against 800 gives 3, rounded down to 2.
     */
    public static Bitmap decodeScaledBitmap(String filename, int percentage)
    {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, bitmapOptions);
        Display disp = ((WindowManager)NativeActivity.instance.getSystemService("window")).getDefaultDisplay();

        int dispWidth = disp.getWidth();
        int dispHeight = disp.getHeight();

        if (percentage <= 0) {
            boolean scaleByHeight = java.lang.Math.abs(bitmapOptions.outHeight - dispHeight) >= java.lang.Math.abs(bitmapOptions.outWidth - dispWidth);
            if (scaleByHeight)
                percentage = bitmapOptions.outHeight / dispHeight;
            else
                percentage = bitmapOptions.outWidth / dispWidth;
        }
        else
        {
            // Multiplying before dividing keeps small ratios: 4*600/800 is 3, where 600/800 alone
            // would be 0.
            percentage = percentage * bitmapOptions.outHeight / dispHeight;
        }

        // round the sample size down to a power of two
        Double logScale = java.lang.Math.log(percentage) / java.lang.Math.log(2.0D);
        logScale = Double.valueOf(java.lang.Math.floor(logScale.doubleValue()));

        percentage = (int) java.lang.Math.pow(2.0D, logScale.doubleValue());

        // A ratio below 1 ends as 0 here; BitmapFactory treats sample sizes of 1 or less as 1 and
        // decodes at full size.
        bitmapOptions.inSampleSize = percentage;
        bitmapOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, bitmapOptions);

        return bitmap;
    }

    public static void setCurrent(View view, int index) {
        currentView = view;
        currentIndex = index;
    }

    public static void openEditor(String id, Context context, SortableList<MultiMediaMessage> itemList, boolean batch, MediaListener listener) {
        if (NativeActivity.instance.hasTouchscreen())
            new MediaPreviewScreen(id, context, itemList, batch, listener);
        else
            new MediaPreviewScreen2(id, context, itemList, batch, listener);
    }

    /**
     * Gesture handler bound to one editor view. Every touch down saves the current notes first.
     */
    protected static class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private View view;

        public SwipeListener(View view)
        {
            this.view = view;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            MediaUtils.saveCurrentEdit(this.view);
            return true;
        }

        /**
         * A fling counts as a swipe when it travels more than 120 pixels horizontally at over 200
         * pixels per second. A leftward swipe moves to the next item and a rightward one to the
         * previous; at either end nothing changes. Any other fling only saves notes. Exceptions
         * are logged, and the gesture is still consumed.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                if ((e1.getX() - e2.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F))
                {
                    if ((this.view == null) || (MediaUtils.currentIndex >= MediaUtils.items.size() - 1)) {
                        return true;
                    }
                    MediaUtils.saveCurrentEdit(this.view);
                    MediaUtils.showItem(this.view, ++MediaUtils.currentIndex);
                }
                else if ((e2.getX() - e1.getX() > 120.0F) && (Math.abs(velocityX) > 200.0F))
                {
                    if ((this.view == null) || (MediaUtils.currentIndex <= 0)) {
                        return true;
                    }
                    MediaUtils.saveCurrentEdit(this.view);
                    MediaUtils.showItem(this.view, --MediaUtils.currentIndex);
                }
                else {
                    MediaUtils.saveCurrentEdit(this.view);
                }
            }
            catch (Exception e)
            {
                MediaUtils.getLogger().error("AndroidMediaUtils", "<------------- Error in gesture swipe...");
            }

            return true;
        }
    }
}
