/*
 * Shows RankCard_Lists entries in a RecyclerView, one content_rankcard row each, with lot number,
 * used quantity, rank card quantity and balance. onCreateViewHolder inflates a row and caches its
 * four text views in a ViewHolder. onBindViewHolder copies one entry's strings into them, and
 * getItemCount limits positions to the list size.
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

import com.valbetor.lps_asi.ListData.RankCard_Lists;
import com.valbetor.lps_asi.R;

import java.util.List;

public class RankCard_Adapter extends RecyclerView.Adapter<RankCard_Adapter.ViewHolder>{
    private List<RankCard_Lists> data;
    public Context context;

    public RankCard_Adapter(List<RankCard_Lists> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_rankcard, parent,false);
        // The constructor's context is replaced by the parent's context once rows start being
        // created.
        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The entry's RankCard value is not shown anywhere in the row.
        final RankCard_Lists rankCard = data.get(position);
        // The getters return String, so the CharSequence form of setText is used; passing an int
        // here would instead be read as a resource ID.
        holder.txt_lot_no.setText(rankCard.getLotNo());
        holder.txt_qty.setText(rankCard.getQty_Used());
        // Qty_RankCard is written into the view whose ID reads txt_qty_rack_card.
        holder.txt_qty_rack_card.setText(rankCard.getQty_RankCard());
        holder.txt_balance.setText(rankCard.getBalance_RankCard());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public TextView txt_lot_no;
        public TextView txt_qty;
        public TextView txt_qty_rack_card;
        public TextView txt_balance;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.row_item);
            txt_lot_no = itemView.findViewById(R.id.txt_lot_no);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            txt_qty_rack_card = itemView.findViewById(R.id.txt_qty_rack_card);
            txt_balance = itemView.findViewById(R.id.txt_balance);
        }
    }
}
