/*
 * Same Spinner adapter pattern as SpinAdapter, for SpinObjectModel items. The closed view and each
 * dropdown row show getName in black on the TextView that ArrayAdapter inflates from the given
 * resource, and item ids equal positions. Lookup goes by getICS_Code instead of an id.
 */
package com.valbetor.lps_asi.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinAdapterModel extends ArrayAdapter<SpinObjectModel> {

    private Context context;
    private SpinObjectModel[] values;

    public SpinAdapterModel(Context context, int textViewResourceId, SpinObjectModel[] values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public SpinObjectModel getItem(int position) {
        return values[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Scans in order and returns the first item whose getICS_Code equals id; returns null when
     * nothing matches, including when id is null.
     */
    public SpinObjectModel findItemDevice(String id) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].getICS_Code().equals(id)) {
                return values[i];
            }
        }
        return null;
    }

    // View for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the layout resource passed to the constructor to be a bare TextView.
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());

        return label;
    }

    // View for the popped up "chooser"
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setTextColor(Color.BLACK);
        label.setText(values[position].getName());

        return label;
    }
}
