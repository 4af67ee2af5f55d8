/*
 * Tracks the direction of the latest swipe on a view, so click handlers can call getDirection or
 * hasDirection afterwards. A press resets the direction, and a move more than 100 pixels from the
 * press point sets it, with the horizontal axis checked first.
 */
package app.forms;

import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
    private float currentX = 0;
    private float currentY = 0;
    private float startX = 0;
    private float startY = 0;
    private float xDiff, yDiff;
    private SwipeDirection direction = SwipeDirection.None;

    public enum SwipeDirection
    {
        LR /*left to right*/,
        RL /*right to left*/,
        TB /*top to bottom*/,
        BT /*bottom to top*/,
        None;
    }

    public SwipeDirection getDirection()
    {
        return this.direction;
    }
    
    public boolean hasDirection(){
        if(this.direction != SwipeDirection.None)
            return true;
        return false;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                startX = event.getX();
                startY = event.getY();
                // Each new touch clears the previous direction; the list still gets the touch, so
                // its item click (tap or the end of a swipe) can read the direction.
                direction = SwipeDirection.None;
                return false;
            }
            case MotionEvent.ACTION_MOVE:
            {
                currentX = event.getX();
                currentY = event.getY();
                // Differences are start minus current, so a negative xDiff means the finger moved
                // right: start 50 and current 200 give -150, which is LR.
                xDiff = startX - currentX;
                yDiff = startY - currentY;
                // check if swipe or move:
                if (Math.abs(xDiff) > 100){
                    if(xDiff < 0)
                        direction = SwipeDirection.LR;
                    else if(xDiff > 0)
                        direction = SwipeDirection.RL;
                    else
                        return true;
                    // A horizontal swipe consumes the move event.
                    return true;
                }
                else if (Math.abs(yDiff) > 100){
                    if(yDiff<0)
                        direction = SwipeDirection.TB;
                    else if(yDiff>0)
                        direction = SwipeDirection.BT;
                    else
                        return true;
                }
                else{
                    return true;
                }
                // A vertical swipe returns false, so the view still receives that move.
                return false;
            }
            case MotionEvent.ACTION_UP:
            {
                return false;
            }
            case MotionEvent.ACTION_OUTSIDE:
            {
                return false;
            }
            default:
                return false;
        }
    }
}
