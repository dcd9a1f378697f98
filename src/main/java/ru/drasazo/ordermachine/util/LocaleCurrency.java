/*
 * Returns java.util.Currency's default-locale symbol for a currency code.
 */
package ru.drasazo.ordermachine.util;

import java.util.Currency;

public class LocaleCurrency {

    public static String getCurrencySymbol(String currencyCodeString) {
        Currency currency = Currency.getInstance(currencyCodeString);
        return currency.getSymbol();
    }

}
