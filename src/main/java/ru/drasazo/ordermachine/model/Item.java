/*
 * Read-only holder of one order position; buddyId ties it to the Buddy whose items list it belongs
 * in.
 */
package ru.drasazo.ordermachine.model;

/**
 * One position of an order, as listed by the buddies call.
 */
public class Item {
    private Long buddyId;
    private String name;
    private String configText;
    private String comment;
    /**
     * A primitive int, so an absent amount reads as 0, unlike the nullable boxed price.
     */
    private int amount;
    private Double itemPrice;

    public Long getBuddyId() {
        return buddyId;
    }

    public String getName() {
        return name;
    }

    public String getConfigText() {
        return configText;
    }

    public String getComment() {
        return comment;
    }

    public int getAmount() {
        return amount;
    }

    public Double getItemPrice() {
        return itemPrice;
    }
}
