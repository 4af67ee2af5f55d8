/*
 * Finger-drawing ImageView used by DrawingDialog. Each touch gesture builds a Path paired with its
 * own Paint in the index-aligned lists paths and paints, and onDraw replays them on every
 * invalidate. Undo and redo move the last pair between these lists and undonePaths/undonePaints.
 * Eraser strokes use a CLEAR transfer mode and are also tracked in erasedPaints, so they paint
 * transparency over earlier strokes. Each state change also enables or disables DrawingDialog's
 * static undo, redo, clear and eraser buttons and its apply text.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

import java.util.ArrayList;

public class DrawingView extends ImageView {

    //drawing path
    private Path path;
    //drawing and canvas paint
    private Paint paint, filterPaint;

    //initial color
    private int strokeColor = Color.parseColor("#FF000000");
    //canvas
    public Canvas canvas;
    //canvas bitmap
    private Bitmap bitmap;

    /**
     * lastX/lastY hold the last accepted touch point. brushSize is the stroke width in pixels for
     * new paints, and defaultBrushSize is its initial resource value.
     */
    private float lastX, lastY, brushSize, defaultBrushSize;

    /**
     * paths.get(i) is always stroked with paints.get(i), so both lists must be added to and
     * removed from together.
     */
    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Path> undonePaths = new ArrayList<>();

    private ArrayList<Paint> paints = new ArrayList<>();
    private ArrayList<Paint> undonePaints = new ArrayList<>();
    /**
     * Paints of eraser strokes; onDraw forces them back to CLEAR on every draw.
     */
    private ArrayList<Paint> erasedPaints = new ArrayList<>();

    /**
     * Bitmap snapshots, seeded with a blank copy of the backing bitmap in onSizeChanged and
     * clearCanvas.
     */
    public ArrayList<Bitmap> bitmapHistory = new ArrayList<>();
    public ArrayList<Bitmap> savedBitmaps = new ArrayList<>();

    public boolean erasing = false;
    public DrawingView(Context context, AttributeSet attrs){
        super(context, attrs);

        init();
    }

    /**
     * Moves under 5 px on both axes are ignored. Otherwise the path curves to the midpoint, using
     * the previous point as control. Example: last point (0,0), touch at (10,4): quadTo control
     * (0,0), end (5,2), and the last point becomes (10,4).
     */
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 5 || dy >= 5) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }


    private void init() {
        // The resource integer is used as pixels directly, unlike setBrushSize, which converts
        // from dp.
        defaultBrushSize = brushSize = getResources().getInteger(R.integer.medium_size);
        // A software layer lets CLEAR-mode eraser strokes show as transparency in this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        System.out.println("LAYER_TYPE_SOFTWARE");
        path = new Path();
        // resetPaint must come after brushSize is set, because it copies the width into the new
        // paint.
        resetPaint();
        filterPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void touchDown(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }
    /**
     * Closes the stroke at the last accepted point. A tap with no move gives a zero-length path,
     * which the round cap draws as a dot.
     */
    private void lineToLastPoint() {
        path.lineTo(lastX, lastY);
    }

    // Moves the most recently removed path back onto the drawing.
    public void redo(){
        setUndoButton_Enable(true);
        DrawingDialog.applyTextView.setVisibility(View.VISIBLE);
        setErazerButton_Enable(true);
        setClearButton_Enable(true);
        // One path and its paint are popped together from the undone lists. Redo is turned off
        // once the last one is restored.
        if(undonePaths.size() > 0){
            paths.add(undonePaths.remove(undonePaths.size()-1));
            paints.add(undonePaints.remove(undonePaints.size() - 1));
            if(undonePaths.size() == 0){
                setRedoButton_Enable(false);
            }
        } else {

            setRedoButton_Enable(false);
        }

        invalidate();

    }

    //set initial configuration
    public void resetPaint(){
        // A new Paint per stroke keeps earlier strokes' colors and widths unchanged. In eraser
        // mode no color is set, only CLEAR.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if(erasing){
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }else{
            paint.setColor(strokeColor);
        }

    }


    /**
     * Needs canvas from onSizeChanged. Drawing color 0 with SRC wipes the backing bitmap to
     * transparent. A blank snapshot is then added back to bitmapHistory so it is never left empty.
     */
    public void clearCanvas(){
        undonePaths.clear();
        paths.clear();
        paints.clear();
        undonePaints.clear();
        bitmapHistory.clear();

        savedBitmaps.clear();

        canvas.drawColor(0, PorterDuff.Mode.SRC);

        setUndoButton_Enable(false);
        setRedoButton_Enable(false);
        setErazerButton_Enable(false);
        setClearButton_Enable(false);
        invalidate();
        Bitmap backupBitmap = Bitmap.createBitmap(bitmap);
        bitmapHistory.add(backupBitmap);
    }

    // Removes the most recent path from the drawing; returns the number of paths left.
    public int undo(){
        setRedoButton_Enable(true);
        // Removing the last path also leaves eraser mode and disables the buttons. 4 is
        // View.INVISIBLE for the apply text.
        if(paths.size() > 0 ){
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaints.add(paints.remove(paints.size() - 1));
            if(paths.size() == 0){
                setUndoButton_Enable(false);
                DrawingDialog.applyTextView.setVisibility(4);
                setClearButton_Enable(false);
                setErazerButton_Enable(false);
                setErase(false);
            }
        }else{
            setUndoButton_Enable(false);
            setErase(false);
            DrawingDialog.applyTextView.setVisibility(4);
            setClearButton_Enable(false);
            setErazerButton_Enable(false);
        }

        invalidate();
        return paths.size();
    }

    /**
     * Redraws every stroke from scratch each time, so undo and redo only need to change the lists
     * and invalidate.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //draw view
        for (int i = 0; i < paths.size(); i++){
            Paint p = paints.get(i);
            if(erasedPaints.contains(p)){
                p.setMaskFilter(null);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            canvas.drawPath(paths.get(i), p);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //view given size
        if(w > 0 && h > 0){
            // The bitmap is created only on the first non-zero size. Later resizes keep it, but a
            // new Canvas wraps it each time.
            if(bitmap == null){
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapHistory.clear();
                savedBitmaps.clear();
                Bitmap backupBitmap = Bitmap.createBitmap(bitmap);
                bitmapHistory.add(backupBitmap);
            }
            canvas = new Canvas();
            canvas.setBitmap(bitmap);
        }
    }

    /**
     * On down, the current path and paint are added at once so the stroke shows while drawn. On
     * up, the path is finished, a new path and paint are started, and redo history is dropped.
     * Other actions, such as cancel, return false without a redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchDown(touchX, touchY);
                // Starting a stroke hides the color picker layout.
                DrawingDialog.colorLayout.setVisibility(View.GONE);
                if(erasing){
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    paint.setColor(Color.TRANSPARENT);
                    this.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                    paths.add(path);
                    paints.add(paint);
                    erasedPaints.add(paint);
                }else{
                    paths.add(path);
                    paints.add(paint);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                   touchMove(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:

                lineToLastPoint();
                setUndoButton_Enable(true);
                setClearButton_Enable(true);
                setErazerButton_Enable(true);
                DrawingDialog.applyTextView.setVisibility(View.VISIBLE);
                if(erasing){
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                }

                path = new Path();
                path.reset();

                resetPaint();
                undonePaths = new ArrayList<>();
                undonePaints = new ArrayList<>();
                savedBitmaps.clear();
                setRedoButton_Enable(false);
                break;
            default:
                return false;
        }

        //redraw
        invalidate();
        return true;
    }

    public void setBrushSize(float new_size) {
        // dp is converted to pixels. Example: at density 2, 5 dp gives 10 px. It applies to the
        // current paint and, through resetPaint, to later ones.
        float pix_brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, new_size, getResources().getDisplayMetrics());
        brushSize = pix_brushSize;
        paint.setStrokeWidth(brushSize);
    }

    /**
     * The four button setters need NativeActivity.instance. The icon goes on top in portrait and
     * on the left otherwise.
     */
    public void setUndoButton_Enable(boolean state) {
        DrawingDialog.undoButton.setEnabled(state);
        if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DrawingDialog.undoButton.setCompoundDrawablesWithIntrinsicBounds(null, state ? DrawingDialog.undoIcon : DrawingDialog.undoDisabledIcon, null, null);
        } else {
            DrawingDialog.undoButton.setCompoundDrawablesWithIntrinsicBounds(state ? DrawingDialog.undoIcon : DrawingDialog.undoDisabledIcon, null, null, null);
        }
    }

    public void setRedoButton_Enable(boolean state) {
        DrawingDialog.redoButton.setEnabled(state);
        if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DrawingDialog.redoButton.setCompoundDrawablesWithIntrinsicBounds(null, state ? DrawingDialog.redoIcon : DrawingDialog.redoDisabledIcon, null, null);
        } else {
            DrawingDialog.redoButton.setCompoundDrawablesWithIntrinsicBounds(state ? DrawingDialog.redoIcon : DrawingDialog.redoDisabledIcon, null, null, null);
        }
    }

    public void setClearButton_Enable(boolean state) {
        DrawingDialog.clearButton.setEnabled(state);
        if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DrawingDialog.clearButton.setCompoundDrawablesWithIntrinsicBounds(null, state ? DrawingDialog.clearIcon : DrawingDialog.clearDisabledIcon, null, null);
        } else {
            DrawingDialog.clearButton.setCompoundDrawablesWithIntrinsicBounds(state ? DrawingDialog.clearIcon : DrawingDialog.clearDisabledIcon, null, null, null);
        }
    }

    public void setErazerButton_Enable(boolean state) {
        DrawingDialog.eraserButton.setEnabled(state);
        if (NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DrawingDialog.eraserButton.setCompoundDrawablesWithIntrinsicBounds(null, state ? DrawingDialog.eraserIcon : DrawingDialog.eraserDisabledIcon, null, null);
        } else {
            DrawingDialog.eraserButton.setCompoundDrawablesWithIntrinsicBounds(state ? DrawingDialog.eraserIcon : DrawingDialog.eraserDisabledIcon, null, null, null);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown color string. The change
     * reaches the current stroke and later ones.
     */
    public void setColor(String colorResource) {
        strokeColor = Color.parseColor(colorResource);
        paint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Turning eraser mode off restores the stroke color and removes CLEAR from the current paint
     * only. Finished strokes keep their own paints.
     */
    public void setErase(boolean isErase) {
        erasing = isErase;
        if (erasing) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(strokeColor);
            paint.setXfermode(null);
        }
    }
}
