/*
 * Mutable pair of a health-check JSON payload and the date string it was taken at; both stay null
 * until their setters fill them.
 */
package ru.drasazo.ordermachine.model;

import org.json.JSONObject;

/**
 * One health-check sample as kept in the network history.
 */
public class NetworkItem {
    private JSONObject payload;
    private String date;

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
