/*
 * Draws a tap-to-focus square over the camera preview and sends autofocus requests. On each finger
 * lift it builds two rectangles from the touch point: a focus area in the camera's -1000..1000
 * coordinate space, passed to CameraSetup.startAutofocus, and an on-screen square drawn by onDraw.
 * Both are one seventh of the view's width and are pushed back inside their bounds when the touch
 * is near an edge. The view measures itself as a square of its shorter side.
 */
package cameraapp.fisheyecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cameraapp.fisheyecamera.helper.CameraSetup;
import cameraapp.fisheyecamera.helper.Vector2;

public class FirstViewLayer extends View implements android.view.View.OnTouchListener
{
    private boolean focusVisible = false;
    private Paint focusPaint = new Paint();

    private Rect focusRect;

    public FirstViewLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        focusPaint.setColor(0xeed7d7d7);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(2.0f);

        focusVisible = false;

        setOnTouchListener(this);
    }

    /**
     * Builds a square of side width/7 centred on the touch and shifts it inward, plus a 5 px
     * margin, if it crosses an edge. With width 700 the side is 100: a touch at x 20 gives left
     * -30, so the shift is 35 and the square spans 5 to 105.
     */
    private Rect createFocusRect(float centerX, float centerY)
    {
        float size = getWidth() / 7.0f;
        final float halfSize = size * 0.5f;
        Rect rectResult = new Rect((int) (centerX - halfSize), (int) (centerY - halfSize),
                (int) (centerX + halfSize), (int) (centerY + halfSize));

        if (rectResult.left < 0)
        {
            int shift = Math.abs(rectResult.left) + 5;
            rectResult.set(rectResult.left + shift, rectResult.top, rectResult.right + shift, rectResult.bottom);
        }

        if (rectResult.right > getWidth())
        {
            int shift = Math.abs(rectResult.right) - getWidth() + 5;
            rectResult.set(rectResult.left - shift, rectResult.top, rectResult.right - shift, rectResult.bottom);
        }

        if (rectResult.top < 0)
        {
            int shift = Math.abs(rectResult.top) + 5;
            rectResult.set(rectResult.left, rectResult.top + shift, rectResult.right, rectResult.bottom + shift);
        }

        if (rectResult.bottom > getHeight())
        {
            int shift = Math.abs(rectResult.bottom) - getHeight() + 5;
            rectResult.set(rectResult.left, rectResult.top - shift, rectResult.right, rectResult.bottom - shift);
        }


        return rectResult;
    }

    // Maps a touch point to the camera's focus area coordinates (-1000..1000)
    private Rect createCameraFocusArea(float centerX, float centerY)
    {
        final float size = getWidth() / 7.0f;
        final float invFactorX = 2000.0f / getWidth();
        final float invFactorY = 2000.0f / getHeight();
        final float halfSelfWidth = getWidth() * 0.5f;
        final float halfSelfHeight = getHeight() * 0.5f;

        final Vector2 surfaceCenter = new Vector2(halfSelfWidth, halfSelfHeight);
        Rect focusArea = new Rect();

        final float sizeX = size * invFactorX;
        final float halfSizeX = sizeX * 0.5f;

        final int left = (int) (invFactorX * (centerX - surfaceCenter.x) - halfSizeX);
        // The vertical offset reuses the horizontal half-size so the area stays square; since
        // onMeasure keeps the view square, the two scale factors match.
        final int top = (int) (invFactorY * (centerY - surfaceCenter.y) - halfSizeX);

        focusArea.set(left, top, (int) sizeX + left, (int) sizeX + top);

        if (focusArea.left < -1000)
        {
            int shift = Math.abs(focusArea.left) - 1000 + 5;
            focusArea.set(focusArea.left + shift, focusArea.top, focusArea.right + shift, focusArea.bottom);
        }

        if (focusArea.right > 1000)
        {
            int shift = Math.abs(focusArea.right) - 1000 + 5;
            focusArea.set(focusArea.left - shift, focusArea.top, focusArea.right - shift, focusArea.bottom);
        }

        if (focusArea.top < -1000)
        {
            int shift = Math.abs(focusArea.top) - 1000 + 5;
            focusArea.set(focusArea.left, focusArea.top + shift, focusArea.right, focusArea.bottom + shift);
        }

        if (focusArea.bottom > 1000)
        {
            int shift = Math.abs(focusArea.bottom) - 1000 + 5;
            focusArea.set(focusArea.left, focusArea.top - shift, focusArea.right, focusArea.bottom - shift);
        }

        return focusArea;
    }

    public void setFocusRect(boolean visible, Rect focus)
    {
        focusVisible = visible;
        focusRect = focus;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draws nothing until a tap has set focusRect, so the rectangle is never read before it
        // exists.
        if (focusVisible)
            canvas.drawRect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom, focusPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMeasure = getMeasuredWidth();
        int heightMeasure = getMeasuredHeight();

        // Keeps a square of the smaller measured side, e.g. 1080 by 1920 becomes 1080 by 1080.
        if (widthMeasure > heightMeasure)
            setMeasuredDimension(heightMeasure, heightMeasure);
        else
            setMeasuredDimension(widthMeasure, widthMeasure);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:

                CameraSetup.startAutofocus(createCameraFocusArea(event.getX(), event.getY()));

                setFocusRect(true, createFocusRect(event.getX(), event.getY()));
                invalidate();

            default:
                break;
        }

        // Consuming every event except the lift keeps the gesture's later events coming to this
        // listener. The lift itself is returned unconsumed, so the view's own touch handling still
        // sees it.
        return (event.getAction() != MotionEvent.ACTION_UP);
    }

    public void setColorFocusRect(int color)
    {
        focusPaint.setColor(color);
    }

}
