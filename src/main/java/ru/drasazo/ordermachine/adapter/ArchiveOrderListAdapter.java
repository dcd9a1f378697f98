/*
 * Flattens titled sections of orders into one RecyclerView list. Each non-empty section adds a
 * null placeholder row followed by its orders, and mHeader maps that placeholder's position to the
 * section title. getItemViewType uses that map to choose header or order rows, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills order rows from mData and header rows
 * from mHeader. Tapping an order row passes its id to the list fragment callbacks.
 */
package ru.drasazo.ordermachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.adapter.viewholder.BottomHeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.HeaderViewHolder;
import ru.drasazo.ordermachine.adapter.viewholder.OrderViewHolder;
import ru.drasazo.ordermachine.enums.OrderStatus;
import ru.drasazo.ordermachine.enums.PaymentSource;
import ru.drasazo.ordermachine.fragment.OrderListFragment;
import ru.drasazo.ordermachine.model.Order;
import ru.drasazo.ordermachine.util.LocaleCurrency;

public class ArchiveOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ORDER = 1;
    public static final int TYPE_BOTTOM_HEADER = 2;

    /**
     * Maps positions in mData to section titles; every key is the position of a null placeholder,
     * so it must be cleared together with mData.
     */
    private Hashtable<Integer, CharSequence> mHeader;
    private ArrayList<Order> mData;
    private OrderListFragment.OrderListFragmentCallbacks mCallbacks;
    private Context mContext;

    public ArchiveOrderListAdapter(Context context, OrderListFragment.OrderListFragmentCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mData = new ArrayList<>();
        mHeader = new Hashtable<>();
    }

    /**
     * Example: adding "Today" with 3 orders to an empty adapter puts the title key at 0, a null at
     * 0 and orders at 1 to 3; a following section with 2 orders gets its header at 4 and orders at
     * 5 and 6. An empty list adds nothing, so no header appears without orders.
     */
    public void addSection(CharSequence header, List<Order> data) {
        if (data.size() == 0) {
            return;
        }
        mHeader.put(mData.size(), header);
        mData.add(null);
        mData.addAll(data);

        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        mHeader.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            // Never null here, because null placeholder positions are header positions and get
            // header holders.
            Order order = mData.get(position);

            // OrderNumber
            orderHolder.tvOrderNumber.setText(String.format("#%s", order.getNumber()));
            // Client name
            orderHolder.tvOrderClientName.setText(order.getContactName());
            // Restaurant name
            if (order.getRestaurant() != null) {
                orderHolder.tvOrderRestaurantName.setText(order.getRestaurant().getName());
            } else {
                orderHolder.tvOrderRestaurantName.setText("");
            }
            // Address
            orderHolder.tvOrderAddress.setText(order.getAddressText());
            // Delivery time
            orderHolder.tvOrderDeliveryTime.setText(order.getDeliveryAtString());
            // Order final sum
            orderHolder.tvOrderFinalSum.setText(String.format("%.2f %s", order.getFinalSum(), LocaleCurrency.getCurrencySymbol(order.getCurrency().getCode())));
            // Payment
            if (order.getPaymentSource().equals(PaymentSource.card)) {
                // Whether the order is paid chooses both the label and its color. This row is shown
                // only for card payments.
                boolean isPaid = order.getPaymentSuccess();
                String textPayment = MyApp.get().getResources().getString(isPaid ? R.string.order_paid : R.string.order_not_paid);
                orderHolder.tvOrderPayment.setText(textPayment);

                Context app = MyApp.get().getApplicationContext();
                int colorPayment = isPaid ? ContextCompat.getColor(app, R.color.payment_success) : ContextCompat.getColor(app, R.color.payment_not_success);
                orderHolder.tvOrderPayment.setTextColor(colorPayment);
                orderHolder.tvOrderPayment.setVisibility(View.VISIBLE);
            } else {
                // Visibility is set on both branches because holders are recycled and could still
                // carry the state of an earlier card order.
                orderHolder.tvOrderPayment.setVisibility(View.GONE);
            }
            // Status
            orderHolder.tvOrderStatus.setText(OrderStatus.orderStatusToString(MyApp.get(), order.getStatus()));
            // ASAP/Delayed icon
            if (order.getDeliveryAsap()) {
                // Exactly one of the two icons is left visible on each bind, which also resets
                // recycled rows.
                orderHolder.tvOrderAsapIcon.setVisibility(View.VISIBLE);
                orderHolder.tvOrderDelayedIcon.setVisibility(View.GONE);
            } else {
                orderHolder.tvOrderAsapIcon.setVisibility(View.GONE);
                orderHolder.tvOrderDelayedIcon.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof HeaderViewHolder) {
            CharSequence title = mHeader.get(position);
            ((HeaderViewHolder) holder).tvTitle.setText(title);
        } else if (holder instanceof BottomHeaderViewHolder) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position listed in mHeader is a header and every other position is an order.
        return (!mHeader.containsKey(position)) ? TYPE_ORDER : TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_header, parent, false);
                return new HeaderViewHolder(view);
            }
            case TYPE_ORDER: {
                View orderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
                // The position is looked up in mData when the row is clicked, so the reported id
                // follows the current data rather than the data at creation time.
                return new OrderViewHolder(orderView, position -> {
                    mCallbacks.onOrderSelected(mData.get(position).getId());
                });
            }
            case TYPE_BOTTOM_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_header, parent, false);
                return new BottomHeaderViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // The count includes the header placeholders, so it is the number of orders plus one per
        // added section.
        return mData == null ? 0 : mData.size();
    }
}
