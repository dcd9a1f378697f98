/*
 * Shows one order line as a card: name, configuration text, optional comment, quantity and price
 * with a currency symbol. The fields are bound by ButterKnife after inflation, and setItem fills
 * them all on every call, so a recycled card never keeps an old item's text.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Item;
import ru.drasazo.ordermachine.util.LocaleCurrency;

public class OrderItemView extends CardView {
    @BindView(R.id.tv_order_detail_list_item_name)
    TextView tvName;
    @BindView(R.id.tv_order_detail_list_item_config)
    TextView tvConfig;
    @BindView(R.id.tv_order_detail_list_item_comment)
    TextView tvComment;
    @BindView(R.id.tv_order_detail_list_item_amount)
    TextView tvAmount;
    @BindView(R.id.tv_order_detail_list_item_sum)
    TextView tvSum;

    public OrderItemView(Context context) {
        super(context);
    }

    public OrderItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so binding happens here and setItem is
        // usable only afterwards.
        ButterKnife.bind(this);
    }

    public void setItem(Item item, String currencyName) {
        tvName.setText(item.getName());
        tvConfig.setText(item.getConfigText());
        tvComment.setText(item.getComment());
        // The null check comes first so isEmpty is never called on null; a missing or empty
        // comment hides the row entirely rather than leaving a blank line.
        tvComment.setVisibility(item.getComment() == null || item.getComment().isEmpty() ? View.GONE : View.VISIBLE);
        // The amount is prefixed with "x", so 3 becomes "x3"; the %d conversion needs an integral
        // value.
        tvAmount.setText(String.format("x%d", item.getAmount()));
        // Unlike the bonus card, the price is shown as given, with no sign removal or zero check,
        // so 120.5 becomes "120.5" plus the symbol.
        tvSum.setText(String.format("%s %s", item.getItemPrice(), LocaleCurrency.getCurrencySymbol(currencyName)));
    }

}
