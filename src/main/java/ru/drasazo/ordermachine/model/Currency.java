package ru.drasazo.ordermachine.model;

/**
 * The order's currency; code is an ISO 4217 code such as RUB.
 */
public class Currency {
    private String code;

    public String getCode() {
        return code;
    }
}
