package ru.drasazo.ordermachine.model;

import java.util.List;

/**
 * A group of an order's items; ApiDeserializer.buddiesFromJson fills the items by buddy id.
 */
public class Buddy {
    private Long id;
    private List<Item> items;

    public Long getId() {
        return id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
