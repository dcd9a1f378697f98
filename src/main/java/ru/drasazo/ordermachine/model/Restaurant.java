/*
 * Read-only restaurant record. Name, address and phone go through ValueUtils.returnValue with ""
 * as the fallback.
 */
package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.util.ValueUtils;

/**
 * Coordinates are returned as stored and may be null.
 */
public class Restaurant {
    /**
     * The id has no fallback and is a boxed Long, so it may be null.
     */
    private Long id;
    private String name;
    private String address;
    private String phone;
    private Double latitude;
    private Double longitude;

    public Long getId() {
        return id;
    }

    public String getName() {
        return ValueUtils.returnValue(name, "");
    }

    public String getAddress() {
        return ValueUtils.returnValue(address, "");
    }

    public String getPhone() {
        return ValueUtils.returnValue(phone, "");
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
