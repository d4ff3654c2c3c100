/*
 * Shows the given message in a long toast over the web app's activity.
 * CmAuthWebAppListener.handleError runs it through runOnUiThread.
 */
package com.pelnobex.campusm.fragment;

import android.widget.Toast;

class CmAuthToastErrorRunnable implements Runnable {
    final CmAuthWebAppListener listener;
    final String message;

    CmAuthToastErrorRunnable(CmAuthWebAppListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.webApp.getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
