/*
 * Connects BonusItemView's tvName and tvSum fields to their views by resource id, and clears them
 * again when unbind is called.
 */
package ru.drasazo.ordermachine.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

public class BonusItemView_ViewBinding implements Unbinder {
  private BonusItemView target;

  public BonusItemView_ViewBinding(BonusItemView target) {
    // With no separate source view, the card itself is the root searched for its child views.
    this(target, target);
  }

  public BonusItemView_ViewBinding(BonusItemView target, View source) {
    this.target = target;

    // A view with this id must exist and be a TextView, or lookup fails with an error naming the
    // field.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_bonus_name, "field 'tvName'", TextView.class);
    target.tvSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_list_bonus_sum, "field 'tvSum'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BonusItemView target = this.target;
    // The stored target is cleared before the fields, so a second unbind call throws instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvSum = null;
  }
}
