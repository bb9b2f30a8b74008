/*
 * Screen where the user applies filters to an image, rotates or flips it, sets a background
 * colour, and saves or shares it; it also shows interstitial ads. The image lives in static
 * fields: sourceBitmap here is what PreviewFilterProcessor writes into, and ShareView.sourceBitmap
 * and displayBitmap are what is drawn. Edits hand their work to TaskRunner along with shareView
 * and an optional completion Runnable, then call ShareView.updateDisplayBitmap. Every edit clears
 * saved, and only a save to the gallery sets it. openGallery and takePhoto read saved to decide
 * whether to warn before going to CropActivity.
 */
package cameraapp.fisheyecamera.Share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import cameraapp.fisheyecamera.Crop.CropActivity;
import cameraapp.fisheyecamera.PreviewFilterProcessor;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.YuvToRgbConverter;
import cameraapp.fisheyecamera.render.CameraRenderer;
import cameraapp.fisheyecamera.render.control.FilterSeekController;
import cameraapp.fisheyecamera.settings.SettingsDialog;
import cameraapp.fisheyecamera.helper.DialogHelper;
import cameraapp.fisheyecamera.helper.MenuIconHelper;
import cameraapp.fisheyecamera.helper.StorageUtils;
import cameraapp.fisheyecamera.helper.TaskRunner;
import cameraapp.fisheyecamera.helper.ToastHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ShareImageActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Created in onCreate and reloaded each time an ad closes, so a later showAd can find a loaded
	 * ad.
	 */
	private InterstitialAd interstitialAd;

	private SeekBar seekBar;
	ShareView shareView;
	/**
	 * Exists only when useFilterView is true; updatePreview and updateSeekBar use it without a
	 * null check.
	 */
	SeekPreviewController filterPreview;
	/**
	 * While the background is transparent, saves are written as PNG so the alpha is kept, and they
	 * get a longer busy time; any other colour saves as JPEG.
	 */
	public static int backgroundColor = Color.TRANSPARENT;
	/**
	 * Copy of sourceBitmap with its longer side scaled to 800, built only in non-filter mode and
	 * handed to CameraRenderer.
	 */
	private static Bitmap previewBitmap = null;
	public enum ActivityOrigin {MAIN_ACTIVITY, CROP_ACTIVITY}
	/**
	 * Read by openCropForGallery and openCropForCamera to decide whether an existing CropActivity
	 * must be finished.
	 */
	public static ActivityOrigin origin = null;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch; onProgressChanged ignores
	 * progress outside a drag.
	 */
	boolean isSeeking;
	public static boolean hasEdits = false;
	private FilterSeekController filterSeekController;
	boolean saved;
	String savedFileName = null;
	String savedFilePath = null;
	/**
	 * Work deferred until a save for sharing completes; saveImage runs it once and then clears it.
	 */
	private interface ShareAction { void perform(); }
	CameraRenderer cameraRenderer;
	private GLSurfaceView glSurfaceView;
	/**
	 * Bitmap that filters and background colour are applied to. Rotations and flips transform it
	 * together with ShareView.sourceBitmap so both keep the same orientation.
	 */
	public static Bitmap sourceBitmap = null;
	private ShareAction shareAction = null;
	/**
	 * Chooses the SeekPreviewController path (true) or the CameraRenderer path (false), both in
	 * onCreate and in updatePreview.
	 */
	private boolean useFilterView = true;

	private Bitmap transformBitmap(Bitmap source, Matrix matrix)
	{
		// Filtering is off, so for 90-degree turns and mirrors each pixel maps exactly, without
		// blending.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
	}

	/**
	 * Drops every static bitmap reference held by this screen and ShareView, and releases
	 * SeekPreviewController.
	 */
	public static void clearImages()
	{
		previewBitmap = null;
		sourceBitmap = null;
		ShareView.clearBitmaps();
		SeekPreviewController.release();
	}

	/**
	 * Stores the colour under the key "bcg color", then reprocesses sourceBitmap with it so the
	 * display matches.
	 */
	private void setBackgroundColor(final int color)
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			backgroundColor = color;
			SettingsDialog.saveInt(backgroundColor, "bcg color");
			PreviewFilterProcessor.processBitmap(sourceBitmap, backgroundColor);
			ShareView.updateDisplayBitmap();
		}}, null);
	}

	public static void readPixelColor(android.graphics.Bitmap bitmap)
	{
		int x = 4;
		int y = 4;

		int pixelColor = bitmap.getPixel(x, y);

		int redValue    = Color.red(pixelColor);
		int greenValue  = Color.green(pixelColor);
		int blueValue   = Color.blue(pixelColor);
		int aValue      = Color.alpha(pixelColor);

		redValue	= Color.red(0);
		greenValue	= Color.green(0);
		blueValue	= Color.blue(0);
		aValue		= Color.alpha(0);
	}

	/**
	 * Returning false for ids not handled here leaves them to the menu's default handling.
	 */
	private void showEditMenu(View v)
	{
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.inflate(R.menu.image_edit_popup);
		MenuIconHelper.forceShowIcons(popupMenu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
            public boolean onMenuItemClick(MenuItem item)
			{
                switch (item.getItemId())
				{
                    case R.id.background_color_select:
                        pickBackgroundColor();
                        break;
                    case R.id.clear_background:
                        clearBackground();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popupMenu.show();
    }

	private void setShareAction(ShareAction action)
	{
		shareAction = action;
	}

	/**
	 * Broadcasts the file's URI so the media scanner indexes it and the new image appears in the
	 * gallery.
	 */
	private void scanMediaFile(String path)
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(path); //out file
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Both bitmaps rotate about their centre. createBitmap sizes the result to the rotated bounds,
	 * so a 400x300 image comes back 300x400. The preview is then rebuilt from the rotated
	 * sourceBitmap.
	 */
	private void rotateImage(final boolean cw)
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			Matrix matrix = new Matrix();
			matrix.setRotate(cw ? 90f : -90f, ShareView.sourceBitmap.getWidth() * 0.5f, ShareView.sourceBitmap.getHeight() * 0.5f);
			ShareView.sourceBitmap = transformBitmap(ShareView.sourceBitmap, matrix);
			sourceBitmap = transformBitmap(sourceBitmap, matrix);
			updatePreview();
			 ShareView.updateDisplayBitmap();
		}}, null);
	}

	private void updateSeekBar()
	{
		// Maps the filter parameter onto the bar: -1 gives 0, 0 gives 50 and 0.5 gives 75. The
		// preview is then requested at that same position.
		filterPreview.getSeekBar().setProgress((int)(50.0f + 50.0f * PreviewFilterProcessor.currentFilter.parameter));
		filterPreview.requestPreview(filterPreview.getSeekBar().getProgress());
	}

	private void showAddPhotoMenu(View v)
	{
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.inflate(R.menu.add_photo_popup);
		MenuIconHelper.forceShowIcons(popupMenu);

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.take_the_photo: takePhoto(); break;
					case R.id.import_from_gallery: openGallery(); break;
					default: return false;
				}
				return true;
			}
		});
		popupMenu.show();
	}

	private void saveImage(final boolean forShare)
	{
		int w = ShareView.sourceBitmap.getWidth();
		int h = ShareView.sourceBitmap.getHeight();
		int px_count = w * h;
		// busy time for transparent images grows with the pixel count
		int time_estimate = (int)( (7000f) * px_count / 5992704f);

		TaskRunner.executeWithDuration(shareView, new Runnable(){ @Override public void run()
		{
			if (forShare)
				StorageUtils.saveBitmap(ShareView.sourceBitmap, backgroundColor == Color.TRANSPARENT ? SettingsDialog.newImagePngPath : SettingsDialog.newImagePath, backgroundColor == Color.TRANSPARENT);
			else
			{
				// savedFilePath joins mediaFolder and the name directly, so mediaFolder is
				// expected to end with a path separator.
				savedFileName = StorageUtils.findAvailableName("image", "_", backgroundColor == Color.TRANSPARENT ? ".png" : ".jpg", SettingsDialog.mediaFolder);
				savedFilePath = SettingsDialog.mediaFolder + savedFileName;
				StorageUtils.saveBitmap(ShareView.sourceBitmap, savedFilePath, backgroundColor == Color.TRANSPARENT);
			}
		}}, new Runnable(){ @Override public void run()
		{
			if (!forShare)
			{
				scanMediaFile(savedFilePath);
				ToastHelper.showToast(ShareImageActivity.this, getResources().getString(R.string.saved_to) + savedFilePath, Toast.LENGTH_LONG);
				// Marks the image as saved until the next edit, so openGallery and takePhoto skip
				// the not-saved dialog.
				saved = true;
				showAd();
			}
			else if (shareAction != null)
			{
				shareAction.perform();
				shareAction = null;
			}
		}}, backgroundColor == Color.TRANSPARENT ? 4000 + time_estimate : -1);
	}

	/**
	 * Non-filter mode scales so the longer side becomes 800. A 1600x1200 source gives scaler 2 and
	 * 800x600, and a 400x300 source gives scaler 0.5 and is enlarged to 800x600.
	 */
	private void updatePreview()
	{
		if (useFilterView)
		{
			filterPreview.prepareBuffers(sourceBitmap);
			updateSeekBar();
		}
		else
		{
			float scaler = Math.max((float)sourceBitmap.getWidth() / 800.0f, (float)sourceBitmap.getHeight() / 800.0f);
			previewBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() / scaler), (int)(sourceBitmap.getHeight() / scaler), false);
		}
	}

	private void setupClickListeners()
	{	
		// Only the non-filter mode listens to the bar directly; otherwise SeekPreviewController drives
		// it.
		if (!useFilterView)
			seekBar.setOnSeekBarChangeListener(this);

		// Every button below does nothing while TaskRunner.running is set, so only one task runs
		// at a time.
		findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) shareImage(); }
		});

		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) saveImage(false); }
		});

		findViewById(R.id.flip).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) flipImage(); }
		});

		findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) rotateImage(false); }
		});

		findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) rotateImage(true); }
		});

		findViewById(R.id.arrow_right_iv).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) showNextFilter(); }
		});

		findViewById(R.id.arrow_left_iv).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) showPreviousFilter(); }
		});

		findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) showAddPhotoMenu(v); }
		});

		findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { if (!TaskRunner.running) { showEditMenu(v); showAd(); } }
		});
	}

	/**
	 * Same steps as setBackgroundColor with a transparent colour, which switches later saves to
	 * PNG.
	 */
	private void clearBackground()
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			backgroundColor = Color.TRANSPARENT;
			SettingsDialog.saveInt(backgroundColor, "bcg color");
			PreviewFilterProcessor.processBitmap(sourceBitmap, backgroundColor);
			ShareView.updateDisplayBitmap();
		}}, null);
	}

	private void pickBackgroundColor()
	{
		// The picker opens at the current background colour; cancelling leaves everything
		// unchanged.
		AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, backgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener()
		{
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color)
			{
				setBackgroundColor(color);
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) { }
		});

		colorPicker.show();
	}

	private void openGallery()
	{
		// The first Runnable toggles SettingsDialog.showAgainMessage and the second continues to
		// the crop screen. Which one runs, and when, is decided by DialogHelper.
		if (!saved && SettingsDialog.showAgainMessage) DialogHelper.showNotSavedDialog(this,
			new Runnable(){ @Override public void run(){ SettingsDialog.showAgainMessage = !SettingsDialog.showAgainMessage; } }, new Runnable() { @Override public void run() { openCropForGallery(); }});
		else
			openCropForGallery();
	}
	
	private void takePhoto()
	{
		if (!saved && SettingsDialog.showAgainMessage) DialogHelper.showNotSavedDialog(this,
			new Runnable(){ @Override public void run(){ SettingsDialog.showAgainMessage = !SettingsDialog.showAgainMessage; } }, new Runnable(){ @Override public void run() { openCropForCamera(); }});
		else
			openCropForCamera();
	}

	/**
	 * CropActivity.source tells the crop screen to open the gallery. When this screen was reached
	 * from CropActivity, that instance is finished first, so one crop screen ends up on the stack;
	 * this screen then finishes too.
	 */
	private void openCropForGallery()
	{
		CropActivity.source = CropActivity.LaunchSource.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY;
		if (origin == ActivityOrigin.CROP_ACTIVITY) if (CropActivity.instance != null) CropActivity.instance.finish();
		startActivity(new Intent(this, CropActivity.class));
		finish();
	}

	/**
	 * Same hand-off as openCropForGallery, but the crop screen is told to open the camera.
	 */
	private void openCropForCamera()
	{
		CropActivity.source = CropActivity.LaunchSource.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA;
		if (origin == ActivityOrigin.CROP_ACTIVITY) if (CropActivity.instance != null)
		{
			CropActivity.instance.finish();
		}
		startActivity(new Intent(this, CropActivity.class));
		finish();
	}

	/**
	 * Advances to the next filter and reprocesses sourceBitmap; the last argument is true when the
	 * background is transparent. The seek bar is then rebound so it drives the new filter.
	 */
	private void showNextFilter()
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			PreviewFilterProcessor.nextFilterAndProcess(sourceBitmap, backgroundColor, backgroundColor == Color.TRANSPARENT);
			ShareView.updateDisplayBitmap();
			PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);
		}}, null);
	}

	private void showPreviousFilter()
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			PreviewFilterProcessor.previousFilterAndProcess(sourceBitmap, backgroundColor, backgroundColor == Color.TRANSPARENT);
			ShareView.updateDisplayBitmap();
			PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);
		}}, null);
	}

	/**
	 * Moves the centre to the origin, negates x, then moves back, which mirrors the image
	 * horizontally. Example with width 400: x 0 goes to -200, then 200, then 400.
	 */
	private void flipImage()
	{
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			Matrix relocate = new Matrix();
			relocate.setTranslate(ShareView.sourceBitmap.getWidth() * -0.5f, ShareView.sourceBitmap.getHeight() * -0.5f);
			Matrix flip = new Matrix();
			flip.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1});
			relocate.postConcat(flip);
			relocate.postTranslate(ShareView.sourceBitmap.getWidth() * 0.5f, ShareView.sourceBitmap.getHeight() * 0.5f);
			ShareView.sourceBitmap = transformBitmap(ShareView.sourceBitmap, relocate);
			sourceBitmap = transformBitmap(sourceBitmap, relocate);
			updatePreview();
			ShareView.updateDisplayBitmap();
		}}, null);
	}

	/**
	 * Sharing takes two steps: the send Intent is stored as the share action, then saveImage(true)
	 * writes the fixed file, and its completion sends the Intent. The MIME type follows the same
	 * transparent-means-PNG rule as the save, and a missing file shows a toast instead.
	 */
	private void shareImage()
	{
		setShareAction(new ShareAction()
		{
			@Override
			public void perform()
			{
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				File file = new File(backgroundColor == Color.TRANSPARENT ? SettingsDialog.newImagePngPath : SettingsDialog.newImagePath);
				if (file == null) ToastHelper.showToast(ShareImageActivity.this, R.string.image_file_null, Toast.LENGTH_SHORT);
				else
					if (file.exists())
					{
						Uri uri = Uri.fromFile(file);
						share.putExtra(Intent.EXTRA_TEXT, "New_Image.jpg");
						share.setType(backgroundColor == Color.TRANSPARENT ? "image/png" : "image/jpeg");
						share.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(share);
					}
					else
						ToastHelper.showToast(ShareImageActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT);
			}
		});
		saveImage(true);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity_layout);
		saved = false;

		// After a drag in filter mode ends, the full bitmap is reprocessed, and only once that is
		// done is the filtered_iv preview hidden.
		if (useFilterView)
			filterPreview = new SeekPreviewController((ImageView)findViewById(R.id.filtered_iv), (SeekBar)findViewById(R.id.seek_bar), new SeekPreviewController.PreviewStopListener()
		{
			@Override public void onPreviewStopped()
			{
				saved = false;
				TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
					{
						PreviewFilterProcessor.processBitmap(sourceBitmap, backgroundColor);
						ShareView.updateDisplayBitmap();
					}},
					new Runnable(){ @Override public void run(){ filterPreview.getImageView().setVisibility(View.INVISIBLE); } });
			}
		});
		else
		{
			glSurfaceView = null;
			cameraRenderer = new CameraRenderer(this);
			cameraRenderer.setSurfaceView(glSurfaceView);
			cameraRenderer.setCamera(null, 0, false, false);
		}

		// seekBar and shareView must be found before setupClickListeners and updatePreview, which
		// use them.
		seekBar = (SeekBar)findViewById(R.id.seek_bar);
		shareView = (ShareView)findViewById(R.id.share_view);
		shareView.set_background_click_listener(new ShareView.OnBackgroundClickListener(){ @Override public void onClick() { showEditMenu(shareView); }});
		// Resets the static flag so a value left over from an earlier screen cannot block every
		// button.
		TaskRunner.running = false;
		setupClickListeners();
		updatePreview();
		MobileAds.initialize(getApplicationContext(), getString(R.string.adid));
		interstitialAd = createInterstitialAd();
		loadAd();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Swallows every key, Back included, while a task runs, so the screen cannot close in the
		// middle of an edit or save.
		if (TaskRunner.running) return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reached only through onStartTrackingTouch, which is registered only in non-filter mode,
	 * where cameraRenderer exists. Hides shareView, clears the shared RGBA buffer under its lock,
	 * and gives the renderer the current filter and the downscaled previewBitmap.
	 */
	private void startFilterPreview()
	{
		shareView.setVisibility(View.INVISIBLE);
		synchronized (YuvToRgbConverter.bufferLock) { YuvToRgbConverter.rgbaBuffer = null; }
		filterSeekController = new FilterSeekController(PreviewFilterProcessor.currentFilter);
		cameraRenderer.setFilter(PreviewFilterProcessor.currentFilter);
		cameraRenderer.setPreviewBitmap(previewBitmap);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Acts only during a drag and after startFilterPreview has created the controller;
		// exceptions are printed and swallowed so a failed update does not end the drag.
		if (filterSeekController != null) if (isSeeking) try
		{
			filterSeekController.setProgress(progress);
			cameraRenderer.requestRender();
		} catch (Exception e) { e.printStackTrace(); }
	}

	private InterstitialAd createInterstitialAd()
	{
		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admob_int));
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded() {}
			@Override
			public void onAdFailedToLoad(int errorCode) {}
			@Override
			public void onAdClosed() { loadAd(); }
		});
		return interstitialAd;
	}

	private void loadAd()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	private void showAd()
	{
		if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
	}

	protected void onResume()
	{
		super.onResume();
		// Rebinds the seek bar to the current filter on every resume, since another screen may
		// have changed the filter.
		PreviewFilterProcessor.currentFilter.bindSeekBar(seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		isSeeking = true;
		startFilterPreview();
	}

	/**
	 * When the drag ends, the full-size bitmap is reprocessed with the final setting, and
	 * shareView, hidden by startFilterPreview, is shown again afterwards.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		isSeeking = false;
		saved = false;
		TaskRunner.execute(shareView, new Runnable(){ @Override public void run()
		{
			PreviewFilterProcessor.processBitmap(sourceBitmap, backgroundColor);
			ShareView.updateDisplayBitmap();
		}}, new Runnable(){ @Override public void run()
		{
			shareView.setVisibility(View.VISIBLE);
		}});
	}
}
