/*
 * Outcome callbacks of a refresh: it finished, a calendar type needs a password, or an error
 * message.
 */
package com.pelnobex.campusm.blendedcalendar;

/**
 * Callbacks of a calendar refresh.
 */
public interface OnUpdateListener {

    void onUpdateComplete();

    void onPasswordRequired(String calType);

    void onError(String error);
}
