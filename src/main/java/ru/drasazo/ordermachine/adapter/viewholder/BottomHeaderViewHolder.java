/*
 * Holds the bottom header row; no views are looked up and nothing is bound.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomHeaderViewHolder extends RecyclerView.ViewHolder {

    public BottomHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
