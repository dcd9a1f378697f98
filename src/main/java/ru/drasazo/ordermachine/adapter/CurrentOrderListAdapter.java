/*
 * Backs the current-orders list with two order lists, inbox and accepted, flattened into one row
 * sequence. With no inbox orders the rows are just the accepted orders. With n inbox orders, row 0
 * is a top header, rows 1..n are inbox orders, row n+1 is a bottom header and accepted orders
 * start at row n+2. getItemViewType, getItemCount, onBindViewHolder and the click lambda in
 * onCreateViewHolder all repeat this mapping, so any layout change must be made in each of them.
 * setOrders replaces both lists, while update fetches one order and patches or inserts a single
 * row.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.BottomHeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.HeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.OrderViewHolder;
import ru.drasazo.ordermachine.data.OrderManager;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.network.RequestBuilder;
import ru.drasazo.ordermachine.serialization.ApiDeserializer;
import ru.drasazo.ordermachine.util.LocaleCurrency;

import timber.log.Timber;

public class CurrentOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the two
     * header types only occur while the inbox list is non-empty.
     */
    public static final int TYPE_TOP_HEADER = 0;
    public static final int TYPE_ORDER = 1;
    public static final int TYPE_BOTTOM_HEADER = 2;
    private Context mContext;
    /**
     * Whether this list is empty decides whether the header rows exist at all.
     */
    private List<Order> mInboxOrders;
    private List<Order> mAcceptedOrders;
    private OrderListFragment.OrderListFragmentCallbacks mCallbacks;

    public CurrentOrderListAdapter(Context context, OrderListFragment.OrderListFragmentCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mAcceptedOrders = new ArrayList<>();
        // Both lists are created once here and afterwards only changed in place by setOrders and
        // update.
        mInboxOrders = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            Order item;
            // Maps the row to an order: with n inbox orders, rows 1..n use inbox index position-1
            // and rows from n+2 use accepted index position-n-2; e.g. n=3, row 5 gives accepted
            // index 0.
            int dataSize = mInboxOrders == null ? 0 : mInboxOrders.size();

            // With no inbox orders there are no headers, so the row number is the accepted index
            // itself.
            if (dataSize == 0) {
                item = mAcceptedOrders.get(position);
            } else {
                if (position <= dataSize) {
                    item = mInboxOrders.get(position - 1);
                } else {
                    item = mAcceptedOrders.get(position - dataSize - 2);
                }
            }

            OrderViewHolder currentOrderViewHolder = (OrderViewHolder) holder;
            currentOrderViewHolder.tvOrderNumber.setText(String.format("#%s", item.getNumber()));
            currentOrderViewHolder.tvOrderClientName.setText(item.getContactName());
            if (item.getRestaurant() != null) {
                currentOrderViewHolder.tvOrderRestaurantName.setText(item.getRestaurant().getName());
            } else {
                currentOrderViewHolder.tvOrderRestaurantName.setText("");
            }
            currentOrderViewHolder.tvOrderAddress.setText(item.getAddressText());
            currentOrderViewHolder.tvOrderDeliveryTime.setText(item.getDeliveryAtString());
            // Two decimals in the default locale's format, so a sum of 12.5 shows as 12.50, then
            // the symbol looked up from the order's currency code.
            currentOrderViewHolder.tvOrderFinalSum.setText(String.format("%.2f %s", item.getFinalSum(),
                    LocaleCurrency.getCurrencySymbol(item.getCurrency().getCode())));
            // Only card orders show the payment label.
            if (item.getPaymentSource().equals(PaymentSource.card)) {
                boolean success = item.getPaymentSuccess();
                String text = MyApp.get().getResources().getString(success ? R.string.order_paid : R.string.order_not_paid);
                currentOrderViewHolder.tvOrderPayment.setText(text);
                Context cx = MyApp.get().getApplicationContext();
                int color = success ? ContextCompat.getColor(cx, R.color.payment_success) : ContextCompat.getColor(cx, R.color.payment_not_success);
                currentOrderViewHolder.tvOrderPayment.setTextColor(color);
                // Visibility is set on both branches because holders are recycled and may still
                // carry the label from an earlier card order.
                currentOrderViewHolder.tvOrderPayment.setVisibility(View.VISIBLE);
            } else {
                currentOrderViewHolder.tvOrderPayment.setVisibility(View.GONE);
            }
            currentOrderViewHolder.tvOrderStatus.setText(OrderStatus.orderStatusToString(MyApp.get(), item.getStatus()));
            // Exactly one of the ASAP and delayed icons is shown, set both ways so a recycled row
            // never keeps the old state.
            if (item.getDeliveryAsap()) {
                currentOrderViewHolder.tvOrderAsapIcon.setVisibility(View.VISIBLE);
                currentOrderViewHolder.tvOrderDelayedIcon.setVisibility(View.GONE);
            } else {
                currentOrderViewHolder.tvOrderAsapIcon.setVisibility(View.GONE);
                currentOrderViewHolder.tvOrderDelayedIcon.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder topHeaderViewHolder = (HeaderViewHolder) holder;
            topHeaderViewHolder.tvTitle.setText(MyApp.get().getResources().getString(R.string.title_current_orders));
        } else if (holder instanceof BottomHeaderViewHolder) {
            // the bottom header has nothing to bind
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 inbox orders: row 0 top header, rows 1-3 orders, row 4 bottom header,
        // rows 5 onward orders.
        int dataSize = mInboxOrders == null ? 0 : mInboxOrders.size();
        if (dataSize == 0) return TYPE_ORDER;
        if (position == 0) return TYPE_TOP_HEADER;
        if (position == dataSize + 1) return TYPE_BOTTOM_HEADER;
        return TYPE_ORDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ORDER:
                // The click lambda converts the tapped row back to an order id with the same
                // mapping as onBindViewHolder, using the lists as they are at click time.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
                return new OrderViewHolder(v, position -> {
                    int dataSize = mInboxOrders == null ? 0 : mInboxOrders.size();
                    Long id;
                    if (dataSize == 0) {
                        id = mAcceptedOrders.get(position).getId();
                    } else {
                        if (position <= dataSize) {
                            id = mInboxOrders.get(position - 1).getId();
                        } else {
                            id = mAcceptedOrders.get(position - dataSize - 2).getId();
                        }
                    }
                    mCallbacks.onOrderSelected(id);
                });
            case TYPE_TOP_HEADER:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_header, parent, false);
                return new HeaderViewHolder(v1);
            case TYPE_BOTTOM_HEADER:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_header, parent, false);
                return new BottomHeaderViewHolder(v2);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Two header rows are counted only when inbox orders exist; e.g. 3 inbox and 2 accepted
        // give 7 rows, while 0 inbox and 2 accepted give 2.
        int acceptedCount = mAcceptedOrders == null ? 0 : mAcceptedOrders.size();
        int inboxCount = mInboxOrders == null ? 0 : mInboxOrders.size();
        if (inboxCount == 0) return acceptedCount;
        return acceptedCount + inboxCount + 2;
    }

    /**
     * Copies the elements into the adapter's own lists, so the caller's lists are not kept, then
     * redraws every row.
     */
    public void setOrders(List<Order> inboxOrders, List<Order> acceptedOrders) {
        mInboxOrders.clear();
        mAcceptedOrders.clear();
        mInboxOrders.addAll(inboxOrders);
        mAcceptedOrders.addAll(acceptedOrders);
        notifyDataSetChanged();
    }

    /**
     * Fetches the order and stores the parsed result in OrderManager. An order already in the
     * inbox or accepted list is replaced in place with OrderManager's copy and only its row is
     * refreshed; an order in neither list is appended to the inbox. A failed request leaves the
     * adapter unchanged.
     */
    public void update(long orderId) {
        RequestBuilder.buildGetOrderTask(mContext, orderId,
                response -> {
                    JsonElement jsonOrder = new JsonParser().parse(response.toString());
                    OrderManager.get().updateOrder(orderId, ApiDeserializer.orderFromJson(jsonOrder));

                    for (Order item : mInboxOrders) {
                        if (item.getId() == orderId) {
                            Order orderReloaded = OrderManager.get().getOrderById(orderId);
                            int position = mInboxOrders.indexOf(item);
                            if (position >= 0) {
                                mInboxOrders.set(position, orderReloaded);
                                // Inbox index i sits at row i+1 because of the top header.
                                notifyItemChanged(position + 1);
                            }
                            return;
                        }
                    }

                    for (Order item : mAcceptedOrders) {
                        if (item.getId() == orderId) {
                            Order orderReloaded = OrderManager.get().getOrderById(orderId);
                            // Holds the accepted index plus the inbox count, and the header offset
                            // of 2 is added at notify time; e.g. accepted index 1 with 3 inbox
                            // orders is row 6.
                            int position = mAcceptedOrders.indexOf(item) + mInboxOrders.size();
                            if (position >= mInboxOrders.size()) {
                                mAcceptedOrders.set(position - mInboxOrders.size(), orderReloaded);
                                // without inbox orders the list has no headers
                                notifyItemChanged(mInboxOrders.isEmpty() ? position : position + 2);
                            }
                            return;
                        }
                    }

                    // An order found in neither list is treated as new and goes to the end of the
                    // inbox.
                    Order orderReloaded = OrderManager.get().getOrderById(orderId);
                    boolean hadInboxOrders = !mInboxOrders.isEmpty();
                    mInboxOrders.add(orderReloaded);
                    if (hadInboxOrders) {
                        // With n inbox orders after the add, the new one is at index n-1, so row
                        // n, just above the bottom header.
                        notifyItemInserted(mInboxOrders.indexOf(orderReloaded) + 1);
                    } else {
                        // the first inbox order also adds both headers
                        notifyDataSetChanged();
                    }
                },
                error -> {
                    Timber.d("refreshOrder error %s", error.networkResponse);
                    error.printStackTrace();
                }
        ).execute();
    }
}
