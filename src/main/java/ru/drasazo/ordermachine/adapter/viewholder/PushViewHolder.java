/*
 * Looks up the type, payload, date and content views of one push row once, when it is created, so
 * PushListAdapter only has to set the text of the first three on each bind.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

public class PushViewHolder extends RecyclerView.ViewHolder{
    public TextView tvPushType;
    public TextView tvPushPayload;
    public TextView tvPushDate;
    public RelativeLayout rlPushContent;

    public PushViewHolder(View itemView) {
        super(itemView);
        tvPushType = itemView.findViewById(R.id.tv_push_type);
        tvPushPayload = itemView.findViewById(R.id.tv_push_payload);
        tvPushDate = itemView.findViewById(R.id.tv_push_date);
        rlPushContent = itemView.findViewById(R.id.push_item_content);
    }
}
