/*
 * Carries one notification between notification_tb and the screens: NotificationDataSource copies
 * each field into a column on insert and builds a new object per row when reading. The two flags
 * are booleans here but are stored as 0 or 1, and read back as true only for 1. The date string is
 * what the newest-first ordering sorts on.
 */
package com.talsanor.naga303.storage.notification;

/**
 * One stored push message for one user.
 */
public class Notification {
    /**
     * Together with username, this picks out the rows that updateNotifRead marks.
     */
    private String messageId;
    /**
     * The user the row belongs to; every query in NotificationDataSource filters on it.
     */
    private String username;
    private String title;
    private String body;
    private String webBody;
    private boolean isLink;
    private String linkUri;
    private String notifMessage;
    /**
     * Matched by substring in the ...ByType calls and exactly in the promo calls.
     */
    private String notifType;
    private String notifImage;
    /**
     * Stored and sorted as text, so its format decides the list order.
     */
    private String date;
    private boolean isRead;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getWebBody() {
        return webBody;
    }

    public void setWebBody(String webBody) {
        this.webBody = webBody;
    }

    public boolean getIsLink() {
        return isLink;
    }

    public void setIsLink(boolean isLink) {
        this.isLink = isLink;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public void setLinkUri(String linkUri) {
        this.linkUri = linkUri;
    }

    public String getNotifMessage() {
        return notifMessage;
    }

    public void setNotifMessage(String notifMessage) {
        this.notifMessage = notifMessage;
    }

    public String getNotifType() {
        return notifType;
    }

    public void setNotifType(String notifType) {
        this.notifType = notifType;
    }

    public String getNotifImage() {
        return notifImage;
    }

    public void setNotifImage(String notifImage) {
        this.notifImage = notifImage;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
