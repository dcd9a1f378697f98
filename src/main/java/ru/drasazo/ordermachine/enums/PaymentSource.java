/*
 * Payment methods, each with a localized label given by toString(Context).
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

public enum PaymentSource {
    cash,
    card,
    courier_card,
    external_service_card_online;

    /**
     * An instance method, unlike the static helpers of the other enums. It overloads rather than
     * overrides Object.toString(), so string concatenation still yields the constant name.
     */
    public String toString(Context context) {
        switch (this) {
            case cash:
                return context.getString(R.string.payment_source_cash);
            case card:
                return context.getString(R.string.payment_source_card);
            case courier_card:
                return context.getString(R.string.payment_source_courier_card);
            case external_service_card_online:
                return context.getString(R.string.payment_source_external_service_card_online);
            default:
                return "";
        }
    }
}
