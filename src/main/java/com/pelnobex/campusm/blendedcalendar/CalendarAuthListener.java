/*
 * Handles calendar web-service results for a CombiCalendarFragment and watches for signs that the
 * stored login no longer works. Two cases start re-authentication: an error return status saying
 * "Not authorised" or "password is empty", or a missing token. In both, it builds a new
 * OAuthHelper on the fragment, registers the fragment as login and refresh listener, and starts
 * re-authentication. Replies without a return status go to the base listener.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.TTServiceCreator;
import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.HashMap;

class CalendarAuthListener extends TTWebServiceListener {
    final CombiCalendarFragment fragment;
    CalendarAuthListener(CombiCalendarFragment fragment,Activity context){
        super(context);
        this.fragment = fragment;
    }

    @Override
    public void finishedParsingData(final HashMap<String, Object> map, Bundle extras) {
        // Once a returnStatus is present the base handler is skipped, so any status other than the
        // two error descriptions is dropped without action.
        if(map.get("returnStatus") != null){
            //check if login maybe has become invalid
            if(((HashMap<String,Object>)map.get("returnStatus")).get("type").equals("E")){
                if(((HashMap<String,Object>)map.get("returnStatus")).get("desc").equals("Not authorised")||((HashMap<String,Object>)map.get("returnStatus")).get("desc").equals("password is empty")){
                    //start re-authentication process
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.oAuthHelper = new OAuthHelper();
                            fragment.oAuthHelper.loginListener = fragment;
                            fragment.oAuthHelper.refreshListener = fragment;
                            fragment.oAuthHelper.doReauthentication(TTServiceCreator.getAccessId(app), true,fragment.getActivity());
                        }
                    });
                }
            }
        }else{
            super.finishedParsingData(map, extras);
        }
    }

    @Override
    public void handleNoToken(String URL)

    {
        //no access token returned so re-authenticate

        fragment.oAuthHelper = new OAuthHelper();
        fragment.oAuthHelper.loginListener = fragment;
        fragment.oAuthHelper.refreshListener = fragment;
        // Here the given URL, not the access id, is passed, and the call runs on the calling
        // thread rather than being posted to the UI thread.
        fragment.oAuthHelper.doReauthentication(URL, true,fragment.getActivity());
    }
}
