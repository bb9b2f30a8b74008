/*
 * Shows a zoomable, pannable window onto an image: visibleRect holds the region of the image, in
 * image pixels, that draw() stretches over the target rectangle. setup() must run first, because
 * it stores the view, the image size and the parent layout and creates the gesture detector that
 * handleTouch feeds. handleTouch pans with one finger and zooms with two through applyPinch and
 * adjustZoom, and a double tap starts animateZoom or animateToFit. Those animations change
 * visibleRect on a background thread and ask the handler to invalidate the view after each step.
 * doneCallback runs when an animation finishes, and when the last finger lifts while nothing is
 * animating.
 */
package cameraapp.fisheyecamera.Share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.helper.Vector2;

import java.util.concurrent.TimeUnit;

public class ImageZoomer {

    /**
     * Called when a zoom animation ends, on that animation's background thread, and also on a
     * final finger lift when no animation is running.
     */
    public interface ZoomDoneCallback{
        void onDone();
    }


    public int imageWidth, imageHeight;
    private Rect viewRect = new Rect();
    /**
     * Source rectangle in image pixels; touch handling and the animation threads both change it,
     * and draw reads it on every frame.
     */
    public volatile  RectF visibleRect = new RectF();

    private ZoomDoneCallback doneCallback = null;
    /**
     * The paints are static, so all instances share them; setup() recolours them, and the most
     * recent call sets the colour for every instance.
     */
    private static Paint strokePaint = new Paint();
    static {
        strokePaint.setStrokeWidth(10);
        strokePaint.setAlpha(200);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * With a text size of 60, the label's baseline sits 58 pixels below the image top, and its
     * centre sits 80 pixels right of the left edge.
     */
    private static int textSize = 60;
    private static int labelY = textSize - 2;
    private static Paint textPaint = new Paint();
    static {
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAlpha(200);
    }
    private static int labelX = textSize + 20;


    /**
     * Each animation step sends message 0 from its background thread, and this handler invalidates
     * the view on the thread that created it. The no-argument Handler binds to that thread's
     * Looper, so the zoomer must be built on a looper thread, normally the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch(message.what){
                case 0:
                    view.invalidate();
                    break;
            }
        }
    };

    public volatile RectF targetRect = new RectF();

    public volatile boolean animating;

    public volatile boolean needsRedraw;

    Rect drawRect = new Rect();

    Vector2 focusPoint = new Vector2();
    Vector2 touchPoint = new Vector2();

    private Vector2 targetCenter = new Vector2();

    /**
     * One slot per finger, at most two. Each slot's pointerIndex is the event's pointer index, and
     * handleTouch shifts it when a lower-indexed finger lands or lifts.
     */
    TouchState[] pointers = new TouchState[2];
    private boolean multiTouch = false;

    private Vector2 zoomCenter = new Vector2();
    private float zoomScale;
    public boolean zoomed;
    private View view;
    ImageLayout viewer;

    public GestureDetector gestureDetector;

    /**
     * Slots start released and enabled; zoomed stays false until a zoom changes visibleRect.
     */
    public ImageZoomer(){
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new TouchState();
            pointers[i].reset();
        }

        zoomed = false;
        animating = false;
        needsRedraw = false;
    }


    /**
     * Grows visibleRect back to the full image in 150 equal steps on a new thread. Each edge moves
     * by its distance to the image border divided by 150, so all four edges reach the border on
     * the same step. Each step sleeps at least 1 ms, so a run lasts at least 150 ms.
     */
    public void animateToFit(){
        animating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int steps = 150;
                float dl = visibleRect.left/steps;
                float dr = (imageWidth - visibleRect.right)/steps;
                float dt = visibleRect.top/steps;
                float db = (imageHeight - visibleRect.bottom)/steps;

                for (long i = 0; i < steps; i++) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    visibleRect.left -= dl;
                    visibleRect.right += dr;
                    visibleRect.top -= dt;
                    visibleRect.bottom += db;

                    handler.sendEmptyMessage(0);
                }

                // resetView writes the exact full-image bounds, which removes float drift left by
                // the steps, and it clears zoomed and animating before the callback runs.
                resetView();
                if (doneCallback != null){
                    doneCallback.onDone();
                }
            }
        }).start();

    }

    /**
     * Rescales visibleRect around its own centre by a pinch ratio, where s adds the ratio's change
     * to the current magnification. For example, with imageWidth 2000 and a visible width of 1000,
     * s starts at 2. A ratio of 1.1 then gives s 2.1, a new width aw of about 952, and a dx of
     * about 24 taken in from each side. The new height comes from aw and the viewer's aspect, so
     * the rect keeps that aspect.
     */
    public void adjustZoom(float scale) {
        float s = ((float)imageWidth/visibleRect.width()) + (scale - 1);
        float aw = imageWidth/s;
        float dx = (visibleRect.width()-aw)/2;
        float dy = (visibleRect.height()-aw*(1.0f/viewer.imageAspect))/2;

        // When s is 1 or below, the rect grows to the full image or past it. An edge that lies
        // strictly inside the image sets inside; if no edge does, the rect covers the whole image
        // and is reset too.
        if (s <= 1) {

            visibleRect.left += dx;
            visibleRect.right -= dx;
            visibleRect.top += dy;
            visibleRect.bottom -= dy;

            boolean coversLeft, coversRight, coversTop, coversBottom, inside = false;

            if (visibleRect.left > 0) {
                coversLeft = false;
                inside = true;
            } else {
                coversLeft = true;
            }
            if (visibleRect.right < imageWidth) {
                coversRight = false;
                inside = true;
            } else {
                coversRight = true;
            }
            if (visibleRect.top > 0) {
                coversTop = false;
                inside = true;
            } else {
                coversTop = true;
            }
            if (visibleRect.bottom < imageHeight) {
                coversBottom = false;
                inside = true;
            } else {
                coversBottom = true;
            }

            // back to the full image once the visible area spans it along either axis
            if (!inside || (coversTop && coversBottom) || (coversLeft && coversRight)) {
                zoomed = false;
                visibleRect.left = 0;
                visibleRect.right = imageWidth;
                visibleRect.top = 0;
                visibleRect.bottom = imageHeight;
            }
        } else if (visibleRect.width() > imageWidth/10) {
            visibleRect.left += dx;
            visibleRect.right -= dx;
            visibleRect.top += dy;
            visibleRect.bottom -= dy;
            zoomed = true;
        }
    }

    /**
     * targetCenter maps the tap from view coordinates, relative to origin, into image pixels. With
     * imageWidth 2000, viewWidth 1000, touch 600 and origin 100, the result is 1000. scale only
     * sets zoomScale; the step count is the local steps, 150.
     */
    public void animateZoom(float touchX, float touchY, int viewWidth, int viewHeight, Vector2 origin, int scale)
    {
        animating = true;
        zoomCenter.set(touchX, touchY);
        zoomScale = scale;

        targetCenter.set(
                imageWidth*(touchX-origin.x)/viewWidth,
                imageHeight*(touchY-origin.y)/viewHeight
        );

        zoomed = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // tw and th are half the target's width and height, since the target spans
                // targetCenter plus or minus them. So with zoomScale 10, a full 2000-pixel-wide
                // view becomes a 400-pixel-wide target, five times magnified.
                float tw = visibleRect.width()/zoomScale, th = visibleRect.height()/zoomScale;

                // These checks slide the centre so the target stays inside the image. The left and
                // top checks run second, so they decide the position when the target is larger
                // than the image.
                if (targetCenter.x + tw > imageWidth) {
                    targetCenter.x = imageWidth - tw;
                }
                if (targetCenter.x - tw < 0) {
                    targetCenter.x = tw;
                }
                if (targetCenter.y + th > imageHeight) {
                    targetCenter.y = imageHeight - th;
                }
                if (targetCenter.y - th < 0) {
                    targetCenter.y = th;
                }

                int steps = 150;

                // The per-step deltas are measured from the full-image borders (0 and imageWidth
                // or imageHeight), so the steps land on the target only when visibleRect starts as
                // the full image.
                float dl = (targetCenter.x-tw)/steps;
                float dr = (imageWidth - (targetCenter.x+tw))/steps;
                float dt = (targetCenter.y-th)/steps;
                float db = (imageHeight - (targetCenter.y+th))/steps;

                for (long i = 0; i < steps; i++)
                {
                    try {
                        TimeUnit.MILLISECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    visibleRect.left += dl;
                    visibleRect.right -= dr;
                    visibleRect.top += dt;
                    visibleRect.bottom -= db;

                    handler.sendEmptyMessage(0);
                }

                // Exact integer bounds replace the stepped values, so float error built up over
                // the steps does not remain.
                visibleRect.left = (int) (targetCenter.x-tw);
                visibleRect.right = (int) (targetCenter.x+tw);
                visibleRect.top = (int) (targetCenter.y-th);
                visibleRect.bottom = (int) (targetCenter.y+th);

                animating = false;
                if (doneCallback != null){
                    doneCallback.onDone();
                }
            }
        }).start();
    }
    
    /**
     * The parameter frameRect is only outlined. The bitmap source is this.visibleRect, or
     * targetRect for exactly one frame after needsRedraw is set.
     */
    public void draw(Bitmap bitmap, Canvas canvas, RectF frameRect, RectF fullRect)
    {
        canvas.drawRect(frameRect, strokePaint);

        if (needsRedraw)
        {
            needsRedraw = false;

            drawRect.set(
                    (int)targetRect.left,
                    (int)targetRect.top,
                    (int)targetRect.right,
                    (int)targetRect.bottom
            );
        }
        else {
            drawRect.set(
                    (int) this.visibleRect.left,
                    (int) this.visibleRect.top,
                    (int) this.visibleRect.right,
                    (int) this.visibleRect.bottom
            );
        }
        canvas.drawBitmap(bitmap, drawRect, fullRect, null);

        // The label is the bitmap width divided by the visible width, cut to five characters. For
        // example, a 2000-wide bitmap with 820 visible gives 2.439..., shown as x2.43.
        String zoomText = "x"+String.valueOf((bitmap.getWidth()/this.visibleRect.width()));
        canvas.drawText(zoomText.substring(0, Math.min(5, zoomText.length())), fullRect.left + labelX, fullRect.top + labelY, textPaint);
    }

    public int id;
    /**
     * Must run before handleTouch or any animation, because it stores the view that the handler
     * invalidates. It creates the gesture detector only once, so later calls keep the first
     * listener. It also resets visibleRect to the full image and zoomScale to 1.
     */
    public void setup(View view,int width, int height, ImageLayout viewer)
    {
        strokePaint.setColor(view.getResources().getColor(R.color.blue_line_color));
        textPaint.setColor(view.getResources().getColor(R.color.blue_line_color));
        this.viewer = viewer;
        zoomed = false;
        animating = false;

        this.view = view;
        this.imageWidth = width;
        this.imageHeight = height;
        if (gestureDetector == null){
            gestureDetector = new GestureDetector(view.getContext(), new ZoomGestureListener());
        }

        viewRect = new Rect(0, 0, this.view.getWidth(), this.view.getHeight());
        this.visibleRect.set(0, 0, imageWidth, imageHeight);
        this.zoomScale = 1.0f;

        Log.e("TEST", "(Zoomer init2 with id = " + String.valueOf(id)+ ") image ratio = "+String.valueOf(((float)width)/height));
    }

    /**
     * a is the pinch focus and b is the finger's current point. The zoom ratio is the finger's
     * distance from a now over its distance from a at startPoint, so 220 over 200 gives 1.1.
     * startPoint then moves to b, so each move applies only the change since the previous one, and
     * offset keeps that last movement for clampRect.
     */
    public void applyPinch(TouchState touch, Vector2 a, Vector2 b)
    {
        float newDistance = b.distance(a);

        adjustZoom(newDistance/touch.startPoint.distance(a));

        touch.offset.copyFrom(b.subtract(touch.startPoint));
        touch.startPoint.copyFrom(b);
    }

    public void setDoneCallback(ZoomDoneCallback callback){
        doneCallback = callback;
    }

    /**
     * Moves the rect opposite to v so the image follows the finger; the int casts truncate v to
     * whole pixels.
     */
    public void shiftVisible(Vector2 v) {

        visibleRect.offset(-(int)v.x, -(int)v.y);
    }

    /**
     * Every event goes to the gesture detector first so double taps are detected, and then the
     * action updates the finger slots. Returns true for the five actions handled below and false
     * for any other.
     */
    public boolean handleTouch(MotionEvent event, ImageLayout parent)
    {
        boolean eventHandled = false;
        final int touchCount = event.getPointerCount();
        final int pointerIndex = event.getActionIndex();

        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;

                // The first finger always takes slot 0 and becomes the focus point.
                pointers[0].pointerIndex = pointerIndex;
                pointers[0].pressed = true;
                pointers[0].downTime = System.currentTimeMillis();


                focusPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                pointers[0].startPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                eventHandled = true;
                break;

            // The new finger takes the first free slot, and focusPoint becomes the midpoint of the
            // previous focus and the new finger.
            case MotionEvent.ACTION_POINTER_DOWN:
                for (int i=0; i < pointers.length; i++)
                {
                    if (!pointers[i].pressed)
                    {
                        // When the new finger takes index 0, the finger already in slot 1 moves to
                        // index 1.
                        if (pointerIndex == 0)
                            pointers[1].pointerIndex = 1;
                        pointers[i].pointerIndex = pointerIndex;
                        pointers[i].pressed = true;
                        pointers[i].downTime = System.currentTimeMillis();
                        pointers[i].startPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
                        break;
                    }
                }
                multiTouch = true;

                focusPoint.add(event.getX(pointerIndex), event.getY(pointerIndex));
                focusPoint.divide(2);
                eventHandled = true;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                for(int i=0;i<pointers.length;i++)
                {
                    if(pointers[i].pointerIndex == pointerIndex)
                    {
                        pointers[i].reset();

                        // Lifting index 0 moves the slot-1 finger down to index 0, following the
                        // shift in the event's pointer indices.
                        if (pointerIndex == 0) {
                            pointers[1].pointerIndex = 0;
                        }
                        break;
                    }
                }

                view.invalidate();
                eventHandled = true;
                break;

            case MotionEvent.ACTION_UP:
                if (pointers[0].pressed)
                {
                    pointers[0].reset();
                }
                if (pointers[1].pressed)
                {
                    pointers[1].reset();
                }
                if (multiTouch)
                    multiTouch = false;

                // A lift during an animation only redraws; otherwise a non-null doneCallback is
                // told the gesture ended.
                if (animating){
                    view.invalidate();
                    eventHandled = true;
                }
                else if (doneCallback != null)
                {
                    doneCallback.onDone();
                    eventHandled = true;
                }
                else
                {
                    eventHandled = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                for (int i = 0; i < pointers.length; i++)
                {
                    if(pointers[i].pressed && pointers[i].enabled) {
                        // With more than one finger down, each pressed slot zooms around
                        // focusPoint.
                        if (touchCount > 1) {
                            touchPoint.set(
                                    event.getX(pointers[i].pointerIndex),
                                    event.getY(pointers[i].pointerIndex)
                            );
                            applyPinch(pointers[i], focusPoint, touchPoint);
                            parent.clampRect(visibleRect, pointers[i].offset);
                            view.invalidate();
                        } else {
                            touchPoint.set(
                                    event.getX(pointers[i].pointerIndex),
                                    event.getY(pointers[i].pointerIndex)
                            );
                            // offset is the finger's movement since startPoint, in view pixels.
                            pointers[i].offset.copyFrom(touchPoint.subtract(pointers[i].startPoint));

                            if(zoomed) {
                                // Multiplying by the visible size over the fitted size turns view
                                // pixels into image pixels, so a visible width of 500 and a
                                // fitWidth of 1000 turn a 100-pixel drag into 50. startPoint only
                                // advances while zoomed, so an unzoomed drag changes nothing here.
                                pointers[i].offset.multiply(
                                        visibleRect.width() / parent.fitWidth,
                                        visibleRect.height() / parent.fitHeight
                                );

                                shiftVisible(pointers[i].offset);
                                parent.clampRect(visibleRect, pointers[i].offset);
                                pointers[i].startPoint.copyFrom(touchPoint);
                                view.invalidate();
                            }
                        }
                    }
                }

                // update the focus point for multi-touch
                focusPoint.set(0, 0);
                // Adds the pressed slots' start points and halves the sum, which gives their
                // midpoint when both slots are pressed.
                for (int i = 0; i < pointers.length; i++) {
                    if(pointers[i].pressed && pointers[i].enabled) {
                        focusPoint.add(pointers[i].startPoint);

                    }
                }
                focusPoint.divide(2);
                eventHandled = true;
                break;
        }
        return eventHandled;
    }

    /**
     * Shows the whole image and clears zoomed and animating; animateToFit finishes through this
     * method.
     */
    public void resetView(){
        visibleRect.left = 0;
        visibleRect.right = imageWidth;
        visibleRect.top = 0;
        visibleRect.bottom = imageHeight;

        zoomed = false;
        animating = false;
    }

    private class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return  true;
        }

        /**
         * Toggles the zoom. A zoomed view animates back to the full image; otherwise the view
         * zooms in with scale 10 around the tap. The viewer's fitted size and transform position
         * serve as the view size and origin for animateZoom's mapping.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            if (zoomed){
                animateToFit();
            }
            else{
                animateZoom(e.getX(), e.getY(), viewer.fitWidth, viewer.fitHeight, viewer.transform.position, 10);
            }
            return true;
        }
    }
}
