/*
 * Draws a round shutter button and reports a finished touch. onTouchEvent sets the pressed state
 * on down, clears it on up or cancel, and calls the listener only on up. Every event ends in
 * invalidate, so onDraw repaints the circle in the colour for the current state.
 */
package cameraapp.fisheyecamera.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The shutter: a plain round button with a word. The listener fires when a touch on it ends.
 */
public class TakePictureBtn extends View
{
    public interface FinishTouchListener
    {
        void onFinishTouch();
    }

    private FinishTouchListener finishTouchListener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TakePictureBtn(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setFinishTouchListener(FinishTouchListener listener)
    {
        finishTouchListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The radius is the smaller half-side so the circle fits: a 200x100 view gives a circle of
        // radius 50 centred at (100, 50).
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(isPressed() ? Color.rgb(200, 40, 40) : Color.WHITE);
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Math.min(cx, cy) / 2f);
        // Moving the baseline down by a third of the text size roughly centres the word on cy.
        canvas.drawText("Shoot", cx, cy + paint.getTextSize() / 3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            // Up fires the listener wherever the finger is, with no check that it stayed over the
            // button; a cancel clears the press without firing.
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (finishTouchListener != null)
                    finishTouchListener.onFinishTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the view gets the up that follows the down.
        return true;
    }
}
