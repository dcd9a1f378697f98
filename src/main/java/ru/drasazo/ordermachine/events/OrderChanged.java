/*
 * Event value carrying the id of an order that was changed.
 */
package ru.drasazo.ordermachine.events;

public class OrderChanged {
    private long orderId;

    public OrderChanged(long id) {
        orderId = id;
    }

    public long getOrderId() {
        return orderId;
    }
}
