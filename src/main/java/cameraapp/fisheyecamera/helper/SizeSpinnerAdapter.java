/*
 * Adapter for the preview-size or capture-size spinner. The String array only sets the item count;
 * the text comes from CameraSetup.previewSizes or pictureSizes at the same position, so those
 * lists must be filled and line up with the array. Each call inflates a fresh view, ignoring
 * convertView, and records it in itemViews by position.
 */
package cameraapp.fisheyecamera.helper;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cameraapp.fisheyecamera.R;

public class SizeSpinnerAdapter extends ArrayAdapter<String> {
    public View[] itemViews;
    LayoutInflater inflater;
    public SizeMode mode;

    public static enum SizeMode {PREVIEW_SIZE, CAPTURE_SIZE};

    public SizeSpinnerAdapter(Activity a, int resource, String[] objects, SizeMode mode) {
        super(a, resource, objects);

        // One slot per item; each slot holds the last view built for that position.
        itemViews = new View[objects.length];
        this.mode = mode;
        inflater = a.getLayoutInflater();
    }

    public View buildItemView(int position, View convertView, ViewGroup parent) {
        Log.e("Spinner " + mode +" id : ", String.valueOf(position));

        View spinnerItemView = inflater.inflate(R.layout.preview_size_spinner_item_layout, parent, false);
        itemViews[position] = spinnerItemView;

        TextView tv = (TextView) spinnerItemView.findViewById(R.id.tv_spinner_item);
        Camera.Size size = null;
        // mode must be one of the two values, or size stays null when the text is set.
        if (mode == SizeMode.PREVIEW_SIZE) {
            size = CameraSetup.previewSizes.get(position);
        }

        if (mode == SizeMode.CAPTURE_SIZE) {
            size = CameraSetup.pictureSizes.get(position);
        }

        // Text such as "1280 x 720".
        tv.setText(String.valueOf(size.width) + " x " + String.valueOf(size.height));

        return spinnerItemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }
}
