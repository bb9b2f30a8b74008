/*
 * Runs the app under Robolectric from the command line. main turns the arguments into system
 * properties, runs Launch through JUnitCore, prints any failure traces, and exits with 0 on
 * success and 1 otherwise. Launch.launch reads those properties: it copies the pictures, starts
 * the activity, taps the views in order while following any activity a tap starts, prints the
 * visible view tree, and can save the window as a PNG. System properties carry the arguments
 * because JUnitCore creates Launch itself and passes it nothing.
 */
package cameraapp.fisheyecamera.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.ShadowSceneCamera;

/**
 * Starts the app under Robolectric, its host here: launches an activity through an intent, with
 * the camera stand-in holding a back and a front camera, saves a PNG of the window and prints
 * what the screen shows.
 * Arguments: [activity class, default CameraActivity] [--scene photo.jpg] [--picture file]...
 * [--tap view_id]... [--out screen.png]. Each --picture is copied into Pictures/FisheyeCamera, where
 * the app saves; each --tap touches the view with that id; an activity it starts is opened.
 */
public class Start
{
    public static void main(String[] args)
    {
        // Default activity name. Any bare argument replaces it, and the last bare argument wins.
        System.setProperty("start.activity", "CameraActivity");
        // Each flag takes the next argument as its value, so it must not be the last argument.
        // Pictures build up separated by File.pathSeparator, and taps build up separated by
        // commas.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--scene"))
                System.setProperty("scene.photo", args[++i]);
            else if (args[i].equals("--picture"))
                System.setProperty("start.pictures", System.getProperty("start.pictures", "") + args[++i] + File.pathSeparator);
            else if (args[i].equals("--tap"))
                System.setProperty("start.taps", System.getProperty("start.taps", "") + args[++i] + ",");
            else if (args[i].equals("--out"))
                System.setProperty("start.out", args[++i]);
            else
                System.setProperty("start.activity", args[i]);
        }
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status reports whether the launch test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch
    {
        @Test
        public void launch() throws Exception
        {
            ShadowSceneCamera.install();
            File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FisheyeCamera");
            // An unset property splits to one empty string, which the isEmpty check skips. This
            // also skips the empty piece left by the trailing separator.
            for (String picture : System.getProperty("start.pictures", "").split(File.pathSeparator))
            {
                if (picture.isEmpty())
                    continue;
                // The folder is created only when there is a picture to copy.
                pictures.mkdirs();
                // Copies without a replace option, so a file of the same name already in the
                // folder makes Files.copy throw.
                Files.copy(Paths.get(picture), new File(pictures, new File(picture).getName()).toPath());
            }
            String name = System.getProperty("start.activity");
            // Names are relative to cameraapp.fisheyecamera, so "CameraActivity" loads
            // cameraapp.fisheyecamera.CameraActivity. A class that is not an Activity fails in
            // asSubclass.
            Class<? extends Activity> type = Class.forName("cameraapp.fisheyecamera." + name).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            for (String tap : System.getProperty("start.taps", "").split(","))
            {
                if (tap.isEmpty())
                    continue;
                // The id name must exist among the app's resources and in the current activity's
                // views. Each tap is a down and an up at the view's point (1, 1), sent straight to
                // the view.
                View view = activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName()));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                idle();
                // Taking the started intent consumes it. If a tap started an activity, that
                // activity is built from the intent and the remaining taps go to it.
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                if (next != null)
                {
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    idle();
                }
            }
            // The decor view spans the whole window, so both the printout and the PNG cover
            // everything shown.
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            print(root);
            String out = System.getProperty("start.out");
            if (out != null)
            {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream stream = new FileOutputStream(out))
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                System.out.println("Saved " + out);
            }
        }

        /**
         * Twenty rounds of a 50 ms real sleep, each followed by running main-looper work due
         * within the next 100 ms. Background threads get about 1 s to post results, and the looper
         * advances about 2 s.
         */
        private static void idle() throws InterruptedException
        {
            for (int i = 0; i < 20; i++)
            {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Walks the tree depth first and skips a view that is not visible together with all its
         * children. A TextView with text is printed with its text, and any other view is printed
         * only if it is clickable or has an id.
         */
        private static void print(View view)
        {
            if (view.getVisibility() != View.VISIBLE)
                return;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
            else if (view.isClickable() || !id.isEmpty())
                System.out.println("  " + view.getClass().getSimpleName() + " " + id);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
