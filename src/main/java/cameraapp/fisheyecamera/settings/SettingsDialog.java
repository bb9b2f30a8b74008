/*
 * Holds the camera app's stored settings in one SharedPreferences file named "mysettings" and
 * builds the dialog that edits them. initialize reads the media folder, the front-camera flag and
 * the display options into static fields that other screens read directly. The static save and
 * load helpers write single keys, opening the preferences from the stored activity when that
 * object is still null. The dialog's spinners keep pending preview and capture sizes in instance
 * fields, and Apply compares them with CameraActivity's current sizes. The large-images switch and
 * the media folder picker save as soon as they are used, whether or not Apply is pressed.
 */
package cameraapp.fisheyecamera.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cameraapp.fisheyecamera.CameraActivity;
import cameraapp.fisheyecamera.R;
import cameraapp.fisheyecamera.Share.ShareImageActivity;
import cameraapp.fisheyecamera.SimpleBrowser.FileChooser;
import cameraapp.fisheyecamera.effect.EffectParam;
import cameraapp.fisheyecamera.helper.CameraSetup;
import cameraapp.fisheyecamera.helper.DialogHelper;
import cameraapp.fisheyecamera.helper.SizeSpinnerAdapter;
import cameraapp.fisheyecamera.helper.StorageUtils;

import java.io.File;

public class SettingsDialog {

    /**
     * updatePaths derives all three paths from mediaFolder, and all of them point into its Temp
     * subfolder.
     */
    public static String tempPhotoPath;
    public static String newImagePath;
    public static String newImagePngPath;
    /**
     * The false initial value is replaced by the stored value, which defaults to true, once
     * loadSettings runs.
     */
    public static boolean largeImages = false;
    public static String mediaFolder = null;
    /**
     * Read from the "show again message" key, with true when the key is absent.
     */
    public static boolean showAgainMessage = true;
    /**
     * Set by initialize; the static helpers use it to open the preferences when preferences is
     * still null, so they assume initialize has already run.
     */
    static Activity activity = null;
    public static SharedPreferences preferences = null;

    /**
     * createSettingsDialog reassigns this label three times, and the capture-size listener writes
     * to whatever it holds when a selection fires.
     */
    TextView largeImagesLabel;

    /**
     * Pending sizes chosen in the spinners; they are compared with CameraActivity's sizes only
     * when Apply is pressed.
     */
    private Camera.Size pictureSize;
    private Camera.Size previewSize;

    /**
     * Assumes mediaFolder ends with a slash, as both the default and the picker's value do. For
     * example, mediaFolder ".../FisheyeCamera/" gives newImagePath
     * ".../FisheyeCamera/Temp/New_Image.jpg".
     */
    private void updatePaths() {
        String tempFolder = mediaFolder + "Temp/";
        StorageUtils.createDirectory(tempFolder);
        newImagePath = tempFolder + "New_Image.jpg";
        newImagePngPath = tempFolder + "New_Image.png";
        tempPhotoPath = mediaFolder + "Temp/" + "Temp_Camera_Photo.jpg";
    }

    /**
     * The position indexes CameraSetup.previewSizes, the same list the spinner labels were built
     * from, so spinner item i matches size i.
     */
    private void selectPreviewSize(int position, TextView tv) {
        previewSize = CameraSetup.previewSizes.get(position);
        tv.setText(previewSize.width + " x " + previewSize.height);
    }

    /**
     * apply writes to disk asynchronously, but the same SharedPreferences object returns the new
     * value at once.
     */
    public static void saveInt(int value, String key) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Stored sizes are kept separately for the front and back cameras. A missing key falls back to
     * the matching field of the size passed in. CameraActivity.pictureSize receives the
     * capture size.
     */
    public static void loadSizes(Camera.Size previewSize, Camera.Size pictureSize) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }

        // The front-camera flag picks between the two key sets, so it must hold the right camera
        // before loading. The front set is "... front" and the back set has no suffix.
        if (CameraActivity.useFrontCamera) {
            CameraActivity.previewSize = CameraActivity.camera.new Size(
                    preferences.getInt("preview width front", previewSize.width),
                    preferences.getInt("preview height front", previewSize.height));

            CameraActivity.pictureSize = CameraActivity.camera.new Size(
                    preferences.getInt("capture width front", pictureSize.width),
                    preferences.getInt("capture height front", pictureSize.height));
        } else {
            CameraActivity.previewSize = CameraActivity.camera.new Size(
                    preferences.getInt("preview width", previewSize.width),
                    preferences.getInt("preview height", previewSize.height));

            CameraActivity.pictureSize = CameraActivity.camera.new Size(
                    preferences.getInt("capture width", pictureSize.width),
                    preferences.getInt("capture height", pictureSize.height));
        }
    }

    /**
     * The path is saved under "corner folder" first so the choice survives restarts, then the temp
     * paths are recomputed from it. File.mkdir creates only the last directory level.
     */
    private void setMediaFolder(String path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("corner folder", path);
        editor.apply();
        mediaFolder = path;
        updatePaths();
        File mediaDir = new File(mediaFolder);
        if (!mediaDir.exists()) {
            mediaDir.mkdir();
        }
    }

    /**
     * The in-memory flag is updated before it is saved, so the key choice in loadSizes,
     * savePictureSize and savePreviewSize follows the new camera straight away.
     */
    public static void setFrontCamera(boolean front) {
        CameraActivity.useFrontCamera = front;
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cammera front", CameraActivity.useFrontCamera);
        editor.apply();
    }

    public static void saveBoolean(boolean value, String key) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Keys are positional, so params[2] is stored under "filter2". loadFilters must therefore get
     * the parameters in the same order.
     */
    public static void saveFilters(EffectParam[] params) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < params.length; i++)
            editor.putFloat("filter" + String.valueOf(i), params[i].parameter);
        editor.apply();
    }

    /**
     * When a key is absent: the background is transparent, the message is shown and large images
     * are on.
     */
    private static void loadSettings() {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        ShareImageActivity.backgroundColor = preferences.getInt("bcg color", Color.TRANSPARENT);
        showAgainMessage = preferences.getBoolean("show again message", true);
        largeImages = preferences.getBoolean("large images check", true);
    }

    /**
     * The position indexes CameraSetup.pictureSizes, which matches the order of the capture
     * spinner's labels.
     */
    private void selectPictureSize(int position, TextView tv) {
        pictureSize = CameraSetup.pictureSizes.get(position);
        tv.setText(pictureSize.width + " x " + pictureSize.height);
    }

    /**
     * Writes the same keys that loadSizes reads for the current camera, so a saved size is
     * restored on the next load.
     */
    private static void savePictureSize(Camera.Size pictureSize) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (CameraActivity.useFrontCamera) {
            editor.putInt("capture width front", pictureSize.width);
            editor.putInt("capture height front", pictureSize.height);
        } else {
            editor.putInt("capture width", pictureSize.width);
            editor.putInt("capture height", pictureSize.height);
        }
        editor.apply();
    }

    /**
     * A missing key leaves the parameter at its initialParameter. Like saveFilters, it relies on
     * preferences already being set.
     */
    public static void loadFilters(EffectParam[] params) {
        for (int i = 0; i < params.length; i++)
            params[i].setParameter(preferences.getFloat("filter" + String.valueOf(i), params[i].initialParameter));

    }

    /**
     * Example: current capture 1920 x 1080, spinner 1280 x 720, preview unchanged. Only
     * pictureChanged is true, so the capture size is saved and pushed to the open camera through
     * setParameters without reopening it.
     */
    private void applySettings() {
        boolean previewChanged  = CameraActivity.previewSize.width != previewSize.width ||
                CameraActivity.previewSize.height != previewSize.height;
        boolean pictureChanged  = CameraActivity.pictureSize.width != pictureSize.width ||
                CameraActivity.pictureSize.height != pictureSize.height;
        if (!previewChanged && !pictureChanged) {
            return;
        }
        if (pictureChanged) {
            savePictureSize(pictureSize);
            CameraActivity.pictureSize = pictureSize;
            CameraActivity.cameraParameters.setPictureSize(CameraActivity.pictureSize.width, CameraActivity.pictureSize.height);
            CameraActivity.camera.setParameters(CameraActivity.cameraParameters);
        }

        if (previewChanged) {
            // preview size change needs the camera to be reopened
            CameraActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is shown first. The reopen then runs 1000 ms later on a
                    // Handler created on the UI thread, which therefore posts to the main looper.
                    CameraActivity.progressDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the dialog's previewSize field when the delayed task runs. The
                            // size is stored before the camera is released and opened again.
                            savePreviewSize(previewSize);
                            CameraActivity.instance.releaseCamera();
                            CameraActivity.instance.initCamera(null, false);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Uses the front or back key set to match loadSizes, chosen by the flag at the moment of
     * saving.
     */
    private static void savePreviewSize(Camera.Size previewSize) {
        if (preferences == null) {
            preferences = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (CameraActivity.useFrontCamera) {
            editor.putInt("preview width front", previewSize.width);
            editor.putInt("preview height front", previewSize.height);
        } else {
            editor.putInt("preview width", previewSize.width);
            editor.putInt("preview height", previewSize.height);
        }
        editor.apply();
    }

    /**
     * Sets up the static state the other methods read. The media folder defaults to FisheyeCamera
     * under the public Pictures directory and is created if missing. The front-camera flag is
     * restored, then the temp paths and display options are derived from the loaded values.
     */
    public void initialize(Activity activity) {
        SettingsDialog.activity = activity;
        if (preferences == null) {
            preferences  = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        }
        mediaFolder = preferences.getString("corner folder", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/FisheyeCamera/");
        File mediaDir = new File(mediaFolder);
        if (!mediaDir.exists()) {
            mediaDir.mkdir();
        }

        CameraActivity.useFrontCamera = preferences.getBoolean("cammera front", false);
        updatePaths();
        loadSettings();
    }

    /**
     * Builds a new dialog on each call and does not show it; the caller shows the returned
     * AlertDialog.
     */
    public AlertDialog createSettingsDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.settings_layout, null);

        // set large images switch
        RelativeLayout largeImagesSwitch = (RelativeLayout) dialogLayout.findViewById(R.id.rl_large_images_switch);
        final TextView switchTv = (TextView) largeImagesSwitch.getChildAt(0);
        switchTv.setText(largeImages ? R.string.checked : R.string.unchecked);
        largeImagesLabel = switchTv;
        largeImagesSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text decides which way the switch flips, not the largeImages field. It
                // is compared with the localized "checked" string.
                if (switchTv.getText().toString().contentEquals(SettingsDialog.activity.getResources().getString(R.string.checked))) {
                    switchTv.setText(R.string.unchecked);
                    largeImages = false;
                    // Saved at once, so pressing Cancel on the settings dialog does not undo the
                    // switch.
                    saveBoolean(false, "large images check");
                } else {
                    switchTv.setText(R.string.checked);
                    largeImages = true;
                    saveBoolean(true, "large images check");
                }
            }
        });

        dialogLayout.findViewById(R.id.info_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showInfoDialog(SettingsDialog.activity, R.string.large_images, R.string.info_about_large_images);
            }
        });

        final TextView mediaFolderTv = (TextView) dialogLayout.findViewById(R.id.media_folder_layout);
        final Spinner previewSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner_preview_quality);
        final Spinner pictureSpinner = (Spinner) dialogLayout.findViewById(R.id.spinner_picture_quality);
        final TextView previewSizeTv = (TextView) dialogLayout.findViewById(R.id.prev_size_tv);
        TextView pictureSizeTv = (TextView) dialogLayout.findViewById(R.id.pic_size_tv);
        // Tapping a size label opens the dropdown of the matching spinner.
        previewSizeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewSpinner.performClick();
            }
        });
        pictureSizeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureSpinner.performClick();
            }
        });

        // Stays 0 if the current size is not in the list, and with duplicate sizes the last match
        // wins. Example: list [1920x1080, 1280x720] with current 1280x720 gives index 1 and labels
        // "1920 x 1080" and "1280 x 720".
        int currentPreviewIndex = 0;
        String[] spinnerPreviewValues = new String[CameraSetup.previewSizes.size()];
        for (int i = 0; i < CameraSetup.previewSizes.size(); i++) {
            Camera.Size size = CameraSetup.previewSizes.get(i);
            if (size.width == CameraActivity.previewSize.width && size.height == CameraActivity.previewSize.height) {
                currentPreviewIndex = i;
            }
            spinnerPreviewValues[i] = String.valueOf(size.width) + " x " + String.valueOf(size.height);
        }

        int currentPictureIndex = 0;
        String[] spinnerPictureValues = new String[CameraSetup.pictureSizes.size()];
        for (int i = 0; i < CameraSetup.pictureSizes.size(); i++) {
            Camera.Size size = CameraSetup.pictureSizes.get(i);
            if (size.width == CameraActivity.pictureSize.width && size.height == CameraActivity.pictureSize.height) {
                currentPictureIndex = i;
            }
            spinnerPictureValues[i] = String.valueOf(size.width) + " x " + String.valueOf(size.height);
        }

        // setup preview sizes spinner
        largeImagesLabel = previewSizeTv;
        // Writes the chosen preview size to previewSizeTv directly and stores it as pending.
        previewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectPreviewSize(i, previewSizeTv);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.e("TEST", "nothing to select");
            }
        });

        // setup capture sizes spinner
        largeImagesLabel = pictureSizeTv;
        // After the reassignment just above, largeImagesLabel holds pictureSizeTv when this
        // listener fires, so capture sizes are shown on the capture label.
        pictureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectPictureSize(i, largeImagesLabel);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.e("TEST", "nothing to select");
            }
        });

        // set up properly sized list items
        SizeSpinnerAdapter previewAdapter = new SizeSpinnerAdapter(activity,
                R.layout.preview_size_spinner_item_layout, spinnerPreviewValues,
                SizeSpinnerAdapter.SizeMode.PREVIEW_SIZE);

        SizeSpinnerAdapter pictureAdapter = new SizeSpinnerAdapter(activity,
                R.layout.preview_size_spinner_item_layout, spinnerPictureValues,
                SizeSpinnerAdapter.SizeMode.CAPTURE_SIZE);
        previewSpinner.setAdapter(previewAdapter);
        // The listeners set above receive these selections, which fill the pending size fields and
        // the labels with the current sizes.
        previewSpinner.setSelection(currentPreviewIndex);
        pictureSpinner.setAdapter(pictureAdapter);
        pictureSpinner.setSelection(currentPictureIndex);

        // set selected media folder value
        mediaFolderTv.setText(mediaFolder);

        // set media folder picker
        mediaFolderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FileChooser.dialog is a shared static, so both buttons dismiss the browser
                // through it. Select takes FileChooser.currentDir plus a trailing slash, which
                // updatePaths relies on.
                AlertDialog.Builder builderDiag = new AlertDialog.Builder(activity);
                LayoutInflater inflaterDiag = activity.getLayoutInflater();
                View dialogLayoutDiag = inflaterDiag.inflate(R.layout.browser, null);
                builderDiag.setTitle(R.string.browser_title);
                builderDiag.setMessage(CameraActivity.instance.getResources().getString(R.string.current_directory) + " " + mediaFolder);
                builderDiag.setView(dialogLayoutDiag);
                builderDiag.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        FileChooser.dialog.dismiss();
                    }
                });
                builderDiag.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        mediaFolderTv.setText(FileChooser.currentDir.getAbsolutePath() + "/");
                        setMediaFolder(FileChooser.currentDir.getAbsolutePath() + "/");
                        FileChooser.dialog.dismiss();
                    }
                });

                FileChooser.dialog = builderDiag.create();
                FileChooser.dialog.show();
            }
        });

        // Only the size choices wait for Apply. Cancel closes the dialog and drops the pending
        // sizes, while the switch and folder changes stay saved.
        builder.setView(dialogLayout)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applySettings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
