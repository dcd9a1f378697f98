/*
 * Null-coalescing helper: returns value, or fallback when value is null.
 */
package ru.drasazo.ordermachine.util;

public class ValueUtils {

    public static <T> T returnValue(T value, T fallback) {
        if (value == null) {
            return fallback;
        } else {
            return value;
        }
    }

}
