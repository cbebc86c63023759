/*
 * Notification categories keyed by lowercase text; FireBaseMessaging and the list fragments pass
 * that text, via toString, to classify and query stored notifications.
 */
package com.talsanor.naga303.enumCol;

public enum NotificationType {
    EMPTY(""),
    PREDICTION("prediction"),
    RESULT("result"),
    INFO("info"),
    PROMOTION("promotion"),
    BONUS("bonus");

    private final String text;

    private NotificationType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Case-insensitive lookup in declaration order: "" returns EMPTY, and unmatched or null text
     * throws IllegalArgumentException.
     */
    public static NotificationType fromString(String text) {
        for (NotificationType item : NotificationType.values()) {
            if (item.text.equalsIgnoreCase(text)) {
                return item;
            }
        }
        throw new IllegalArgumentException("There is no value in Enum");
    }
}
