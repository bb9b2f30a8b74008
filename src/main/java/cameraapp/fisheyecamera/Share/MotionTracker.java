/*
 * Projects position onto the xAxis and yAxis vectors with dot products, and update() stores the
 * two results as projectedPosition.
 */
package cameraapp.fisheyecamera.Share;

import cameraapp.fisheyecamera.helper.Vector2;

public class MotionTracker {

    public Vector2 position = new Vector2();
    private Vector2 projectedPosition = new Vector2();
    public Vector2 xAxis = new Vector2(), yAxis = new Vector2();

    public Vector2 project(Vector2 vector) {
        return new Vector2(xAxis.dot(vector), yAxis.dot(vector));
    }

    public void update() {
        projectedPosition.copyFrom(project(position));
    }

}
