// Stand-in for a device's camera, on Robolectric's ShadowCamera: takePicture hands the JPEG
// callback the bytes of the file named by system property "scene.photo" (without it, the empty
// picture Robolectric gives). Robolectric's parameters already offer NV21, flash and auto focus.
package stubs;

import android.hardware.Camera;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
    @RealObject private Camera camera;

    /** Registers a back camera (id 0) and a front camera (id 1). */
    public static void install() {
        addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        String photo = System.getProperty("scene.photo");
        if (photo == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (shutter != null) shutter.onShutter();
        try {
            jpeg.onPictureTaken(Files.readAllBytes(Paths.get(photo)), camera);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
