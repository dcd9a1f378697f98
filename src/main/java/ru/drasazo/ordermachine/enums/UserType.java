/*
 * User roles that key UserManager's permission table, plus courier_restaurant_arriving, which
 * UserManager uses as a message category rather than as a role.
 */
package ru.drasazo.ordermachine.enums;

import android.content.Context;

import ru.drasazo.ordermachine.R;

public enum UserType {
    admin,
    regional_admin,
    manager,
    logist,
    manager_logist,
    courier_restaurant_arriving,
    courier;

    /**
     * courier_restaurant_arriving has no case and falls to the undefined label.
     */
    public static String userTypeToString(Context context, UserType userType) {
        switch(userType) {
            case admin:
                return context.getString(R.string.user_type_admin);
            case regional_admin:
                return context.getString(R.string.user_type_regional_admin);
            case manager:
                return context.getString(R.string.user_type_manager);
            case logist:
                return context.getString(R.string.user_type_logist);
            case manager_logist:
                return context.getString(R.string.user_type_manager_logist);
            case courier:
                return context.getString(R.string.user_type_courier);
            default:
                return context.getString(R.string.user_type_undefined);
        }
    }
}
