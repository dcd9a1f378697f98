/*
 * Connects the fragment to its inflated layout. The constructor looks up each view by id, stores
 * it in the matching fragment field, and hooks the settings icon's click to onSettingsClicked.
 * unbind clears those fields and the listener in one pass.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch;

import ru.drasazo.ordermachine.R;

public class OrderListFragment_ViewBinding implements Unbinder {
  private OrderListFragment target;

  private View settingsView;

  public OrderListFragment_ViewBinding(final OrderListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an IllegalStateException naming the field if the id is absent
    // or the view has another type, so a layout mismatch shows up at bind time.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.order_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.order_list_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.layoutNoOrders = Utils.findRequiredViewAsType(source, R.id.layout_order_list_no_orders, "field 'layoutNoOrders'", LinearLayout.class);
    target.tvToolbarTitle = Utils.findRequiredViewAsType(source, R.id.tv_list_toolbar_title, "field 'tvToolbarTitle'", TextView.class);
    target.mSwitchArchive = Utils.findRequiredViewAsType(source, R.id.switch_archive_list_toolbar, "field 'mSwitchArchive'", MaterialAnimatedSwitch.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.list_toolbar, "field 'mToolbar'", Toolbar.class);
    View view = Utils.findRequiredView(source, R.id.iv_settings_list_toolbar, "method 'onSettingsClicked'");
    settingsView = view;
    // The debouncing listener drops clicks that arrive too soon after an earlier one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSettingsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    OrderListFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.layoutNoOrders = null;
    target.tvToolbarTitle = null;
    target.mSwitchArchive = null;
    target.mToolbar = null;

    // Removing the listener stops the view from holding the fragment through the anonymous class.
    settingsView.setOnClickListener(null);
    settingsView = null;
  }
}
