/*
 * Receives service callbacks for a WebApp, including single sign-on steps. setSSOURL stores an
 * address on the web app, and ssoWebViewLoadURL later opens an SSOAuthoriseWebFragment with that
 * address, the target URL and this listener. finishedWebPageAuthorising reloads inurl.
 * finishedParsingData sorts the parsed results by key, caches content with a timestamp, and shows
 * it or posts dialogs and error pages to the web app's handler, showing progress first and hiding
 * it last. handleError toasts the message on the UI thread.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import common.util.os.bundles.BundleFactory;

import java.util.HashMap;

class WebAppListener extends TTWebServiceListener {
    final WebApp webApp;

    WebAppListener(WebApp webApp) {
        this.webApp = webApp;
    }

    @Override
    public void finishedWebPageAuthorising() {
        WebApp.loadAuthorisedUrl(this.webApp, this.webApp.inurl);
    }

    @Override
    public void setSSOURL(String URL) {
        // ssoWebViewLoadURL reads this value into the requestURL extra. If it was never set, that
        // extra carries the field's current value, which may be null.
        this.webApp.ssoUrl = URL;
    }

    @Override
    public void ssoWebViewLoadURL(String url) {
        Bundle bundle = BundleFactory.withString("inURL", url);
        bundle.putString("requestURL", this.webApp.ssoUrl);
        SSOAuthoriseWebFragment fragment = new SSOAuthoriseWebFragment();
        // The fragment receives this listener directly, not through the bundle.
        fragment.setWebServiceListener(this);
        ((FragmentHolder) this.webApp.getActivity()).navigate(32, fragment, bundle);
    }

    @Override
    public void finishedParsingData(HashMap<String, Object> serviceResults, Bundle callbackData) {
        // Set first, so it holds even when the results are null or an exception is caught below.
        this.webApp.parsingFinished = true;
        this.webApp.handler.post(new ShowProgressRunnable(this));
        try {
            String view_id;
            // Without both an inurl and results, the key checks are skipped and the not-connected
            // page is posted.
            if (this.webApp.inurl != null && serviceResults != null) {
                // Only the first matching key is handled, in the order root, returnStatus,
                // loadErrorPage, faultstring, fault.
                if (serviceResults.containsKey("root")) {
                    Dbg.v("WEBAPP", "LoadHTML - content good");
                    view_id = (String) ((HashMap) serviceResults.get("root")).get("view_id");
                    // the cache timestamp is pushed far ahead when the page should stay cached
                    if (this.webApp.extendCacheExpiry) {
                        // Timestamps are epoch seconds. The extended form adds 30,000,000, so
                        // 1,700,000,000 is stored as 1,730,000,000, roughly 347 days later.
                        WebApp.getApp(this.webApp).getDataHelper().insertWebCache(this.webApp.inurl, DataHelper.stringFromHashMap(serviceResults), Long.toString((System.currentTimeMillis() / 1000) + 30000000), view_id);
                    } else {
                        WebApp.getApp(this.webApp).getDataHelper().insertWebCache(this.webApp.inurl, DataHelper.stringFromHashMap(serviceResults), Long.toString(System.currentTimeMillis() / 1000), view_id);
                    }
                    // Called directly rather than posted. An exception from onContentLoaded is
                    // printed and does not undo the cache insert.
                    this.webApp.showResults(serviceResults);
                    try {
                        this.webApp.onContentLoaded(this.webApp.inurl);
                    } catch (Exception   e) {
                        e.printStackTrace();
                    }
                } else if (serviceResults.containsKey("returnStatus")) {
                    this.webApp.handler.post(new ReturnStatusDialogRunnable(this, serviceResults));
                } else if (serviceResults.containsKey("loadErrorPage")) {
                    this.webApp.handler.post(new LoadErrorPageRunnable(this));
                } else if (serviceResults.containsKey("faultstring")) {
                    // For a faultstring, only the cached entry for inurl is fetched and its url
                    // logged. No dialog follows.
                    HashMap hsm = this.app.getDataHelper().getWebCache(this.webApp.inurl);
                    if (hsm != null) {
                        Dbg.d("WEBAPP", "Got item: " + ((String) hsm.get("url")));
                    }
                } else if (serviceResults.containsKey("fault")) {
                    this.webApp.handler.post(new FaultDialogRunnable(this, serviceResults));
                } else {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    this.webApp.handler.post(runnable);
                }
            } else {
                this.webApp.handler.post(new LoadNoContentRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always posted, even after a caught exception, and after any runnable a branch posted.
        this.webApp.handler.post(new HideProgressRunnable(this));
    }

    @Override
    public void handleError(String errMessage, String theErrorDescription) {
        Dbg.v("SSO", errMessage);
        // Logs under the SSO tag, then shows errMessage in a toast through runOnUiThread.
        this.webApp.getActivity().runOnUiThread(new ToastErrorRunnable(this, errMessage));
    }
}
