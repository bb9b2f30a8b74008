/*
 * Fits an image inside a view while keeping the image's aspect ratio, and centres it along the
 * axis that has room to spare. The result is stored as a translation in the shared MotionTracker
 * and as an on-screen rectangle. clampRect then keeps a panned rectangle inside the image size
 * saved by the last computeLayout call, so computeLayout must run first.
 */
package cameraapp.fisheyecamera.Share;

import android.graphics.RectF;

import cameraapp.fisheyecamera.helper.Vector2;

public class ImageLayout
{
	/**
	 * Holds the centring offset as position with identity axes; update() is called after every
	 * change.
	 */
	public MotionTracker transform = new MotionTracker();
	public RectF displayRect = new RectF();
	public RectF drawRect = new RectF();
	public float imageAspect;
	public float viewAspect;
	/**
	 * True when the image is at least as wide, relative to its height, as the view, so the image
	 * spans the full view width.
	 */
	boolean isWidthLimited;
	public int fitWidth;
	public int fitHeight;
	Vector2 offset = new Vector2(0, 0);
	int viewWidth;
	int viewHeight;
	int imageWidth;
	int imageHeight;

	/**
	 * Example: a 1000x1000 view with a 2000x1000 image gives imageAspect 2 and viewAspect 1, so
	 * the image is width-limited. fitHeight is 1000*0.5 = 500, the offset is (0, 250), and
	 * drawRect is (0,250,1000,750).
	 */
	public void computeLayout(int viewWidth, int viewHeight, int imageWidth, int imageHeight)
	{
		this.viewWidth   = viewWidth;
		this.viewHeight  = viewHeight;
		this.imageWidth  = imageWidth;
		this.imageHeight = imageHeight;
		imageAspect = (float) this.imageWidth / (float) this.imageHeight;
		viewAspect = (float)viewWidth / (float)this.viewHeight;
		isWidthLimited = imageAspect >= viewAspect;
		if (isWidthLimited)
		{
			fitHeight = (int)(viewWidth * (1.0f / imageAspect)); // height = width * inv_aspect;
			transform.position.set(0, (this.viewHeight - fitHeight) / 2);
			transform.xAxis.set(1, 0);
			transform.yAxis.set(0, 1);
			transform.update();
			fitWidth = viewWidth;
		}
		else
		{
			fitWidth = (int)(this.viewHeight * imageAspect); // width = height * aspect;
			transform.position.set((viewWidth - fitWidth) / 2, 0);
			transform.xAxis.set(1, 0);
			transform.yAxis.set(0, 1);
			transform.update();
			fitHeight = this.viewHeight;
		}
		drawRect.set(transform.position.x, transform.position.y, transform.position.x + fitWidth, transform.position.y + fitHeight);
		// displayRect starts as a copy of drawRect; ShareView passes both rectangles to
		// ImageZoomer.draw.
		displayRect.set(drawRect);
	}

	/**
	 * Slides rect back inside 0..imageWidth by 0..imageHeight without changing its size, and
	 * zeroes the motion on each axis it clamps. Example: left -20, right 80 becomes 0..100. The
	 * right check runs last, so a rect wider than the image ends at imageWidth.
	 */
	public void clampRect(RectF rect, Vector2 motion)
	{
		if (rect.left < 0)
		{
			rect.right -= rect.left;
			rect.left = 0;
			motion.x = 0;
		}
		if (rect.top < 0)
		{
			rect.bottom -= rect.top;
			rect.top = 0;
			motion.y = 0;
		}
		if (rect.bottom > imageHeight)
		{
			rect.top += imageHeight - rect.bottom;
			rect.bottom = imageHeight;
			motion.y = 0;
		}
		if (rect.right > imageWidth)
		{
			rect.left += imageWidth - rect.right;
			rect.right = imageWidth;
			motion.x = 0;
		}
	}
}
