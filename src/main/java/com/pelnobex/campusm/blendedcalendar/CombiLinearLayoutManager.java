/*
 * Adds nothing to LinearLayoutManager; the constructor passes the context, orientation and
 * reverse-layout flag straight through.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The layout manager of the agenda list.
 */
class CombiLinearLayoutManager extends LinearLayoutManager {

    CombiLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
