/*
 * Timetable web-service listener for the combined calendar fragment. It passes parsed data
 * straight to the base class and stores any SSO URL it is handed in the parent fragment's ssoUrl
 * field.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.HashMap;

class CombiCalendarFragmentListener extends TTWebServiceListener {

    final CombiCalendarFragment fragment;

    CombiCalendarFragmentListener(CombiCalendarFragment parent, Activity activity) {

        super(activity);

        fragment = parent;
    }

    @Override
    public void finishedParsingData(HashMap<String, Object> data, Bundle extras) {
        super.finishedParsingData(data, extras);
    }

    @Override
    public void setSSOURL(String url) {

        fragment.ssoUrl = url;
    }
}
