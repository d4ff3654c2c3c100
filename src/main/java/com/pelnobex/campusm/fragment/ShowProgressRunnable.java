package com.pelnobex.campusm.fragment;

import android.view.View;

/**
 * Makes the web app's progress view visible, or the calendar list's progress bar; posted to its
 * handler.
 */
class ShowProgressRunnable implements Runnable {
    final WebAppListener listener;
    final CalendarSelect calendarSelect;

    ShowProgressRunnable(WebAppListener listener) {
        this.listener = listener;
        this.calendarSelect = null;
    }

    ShowProgressRunnable(CalendarSelect calendarSelect) {
        this.listener = null;
        this.calendarSelect = calendarSelect;
    }

    @Override
    public void run() {
        if (this.calendarSelect != null) {
            this.calendarSelect.progressBar.setVisibility(View.VISIBLE);
            return;
        }
        this.listener.webApp.progressView.setVisibility(View.VISIBLE);
    }
}
