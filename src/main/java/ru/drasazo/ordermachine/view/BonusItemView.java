/*
 * Shows one bonus as a card with its name and, only when the amount is non-zero, its absolute
 * value followed by a currency symbol. The two text fields are filled by ButterKnife once the
 * card's layout has been inflated, so setBonus must be called only after that.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Bonus;
import ru.drasazo.ordermachine.util.LocaleCurrency;

public class BonusItemView extends CardView {
    @BindView(R.id.tv_order_detail_list_bonus_name)
    TextView tvName;
    @BindView(R.id.tv_order_detail_list_bonus_sum)
    TextView tvSum;

    public BonusItemView(Context context) {
        super(context);
    }

    public BonusItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BonusItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits until inflation has finished because the child views do not exist earlier,
        // and calling setBonus before this point would find both fields still null.
        ButterKnife.bind(this);
    }

    public void setBonus(Bonus bonus, String currencySymbol) {
        tvName.setText(bonus.getName());
        // The sign is dropped, so a sum of -50 is shown as "50.0" followed by the symbol, the same
        // as +50.
        double calculatedSum = Math.abs(bonus.getCalculatedSum().doubleValue());

        // For a zero sum the text is never set, so tvSum keeps whatever text it already had, such
        // as the layout's default or the value from an earlier call on the same view.
        if (calculatedSum > 0.0) {
            tvSum.setText(String.format("%s %s", calculatedSum, LocaleCurrency.getCurrencySymbol(currencySymbol)));
        }
    }
}
