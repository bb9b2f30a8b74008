/*
 * Shows a square window onto ShareView.displayBitmap that the user drags along the bitmap's longer
 * side to choose the crop. The first draw after a source bitmap exists, and the first after each
 * size change, resets pan, paints and the near-square check. Each draw then derives cropRect from
 * the pan offset and scales that region to fill the view under a 3x3 grid. CropActivity reads
 * cropRect to cut the full bitmap. For nearly square images the whole bitmap is used and panning
 * has no effect.
 */
package cameraapp.fisheyecamera.Crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.SelectableView;
import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.helper.ToastHelper;

public class CropView extends SelectableView implements View.OnTouchListener {
	/**
	 * Previous touch point, used only to tell which way the finger is moving.
	 */
	private float lastX, lastY;
	private Rect viewRect = null;
	public Rect cropRect = new Rect();
	boolean showGrid = true;
	Paint shadePaint = new Paint();
	Paint gridPaint = new Paint();
	/**
	 * panX/panY is the live drag offset in view pixels; savedPanX/savedPanY holds the offset at
	 * the end of the last gesture, so a new drag adds to it.
	 */
	float panX, panY;
	float savedPanX, savedPanY;
	float downX, downY;
	/**
	 * Guards selected between onDraw and onSizeChanged.
	 */
	Object selectedLock = new Object();
	private Object offsetLock = new Object();
	/**
	 * Written by computeCropRect during drawing and read by isAtEdge from the touch handler.
	 */
	volatile boolean portrait;
	public boolean squareImage;
	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selected = false;
		setOnTouchListener(this);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (selectedLock) {
			if (!selected && ShareView.sourceBitmap != null) {
				resetCrop();
				selected = true;
			}
		}
		if (ShareView.displayBitmap != null) {
			computeCropRect(cropRect);
			canvas.drawBitmap(ShareView.displayBitmap, cropRect, viewRect, null);
			if (showGrid)
				drawGrid(canvas);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if (width > height) {
			setMeasuredDimension(height, height);
		}
		else {
			setMeasuredDimension(width, width);
		}
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		synchronized (selectedLock) {
			// Clearing selected makes the next onDraw call resetCrop, rebuilding viewRect for the
			// new size.
			selected = false;
			invalidate();
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (squareImage)
					ToastHelper.showToast(getContext(), R.string.rectang_image, Toast.LENGTH_SHORT);
				downX = event.getX();
				downY = event.getY();
				lastX = downX;
				lastY = downY;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (ShareView.displayBitmap != null) {
					boolean directionLeft = event.getX() - lastX < 0;
					boolean directionUp = event.getY() - lastY < 0;
					// Stop panning once the crop square reaches the bitmap border
					if (isAtEdge(directionLeft, directionUp)) {
						lastX = event.getX();
						lastY = event.getY();
						return true;
					}
				}
				lastX = event.getX();
				lastY = event.getY();
				synchronized (offsetLock) {
					// Offset is taken from the gesture's start point plus the saved offset, not
					// summed from each step.
					panX = event.getX() - downX + savedPanX;
					panY = event.getY() - downY + savedPanY;
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				savedPanX = panX;
				savedPanY = panY;
				invalidate();
				return true;
			}
			return false;
	}
	void resetCrop() {
		shadePaint.setColor(Color.WHITE);
		shadePaint.setAlpha(0);
		shadePaint.setStyle(Paint.Style.FILL);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setAlpha(70);
		gridPaint.setStrokeWidth(6);
		viewRect = new Rect(0, 0, getWidth(), getHeight());
		savedPanX = 0f;
		savedPanY = 0f;
		panX = 0f;
		panY = 0f;
		float squareImageMaxDelta = 0.03f;
		// Width over height within 0.03 of 1 counts as square, e.g. 1000x1020 gives 0.980, a gap
		// of 0.02, so square.
		squareImage = Math.abs((float)ShareView.sourceBitmap.getWidth() / (float)ShareView.sourceBitmap.getHeight() - 1) < squareImageMaxDelta;
	}
	private boolean isAtEdge(boolean directionLeft, boolean directionUp) {
		// A 2-pixel margin treats the window as touching the edge slightly before it reaches it.
		int border = 2;
		if (portrait) {
			if (directionUp)
				return cropRect.bottom >= ShareView.displayBitmap.getHeight() - border;
			else
				return cropRect.top < border;
		}
		else {
			if (directionLeft)
				return cropRect.right >= ShareView.displayBitmap.getWidth() - border;
			else
				return cropRect.left < border;
		}
	}
	// Computes the square source region of the preview bitmap, shifted by the current pan offset
	// and clamped to the bitmap bounds
	private void computeCropRect(Rect cropRect) {
		if (squareImage) {
			cropRect.set(0, 0, ShareView.displayBitmap.getWidth() - 1, ShareView.displayBitmap.getHeight() - 1);
		}
		else {
			int left, top, right, bottom, x = 0, y = 0;
			boolean outside = false, xyswap;
			portrait = ShareView.displayBitmap.getWidth() < ShareView.displayBitmap.getHeight();
			float scale;
			if (portrait) {
				// Scale turns view pixels into bitmap pixels along the short side, which exactly
				// fills the view.
				scale = (float)ShareView.displayBitmap.getWidth() / getWidth();
			}
			else {
				scale = (float)ShareView.displayBitmap.getHeight() / getHeight();
			}
			if (portrait) {
				left = 0;
				right = ShareView.displayBitmap.getWidth() - 1;
				// Starts the window centered along the long side; in portrait only top and bottom
				// move with the pan.
				top = (ShareView.displayBitmap.getHeight() - ShareView.displayBitmap.getWidth()) / 2;
				bottom = top + ShareView.displayBitmap.getWidth() - 1;
				xyswap = true;
			}
			else {
				left = (ShareView.displayBitmap.getWidth() - ShareView.displayBitmap.getHeight()) / 2;
				right = left + ShareView.displayBitmap.getHeight() - 1;
				top = 0;
				bottom = ShareView.displayBitmap.getHeight() - 1;
				xyswap = false;
			}
			synchronized (offsetLock) {
				x = (int) (panX * scale);
				y = (int) (panY * scale);
			}
			if (xyswap) {
				top -= y;
				bottom -= y;
			}
			else {
				left -= x;
				right -= x;
			}
			if (left < 0) {
				x = -left;
				outside = true;
			}
			if (right > ShareView.displayBitmap.getWidth() - 1) {
				x = -(right - (ShareView.displayBitmap.getWidth() - 1));
				outside = true;
			}
			if (top < 0) {
				y = -top;
				outside = true;
			}
			if (bottom > ShareView.displayBitmap.getHeight() - 1) {
				y = -(bottom - (ShareView.displayBitmap.getHeight() - 1));
				outside = true;
			}
			// Moves the window back inside by the overflow stored in x or y, so it stays a full
			// square.
			if (outside) {
				if (xyswap) {
					top += y;
					bottom += y;
				}
				else {
					left += x;
					right += x;
				}
			}
			cropRect.set(left, top, right, bottom);
		}
	}
	private void drawGrid(Canvas canvas) {
		canvas.drawRect(viewRect, shadePaint);
		// Lines at each third of the view split it into a 3x3 grid; the shade is drawn first with
		// alpha 0.
		float sep = getWidth() / 3f;
		for (float i = sep; i < getWidth(); i += sep)
			canvas.drawLine(i, 0, i, getHeight(), gridPaint);
		for (float i = sep; i < getHeight(); i += sep)
			canvas.drawLine(0, i, getWidth(), i, gridPaint);
	}
}
