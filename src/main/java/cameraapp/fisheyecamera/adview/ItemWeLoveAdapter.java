/*
 * List adapter for weLove entries that puts a blank row before them, so list position p shows data
 * item p - 1. Each row inflates a fresh item_welove view and ignores convertView, and row 0 is
 * left unbound.
 */
package cameraapp.fisheyecamera.adview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cameraapp.fisheyecamera.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ItemWeLoveAdapter extends BaseAdapter {
    Context context;
    private ArrayList<WeLoveRespone.weLove> data = new ArrayList<WeLoveRespone.weLove>();
    private LayoutInflater inflater;


    public ItemWeLoveAdapter(Context context) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void addAll(ArrayList<WeLoveRespone.weLove> datalist) {
        try {
            // The old items are cleared first; if datalist is null, addAll throws, the catch
            // swallows it, and the adapter is left empty but still notified.
            data.clear();
            data.addAll(datalist);
        } catch (Exception e) {
        }
        notifyDataSetChanged();
    }

    public class ViewHolder {
        ImageView imgWeLove;
        TextView txtWeLove;


    }

    @Override
    public int getCount() {
        // One extra row for the blank leader: three items give a count of 4.
        return data.size() + 1;
    }

    @Override
    public WeLoveRespone.weLove getItem(int position) {
        // The blank leading row has no item.
        return position == 0 ? null : data.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position 0 is a blank leading row; data items start at position 1
        if (position == 0) {
            // Row 0 reuses the item layout with no data bound.
            convertView = inflater.inflate(R.layout.item_welove, null);
        } else {
            ViewHolder holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_welove, null);


            holder.imgWeLove = (ImageView) convertView
                    .findViewById(R.id.imgWeLove);
            holder.txtWeLove = (TextView) convertView
                    .findViewById(R.id.txtWeLove);

            try {
                // A bad position or a failed binding is swallowed, leaving the row's image and
                // text as inflated.
                Glide.with(context).load(data.get(position - 1).banner).centerCrop().into(holder.imgWeLove);
                holder.txtWeLove.setText("" + data.get(position - 1).desc);
            } catch (Exception e) {
            }


        }
        return convertView;
    }


}
