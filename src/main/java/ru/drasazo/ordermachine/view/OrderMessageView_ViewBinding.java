/*
 * Connects OrderMessageView's date and info fields to their views by resource id, and clears them
 * again when unbind is called.
 */
package ru.drasazo.ordermachine.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class OrderMessageView_ViewBinding implements Unbinder {
  private OrderMessageView target;

  public OrderMessageView_ViewBinding(OrderMessageView target) {
    // With no separate source view, the card itself is the root searched for its child views.
    this(target, target);
  }

  public OrderMessageView_ViewBinding(OrderMessageView target, View source) {
    this.target = target;

    // Each lookup needs a view with this id that is a TextView, or it fails with an error naming
    // the field.
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_order_message_date, "field 'tvDate'", TextView.class);
    target.tvInfo = Utils.findRequiredViewAsType(source, R.id.tv_order_message_info, "field 'tvInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OrderMessageView target = this.target;
    // The target is cleared before the fields, so a repeated unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvInfo = null;
  }
}
