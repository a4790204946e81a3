/*
 * Shows a list of Material_Lists entries in a RecyclerView, one row per entry with its material
 * text. RecyclerView calls onCreateViewHolder to inflate the content_material row and wrap it in a
 * ViewHolder, then calls onBindViewHolder to fill that holder for a position. getItemCount sets
 * the range of positions, from 0 to size minus one.
 */
package com.valbetor.lps_asi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbetor.lps_asi.ListData.Material_Lists;
import com.valbetor.lps_asi.R;

import java.util.List;

public class Material_Adapter extends RecyclerView.Adapter<Material_Adapter.ViewHolder>{
    private List<Material_Lists> data;
    public Context context;

    public Material_Adapter(List<Material_Lists> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_material, parent,false);
        // Replaces the context passed to the constructor with the parent's context each time a row
        // is created.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The list is read by reference, so each bind shows its contents at that moment.
        final Material_Lists material = data.get(position);
        holder.txt_material.setText(material.getMaterial());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public TextView txt_material;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.row_item);
            txt_material = itemView.findViewById(R.id.txt_material);
        }
    }
}
