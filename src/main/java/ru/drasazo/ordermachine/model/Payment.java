/*
 * Holds a payment id and a success flag, which read 0 and false until assigned.
 */
package ru.drasazo.ordermachine.model;

public class Payment {
    private long id;
    private boolean paymentSuccess;

    public long getId() {
        return id;
    }

    public boolean isSuccess() {
        return paymentSuccess;
    }
}
