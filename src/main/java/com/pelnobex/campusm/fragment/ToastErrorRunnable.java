/*
 * Shows the given message as a long toast over the web app's activity. WebAppListener.handleError
 * hands it to runOnUiThread.
 */
package com.pelnobex.campusm.fragment;

import android.widget.Toast;

class ToastErrorRunnable implements Runnable {
    final WebAppListener listener;
    final String message;

    ToastErrorRunnable(WebAppListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.webApp.getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
