/*
 * Shows the HTML content of a web menu item in a WebView. loadContent serves it from the web cache
 * while it is less than CACHE_SECONDS old. Otherwise it asks the campus service, and listeners
 * feed the reply back through showResults. A CMAUTH service goes through CMAUTHAEK. Other services
 * go through a background thread that calls getWebContent with the stored credentials. The package
 * helpers getApp and loadAuthorisedUrl let the listener classes reach the app and start another
 * load.
 */
package com.pelnobex.campusm.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Shows the content of a web page menu item (arguments "code" and "url"). The content comes from
 * the web cache while it is fresh, otherwise from the campus service: through
 * CMAUTHWebServiceHelper for a CMAUTH service, else through getWebContent with the stored
 * credentials. Replies are handled by WebAppListener / CmAuthWebAppListener.
 */
public class WebApp extends Fragment {
    /**
     * Seconds a cached page is shown without asking the service again.
     */
    private static final long CACHE_SECONDS = 3600;

    /**
     * Menu item code. It identifies the service in the app's details and is sent in the request.
     */
    String code;
    /**
     * URL of the load in progress. getWebContent reads it, so loadContent sets it before starting
     * a fetch.
     */
    String inurl;
    String serviceAccessId;
    String ssoUrl;
    /**
     * The menu URL resolved against webHost. It is also the base that relative links in the loaded
     * HTML resolve against.
     */
    String baseUrl;
    Handler handler;
    View progressView;
    WebView webView;
    Dialog passwordPrompt;
    boolean extendCacheExpiry;
    boolean parsingFinished;
    boolean loadingErrorPage;

    private cmApp app;

    /**
     * Static package accessors let the listener classes reach the private app and start a new
     * load.
     */
    static cmApp getApp(WebApp webApp) {
        return webApp.app;
    }

    static void loadAuthorisedUrl(WebApp webApp, String url) {
        webApp.loadContent(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_app, container, false);
        // Created on the UI thread, so showResults can be called from any thread and still reach
        // the WebView on the UI thread.
        this.handler = new Handler();
        this.app = (cmApp) getActivity().getApplication();
        this.progressView = rootView.findViewById(R.id.pbWebLoading);
        this.webView = (WebView) rootView.findViewById(R.id.wvContent);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebChromeClient(new WebAppChromeClient(this));
        this.code = getArguments().getString("code");
        // a menu URL may be a path on the campus web host (the webHost setting)
        this.baseUrl = URI.create(this.app.webHost).resolve(getArguments().getString("url")).toString();
        // The service's "userid" detail serves as the CMAUTH access id for this page.
        this.serviceAccessId = this.app.getDetailsForService(this.code).get("userid");
        loadContent(this.baseUrl);
        return rootView;
    }

    private void loadContent(String url) {
        this.inurl = url;
        HashMap<String, String> cache = this.app.getDataHelper().getWebCache(url);
        // Timestamps are in seconds. A page cached at t=1000 is served from the cache up to t=4599
        // and fetched again from t=4600 onward.
        if (cache != null && Long.parseLong(cache.get("timestamp")) + CACHE_SECONDS > System.currentTimeMillis() / 1000) {
            // the listeners cache the reply as DataHelper.stringFromHashMap's JSON
            showResults(new Gson().fromJson(cache.get("content"), HashMap.class));
            return;
        }
        this.progressView.setVisibility(View.VISIBLE);
        // CMAUTH services use their own token-based helper. The reply comes back through
        // CmAuthWebAppListener.
        if ("CMAUTH".equals(this.app.getDetailsForService(this.code).get("accessType"))) {
            new CMAUTHWebServiceHelper(new CmAuthWebAppListener(this), getActivity()).callCMAUTHAEK(url, this.serviceAccessId);
            return;
        }
        final WebAppListener listener = new WebAppListener(this);
        // Credentials and connectivity are read on the UI thread because both need getActivity().
        // The background thread only uses the values.
        final HashMap<String, String> credentials = this.app.getCredentialsForService(this.code, getActivity());
        final boolean connected = NetworkHelper.isNetworkConnected(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When offline, the listener gets null without any network call.
                listener.finishedParsingData(connected ? getWebContent(credentials) : null, null);
            }
        }).start();
    }

    /**
     * Asks {baseURL}/getWebContent for inurl's content; without stored credentials the service
     * answers "Not authorised", which brings the password prompt.
     */
    private HashMap<String, Object> getWebContent(HashMap<String, String> credentials) {
        Document payload = DocumentHelper.createDocument();
        // The request element is in the service's namespace with an empty prefix, so its children
        // are written unprefixed.
        Element request = payload.addElement(new QName("getWebContentRequest", new Namespace("", "http://campusm.gw.com/campusm")));
        NetworkHelper.createdom4jElementWithContent(request, "code", this.code);
        NetworkHelper.createdom4jElementWithContent(request, "url", this.inurl);
        // With no stored credentials the username and password are sent as empty strings.
        NetworkHelper.createdom4jElementWithContent(request, "username", credentials == null ? "" : credentials.get("username"));
        NetworkHelper.createdom4jElementWithContent(request, "password", credentials == null ? "" : credentials.get("password"));
        ServiceConnect conn = new ServiceConnect();
        conn.app = this.app;
        conn.dom4jpayload = payload;
        conn.url = this.app.defaults.getProperty("baseURL") + "/getWebContent";
        HashMap<String, Object> results = conn.callService();
        // no reply at all (the server cannot be reached) is no content; a SOAP fault is a reply
        return results.containsKey("faultstring") && !results.containsKey("Fault") ? null : results;
    }

    /**
     * Shows the reply's root content; may be called off the UI thread.
     */
    void showResults(HashMap<String, Object> results) {
        // The HTML is read from results["root"]["content"], the same map shape whether it comes
        // from the cache or from the service.
        final String content = (String) ((Map) results.get("root")).get("content");
        // Posting to the handler moves the WebView call onto the UI thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // baseUrl is the base for the page's relative links. The empty string is passed as
                // the history URL.
                WebApp.this.webView.loadDataWithBaseURL(WebApp.this.baseUrl, content, "text/html", "utf-8", "");
            }
        });
    }

    void onContentLoaded(String url) {
        // Records each loaded page URL as an insight page hit.
        this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, url);
    }

    String getNotConnectedMessage() {
        // The localized not-connected text is wrapped in a minimal HTML page so the WebView can
        // show it like any content.
        return "<html><body><p>" + DataHelper.getDatabaseString(getString(R.string.lp_webNotConnected)) + "</p></body></html>";
    }
}
