/*
 * Attaches the views of an order detail layout to fields of OrderDetailFragment, and sends clicks
 * on ten of those views to the fragment's handler methods. The constructor finds each view by
 * resource id under the given root, checks and casts it to the field's type, and stores it on the
 * fragment. For each clickable view it also keeps the view in a private field here and installs a
 * DebouncingOnClickListener that calls one fragment method. unbind reverses all of this after
 * construction and may run only once: it nulls every fragment field the constructor set, detaches
 * every listener and drops the views kept here, and a second call throws.
 */
package ru.drasazo.ordermachine.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.drasazo.ordermachine.R;

/**
 * Meets the Unbinder contract through unbind; between construction and unbind it holds the
 * fragment and the ten clickable views.
 */
public class OrderDetailFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null; that null is how a repeated
   * unbind is detected.
   */
  private OrderDetailFragment target;

  /**
   * Kept apart from target.tvClientAddress because unbind nulls the fragment's field first and
   * still needs this reference to detach the listener.
   */
  private View clientAddressView;

  /**
   * Like clientAddressView, each field from here to backView keeps a clickable view so its
   * listener can be removed after the fragment's own field is gone.
   */
  private View acceptPaymentView;

  private View clientSignView;

  private View nextActionView;

  private View acceptNearRestaurantView;

  private View undoView;

  private View disposeView;

  private View placeOutsourceView;

  private View cancelOutsourceView;

  /**
   * The back arrow has no matching fragment field, so this is the only reference to it and the
   * only way unbind can reach its listener.
   */
  private View backView;

  /**
   * source is the root whose subtree is searched for each id. Each required lookup fails with an
   * exception whose message carries the quoted description if an id is missing or the view has the
   * wrong class. Assignments run in order, so on such a failure the fragment keeps the fields set
   * before the failing lookup.
   */
  public OrderDetailFragment_ViewBinding(final OrderDetailFragment target, View source) {
    this.target = target;

    // Scratch variable for views that get both a field and a listener: each one is looked up once
    // here, then cast for the field and reused for the click wiring.
    View view;
    // findRequiredViewAsType does the lookup and the class check in one call; this is the pattern
    // for every view that needs no click handling.
    target.tvPickUpTime = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_pick_up_time, "field 'tvPickUpTime'", TextView.class);
    target.tvDeliveryTime = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_delivery_time, "field 'tvDeliveryTime'", TextView.class);
    target.tvRestaurantName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_name, "field 'tvRestaurantName'", TextView.class);
    target.tvRestaurantAddress = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_address, "field 'tvRestaurantAddress'", TextView.class);
    target.tvRestaurantPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_restaurant_phone, "field 'tvRestaurantPhone'", TextView.class);
    target.ivClientIcon = Utils.findRequiredViewAsType(source, R.id.iv_order_detail_client, "field 'ivClientIcon'", ImageView.class);
    target.rlClientInfo = Utils.findRequiredViewAsType(source, R.id.rl_order_detail_client_info, "field 'rlClientInfo'", RelativeLayout.class);
    target.ivCourierIcon = Utils.findRequiredViewAsType(source, R.id.iv_order_detail_courier, "field 'ivCourierIcon'", ImageView.class);
    target.tvClientName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_client_name, "field 'tvClientName'", TextView.class);
    // The description names both the field and the method, so a missing id reports both bindings
    // that depend on it.
    view = Utils.findRequiredView(source, R.id.tv_order_detail_client_address, "field 'tvClientAddress' and method 'onAddressClicked'");
    // The id and a field-only description are passed again so that a failed cast reports the
    // field; the lookup itself already succeeded.
    target.tvClientAddress = Utils.castView(view, R.id.tv_order_detail_client_address, "field 'tvClientAddress'", TextView.class);
    clientAddressView = view;
    // Butterknife's debouncing listener drops a click that arrives while an earlier click is still
    // pending on the main thread, so a fast double tap calls the handler once; doClick is where
    // the forwarded call goes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // target here is the final constructor parameter, not this.target, so the call still
        // reaches the fragment after this.target is cleared; unbind removes the listener to stop
        // that.
        target.onAddressClicked();
      }
    });
    target.tvClientPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_client_phone, "field 'tvClientPhone'", TextView.class);
    target.tvCourierPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_courier_phone, "field 'tvCourierPhone'", TextView.class);
    target.tvCourierName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_courier_name, "field 'tvCourierName'", TextView.class);
    target.ownCourierSection = Utils.findRequiredViewAsType(source, R.id.own_courier, "field 'ownCourierSection'", RelativeLayout.class);
    target.externalCourierSection = Utils.findRequiredViewAsType(source, R.id.external_courier, "field 'externalCourierSection'", RelativeLayout.class);
    target.tvNoCourier = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_no_courier, "field 'tvNoCourier'", TextView.class);
    target.tvExternalCourierProvider = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_status_label, "field 'tvExternalCourierProvider'", TextView.class);
    target.tvExternalCourierStatus = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_status, "field 'tvExternalCourierStatus'", TextView.class);
    target.tvExternalCourierName = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_name, "field 'tvExternalCourierName'", TextView.class);
    target.tvExternalCourierPhone = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_external_courier_phone, "field 'tvExternalCourierPhone'", TextView.class);
    target.externalOrderMessages = Utils.findRequiredViewAsType(source, R.id.external_order_messages, "field 'externalOrderMessages'", CardView.class);
    // Typed only as View, so findRequiredView is used with no cast; marginBottom below follows the
    // same pattern.
    target.messagesDivider = Utils.findRequiredView(source, R.id.order_external_messages_divider, "field 'messagesDivider'");
    target.layoutMessagesContent = Utils.findRequiredViewAsType(source, R.id.layout_order_messages_content, "field 'layoutMessagesContent'", LinearLayout.class);
    target.tvPaymentSource = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_source, "field 'tvPaymentSource'", TextView.class);
    target.tvPaymentStatusTitle = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_status1, "field 'tvPaymentStatusTitle'", TextView.class);
    target.tvPaymentStatus = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_status, "field 'tvPaymentStatus'", TextView.class);
    target.tvTotalSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_total_sum, "field 'tvTotalSum'", TextView.class);
    target.tvDeliveryPrice = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_delivery_price, "field 'tvDeliveryPrice'", TextView.class);
    target.tvFinalSum = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_final_sum, "field 'tvFinalSum'", TextView.class);
    target.tvUsedBonusesLabel = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_used_bonuses1, "field 'tvUsedBonusesLabel'", TextView.class);
    target.tvUsedBonuses = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_used_bonuses, "field 'tvUsedBonuses'", TextView.class);
    target.tvChange = Utils.findRequiredViewAsType(source, R.id.tv_order_detail_payment_change, "field 'tvChange'", TextView.class);
    target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_detail_toolbar_order_number, "field 'tvNumber'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_detail_toolbar_order_status, "field 'tvStatus'", TextView.class);
    target.layoutChange = Utils.findRequiredViewAsType(source, R.id.layout_order_detail_payment_change, "field 'layoutChange'", RelativeLayout.class);
    target.layoutItemsContent = Utils.findRequiredViewAsType(source, R.id.layout_order_detail_items_content, "field 'layoutItemsContent'", LinearLayout.class);
    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.order_detail_map_container, "field 'mapContainer'", FrameLayout.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.order_detail_refresh, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.pbOrderDetailButton = Utils.findRequiredViewAsType(source, R.id.progress_bar_order_detail_btn, "field 'pbOrderDetailButton'", ProgressBar.class);
    target.pbItems = Utils.findRequiredViewAsType(source, R.id.pb_order_detail_item_list, "field 'pbItems'", ProgressBar.class);
    target.layoutBonuses = Utils.findRequiredViewAsType(source, R.id.layout_order_bonuses, "field 'layoutBonuses'", LinearLayout.class);
    target.layoutBonusesContent = Utils.findRequiredViewAsType(source, R.id.layout_order_detail_bonuses_content, "field 'layoutBonusesContent'", LinearLayout.class);
    // The id names a scroll view, and the field receives it as a ScrollView; any other class at
    // this id fails the cast check.
    target.layoutContent = Utils.findRequiredViewAsType(source, R.id.order_detail_scrollview, "field 'layoutContent'", ScrollView.class);
    target.marginBottom = Utils.findRequiredView(source, R.id.view_order_detail_margin, "field 'marginBottom'");
    // Requested as a ViewGroup, so any layout container at this id passes the type check.
    target.layoutAddressComment = Utils.findRequiredViewAsType(source, R.id.layout_address_comment, "field 'layoutAddressComment'", ViewGroup.class);
    target.tvAddressComment = Utils.findRequiredViewAsType(source, R.id.tv_address_comment, "field 'tvAddressComment'", TextView.class);
    target.tvOrderComment = Utils.findRequiredViewAsType(source, R.id.tv_order_comment, "field 'tvOrderComment'", TextView.class);
    target.tvCantSetAsDelivery = Utils.findRequiredViewAsType(source, R.id.tv_cant_set_as_delivered, "field 'tvCantSetAsDelivery'", TextView.class);
    target.cancelReason = Utils.findRequiredViewAsType(source, R.id.tv_cancel_reason, "field 'cancelReason'", TextView.class);
    target.cancelComment = Utils.findRequiredViewAsType(source, R.id.tv_cancel_comment, "field 'cancelComment'", TextView.class);
    target.tvOrderSourceName = Utils.findRequiredViewAsType(source, R.id.tv_order_source_name, "field 'tvOrderSourceName'", TextView.class);
    // Each of the eight buttons from here on follows the client address pattern: one lookup, a
    // cast to Button for the fragment field, the raw view kept here, then a listener that calls
    // one fragment method.
    view = Utils.findRequiredView(source, R.id.btnAcceptPayment, "field 'btnAcceptPayment' and method 'onAcceptPaymentClicked'");
    target.btnAcceptPayment = Utils.castView(view, R.id.btnAcceptPayment, "field 'btnAcceptPayment'", Button.class);
    acceptPaymentView = view;
    // Each button gets its own listener instance, but the debounce state in Butterknife's listener
    // is shared, so a click on one button can cause a near-simultaneous click on another to be
    // dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAcceptPaymentClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClientSign, "field 'btnClientSign' and method 'onSignClick'");
    target.btnClientSign = Utils.castView(view, R.id.btnClientSign, "field 'btnClientSign'", Button.class);
    clientSignView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSignClick();
      }
    });
    // btnNextAction forwards to onActionButtonClicked; the method name does not follow the
    // button's name, so search for it by this call.
    view = Utils.findRequiredView(source, R.id.btnNextAction, "field 'btnNextAction' and method 'onActionButtonClicked'");
    target.btnNextAction = Utils.castView(view, R.id.btnNextAction, "field 'btnNextAction'", Button.class);
    nextActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onActionButtonClicked();
      }
    });
    // btnAcceptNearRestaurant forwards to onArrivedButtonClicked, another pair whose names differ.
    view = Utils.findRequiredView(source, R.id.btnAcceptNearRestaurant, "field 'btnAcceptNearRestaurant' and method 'onArrivedButtonClicked'");
    target.btnAcceptNearRestaurant = Utils.castView(view, R.id.btnAcceptNearRestaurant, "field 'btnAcceptNearRestaurant'", Button.class);
    acceptNearRestaurantView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onArrivedButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUndo, "field 'btnUndo' and method 'onUndoButtonClicked'");
    target.btnUndo = Utils.castView(view, R.id.btnUndo, "field 'btnUndo'", Button.class);
    undoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUndoButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDispose, "field 'btnDispose' and method 'onDisposeButtonClicked'");
    target.btnDispose = Utils.castView(view, R.id.btnDispose, "field 'btnDispose'", Button.class);
    disposeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDisposeButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPlaceOutsource, "field 'btnPlaceOutsource' and method 'onPlaceOutsourceButtonClicked'");
    target.btnPlaceOutsource = Utils.castView(view, R.id.btnPlaceOutsource, "field 'btnPlaceOutsource'", Button.class);
    placeOutsourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPlaceOutsourceButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancelOutsource, "field 'btnCancelOutsource' and method 'onCancelOutsourceButtonClicked'");
    target.btnCancelOutsource = Utils.castView(view, R.id.btnCancelOutsource, "field 'btnCancelOutsource'", Button.class);
    cancelOutsourceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCancelOutsourceButtonClicked();
      }
    });
    // Method-only binding: the view is never cast, so the back arrow may be any View subclass, and
    // no fragment field receives it.
    view = Utils.findRequiredView(source, R.id.iv_detail_toolbar_back, "method 'finishFragment'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.finishFragment();
      }
    });
  }

  /**
   * Must follow the constructor and may be called once; it leaves the fragment with null view
   * fields and no listeners bound by this class.
   */
  @Override
  public void unbind() {
    // Local copy so the fields can still be cleared through it after this.target is set to null.
    OrderDetailFragment target = this.target;
    // A second call finds this.target already null and throws instead of clearing the bindings
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field work, so the binding counts as released even if a later step
    // throws.
    this.target = null;

    // Nulls each fragment field in the order the constructor assigned them; fragment code that
    // reads any of them after this sees null, so it must check or run only while bound.
    target.tvPickUpTime = null;
    target.tvDeliveryTime = null;
    target.tvRestaurantName = null;
    target.tvRestaurantAddress = null;
    target.tvRestaurantPhone = null;
    target.ivClientIcon = null;
    target.rlClientInfo = null;
    target.ivCourierIcon = null;
    target.tvClientName = null;
    target.tvClientAddress = null;
    target.tvClientPhone = null;
    target.tvCourierPhone = null;
    target.tvCourierName = null;
    target.ownCourierSection = null;
    target.externalCourierSection = null;
    target.tvNoCourier = null;
    target.tvExternalCourierProvider = null;
    target.tvExternalCourierStatus = null;
    target.tvExternalCourierName = null;
    target.tvExternalCourierPhone = null;
    target.externalOrderMessages = null;
    target.messagesDivider = null;
    target.layoutMessagesContent = null;
    target.tvPaymentSource = null;
    target.tvPaymentStatusTitle = null;
    target.tvPaymentStatus = null;
    target.tvTotalSum = null;
    target.tvDeliveryPrice = null;
    target.tvFinalSum = null;
    target.tvUsedBonusesLabel = null;
    target.tvUsedBonuses = null;
    target.tvChange = null;
    target.tvNumber = null;
    target.tvStatus = null;
    target.layoutChange = null;
    target.layoutItemsContent = null;
    target.mapContainer = null;
    target.mSwipeRefreshLayout = null;
    target.pbOrderDetailButton = null;
    target.pbItems = null;
    target.layoutBonuses = null;
    target.layoutBonusesContent = null;
    target.layoutContent = null;
    target.marginBottom = null;
    target.layoutAddressComment = null;
    target.tvAddressComment = null;
    target.tvOrderComment = null;
    target.tvCantSetAsDelivery = null;
    target.cancelReason = null;
    target.cancelComment = null;
    target.tvOrderSourceName = null;
    // The button fields are nulled here too, but their listeners stay attached until the steps
    // below, which use the views kept in this class.
    target.btnAcceptPayment = null;
    target.btnClientSign = null;
    target.btnNextAction = null;
    target.btnAcceptNearRestaurant = null;
    target.btnUndo = null;
    target.btnDispose = null;
    target.btnPlaceOutsource = null;
    target.btnCancelOutsource = null;

    // Removing each listener keeps a late click from calling a handler on a fragment whose view
    // fields are now null; each kept field is then dropped.
    clientAddressView.setOnClickListener(null);
    clientAddressView = null;
    acceptPaymentView.setOnClickListener(null);
    acceptPaymentView = null;
    clientSignView.setOnClickListener(null);
    clientSignView = null;
    nextActionView.setOnClickListener(null);
    nextActionView = null;
    acceptNearRestaurantView.setOnClickListener(null);
    acceptNearRestaurantView = null;
    undoView.setOnClickListener(null);
    undoView = null;
    disposeView.setOnClickListener(null);
    disposeView = null;
    placeOutsourceView.setOnClickListener(null);
    placeOutsourceView = null;
    cancelOutsourceView.setOnClickListener(null);
    cancelOutsourceView = null;
    // The back arrow is handled last, the same way, which completes the release of all ten click
    // bindings.
    backView.setOnClickListener(null);
    backView = null;
  }
}
