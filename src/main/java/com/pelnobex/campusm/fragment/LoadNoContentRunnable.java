/*
 * Loads the web app's not-connected HTML into the web view as UTF-8 with baseUrl as its base.
 * WebAppListener posts it when inurl or the results are null.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class LoadNoContentRunnable implements Runnable {
    final WebAppListener listener;

    LoadNoContentRunnable(WebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Dbg.v("WEBAPP", "LoadHTML - No Content - serviceResults are null");
        this.listener.webApp.webView.loadDataWithBaseURL(this.listener.webApp.baseUrl, this.listener.webApp.getNotConnectedMessage(), "text/html", "utf-8", "");
    }
}
