/*
 * Shows a full-screen editor that lets the user paint over a stored image and save the result back
 * to the same file. Each constructor records which caller opened it (a form field helper, a media
 * list entry or a mileage trip) and then calls createView. createView locks the current
 * orientation, inflates the layout, wires the tool buttons and replaces the activity's content.
 * setupUi decodes the image, stacks a DrawingView over an ImageView and sizes both to the shown
 * image. Apply, once its write succeeds, and Cancel both end in finishEditing, which returns to
 * the caller's screen and unlocks orientation. Widgets and tool state live in static fields, so
 * each new dialog overwrites those of the last.
 */
package com.brasatix.device.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.MediaListener;
import app.collect.SortableList;
import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;
import app.di.ServiceManager;
import app.forms.FormController;
import app.forms.MultiMediaMessage;
import app.util.IOUtils;
import persistence.Condition;

import java.io.File;
import java.io.FileNotFoundException;

public class DrawingDialog {

    /**
     * Tool widgets are static so the static paintClicked and the listeners can reach them without
     * an instance; each createView call reassigns them from the newly inflated layout.
     */
    public static Button clearButton;
    public static Button redoButton;
    public static Button undoButton;
    public static Button eraserButton;
    public static TextView applyTextView;
    public static Button drawButton;
    public static Button colorChooserButton;
    public static TextView pxTextView;
    public static View colorLayout;
    static RelativeLayout titleLayout;
    static RelativeLayout drawViewContainer;
    View boundView;
    /**
     * Supplies the media path that is decoded for display and overwritten on save.
     */
    private MultiMediaMessage formData;
    MediaListener fieldHandler;
    ImageField formHelper;
    /**
     * With anchorView, handed back to ImageField or MediaUtils in finishEditing so the caller can
     * find the item that opened the editor.
     */
    int fieldIndex;
    View anchorView;
    private String fieldKey;
    /**
     * Selects the mileage branch in createView and finishEditing; it must be set before createView
     * runs, as each constructor does.
     */
    private boolean isMileageMode;
    /**
     * Outside mileage mode, true returns through formHelper and false returns through MediaUtils
     * with fieldKey, fieldList and fieldHandler.
     */
    private boolean useFormFlow;
    private TripController mileageNote;
    View mileageView;
    private SortableList<MultiMediaMessage> fieldList;

    /**
     * Receives the orientation that was requested before createView locks it.
     */
    private static int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Static brush width written by setBrushSize and reapplied by paintClicked when a color is
     * picked, since picking a color leaves eraser mode.
     */
    private static int brushSize;
    static int defaultBrushSize = 3;
    public LayoutInflater inflater;
    private Context context;
    private static DrawingView drawingView;
    private static ImageButton selectedToolButton;
    static LinearLayout rootLayout, seekbarLayout;
    static RelativeLayout drawViewLayout;
    LinearLayout toolsLayout;

    private TextView cancelTextView;
    private static SeekBar colorSeekBar;

    /**
     * Original background of the draw button, captured in setupUi before it is recolored; used to
     * un-highlight whichever of the draw and eraser buttons is not active.
     */
    static Drawable drawButtonBackground;
    public static Drawable eraserDisabledIcon, redoDisabledIcon, undoDisabledIcon, clearDisabledIcon, eraserIcon, redoIcon, undoIcon, clearIcon;

    /**
     * accentColor marks the active tool and pressed text; the height fields feed the minimum
     * heights set in applyLayoutSizes.
     */
    static int accentColor, titleHeight, drawViewHeight, colorLayoutHeight, toolsHeight, seekbarHeight;

    static TextView getCancelView(DrawingDialog dialog) {
        return dialog.cancelTextView;
    }

    static DrawingView getDrawingView() {
        return drawingView;
    }

    /**
     * Form-field flow: finishEditing returns through the ImageField helper to the notes view.
     */
    public DrawingDialog(MultiMediaMessage message, Context context, View boundView, ImageField helper, View itemView) {
        this.formData = message;
        this.context = context;
        this.boundView = boundView;

        this.isMileageMode = false;
        this.useFormFlow = true;
        this.formHelper = helper;
        this.anchorView = itemView;

        this.createView(context);
    }

    /**
     * Media-list flow: keeps what MediaUtils.openEditor needs to reopen the editor for this list
     * item after editing.
     */
    public DrawingDialog(MultiMediaMessage message, String fieldKey, SortableList<MultiMediaMessage> list, Context context, MediaListener listener, RelativeLayout layout, View itemView, int idx) {
        this.formData = message;
        this.fieldKey = fieldKey;
        this.context = context;
        this.fieldList = list;
        this.fieldHandler = listener;
        this.anchorView = itemView;
        this.isMileageMode = false;
        this.fieldIndex = idx;
        this.useFormFlow = false;

        this.createView(context);
    }

    /**
     * Mileage flow: when the view is built, mileageView is handed to
     * TripController.setPendingReload, and finishing navigates to a trip screen.
     */
    public DrawingDialog(MultiMediaMessage message, TripController mileageNote, Context context, View view) {
        this.useFormFlow = false;
        this.formData = message;
        this.isMileageMode = true;

        this.mileageNote = mileageNote;
        this.context = context;
        this.mileageView = view;
        this.createView(context);
    }

    /**
     * Chooses inSampleSize as the largest power of two not above a divisor measured against the
     * display. With maxDimension at or below 0, the divisor is the image-to-display ratio on the
     * axis whose mismatch is larger. A 4000x3000 image on a 1080x1920 display gives
     * |3000-1920|=1080 < |4000-1080|=2920, so divisor 4000/1080=3, sample size 2, and the decode
     * is 2000x1500.
     */
    public static Bitmap decodeScaledBitmap(String imageFilePath, int maxDimension) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, options);

        WindowManager windowManager = (WindowManager) NativeActivity.instance.getSystemService(NativeActivity.instance.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        // Integer division truncates, so an image smaller than the display gives a divisor of 0.
        int divisor;
        if (maxDimension <= 0) {
            boolean isWide = Math.abs(options.outHeight - displayHeight) < Math.abs(options.outWidth - displayWidth);
            if (isWide) {
                divisor = options.outWidth;
                divisor /= displayWidth;
            } else {
                divisor = options.outHeight;
                divisor /= displayHeight;
            }
        } else {
            // A positive maxDimension scales the image height by it against the display height.
            divisor = maxDimension * options.outHeight;
            divisor /= displayHeight;
        }

        // floor(log2(divisor)) rounds down to a power of two: 3 gives 2, 8 gives 8. A divisor of 0
        // takes the log of 0, which is negative infinity, and 2 to that power is 0. BitmapFactory
        // treats any sample size of 1 or below as 1, so such images decode at full size.
        options.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(divisor) / Math.log(2)));
        System.out.println("options.inSampleSize " + options.inSampleSize);

        // Second pass decodes the pixels with the chosen sample size.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imageFilePath, options);
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Handles a palette swatch: the swatch's tag holds the color string passed to
     * DrawingView.setColor. It leaves eraser mode, highlights the draw button, restores the stored
     * brush size and hides the palette.
     */
    public static void paintClicked(View view) {
        String newColor = view.getTag().toString();
        selectedToolButton = (ImageButton)view;
        drawingView.setErase(false);
        drawButton.setBackgroundColor(accentColor);
        setViewBackground(eraserButton, drawButtonBackground);
        selectedToolButton.setFocusable(false);
        drawingView.setBrushSize(brushSize);
        drawingView.setColor(newColor);
        colorLayout.setVisibility(View.GONE);
    }

    /**
     * Builds and shows the editor. It saves the requested orientation, then locks orientation to
     * the one the device is in and inflates the matching portrait or landscape layout, which keeps
     * the screen from rotating while editing.
     */
    @SuppressLint({"SourceLockedOrientationActivity"})
    public View createView(Context context) {
        savedOrientation = NativeActivity.instance.getRequestedOrientation();

        if (inflater == null)
            inflater = LayoutInflater.from(context);

        int orientation = NativeActivity.instance.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootLayout = (LinearLayout) inflater.inflate(R.layout.media_drwaing, null);
            NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            rootLayout = (LinearLayout) inflater.inflate(R.layout.media_drawing_hori, null);
            NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Keeps the soft keyboard hidden while drawing.
        NativeActivity.instance.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        drawingView = (DrawingView) rootLayout.findViewById(R.id.drawingpanel);
        applyTextView = (TextView) rootLayout.findViewById(R.id.apply_textView);
        cancelTextView = (TextView) rootLayout.findViewById(R.id.cancel_textView);
        colorChooserButton = (Button) rootLayout.findViewById(R.id.color_chooser_button);
        drawButton = (Button) rootLayout.findViewById(R.id.draw_button);
        redoButton = (Button) rootLayout.findViewById(R.id.redo_button);
        undoButton = (Button) rootLayout.findViewById(R.id.undo_button);
        eraserButton = (Button) rootLayout.findViewById(R.id.erazer_button);
        clearButton = (Button) rootLayout.findViewById(R.id.clear_button);
        colorSeekBar = (SeekBar) rootLayout.findViewById(R.id.color_seekBar);
        pxTextView = (TextView) rootLayout.findViewById(R.id.px_text);
        toolsLayout = (LinearLayout) rootLayout.findViewById(R.id.toolsbutton_layout);
        titleLayout = (RelativeLayout) rootLayout.findViewById(R.id.title_layout);
        drawViewLayout = (RelativeLayout) rootLayout.findViewById(R.id.drawview_layout);
        seekbarLayout = (LinearLayout) rootLayout.findViewById(R.id.seekbarParent);
        LinearLayout paintLayout = (LinearLayout) rootLayout.findViewById(R.id.paint_colors);
        drawViewContainer = (RelativeLayout) rootLayout.findViewById(R.id.drawview_Relativelayout);
        colorLayout = rootLayout.findViewById(R.id.color_layout_view);

        // Starts with the first palette swatch as the selected tool.
        selectedToolButton = (ImageButton)paintLayout.getChildAt(0);
        applyTextView.setTextColor(Color.WHITE);

        // loadIcons must run before setupUi, which puts the disabled icons on the buttons. setupUi
        // in turn needs the views found above, and it sets accentColor, which the listeners below
        // read.
        loadIcons();
        setupUi();

        // Touch listeners that recolor text return false so the event still reaches the click
        // listener.
        cancelTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getCancelView(DrawingDialog.this).setTextColor(accentColor);
                return false;
            }
        });
        // Cancel leaves without writing the file, so the strokes are not kept.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditing();
            }
        });

        colorChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPanel();
            }
        });

        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawButton.setBackgroundColor(accentColor);
                setViewBackground(eraserButton, drawButtonBackground);
                getDrawingView().erasing = false;
                getDrawingView().setErase(false);
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorLayout.setVisibility(View.GONE);
                enableEraser();
            }
        });

        colorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 maps to a width of 1, so the brush never gets width 0.
                int brushsize = 1;
                if (progress == 0) {
                    brushsize = 1;
                } else {
                    brushsize = progress;
                }
                setBrushSize(brushsize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearDrawing();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorLayout.setVisibility(View.GONE);
                // When the returned count is 0, the draw tool is highlighted again.
                int undozeroArray =  getDrawingView().undo();
                if(undozeroArray==0){
                    drawButton.setBackgroundColor(accentColor);
                    setViewBackground(eraserButton, drawButtonBackground);
                }
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorLayout.setVisibility(View.GONE);
                getDrawingView().redo();
            }
        });

        // Any touch that reaches the root hides the palette; returning false lets the touch carry
        // on.
        rootLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                colorLayout.setVisibility(View.GONE);
                return false;
            }
        });

        applyTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                applyTextView.setTextColor(accentColor);
                return false;
            }
        });

        applyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes back to white whether or not the save succeeded.
                saveDrawingToFile();
                applyTextView.setTextColor(Color.WHITE);
            }
        });

        // Replaces the activity's whole content with the editor layout.
        NativeActivity.instance.setContentView(rootLayout);

        // Non-mileage dialogs register as FormController's active dialog, which finishEditing
        // clears again; mileage mode passes mileageView to TripController.setPendingReload
        // instead.
        if (!isMileageMode) {
            FormController.setActiveDialog(this);
        } else {
            TripController.setPendingReload(mileageView);
        }

        return rootLayout;
    }

    /**
     * Resets to a blank canvas in draw mode and hides Apply again, as at startup.
     */
    public void clearDrawing() {
        colorLayout.setVisibility(View.GONE);
        drawButton.setBackgroundColor(accentColor);
        setViewBackground(eraserButton, drawButtonBackground);
        DrawingDialog.drawingView.clearCanvas();
        applyTextView.setVisibility(View.INVISIBLE);
        getDrawingView().erasing=false;
        getDrawingView().setErase(false);
    }

    /**
     * Highlights the eraser and gives the draw button back its original background; callers hide
     * the palette themselves.
     */
    public void enableEraser() {
        eraserButton.setBackgroundColor(accentColor);
        setViewBackground(drawButton, drawButtonBackground);
        getDrawingView().setErase(true);
    }

    /**
     * Leaves the editor for the screen that opened it. Mileage mode goes back one page and queries
     * the trip table with an END_TIME condition; it opens the first returned trip with the
     * annotation origin, or a new TripController if none come back. Other modes go to the notes
     * view or reopen the media editor, then clear the active dialog. Every path ends by unlocking
     * orientation.
     */
    public void finishEditing() {
        if (isMileageMode) {
            PageNavigator.getInstance().back();
            SortableList trips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
            if (trips.size() > 0) {
                PageNavigator.getInstance().push(new TripController(((MileageTrip) trips.get(0)).getClientId(), TripController.Origin.ISFROM_ANNOTATION));
            } else {
                PageNavigator.getInstance().push(new TripController());
            }
        } else {
            if (useFormFlow) {
                formHelper.showNotesView(context, formData);
                ImageField.setLastView(anchorView);
            } else {
                MediaUtils.setCurrent(anchorView, fieldIndex);
                MediaUtils.openEditor(fieldKey, context, fieldList, false, fieldHandler);
            }
            FormController.setActiveDialog(null);
        }
        NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Copies bmp1 into a new bitmap of its size and config and draws bmp2 over it at the origin,
     * so bmp2's strokes lie on top. Any part of bmp2 past bmp1's size is cut off. Both views share
     * one layout size after onPreDraw, so their caches line up.
     */
    public Bitmap mergeBitmaps(Bitmap bmp1, Bitmap bmp2) {
        Bitmap output = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());

        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return output;
    }

    /**
     * Shows the decoded image under the DrawingView; created in setupUi and read on save.
     */
    ImageView imageView;

    /**
     * Captures what both views show on screen, not the full-resolution file, and overwrites the
     * file at the media path with the merged JPEG. Only a write that reports true ends editing; on
     * false or an exception the editor stays open.
     */
    public void saveDrawingToFile() {
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap1 = imageView.getDrawingCache();
        drawingView.setDrawingCacheEnabled(true);
        Bitmap bitmap2 = drawingView.getDrawingCache();

        Bitmap mergedBitmap = mergeBitmaps(bitmap1, bitmap2);

        String filePath = formData.getMediaPath();
        File outputFile = new File(filePath);

        try {
            if (IOUtils.writeJpeg(mergedBitmap, outputFile)) {
                finishEditing();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * On API 30 and later the size comes from the window bounds minus the system bar insets;
     * earlier releases read the default display metrics. The measured width and height are
     * printed, and the minimum heights come from the static height fields.
     */
    public void applyLayoutSizes(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = 0;
        int width = 0;

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // 30 = Android 11
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());

            height = windowMetrics.getBounds().height() -
                    (insets.top + insets.bottom);
            width = windowMetrics.getBounds().width() -
                    (insets.left + insets.right);
        } else {
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            height = displayMetrics.heightPixels;
            width = displayMetrics.widthPixels;
        }

        System.out.println("Screen Width : "+width);
        System.out.println("Screen Height : "+height);

        titleLayout.setMinimumHeight(titleHeight);
        drawViewLayout.setMinimumHeight(drawViewHeight);
        colorLayout.setMinimumHeight(colorLayoutHeight);
        toolsLayout.setMinimumHeight(toolsHeight);
        seekbarLayout.setMinimumHeight(seekbarHeight);
    }

    /**
     * Setting the seek bar's progress calls onProgressChanged when the value changes, which calls
     * back in here with the same value; the second setProgress changes nothing, so the loop stops.
     * The brush takes the progress as read back, clamped by the seek bar to its range, while the
     * label shows the requested size. Sizes below 10 get two spaces of padding: 3 shows '  3 px ',
     * 12 shows '12 px '.
     */
    public void setBrushSize(int brushsize) {
        colorSeekBar.setProgress(brushsize);
        getDrawingView().setBrushSize(colorSeekBar.getProgress());
        // brushSize is static, so this write is shared by all dialogs and read by paintClicked.
        this.brushSize = colorSeekBar.getProgress();
        String size = "";
        if (brushsize < 10) {
            size = "" + "  ";
        }
        pxTextView.setText(size + brushsize + " px ");
    }

    /**
     * Order matters: the draw button's background is captured before it is recolored, because that
     * drawable later restores whichever tool is inactive.
     */
    public void setupUi() {
        accentColor = Color.parseColor("#FFA500");
        drawButtonBackground = drawButton.getBackground();
        drawButton.setBackgroundColor(accentColor);
        applyTextView.setVisibility(View.INVISIBLE);

        setBrushSize(defaultBrushSize);
        applyLayoutSizes(context);

        // The ImageView is added in code, centered between the title and tool bars, and fills that
        // space until its real size is known.
        imageView = new ImageView(context);
        imageView.setId(3);

        // 0 lets decodeScaledBitmap pick the sample size from the display.
        Bitmap decodedBitmap = decodeScaledBitmap(formData.getMediaPath(), 0);
        imageView.setImageBitmap(decodedBitmap);
        imageView.setScaleType(ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        int id1 = titleLayout.getId();
        int id2 = toolsLayout.getId();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.BELOW, id1); // Get Id fo title
        params.addRule(RelativeLayout.ABOVE, id2); // Get id for tools
        drawViewContainer.addView(imageView, params);

        // Runs before the first draw, when the FIT_CENTER image matrix is known.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first means this runs only once.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                // image dimensions: intrinsic draw dimensions
                // Image will fit image view properly
                final RectF drawableRect = new RectF();
                drawableRect.right = imageView.getDrawable().getIntrinsicWidth();
                drawableRect.bottom = imageView.getDrawable().getIntrinsicHeight();

                Matrix imageViewMatrix = imageView.getImageMatrix();
                // Maps the drawable's bounds through the view's matrix to get the size it is shown
                // at. A 2000x1500 bitmap fitted into a 1080x1500 area scales by 0.54 to 1080x810.
                imageViewMatrix.mapRect(drawableRect);

                int imageWidth = (int) drawableRect.width();
                int imageHeight = (int) drawableRect.height();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.addRule(RelativeLayout.BELOW, titleLayout.getId()); // Get Id fo title
                params.addRule(RelativeLayout.ABOVE, toolsLayout.getId()); // Get id for tools
                imageView.setLayoutParams(params);
                // The DrawingView gets the same params, so its canvas covers exactly the shown
                // image and its cache lines up with the image cache on save.
                getDrawingView().setLayoutParams(params);

                // Returning true lets this frame draw.
                return true;
            }
        });
        imageView.invalidate();
        // Puts the DrawingView above the ImageView, so strokes show on top and touches reach it
        // first.
        drawViewContainer.bringChildToFront(getDrawingView());

        int orientation = NativeActivity.instance.getResources().getConfiguration().orientation;
        // Portrait places icons above the button text, landscape places them to the left.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            redoButton.setCompoundDrawablesWithIntrinsicBounds(null, redoDisabledIcon, null, null);
            undoButton.setCompoundDrawablesWithIntrinsicBounds(null, undoDisabledIcon, null, null);
            clearButton.setCompoundDrawablesWithIntrinsicBounds(null, clearDisabledIcon, null, null);
            eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, eraserDisabledIcon, null, null);
        } else {
            redoButton.setCompoundDrawablesWithIntrinsicBounds(redoDisabledIcon, null, null, null);
            undoButton.setCompoundDrawablesWithIntrinsicBounds(undoDisabledIcon, null, null, null);
            clearButton.setCompoundDrawablesWithIntrinsicBounds(clearDisabledIcon, null, null, null);
            eraserButton.setCompoundDrawablesWithIntrinsicBounds(eraserDisabledIcon, null, null, null);
        }

        // Redo, undo, clear and eraser all start disabled.
        redoButton.setEnabled(false);
        undoButton.setEnabled(false);
        clearButton.setEnabled(false);
        eraserButton.setEnabled(false);
        colorLayout.setVisibility(View.GONE);
    }

    /**
     * Loads both the disabled and enabled icons into the shared static fields; setupUi applies the
     * disabled set.
     */
    public void loadIcons() {
        eraserDisabledIcon = context.getResources().getDrawable(R.drawable.icon_eraser_disable);
        redoDisabledIcon = context.getResources().getDrawable(R.drawable.icon_redo_disable);
        undoDisabledIcon = context.getResources().getDrawable(R.drawable.icon_undo_disable);
        clearDisabledIcon = context.getResources().getDrawable(R.drawable.icon_clear_disable);

        eraserIcon = context.getResources().getDrawable(R.drawable.icon_eraser);
        redoIcon = context.getResources().getDrawable(R.drawable.icon_redo);
        undoIcon = context.getResources().getDrawable(R.drawable.icon_undo);
        clearIcon = context.getResources().getDrawable(R.drawable.icon_clear);
    }

    /**
     * Shows the palette; the eraser, undo, redo and clear buttons, a swatch pick and touches on
     * the root hide it again.
     */
    public void showColorPanel() {
        colorLayout.setVisibility(View.VISIBLE);
    }
}
