/*
 * Shows NetworkItem records one per row, each with its payload's toString text and its date.
 * setNetworkItems copies the items into the adapter's own list and redraws all rows. The
 * RecyclerView then pulls rows through getItemCount, onCreateViewHolder and onBindViewHolder, with
 * every row sharing one layout and one holder type.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.NetworkItemViewHolder;
import ru.drasazo.ordermachine.model.NetworkItem;

public class NetworkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<NetworkItem> mNetworkItems;

    public NetworkListAdapter(Context context) {
        mContext = context;
        mNetworkItems = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There are no header rows, so the position is the list index directly; the cast holds
        // because onCreateViewHolder only creates NetworkItemViewHolder.
        NetworkItem item = mNetworkItems.get(position);
        NetworkItemViewHolder networkItemViewHolder = (NetworkItemViewHolder) holder;
        networkItemViewHolder.tvNetworkPayload.setText(item.getPayload().toString());
        networkItemViewHolder.tvNetworkDate.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return mNetworkItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_list_item, parent, false);
        return new NetworkItemViewHolder(v);
    }

    /**
     * Replaces the whole list, so an empty argument clears every row.
     */
    public void setNetworkItems(List<NetworkItem> networkItems) {
        mNetworkItems.clear();
        mNetworkItems.addAll(networkItems);
        notifyDataSetChanged();
    }
}
