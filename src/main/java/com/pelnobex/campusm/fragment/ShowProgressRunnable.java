package com.pelnobex.campusm.fragment;

import android.view.View;

/**
 * Makes the web app's progress view visible; posted to its handler.
 */
class ShowProgressRunnable implements Runnable {
    final WebAppListener listener;

    ShowProgressRunnable(WebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.webApp.progressView.setVisibility(View.VISIBLE);
    }
}
