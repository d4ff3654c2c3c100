/*
 * Hides the web app's progress view with GONE, so it takes no layout space.
 * CmAuthWebAppListener.finishedParsingData posts it last.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class CmAuthHideProgressRunnable implements Runnable {
    final CmAuthWebAppListener listener;

    CmAuthHideProgressRunnable(CmAuthWebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.webApp.progressView.setVisibility(View.GONE);
    }
}
