/*
 * Holds one message tied to an API user, with a category, text, creation date and a separate time
 * zone. Every getter returns its field as stored, with no fallbacks.
 */
package ru.drasazo.ordermachine.model;

import java.util.Date;
import java.util.TimeZone;

import ru.drasazo.ordermachine.enums.UserType;

public class Message {
    /**
     * These fields have package access, so other classes in this package can read and write them
     * without going through the accessors.
     */
    Long id;
    UserType category;
    String message;
    Long apiUserId;
    Date createdAt;
    TimeZone timeZone;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UserType getCategory() {
        return category;
    }

    public void setCategory(UserType category) {
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getApiUserId() {
        return apiUserId;
    }

    public void setApiUserId(Long apiUserId) {
        this.apiUserId = apiUserId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
