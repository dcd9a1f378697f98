/*
 * Lists the states an external delivery can report and turns each into a localized label. The
 * undefined constant, and any constant without its own case, share the undefined label.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

public enum ExternalDeliveryType {
    idle,
    claim_created,
    problem,
    courier_assigned,
    delivering,
    delivered,
    canceled,
    undefined;

    /**
     * undefined has no case of its own and is served by the default branch.
     */
    public static String externalDeliveryTypeToString(Context context, ExternalDeliveryType type) {
        switch(type) {
            case idle: return context.getString(R.string.external_delivery_type_idle);
            case claim_created: return context.getString(R.string.external_delivery_type_claim_created);
            case problem: return context.getString(R.string.external_delivery_type_problem);
            case courier_assigned: return context.getString(R.string.external_delivery_type_courier_assigned);
            case delivering: return context.getString(R.string.external_delivery_type_delivering);
            case delivered: return context.getString(R.string.external_delivery_type_delivered);
            case canceled: return context.getString(R.string.external_delivery_type_canceled);
            default: return context.getString(R.string.external_delivery_type_undefined);
        }
    }
}
