/*
 * Connects a NetworkHistoryFragment to its inflated view: the constructor assigns the list field
 * and wires the export button, and unbind undoes both.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class NetworkHistoryFragment_ViewBinding implements Unbinder {
    private NetworkHistoryFragment target;

    private View exportNetworkHistory;

    public NetworkHistoryFragment_ViewBinding(final NetworkHistoryFragment target, View view) {
        this.target = target;

        // Throws if the layout lacks network_list; the text names the field in that error.
        target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.network_list, "field 'mRecyclerView'", RecyclerView.class);

        exportNetworkHistory = Utils.findRequiredView(view, R.id.export_network_history, "method 'postNetworkStatsRequest'");
        // The debouncing listener drops repeat taps that arrive in quick succession, so one tap
        // posts the history once.
        exportNetworkHistory.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.postNetworkStatsRequest();
            }
        });
    }

    @Override public void unbind() {
        NetworkHistoryFragment target = this.target;
        // A second unbind call fails here, because the first call nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;

        // Removing the listener stops the detached button from calling back into the fragment.
        exportNetworkHistory.setOnClickListener(null);
        exportNetworkHistory = null;
    }
}
