/*
 * Names the steps an order can go through, with helpers that map each step to its display label
 * and to its button colour resource. next() walks the declaration order, so the order of the
 * constants is part of how the enum behaves.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.drasazo.ordermachine.R;

public enum Action {
    CONFIRM,
    ACCEPT_AS_RESTAURANT,
    ASSIGN_COURIER,
    PLACE_OUTSOURCE,
    CANCEL_OUTSOURCE,
    ACCEPT_AS_COURIER,
    PREPARING,
    PREPARED,
    DELIVERY,
    COMPLETE,
    UNDO,
    /**
     * The last constant overrides next() to return null, because values() has no element after it.
     */
    DISPOSE {
        @Override
        public Action next() {
            return null;
        }
    };

    /**
     * Returns the constant declared right after this one. For example, CONFIRM.next() is
     * ACCEPT_AS_RESTAURANT and UNDO.next() is DISPOSE. Adding or reordering constants changes
     * these results.
     */
    public Action next() {
        int index = ordinal();
        return Action.values()[index + 1];
    }

    /**
     * Maps each action to a localized label. Every constant has a case, so the empty-string
     * default is reached only by a constant added without one.
     */
    public static String actionToString(Context context, Action action) {
        switch (action) {
            case CONFIRM:
                return context.getString(R.string.action_confirm);
            case PREPARING:
                return context.getString(R.string.action_preparing);
            case PREPARED:
                return context.getString(R.string.action_prepared);
            case DELIVERY:
                return context.getString(R.string.action_delivery);
            case COMPLETE:
                return context.getString(R.string.action_complete);
            case UNDO:
                return context.getString(R.string.action_undo);
            case DISPOSE:
                return context.getString(R.string.action_dispose);
            case ASSIGN_COURIER:
                return context.getString(R.string.action_assign_courier);
            case ACCEPT_AS_COURIER:
                return context.getString(R.string.action_accept_as_courier);
            case ACCEPT_AS_RESTAURANT:
                return context.getString(R.string.action_accept_as_restaurant);
            case PLACE_OUTSOURCE:
                return context.getString(R.string.action_place_outsource);
            case CANCEL_OUTSOURCE:
                return context.getString(R.string.action_cancel_outsource);
            default:
                return "";
        }
    }

    /**
     * Gives the same label as the two-argument form for every role.
     */
    public static String actionToString(Context context, Action action, UserType userType) {
        return actionToString(context, action);
    }

    /**
     * Loads the colour resource as a Drawable, which the resources system returns as a solid
     * colour drawable. The null default is reached only by a constant that has no case here.
     */
    public static Drawable getActionColor(Context context, Action action) {
        switch (action) {
            case CONFIRM:
                return context.getResources().getDrawable(R.color.action_confirm);
            case ACCEPT_AS_COURIER:
                return context.getResources().getDrawable(R.color.action_accept_as_courier);
            case ACCEPT_AS_RESTAURANT:
                return context.getResources().getDrawable(R.color.action_accept_as_restaurant);
            case ASSIGN_COURIER:
                return context.getResources().getDrawable(R.color.action_assign_courier);
            case PLACE_OUTSOURCE:
                return context.getResources().getDrawable(R.color.action_place_outsource);
            case CANCEL_OUTSOURCE:
                return context.getResources().getDrawable(R.color.action_cancel_outsource);
            case COMPLETE:
                return context.getResources().getDrawable(R.color.action_complete);
            case DELIVERY:
                return context.getResources().getDrawable(R.color.action_delivery);
            case DISPOSE:
                return context.getResources().getDrawable(R.color.action_dispose);
            case PREPARED:
                return context.getResources().getDrawable(R.color.action_prepared);
            case PREPARING:
                return context.getResources().getDrawable(R.color.action_preparing);
            case UNDO:
                return context.getResources().getDrawable(R.color.action_undo);
            default:
                return null;
        }
    }
}
