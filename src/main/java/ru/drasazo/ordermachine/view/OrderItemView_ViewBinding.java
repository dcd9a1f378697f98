/*
 * Connects OrderItemView's five text fields to their views by resource id, and sets them back to
 * null when unbind is called. Each lookup needs its view to exist and be a TextView, so the item
 * layout must contain all five ids.
 */
package ru.drasazo.ordermachine.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class OrderItemView_ViewBinding implements Unbinder {
  private OrderItemView target;

  public OrderItemView_ViewBinding(OrderItemView target) {
    // When no separate source view is given, the card itself is the root searched for its child
    // views.
    this(target, target);
  }

  public OrderItemView_ViewBinding(OrderItemView target, View source) {
    this.target = target;

    // If a required view is missing or has the wrong type, lookup fails, and the message names the
    // field that could not be bound.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_item_name, "field 'tvName'", TextView.class);
    target.tvConfig = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_item_config, "field 'tvConfig'", TextView.class);
    target.tvComment = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_item_comment, "field 'tvComment'", TextView.class);
    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_item_amount, "field 'tvAmount'", TextView.class);
    target.tvSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_item_sum, "field 'tvSum'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderItemView target = this.target;
    // Clearing target first means a second unbind call throws rather than silently repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All five fields are set back to null, so the card no longer refers to its child views.
    target.tvName = null;
    target.tvConfig = null;
    target.tvComment = null;
    target.tvAmount = null;
    target.tvSum = null;
  }
}
