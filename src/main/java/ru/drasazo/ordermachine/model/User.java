package ru.drasazo.ordermachine.model;

import ru.drasazo.ordermachine.enums.UserType;

/**
 * The api_user of a session. accountId and accountType come from its "account" object and the
 * staff arrays (UserDeserializer), not from plain fields of the JSON.
 */
public class User {
    private Long id;
    private String name;
    private String login;
    private String gcmToken;
    private String avatarUrl;
    private long accountId;
    private UserType accountType;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public UserType getAccountType() {
        return accountType;
    }

    public void setAccountType(UserType accountType) {
        this.accountType = accountType;
    }
}
