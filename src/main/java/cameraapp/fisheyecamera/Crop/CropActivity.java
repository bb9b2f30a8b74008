/*
 * Shows a square crop screen and, on create, opens the gallery or the camera right away according
 * to the static LaunchSource. The picked or captured file is decoded into ShareView.sourceBitmap,
 * which the user can rotate or crop. All image work runs through TaskRunner.execute with the
 * CropView, and clicks and key presses are ignored while TaskRunner.running is set. Applying the
 * crop maps CropView.cropRect from the preview bitmap onto the full bitmap and hands a copy to
 * ShareImageActivity, started with request code 3. When that screen returns, the image is decoded
 * again from imagePath.
 */
package cameraapp.fisheyecamera.Crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import cameraapp.fisheyecamera.PreviewFilterProcessor;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.Share.ShareView;
import cameraapp.fisheyecamera.helper.FileUtils;
import cameraapp.fisheyecamera.helper.MenuIconHelper;
import cameraapp.fisheyecamera.helper.TaskRunner;
import cameraapp.fisheyecamera.helper.ToastHelper;
import cameraapp.fisheyecamera.settings.SettingsDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class CropActivity extends Activity {
	 /**
	  * Records which screen launched this activity and which picker onCreate must open at once.
	  */
	 public enum LaunchSource {CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA, CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY,
		 CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA, CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY};
	/**
	 * Shared by every decode in loadImage; ARGB_8888 with sample size 1 keeps full color depth and
	 * full resolution before any optional downscale.
	 */
	public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Set by the launching activity before start; a null value opens neither picker.
	 */
	public static LaunchSource source;
	public static Activity instance;
	/**
	 * Request codes that tell picker results apart in onActivityResult; the share screen uses code
	 * 3.
	 */
	int galleryRequestCode = 2;
	int cameraRequestCode = 1;
	/**
	 * Path of the current image; loadImage decodes it again, including after returning from the
	 * share screen.
	 */
	String imagePath;
	CropView cropView = null;
	private InterstitialAd interstitialAd;

	static {
			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			decodeOptions.inSampleSize = 1;
	}
	private void applyCrop() {
		TaskRunner.execute(cropView,
				new Runnable() {
					public void run() {
						// Map the crop rectangle from preview coordinates to the full-size bitmap
						float scaleX = (float)ShareView.sourceBitmap.getWidth() / (float)ShareView.displayBitmap.getWidth();
						float scaleY = (float)ShareView.sourceBitmap.getHeight() / (float)ShareView.displayBitmap.getHeight();

						int x = (int) (cropView.cropRect.left * scaleX);
						int y = (int) (cropView.cropRect.top * scaleY);
						int width = (int) (cropView.cropRect.width() * scaleX);
						int height = (int) (cropView.cropRect.height() * scaleY);

						// cropRect keeps inclusive right and bottom edges, so width() is one short
						// and createBitmap adds 1 back; these checks shrink the size so x+width+1
						// never passes the source edge.
						if (x + width >= ShareView.sourceBitmap.getWidth())
							width = ShareView.sourceBitmap.getWidth() - x - 1;
						if (y + height >= ShareView.sourceBitmap.getHeight())
							height = ShareView.sourceBitmap.getHeight() - y - 1;
						if (x < 0)
							x = 0;
						if (y < 0)
							y = 0;

						// Replaces the shared source bitmap with just the cropped region, so later
						// rotations and crops work on the result.
						ShareView.sourceBitmap = Bitmap.createBitmap(ShareView.sourceBitmap, x, y, width+1, height+1);
						// ShareImageActivity gets its own mutable copy, separate from ShareView.sourceBitmap.
						ShareImageActivity.sourceBitmap = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
						// Runs the share filter with the current
						// ShareImageActivity.backgroundColor.
						PreviewFilterProcessor.processShare(ShareImageActivity.backgroundColor);

						ShareView.updateDisplayBitmap();
					}
				},
				new Runnable() {
					// Second task given to TaskRunner: sets the origin and opens the share screen
					// with code 3, which onActivityResult treats as a return from sharing.
					public void run() {
						ShareImageActivity.origin = ShareImageActivity.ActivityOrigin.CROP_ACTIVITY;
						startActivityForResult(new Intent(CropActivity.this, ShareImageActivity.class), 3);
						showInterstitialAd();
					}
				});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("TEST", "onActivityResult (ShareImageActivity)");
		// Runs for every result, so images held by ShareImageActivity are dropped whichever screen
		// returned.
		ShareImageActivity.clearImages();
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == galleryRequestCode) {
					loadImageFromIntent(data);
				}
				else if (requestCode == cameraRequestCode) {
					loadCapturedImage();
				}
			}
			else if (requestCode == galleryRequestCode || requestCode == cameraRequestCode) {
				finish();
			}
			else if (requestCode == 3) {
				loadImage(false);
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void loadImageFromIntent(Intent data) {
		Uri uri = data.getData();
		// loadImage decodes from a file path, so the picked URI is turned into one first.
		imagePath = FileUtils.getPath(this, uri);
		loadImage(true);
	}
	private void showImportMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.inflate(R.menu.add_photo_popup);
		MenuIconHelper.forceShowIcons(popup);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.take_the_photo:
						openCamera();
						return true;
					case R.id.import_from_gallery:
						openGallery();
						return true;
					default:
						return false;
				}
			}
		});
		popup.show();
	}
	/**
	 * Rotating by 90 degrees swaps width and height; CropView works out portrait or landscape
	 * again from the new preview on its next draw.
	 */
	private void rotateImage(final boolean clockwise) {
		TaskRunner.execute(cropView, new Runnable() {
			public void run() {
				Matrix matrix = new Matrix();
				matrix.setRotate(clockwise ? 90f : -90f);
				ShareView.sourceBitmap = Bitmap.createBitmap(ShareView.sourceBitmap, 0, 0, ShareView.sourceBitmap.getWidth(), ShareView.sourceBitmap.getHeight(), matrix, false);
				ShareView.updateDisplayBitmap();
			}
		}, null);
	}
	private void openGallery() {
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooser = Intent.createChooser(galleryIntent, "Select Pictures");
		if (chooser.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(chooser, galleryRequestCode);
		}
		else {
			ToastHelper.showToast(this, R.string.error, Toast.LENGTH_SHORT);
		}
	}
	/**
	 * Decodes imagePath into the shared source bitmap and refreshes the preview.
	 */
	private void loadImage(final boolean resetCrop) {
		TaskRunner.execute(cropView,
				new Runnable() {
					public void run() {
						ShareView.sourceBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);
						if (SettingsDialog.largeImages) {
							long pixelCount = ShareView.sourceBitmap.getWidth() * ShareView.sourceBitmap.getHeight();
							long maxSize = 8000000;
							// Downscale so the pixel count stays within maxSize
							if (pixelCount > maxSize) {
								// Scale is applied to both sides, so the pixel count shrinks by
								// its square, e.g. 6000x4000 (24,000,000) gives sqrt(1/3)≈0.577
								// and 3464x2309, about 7,998,000 pixels.
								double scale = Math.sqrt((float) maxSize / pixelCount);
								ShareView.sourceBitmap = Bitmap.createScaledBitmap(ShareView.sourceBitmap, (int) (ShareView.sourceBitmap.getWidth() * scale), (int) (ShareView.sourceBitmap.getHeight() * scale), false);
							}
						}
						ShareView.updateDisplayBitmap();
					}
				},
				null);
	}
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes to tempPhotoPath, which loadCapturedImage then reads back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SettingsDialog.tempPhotoPath)));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, cameraRequestCode);
		}
		else {
			ToastHelper.showToast(this, R.string.error, Toast.LENGTH_SHORT);
		}
	}
	private void loadCapturedImage() {
		imagePath = SettingsDialog.tempPhotoPath;
		loadImage(true);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_activity_layout);
		// Publishes this activity through the static instance field.
		instance = this;
		cropView = (CropView) findViewById(R.id.crop_view);
		findViewById(R.id.apply_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button checks TaskRunner.running so a second task cannot start while one is
				// changing the shared bitmaps.
				if (!TaskRunner.running) {
					applyCrop();
				}
			}
		});
		findViewById(R.id.rotate_left_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TaskRunner.running) {
					rotateImage(false);
				}
			}
		});
		findViewById(R.id.rotate_right_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TaskRunner.running) {
					rotateImage(true);
				}
			}
		});
		findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TaskRunner.running) {
					showImportMenu(v);
					showInterstitialAd();
				}
			}
		});
		// Opens the requested picker at once, so the user sees the crop view only after choosing
		// an image.
		if (source == LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY ||
				source == LaunchSource.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY) {
			openGallery();
		}
		if (source == LaunchSource.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA ||
				source == LaunchSource.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA) {
			openCamera();
		}
		MobileAds.initialize(getApplicationContext(), getString(R.string.adid));
		interstitialAd = createInterstitialAd();
		loadInterstitialAd();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows every key, back included, while a task runs, so the activity cannot close
		// during work on the bitmaps.
		if (TaskRunner.running)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on return so the view picks up bitmaps changed while it was hidden.
		if (cropView != null) {
			cropView.invalidate();
		}
	}
	private InterstitialAd createInterstitialAd() {
		InterstitialAd newInterstitialAd = new InterstitialAd(this);
		newInterstitialAd.setAdUnitId(getString(R.string.admob_int));
		newInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
			@Override
			public void onAdClosed() {
				// Requests a fresh ad after each close so the next showInterstitialAd call has one
				// ready.
				loadInterstitialAd();
			}
		});
		return newInterstitialAd;
	}
	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	private void showInterstitialAd() {
		// If no ad has loaded yet, nothing is shown and the caller goes on as usual.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}
}
