/*
 * Shows an order message as a card with the hour and minute it was created and its text. The
 * fields are bound after inflation, and setMessage must be called afterwards.
 */
package ru.drasazo.ordermachine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Calendar;
import java.util.Date;

import ru.drasazo.ordermachine.R;
import ru.drasazo.ordermachine.model.Message;

public class OrderMessageView extends CardView {
    @BindView(R.id.tv_order_message_date)
    TextView tvDate;
    @BindView(R.id.tv_order_message_info)
    TextView tvInfo;

    public OrderMessageView(Context context) {
        super(context);
    }

    public OrderMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields are bound here because the child views only exist once inflation has
        // finished.
        ButterKnife.bind(this);
    }

    public void setMessage(Message message) {

        // The creation date must not be null, since Calendar.setTime reads its time value
        // directly.
        Date date = message.getCreatedAt();
        // The calendar uses the device's default time zone, so the shown time is local to the
        // device and the date part is not displayed.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // HOUR_OF_DAY gives the hour on a 0–23 scale; the minute takes two digits, e.g. 10:05.
        tvDate.setText(String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        // The message text replaces the previous content in full, so a reused card shows no
        // leftover text.
        tvInfo.setText(message.getMessage());
    }
}
