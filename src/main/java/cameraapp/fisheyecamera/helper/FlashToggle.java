/*
 * Cycles the camera's flash to the next supported mode among on, off, auto and torch, and applies
 * it. A toast names the resulting mode. A null list does nothing and shows no toast.
 */
package cameraapp.fisheyecamera.helper;

import android.content.Context;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.Toast;

import cameraapp.fisheyecamera.R;

import java.util.List;

public class FlashToggle {
    /**
     * Finds the current mode in the list and steps forward with wrap-around, skipping names
     * isFlashModeName rejects. Example: with [off, auto, on, red-eye, torch] and current on,
     * red-eye is skipped and torch is chosen; from torch it wraps to off. If the current mode is
     * absent, nothing changes and the toast shows the old mode.
     */
    public static void cycleFlashMode(List<String> flashModes, Camera camera, Camera.Parameters parameters, ImageView flashToggle, Context c) {
        if (flashModes != null) {
            try {
                for (int i = 0; i < flashModes.size(); i++) {
                    // If getFlashMode returns null, contentEquals throws, and the catch shows the
                    // error toast.
                    if (flashModes.get(i).contentEquals(parameters.getFlashMode())) {
                        if (i == flashModes.size() - 1) {
                            i = 0;
                        } else {
                            i++;
                        }
                        // Caps the skip loop when no entry is recognised; whichever entry it stops
                        // on is then applied.
                        int remainingCount = flashModes.size() + 3;
                        while (!isFlashModeName(flashModes.get(i)) && (remainingCount > 0)) {
                            if (i == flashModes.size() - 1) {
                                i = 0;
                            } else {
                                i++;
                            }
                            remainingCount--;
                        }
                        parameters.setFlashMode(flashModes.get(i));
                        camera.setParameters(parameters);
                        // Sets i to the list size to leave the for loop after the first match.
                        i = flashModes.size();
                    }
                }
                ToastHelper.showToast(c, c.getString(R.string.flash_mode) + ": " + parameters.getFlashMode(), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showToast(c, R.string.change_flash_mode_error, Toast.LENGTH_SHORT);
            }
        }
    }

    public static boolean isFlashModeName(String mode) {
        return Camera.Parameters.FLASH_MODE_ON.contentEquals(mode) || Camera.Parameters.FLASH_MODE_OFF.contentEquals(mode) || Camera.Parameters.FLASH_MODE_AUTO.contentEquals(mode) || Camera.Parameters.FLASH_MODE_TORCH.contentEquals(mode);
    }
}
