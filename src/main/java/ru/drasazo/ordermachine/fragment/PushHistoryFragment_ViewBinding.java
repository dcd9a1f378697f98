/*
 * Connects PushHistoryFragment's views after inflation: it assigns the RecyclerView field and
 * routes taps on the export button to postPushStatsRequest through a debouncing listener. unbind
 * reverses both and may run only once per binding.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class PushHistoryFragment_ViewBinding implements Unbinder {
  private PushHistoryFragment target;

  private View view7f090092;

  public PushHistoryFragment_ViewBinding(final PushHistoryFragment target, View source) {
    this.target = target;

    View view;
    // Both lookups are required, so if either id is absent from the inflated layout, construction
    // throws instead of leaving a null field.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.push_list, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.export_push_history, "method 'postPushStatsRequest'");
    view7f090092 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.postPushStatsRequest();
      }
    });
  }

  @Override
  public void unbind() {
    PushHistoryFragment target = this.target;
    // Because the first unbind clears target, any later call fails fast here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;

    view7f090092.setOnClickListener(null);
    view7f090092 = null;
  }
}
