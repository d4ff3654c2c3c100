/*
 * Shows the "fault" string from the parsed results in an alert whose OK label is resolved by
 * DataHelper.getDatabaseString. WebAppListener posts it to the web app's handler.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class FaultDialogRunnable implements Runnable {
    final WebAppListener listener;
    final HashMap map;

    FaultDialogRunnable(WebAppListener listener, HashMap map) {
        this.listener = listener;
        this.map = map;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.listener.webApp.getActivity()).setMessage((String) this.map.get("fault")).setPositiveButton(DataHelper.getDatabaseString(this.listener.webApp.getString(R.string.lp_OK)), null).show();
    }
}
