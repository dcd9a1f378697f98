package ru.drasazo.ordermachine.model;

import org.json.JSONObject;

/**
 * A received push as kept in the push history: its type, data and the time it came.
 */
public class Push {
    private String type;
    private JSONObject payload;
    private String date;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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
