/*
 * Holds the state of one tracked finger: where it started, its offset, its timing and its mode
 * flags.
 */
package cameraapp.fisheyecamera.Share;

import cameraapp.fisheyecamera.helper.Vector2;

public class TouchState {
    public Vector2 startPoint = new Vector2();
    public Vector2 offset = new Vector2();
    public Vector2 lastOffset = new Vector2();
    public Vector2 delta = new Vector2();
    public boolean pressed, dragging, hasScaled, hasDrawn;

    public int pointerIndex;
    public long downTime, lastTime;
    public int moveCount, downCount;
    public boolean active = true, zooming = false, panning = false, enabled = true, ready = false;

    /**
     * Returns the slot to released and enabled, and leaves pointerIndex and delta with their
     * current values.
     */
    public void reset() {
        startPoint.set(0,0);
        offset.set(0,0);
        lastOffset.set(0,0);
        downCount = 0;
        moveCount = 0;
        lastTime = 0;
        downTime = 0;
        pressed = false;
        dragging = false;
        enabled = true;
        active = true;
        zooming = false;
        panning = false;
        ready = false;
        hasDrawn = false;
        hasScaled = false;
    }

}
