/*
 * Event value carrying the id of an order that was added.
 */
package ru.drasazo.ordermachine.events;

public class OrderAdded {
    private long orderId;

    public OrderAdded(long id) {
        orderId = id;
    }

    public long getOrderId() {
        return orderId;
    }
}
