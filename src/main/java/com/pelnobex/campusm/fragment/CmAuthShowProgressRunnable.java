/*
 * Makes the web app's progress view visible. CmAuthWebAppListener posts it at the start of
 * finishedParsingData and posts the hiding runnable at the end.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class CmAuthShowProgressRunnable implements Runnable {
    final CmAuthWebAppListener listener;

    CmAuthShowProgressRunnable(CmAuthWebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.webApp.progressView.setVisibility(View.VISIBLE);
    }
}
