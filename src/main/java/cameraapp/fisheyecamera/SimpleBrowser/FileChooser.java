/*
 * Builds a folder browser inside a list. open(dir) fills the folders list and a parallel list of
 * row names, and a tap on row n calls open on folders[n], so browsing is a chain of open calls
 * that starts at SettingsDialog.mediaFolder. currentDir always holds the folder last opened, and
 * it is static so other code can read the choice from it.
 */
package cameraapp.fisheyecamera.SimpleBrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cameraapp.fisheyecamera.settings.SettingsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders of currentDir, starting at the media folder, with ".." first to go up. Tapping
 * an entry opens that folder.
 */
public class FileChooser extends ListView implements AdapterView.OnItemClickListener
{
    public static File currentDir;
    public static AlertDialog dialog;

    /**
     * Kept in step with the adapter's names, so a row position indexes this list directly.
     */
    private List<File> folders = new ArrayList<File>();

    public FileChooser(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnItemClickListener(this);
        open(new File(SettingsDialog.mediaFolder));
    }

    private void open(File dir)
    {
        currentDir = dir;
        folders.clear();
        List<String> names = new ArrayList<String>();
        // A root folder has no parent, so it gets no ".." row and its first subfolder sits at
        // position 0.
        if (dir.getParentFile() != null)
        {
            folders.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles gives null for a folder that cannot be listed; the list then holds only "..".
        File[] children = dir.listFiles();
        if (children != null)
        {
            Arrays.sort(children);
            for (File child : children)
            {
                // Plain files are skipped, so only folders can be opened.
                if (child.isDirectory())
                {
                    folders.add(child);
                    names.add(child.getName());
                }
            }
        }
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        open(folders.get(position));
    }
}
