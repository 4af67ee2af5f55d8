/*
 * Draws a dial bitmap over a blurred shadow of itself and turns finger drags around the dial's
 * center into discrete rotate events. calculateAngle converts each touch point to a clockwise
 * angle from straight up. updateDirection decides the turning direction and restarts the sweep
 * when it flips. getActionAngle measures the sweep from the anchor angle across the 0/360 seam,
 * and each time it reaches angleThreshold the listener gets the direction and the anchor moves.
 * The center used by touch handling is set only in onDraw.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.brasatix.ffm.R;

public class DialView extends View {
	private BitmapDrawable dialDrawable;
	private int centerX;
	private int centerY;

	private float angle;
	/**
	 * Angle where the current sweep began; it moves to the current angle after each rotate event
	 * and whenever the direction flips.
	 */
	private float anchorAngle = 0.0f;
	/**
	 * Angle from the previous touch event, compared with the current angle to decide the
	 * direction.
	 */
	private float lastAngle = 0.0f;
	private boolean dragging;
	
	/**
	 * Previous touch point, used only for the same-quadrant test in updateDirection; finger up
	 * resets it to 0,0.
	 */
	private Point lastPoint = new Point(0, 0);
	private OnRotateListener listener;
	/**
	 * Degrees of sweep needed per rotate event, so a full turn gives four events.
	 */
	private int angleThreshold = 90;

	private Bitmap shadowBitmap;
	private int[] alphaOffset;
	private static int blurRadius = 20;

	boolean clockwise = true;

	
	public interface OnRotateListener {
		public void onRotate(boolean clockwise);
	}
	
	public DialView(Context context, OnRotateListener listener, int dialSize) {
		super(context, null, 0);
		this.listener = listener;
		dialDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.dial_base);
    	
		BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
		Paint shadowPaint = new Paint();
		shadowPaint.setMaskFilter(blurFilter);
		
		alphaOffset = new int[2];
		// extractAlpha with a blurred paint yields a mask larger than the dial; alphaOffset
		// receives the offset that lines the mask up with the dial when onDraw draws it.
		this.shadowBitmap = dialDrawable.getBitmap().extractAlpha(shadowPaint, alphaOffset).copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Method that decides which direction the wheel is turning
	 * 
	 * @param currentPoint
	 *            The current point where users finger is on the screen.
	 */
	private void updateDirection(Point currentPoint) {

		boolean clockwise;
		
		// Direction is re-judged only when both points lie strictly in the same quadrant. There
		// the angle cannot jump across the 0/360 seam at the top, so comparing lastAngle with
		// angle is reliable. Points on an axis or in different quadrants keep the previous
		// direction.
		if ((currentPoint.x > centerX && lastPoint.x > centerX && centerY > currentPoint.y && centerY > lastPoint.y)
				|| (currentPoint.x > centerX && lastPoint.x > centerX && currentPoint.y > centerY && lastPoint.y > centerY)
				|| (centerX > currentPoint.x && centerX > lastPoint.x && currentPoint.y > centerY && lastPoint.y > centerY)
				|| (centerX > currentPoint.x && centerX > lastPoint.x && centerY > currentPoint.y && centerY > lastPoint.y)) {
        	
        	// both points lie in the same quadrant, so the direction
        	// follows the change of the angle
        	if (lastAngle < angle) {
        		clockwise = true;
        	} else {
        		clockwise = false;
        	}
        	
		} else {
			clockwise = this.clockwise;
		}

		// A direction flip restarts the sweep from the current angle, so turning back does not
		// count what was turned before.
		if (clockwise != this.clockwise) {
			anchorAngle = this.angle;
		}
		
		lastPoint = currentPoint;
		this.clockwise = clockwise;
	}

	/**
	 * Method that calculates the angle of the given point around the dial center
	 */
	private float calculateAngle(float x, float y) {
		// Angles run clockwise from straight up in screen coordinates. A point 10 right and 10
		// above the center gives 45; 10 right and 10 below gives 135; 10 left and 10 below gives
		// 225; 10 left and 10 above gives 315. A point on either axis matches no branch and
		// returns 0.
		float calculatedAngle = 0;
		float adjacent = centerY - y;
		float opposite = x - centerX;

		float tanValue = opposite / adjacent;

		// --------------------
		// First Quadrant
		// --------------------
		if (x - centerX > 0 && centerY - y > 0) {
			calculatedAngle = ((float) Math.atan(tanValue) * 180) / (float) Math.PI;

		}

		// --------------------
		// Second Quadrant
		// --------------------
		else if (x - centerX > 0 && centerY - y < 0) {
			calculatedAngle = 180 - ((float) Math.atan(-tanValue) * 180) / (float) Math.PI;
		}

		// --------------------
		// Third Quadrant
		// --------------------
		else if (x - centerX < 0 && centerY - y < 0) {
			calculatedAngle = ((float) Math.atan(tanValue) * 180) / (float) Math.PI + 180;
		}

		// --------------------
		// Fourth Quadrant
		// --------------------
		else if (x - centerX < 0 && centerY - y > 0) {
			calculatedAngle = 360 - ((float) Math.atan(-tanValue) * 180) / (float) Math.PI;
		}

		return calculatedAngle;
	}

	/**
	 * resets coordinates and angle changes
	 */
	private void reset() {
		// reset previous information
		angle = 0;
		anchorAngle = 0f;
		lastPoint = new Point(0, 0);		
		invalidate();
	}
	
	private float getActionAngle() {
		
		// need to detect instance where we pass over the 360 and go negative
		if (clockwise && anchorAngle > angle) {
			// Clockwise past the top, e.g. anchor 350 and angle 20 give 360 - 350 + 20 = 30.
			return 360f - anchorAngle + angle;
		}
		
		// need to detect instances where we pass over the 0 and go positive
		if (!clockwise && anchorAngle < angle) {
			// Counter-clockwise past the top, e.g. anchor 10 and angle 340 give 10 + 20 = 30.
			return anchorAngle + (360f - angle);
		}
		
		// Without a wrap this is negative for counter-clockwise turns, e.g. 40 - 100 = -60, so the
		// caller takes its absolute value.
		return angle - anchorAngle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);	    

	    int left = (getWidth() - dialDrawable.getIntrinsicWidth()) / 2;
	    // The dial is pushed up by the blur radius plus a tenth of its height, so its top edge
	    // lies above the view.
	    int top = -blurRadius - (int) (dialDrawable.getIntrinsicHeight() * 0.10);
	    
	    // The center is recomputed on every draw, and the touch and angle math depend on it.
	    centerX = left + (dialDrawable.getIntrinsicWidth() / 2);
	    centerY = top + (dialDrawable.getIntrinsicHeight() / 2);
	    
		dialDrawable.setBounds(left,  top, left + dialDrawable.getIntrinsicWidth(), top + dialDrawable.getIntrinsicHeight());
	    // The shadow is drawn first so the dial covers it.
	    canvas.drawBitmap(shadowBitmap, left + alphaOffset[0], top + alphaOffset[1], null);
	    canvas.drawBitmap(dialDrawable.getBitmap(), left, top, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();

		// restrict events to drawable portion
		if (y < centerY - (dialDrawable.getIntrinsicHeight() / 2)) {
			return true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				updateDirection(new Point((int) x, (int) y));

				// calculate our starting angle
				angle = calculateAngle(x, y);

				// A new touch starts a fresh sweep at the touched angle.
				anchorAngle = angle;
				lastAngle = angle;

				return true;

			case MotionEvent.ACTION_MOVE:
				
				// calculate current angle
				angle =  calculateAngle(x, y);

				// update the direction, then notify the listener once the
				// turned angle reaches the threshold
				updateDirection(new Point((int) x, (int) y));
				
				if (Math.abs(getActionAngle()) >= angleThreshold) {
					if (listener != null) { 
						listener.onRotate(clockwise);
					}
					
					dragging = true;
					// The anchor moves to the current angle, so the next event needs another full
					// threshold of turning.
					anchorAngle = angle;					
				} else if (Math.abs(anchorAngle - angle) > 15f && dragging) {
					dragging = true;
				}		
				
				lastAngle = angle;
				invalidate();
				
				return true;

			case MotionEvent.ACTION_POINTER_DOWN:
				return super.onTouchEvent(event);

			case MotionEvent.ACTION_CANCEL:
				return super.onTouchEvent(event);

			case MotionEvent.ACTION_POINTER_UP:
				return super.onTouchEvent(event);

			case MotionEvent.ACTION_UP:
				// Finger up clears angle, anchor and last point so the next touch starts fresh;
				// direction and lastAngle are kept.
				reset();
				return true;

			case MotionEvent.ACTION_OUTSIDE:
				return super.onTouchEvent(event);

			default:
				break;
		}
		
		return super.onTouchEvent(event);
	}

}
