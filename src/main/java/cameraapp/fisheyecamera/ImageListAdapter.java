/*
 * Backs a grid of saved images with a list of absolute file paths held by reference from the
 * caller. getView inflates or reuses a cell, loads its thumbnail with Glide, and attaches two
 * click handlers. Tapping the panel asks the system to open the file as an image. The delete
 * button asks for confirmation, deletes the file, removes the path from the shared list, refreshes
 * the grid and notifies the media scanner. Because the constructor stores the caller's list
 * itself, any deletion is also visible to whoever passed the list in.
 */
package cameraapp.fisheyecamera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<String> filePaths;

    public ImageListAdapter(Context context, ArrayList<String> filePaths)
    {
        this.context = context;
        this.filePaths = filePaths;
    }

    public int getCount()
    {
        return this.filePaths.size();
    }

    public Object getItem(int i)
    {
        return this.filePaths.get(i);
    }

    /**
     * The id is the position, so ids shift whenever an earlier item is deleted.
     */
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Cells are recycled. A null view gets a newly inflated layout and a holder stored as its tag,
     * and any other view reuses the holder from its tag. The click listeners below replace the
     * ones set on the previous binding.
     */
    public View getView(final int position, View view, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ThumbnailHolder holder = null;
        if (view == null)
        {
            // Inflating with a null root means the grid does not resolve the item root's layout
            // attributes.
            view = inflater.inflate(R.layout.item_sketch, null);
            holder = new ThumbnailHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (ThumbnailHolder) view.getTag();
        }

        // loading image thumbnails
        Glide.with(ImageListAdapter.this.context)
                .load(this.filePaths.get(position))
                .into(holder.thumbView);

        // The handler captures the position at bind time. After a deletion, notifyDataSetChanged
        // makes the grid rebind its visible cells, so the captured positions are refreshed.
        holder.panel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri data = Uri.parse("file://" + ImageListAdapter.this.filePaths.get(position));
                    intent.setDataAndType(data, "image/*");
                    context.startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }

            }
        });

        // Nothing is deleted until the user presses Yes in this dialog.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage("Are you sure to want to delete?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The list entry is removed only when the file existed and
                                // delete() returned true, so a failed delete leaves the grid
                                // unchanged.
                                File file = new File(filePaths.get(position));
                                if (file.exists())
                                {
                                    String deletedFilePath = file.getAbsolutePath();
                                    if (file.delete())
                                    {
                                        filePaths.remove(position);
                                        ImageListAdapter.this.notifyDataSetChanged();
                                        // Rescans the path that no longer exists so the media
                                        // store can drop its entry. No completion callback is
                                        // given.
                                        MediaScannerConnection.scanFile(context,
                                                new String[] { deletedFilePath }, null, null);
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }


        });

        return view;
    }

    /**
     * Caches the three child views of a cell so findViewById runs once per inflated view rather
     * than on every bind.
     */
    class ThumbnailHolder
    {
        FrameLayout panel;
        SquareImageView thumbView;
        ImageView deleteButton;

        ThumbnailHolder(View view)
        {
            panel = (FrameLayout) view.findViewById(R.id.imagepanel);
            thumbView = (SquareImageView) view.findViewById(R.id.imgThumb);
            deleteButton = (ImageView) view.findViewById(R.id.imgDelete);
        }
    }
}
