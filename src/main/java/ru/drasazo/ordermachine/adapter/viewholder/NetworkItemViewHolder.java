/*
 * Looks up the payload, date and content views of one network row once, when the row is created,
 * so NetworkListAdapter's binding only sets the text of the payload and date views.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

public class NetworkItemViewHolder extends RecyclerView.ViewHolder {
    public TextView tvNetworkPayload;
    public TextView tvNetworkDate;
    public RelativeLayout rlNetworkContent;

    public NetworkItemViewHolder(View itemView) {
        super(itemView);
        tvNetworkPayload = itemView.findViewById(R.id.tv_network_payload);
        tvNetworkDate = itemView.findViewById(R.id.tv_network_date);
        rlNetworkContent = itemView.findViewById(R.id.network_item_content);
    }
}
