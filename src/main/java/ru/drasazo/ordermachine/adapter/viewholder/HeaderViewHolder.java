/*
 * Holds the top header row and its title view, which CurrentOrderListAdapter fills with the
 * current-orders title.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView tvTitle;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.tv_top_header_title);
    }
}
