/*
 * Marks the web app as loading an error page, then reloads its current inurl in the web view. The
 * flag is set before loadUrl is called.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class CmAuthLoadErrorPageRunnable implements Runnable {
    final CmAuthWebAppListener listener;

    CmAuthLoadErrorPageRunnable(CmAuthWebAppListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Dbg.v("WEBAPP", "Load Error Page - No Content - serviceResults are null");
        this.listener.webApp.loadingErrorPage = true;
        this.listener.webApp.webView.loadUrl(this.listener.webApp.inurl);
    }
}
