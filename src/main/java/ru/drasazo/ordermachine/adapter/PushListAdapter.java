/*
 * Shows received Push records one per row, each with its type, payload and date as text. setPushes
 * replaces the contents of the adapter's own list and redraws all rows. Every row uses the same
 * layout and PushViewHolder, so a position maps directly to a list index.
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
import ru.drasazo.ordermachine.adapter.viewholder.PushViewHolder;
import ru.drasazo.ordermachine.model.Push;

public class PushListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<Push> mPushes;

    public PushListAdapter(Context context) {
        mContext = context;
        mPushes = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Push item = mPushes.get(position);
        PushViewHolder pushViewHolder = (PushViewHolder) holder;
        pushViewHolder.tvPushType.setText(item.getType());
        // Payload and date are displayed through their toString forms.
        pushViewHolder.tvPushPayload.setText(item.getPayload().toString());
        pushViewHolder.tvPushDate.setText(item.getDate().toString());
    }

    @Override
    public int getItemCount() {
        return mPushes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.push_list_item, parent, false);
        return new PushViewHolder(v);
    }

    /**
     * Clears and refills the adapter's own list rather than keeping the caller's list, then
     * redraws everything.
     */
    public void setPushes(List<Push> pushes) {
        mPushes.clear();
        mPushes.addAll(pushes);
        notifyDataSetChanged();
    }
}
