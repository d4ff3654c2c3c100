/*
 * A bean filled through setters; the reminder receiver picks one by its index in the staff or
 * student list and shows its title and message.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

/**
 * One reminder template of the ATM2 config: minutes from the event start, title and message.
 */
public class NotificationDataModel {
    /**
     * Unset fields default to 0 and null, so a template that was never filled shows no title or
     * text.
     */
    private int notificationPadding;
    private String notificationTitle;
    private String notificationMessage;

    public int getNotificationPadding() {
        return notificationPadding;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationPadding(int notificationPadding) {
        this.notificationPadding = notificationPadding;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }
}
