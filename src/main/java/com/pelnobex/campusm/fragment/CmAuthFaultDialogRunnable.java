/*
 * Shows the results map's "fault" value as an alert with one OK button, whose label comes from
 * DataHelper.getDatabaseString. CmAuthWebAppListener posts it when the parsed results carry a
 * "fault" key.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class CmAuthFaultDialogRunnable implements Runnable {
    final CmAuthWebAppListener listener;
    final HashMap map;

    CmAuthFaultDialogRunnable(CmAuthWebAppListener listener, HashMap map) {
        this.listener = listener;
        this.map = map;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.listener.webApp.getActivity()).setMessage((String) this.map.get("fault")).setPositiveButton(DataHelper.getDatabaseString(this.listener.webApp.getString(R.string.lp_OK)), null).show();
    }
}
