/*
 * Receives service callbacks for a WebApp and turns them into work on that fragment.
 * finishedParsingData sorts the parsed results by the key they carry. It caches good content and
 * shows it, or posts dialogs, error pages or an empty-content page to the web app's handler, with
 * the progress view shown before and hidden after. CMAUTHWebViewLoadURL opens another screen with
 * the authorisation URL, the access id and this listener in its extras. finishedWebPageAuthorising
 * reloads the web app's inurl, and handleError logs the error and shows a toast.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.TTWebServiceListener;

import common.util.os.bundles.BundleFactory;

import java.util.HashMap;

class CmAuthWebAppListener extends TTWebServiceListener {
    final WebApp webApp;

    CmAuthWebAppListener(WebApp webApp) {
        this.webApp = webApp;
    }

    @Override
    public void CMAUTHWebViewLoadURL(String url, Bundle callbackData) {
        Bundle extras = BundleFactory.withString("inURL", url);
        extras.putString("serviceAccessId", this.webApp.serviceAccessId);
        // This listener itself goes into the extras as a Serializable, next to the URL and the
        // access id.
        extras.putSerializable("listener", this);
        ((FragmentHolder) this.webApp.getActivity()).navigate(55, extras);
    }

    @Override
    public void finishedParsingData(HashMap<String, Object> serviceResults, Bundle callbackData) {
        // Set before any branch runs, so it is true even for null results or when an exception is
        // caught below.
        this.webApp.parsingFinished = true;
        this.webApp.handler.post(new CmAuthShowProgressRunnable(this));
        try {
            String view_id;
            // A null inurl or null results skips every key check and shows the not-connected page
            // instead.
            if (this.webApp.inurl != null && serviceResults != null) {
                // Keys are tested in this order, so a map holding both "root" and "fault" is
                // handled as content.
                if (serviceResults.containsKey("root")) {
                    Dbg.v("WEBAPP", "LoadHTML - content good");
                    view_id = (String) ((HashMap) serviceResults.get("root")).get("view_id");
                    // the cache timestamp is pushed far ahead when the page should stay cached
                    if (this.webApp.extendCacheExpiry) {
                        // Cache time is in epoch seconds. Extending adds 30,000,000 s, so
                        // 1,700,000,000 becomes 1,730,000,000, about 347 days ahead.
                        WebApp.getApp(this.webApp).getDataHelper().insertWebCache(this.webApp.inurl, DataHelper.stringFromHashMap(serviceResults), Long.toString((System.currentTimeMillis() / 1000) + 30000000), view_id);
                    } else {
                        WebApp.getApp(this.webApp).getDataHelper().insertWebCache(this.webApp.inurl, DataHelper.stringFromHashMap(serviceResults), Long.toString(System.currentTimeMillis() / 1000), view_id);
                    }
                    // showResults is called directly on this callback's thread, not posted. A
                    // failure in onContentLoaded is only printed, so caching and display still
                    // stand.
                    this.webApp.showResults(serviceResults);
                    try {
                        this.webApp.onContentLoaded(this.webApp.inurl);
                    } catch (Exception   e) {
                        e.printStackTrace();
                    }
                } else if (serviceResults.containsKey("returnStatus")) {
                    this.webApp.handler.post(new CmAuthReturnStatusDialogRunnable(this, serviceResults));
                } else if (serviceResults.containsKey("loadErrorPage")) {
                    this.webApp.handler.post(new CmAuthLoadErrorPageRunnable(this));
                } else if (serviceResults.containsKey("faultstring")) {
                    // For a faultstring, the code only looks up the cached entry for inurl and
                    // logs its url. Nothing is shown to the user.
                    HashMap hsm = this.app.getDataHelper().getWebCache(this.webApp.inurl);
                    if (hsm != null) {
                        Dbg.d("WEBAPP", "Got item: " + ((String) hsm.get("url")));
                    }
                } else if (serviceResults.containsKey("fault")) {
                    this.webApp.handler.post(new CmAuthFaultDialogRunnable(this, serviceResults));
                } else {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    this.webApp.handler.post(runnable);
                }
            } else {
                this.webApp.handler.post(new CmAuthLoadNoContentRunnable(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted after every branch, including the exception path. It comes after any runnable a
        // branch posted.
        this.webApp.handler.post(new CmAuthHideProgressRunnable(this));
    }

    @Override
    public void finishedWebPageAuthorising() {
        // Reloads the current inurl through WebApp's static helper once authorisation reports it
        // is finished.
        WebApp.loadAuthorisedUrl(this.webApp, this.webApp.inurl);
    }

    @Override
    public void handleError(String errMessage, String theErrorDescription) {
        Dbg.v("CMAUTH", errMessage);
        // Logs under the CMAUTH tag, then shows errMessage as a toast through runOnUiThread.
        this.webApp.getActivity().runOnUiThread(new CmAuthToastErrorRunnable(this, errMessage));
    }
}
