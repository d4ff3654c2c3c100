/*
 * Handles a service returnStatus. An authorisation failure opens a password prompt, and any other
 * description is shown in an OK alert. CmAuthWebAppListener posts it with the whole results map.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class CmAuthReturnStatusDialogRunnable implements Runnable {
    final CmAuthWebAppListener listener;
    final HashMap map;

    CmAuthReturnStatusDialogRunnable(CmAuthWebAppListener listener, HashMap map) {
        this.listener = listener;
        this.map = map;
    }

    @Override
    public void run() {
        // Expects "returnStatus" to hold a map with a non-null "desc" string, since contains is
        // called on it next.
        String desc = (String) ((HashMap) this.map.get("returnStatus")).get("desc");
        // Only these three spellings match, so "NOT AUTHORISED" would fall through to the alert.
        if (desc.contains("Not authorised") || desc.contains("Not Authorised") || desc.contains("not authorised")) {
            // The CAL service gets a prompt keyed by its code and the activity. Other services use
            // serviceAccessId and the fragment. Either prompt is kept in passwordPrompt.
            if (this.listener.webApp.code.equals("CAL")) {
                this.listener.webApp.passwordPrompt = this.listener.app.createPasswordPromptForService("CAL", this.listener.webApp.getActivity());
                return;
            } else {
                this.listener.webApp.passwordPrompt = this.listener.app.createPasswordPromptForServiceWithUserId(this.listener.webApp.serviceAccessId, this.listener.webApp, null);
                return;
            }
        }
        new AlertDialog.Builder(this.listener.webApp.getActivity()).setMessage(desc).setPositiveButton(DataHelper.getDatabaseString(this.listener.webApp.getString(R.string.lp_OK)), null).show();
    }
}
