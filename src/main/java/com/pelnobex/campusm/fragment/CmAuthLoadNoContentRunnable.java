/*
 * Replaces the web view's content with the web app's not-connected HTML, loaded as UTF-8 against
 * baseUrl. It runs when inurl or the parsed results are null.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class CmAuthLoadNoContentRunnable implements Runnable {
    final CmAuthWebAppListener listener;

    CmAuthLoadNoContentRunnable(CmAuthWebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Dbg.v("WEBAPP", "LoadHTML - No Content - serviceResults are null");
        this.listener.webApp.webView.loadDataWithBaseURL(this.listener.webApp.baseUrl, this.listener.webApp.getNotConnectedMessage(), "text/html", "utf-8", "");
    }
}
