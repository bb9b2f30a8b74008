/*
 * List adapter for PlayStore entries. addAll replaces its private copy and notifies the list, and
 * getView binds a name, a fixed caption and an image into recycled addviewitem rows. A tap on a
 * row opens that entry's link through Utils.OpenPlayStore.
 */
package cameraapp.fisheyecamera.adview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cameraapp.fisheyecamera.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PlayStoreAdapter extends BaseAdapter {
    Context context;
    private ArrayList<PlayStoreResponse.PlayStore> data = new ArrayList<PlayStoreResponse.PlayStore>();
    private LayoutInflater inflater;


    public PlayStoreAdapter(Context context) {
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addAll(ArrayList<PlayStoreResponse.PlayStore> mlist) {
        try {
            data.clear();
            // Clears before copying; a null list makes addAll throw inside the try, so the adapter
            // ends up empty yet still notified.
            data.addAll(mlist);
        } catch (Exception e) {
        }
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView txtname, txtdescription;
        ImageView imgimage;
        LinearLayout adviewPlay;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public PlayStoreResponse.PlayStore getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; its ViewHolder is stored as
        // the tag and read back on reuse, which avoids repeated view lookups.
        if (convertView == null) {
            // inflate the layout

            convertView = inflater.inflate(R.layout.addviewitem, null);
            holder = new ViewHolder();

            holder.txtname = (TextView) convertView
                    .findViewById(R.id.txtname);

            holder.txtdescription = (TextView) convertView
                    .findViewById(R.id.txtdescription);
            holder.imgimage = (ImageView) convertView.findViewById(R.id.imgimage);
            holder.adviewPlay = (LinearLayout) convertView.findViewById(R.id.adviewPlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {

            holder.txtname.setText("" + data.get(position).name);
            holder.txtdescription.setText("Get it on Google Play");

            // Glide scales the image to 200 by 200 pixels and shows the launcher icon until it
            // arrives.
            Glide.with(context).load(data.get(position).image).centerCrop().override(200, 200).placeholder(R.mipmap.ic_launcher).into(holder.imgimage);


        } catch (Exception e) {
        }
        // The listener is replaced on every bind, so a recycled row opens the link of the position
        // it now shows; the cast means context must be an Activity.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.OpenPlayStore((Activity) context, data.get(position).link);

            }
        });
        return convertView;
    }


}
