/*
 * Shows a two-column grid of the files found directly inside the FisheyeCamera folder under the
 * public Pictures directory. onCreate builds that path, creates the folder if it is missing and
 * configures the grid. loadFiles then collects the regular files and attaches an ImageListAdapter
 * only when it finds at least one.
 */
package cameraapp.fisheyecamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

public class MyCreationActivity extends Activity {


    GridView gridView;
    ArrayList<String> filePaths = new ArrayList<>();
    ImageListAdapter adapter;
    File mediaDir;

    /**
     * Needs mediaDir and gridView to be set, so it runs last in onCreate. Subfolders are skipped,
     * and a null result from listFiles leaves the list empty. The paths keep whatever order
     * listFiles returns. With no files, the grid gets no adapter and shows nothing.
     */
    private void loadFiles() {
        if (mediaDir.exists()) {
            File list[] = mediaDir.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isFile()) {
                        String path = list[i].getAbsolutePath();
                        Log.e("fileList", path);
                        filePaths.add(path);
                    }
                }
            }

            if (filePaths.size() > 0) {
                adapter = new ImageListAdapter(MyCreationActivity.this, filePaths);
                gridView.setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+ "/" + "FisheyeCamera" +"/");
        // The result of mkdirs is not checked, and the call does nothing when the folder already
        // exists.
        mediaDir.mkdirs();

        gridView = (GridView) findViewById(R.id.grid_video);

        gridView.setNumColumns(2);
        gridView.setHorizontalSpacing(2);
        gridView.setVerticalSpacing(2);

        loadFiles();
    }

}
