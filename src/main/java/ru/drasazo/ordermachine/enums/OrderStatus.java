/*
 * Order lifecycle states read by UserManager.nextAction, which treats complete and undo as final
 * and draft and pending as awaiting confirmation. orderStatusToString gives each state a localized
 * label.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

public enum OrderStatus {
    draft,
    pending,
    confirm,
    preparing,
    prepared,
    delivery,
    complete,
    undo;

    /**
     * Every constant has a case, so the empty string is returned only for a constant added without
     * one.
     */
    public static String orderStatusToString(Context context, OrderStatus status) {
        switch (status) {
            case draft:
                return context.getString(R.string.order_status_draft);
            case pending:
                return context.getString(R.string.order_status_pending);
            case confirm:
                return context.getString(R.string.order_status_confirm);
            case preparing:
                return context.getString(R.string.order_status_preparing);
            case prepared:
                return context.getString(R.string.order_status_prepared);
            case delivery:
                return context.getString(R.string.order_status_delivery);
            case complete:
                return context.getString(R.string.order_status_complete);
            case undo:
                return context.getString(R.string.order_status_undo);
            default:
                return "";
        }
    }
}
