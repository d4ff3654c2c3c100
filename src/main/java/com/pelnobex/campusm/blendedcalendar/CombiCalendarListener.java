/*
 * Timetable web-service listener for the combined calendar whose parsed-data callback only defers
 * to the base class and adds no behaviour of its own.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.util.TTWebServiceListener;

import java.util.HashMap;

class CombiCalendarListener extends TTWebServiceListener {

    CombiCalendarListener(CombiCalendarFragment parent, Activity activity) {

        super(activity);
    }

    @Override
    public void finishedParsingData(HashMap<String, Object> data, Bundle extras) {
        super.finishedParsingData(data, extras);
    }

}
