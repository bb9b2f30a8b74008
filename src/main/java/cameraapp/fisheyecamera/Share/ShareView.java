/*
 * Custom view that draws the shared display bitmap fitted into a square area, with pan and zoom
 * handled by ImageZoomer. displayBitmap and sourceBitmap are static and shared with
 * ShareImageActivity; updateDisplayBitmap derives displayBitmap from sourceBitmap. The inherited
 * selected flag marks whether the layout is current: onSizeChanged clears it, and the next onDraw
 * recomputes it under lock.
 */
package cameraapp.fisheyecamera.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cameraapp.fisheyecamera.SelectableView;
import cameraapp.fisheyecamera.helper.BitmapLimits;
import cameraapp.fisheyecamera.helper.Vector2;

public class ShareView extends SelectableView implements View.OnTouchListener
{
	public static Bitmap displayBitmap = null;
	public static Bitmap sourceBitmap = null;
	private ImageLayout imageLayout = new ImageLayout();
	private ImageZoomer touchHandler = new ImageZoomer();
	Object lock = new Object();
	private OnBackgroundClickListener backgroundClickListener = null;

	public static void clearBitmaps()
	{
		displayBitmap = null;
		sourceBitmap = null;
	}

	/**
	 * True beyond 98% of half the width from the centre. Example: for a 500-wide view that is more
	 * than 245 px out, which includes the corners of the square.
	 */
	private boolean isNearEdge(float x, float y)
	{
		Vector2 d = new Vector2(x - getWidth() / 2, y - getHeight() / 2);
		float radius = 0.5f * getWidth();
		return d.length() / radius > 0.98f;
	}

	public interface OnBackgroundClickListener { void onClick(); }

	/**
	 * sourceBitmap must be set before this call. The +100 leaves a margin under the limits.
	 * Example with both limits at 2048 and a 4096x3000 source: scaler = min(2048/4196, 2048/3100)
	 * = 0.488, giving 1999x1464. Otherwise displayBitmap is the same object as sourceBitmap.
	 */
	public static void updateDisplayBitmap()
	{
		// downscale when the source exceeds the size limits
		boolean tooLarge = BitmapLimits.maxWidth < sourceBitmap.getWidth() || BitmapLimits.maxHeight < sourceBitmap.getHeight();
		if (tooLarge)
		{
			float scaler = Math.min(BitmapLimits.maxWidth  / (sourceBitmap.getWidth() + 100.0f),
                                    BitmapLimits.maxHeight / (sourceBitmap.getHeight() + 100.0f));
			displayBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * scaler), (int)(sourceBitmap.getHeight() * scaler), false);
		}
		else
			try
		{
			displayBitmap = sourceBitmap;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			e.printStackTrace();
			float scaler = BitmapLimits.scaleForPixelBudget(sourceBitmap);
			displayBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * scaler), (int)(sourceBitmap.getHeight() * scaler), false);
		}
	}

	/**
	 * Recomputes the fit for the current view and bitmap sizes and rebuilds the zoom handler to
	 * match.
	 */
	void layoutImage()
	{
		imageLayout.computeLayout(getWidth(), getHeight(), displayBitmap.getWidth(), displayBitmap.getHeight());
		touchHandler.setup(this, displayBitmap.getWidth(), displayBitmap.getHeight(), imageLayout);
		touchHandler.setDoneCallback(new ImageZoomer.ZoomDoneCallback(){ @Override public void onDone() {}});
	}

	public ShareView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		selected = false;
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (imageLayout == null || touchHandler == null || displayBitmap == null) return;
		synchronized(lock)
		{
			if (!selected)
			{
				layoutImage();
				selected = true;
			}
		}
		if (touchHandler.zoomed)
			touchHandler.draw((touchHandler.needsRedraw) ? sourceBitmap : displayBitmap, canvas, imageLayout.displayRect, imageLayout.drawRect);
		else
			canvas.drawBitmap(displayBitmap, null, imageLayout.drawRect, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Forces a square using the smaller measured side.
		if (width > height) setMeasuredDimension(height, height);
		else setMeasuredDimension(width, width);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { synchronized (lock) { selected = false; invalidate(); } }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// A tap released near the rim while not zoomed opens the background menu; the event is
		// still passed to the zoomer.
		if (event.getAction() == MotionEvent.ACTION_UP)
			if (!touchHandler.zoomed && isNearEdge(event.getX(), event.getY()))
				if (backgroundClickListener != null) backgroundClickListener.onClick();
		return touchHandler.handleTouch(event, imageLayout);
	}

	public void set_background_click_listener(OnBackgroundClickListener listener) { backgroundClickListener = listener; }
}
