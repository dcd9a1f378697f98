/*
 * Holds a courier's profile: working flag, contact details, organization and the restaurants it is
 * tied to. The string getters pass an empty-string fallback to ValueUtils.returnValue, the working
 * flag passes Boolean.FALSE and the organization id passes 0L, while the id and the restaurant ids
 * are returned as stored.
 */
package ru.drasazo.ordermachine.model;

import java.util.List;

import ru.drasazo.ordermachine.util.ValueUtils;

public class Courier {
    private Long id;
    private Boolean isWorking;
    private String comment;
    private String login;
    private String name;
    private Long organizationId;
    private String phone;
    private String photoUrl;
    /**
     * Read-only here: the class has a getter but no setter for this list.
     */
    private List<Long> restaurantIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getWorking() {
        return ValueUtils.returnValue(isWorking, Boolean.FALSE);
    }

    public void setWorking(Boolean working) {
        isWorking = working;
    }

    public String getComment() {
        return ValueUtils.returnValue(comment, "");
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLogin() {
        return ValueUtils.returnValue(login, "");
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return ValueUtils.returnValue(name, "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrganizationId() {
        return ValueUtils.returnValue(organizationId, 0L);
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getPhone() {
        return ValueUtils.returnValue(phone, "");
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhotoUrl() {
        return ValueUtils.returnValue(photoUrl, "");
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this courier's list, and
     * null comes back when nothing was assigned.
     */
    public List<Long> getRestaurantIds() {
        return restaurantIds;
    }

}
