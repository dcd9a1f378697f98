/*
 * Holds the views of one order row and turns a tap on its content area into a position callback.
 * The constructor finds each view once and registers the holder as the content area's click
 * listener. onClick passes the holder's position to the IOrderViewHolderClicks supplied at
 * creation, and CurrentOrderListAdapter maps that row back to an order id.
 */
package ru.drasazo.ordermachine.adapter.viewholder;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.drasazo.ordermachine.R;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView tvOrderNumber;
    public TextView tvOrderClientName;
    public TextView tvOrderRestaurantName;
    public TextView tvOrderAddress;
    public TextView tvOrderDeliveryTime;
    public TextView tvOrderDelayedIcon;
    public TextView tvOrderAsapIcon;
    public TextView tvOrderStatus;
    public TextView tvOrderPayment;
    public TextView tvOrderFinalSum;
    public RelativeLayout rlOrderContent;
    private IOrderViewHolderClicks mOnClickListener;

    public OrderViewHolder(View v, IOrderViewHolderClicks listener) {
        super(v);
        tvOrderNumber = v.findViewById(R.id.tv_order_number);
        tvOrderClientName = v.findViewById(R.id.tv_order_client_name);
        tvOrderRestaurantName = v.findViewById(R.id.tv_order_restaurant_name);
        tvOrderAddress = v.findViewById(R.id.tv_order_address);
        tvOrderDeliveryTime = v.findViewById(R.id.tv_order_delivery_time);
        tvOrderDelayedIcon = v.findViewById(R.id.tv_order_delayed_icon);
        tvOrderAsapIcon = v.findViewById(R.id.tv_order_asap_icon);
        tvOrderStatus = v.findViewById(R.id.tv_order_status);
        tvOrderPayment = v.findViewById(R.id.tv_order_payment);
        tvOrderFinalSum = v.findViewById(R.id.tv_order_final_sum);
        rlOrderContent = v.findViewById(R.id.order_item_content);
        rlOrderContent.setOnClickListener(this);
        mOnClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the content area has this holder registered as its click listener, and the position
        // is read when the click happens rather than stored at bind time.
        if (v.getId() == R.id.order_item_content) {
            mOnClickListener.onOrderClicked(getPosition());
        }
    }

    /**
     * Receives row positions, header rows included, not list indices; the implementer must remove
     * any header offset itself.
     */
    public interface IOrderViewHolderClicks {
        void onOrderClicked(int position);
    }
}
