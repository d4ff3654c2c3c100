/*
 * Turns a returnStatus result into either a password prompt, when its description reports missing
 * authorisation, or an OK alert showing that description. WebAppListener posts it with the full
 * results map.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ReturnStatusDialogRunnable implements Runnable {
    final WebAppListener listener;
    final HashMap map;

    ReturnStatusDialogRunnable(WebAppListener listener, HashMap map) {
        this.listener = listener;
        this.map = map;
    }

    @Override
    public void run() {
        // Assumes "returnStatus" maps to a HashMap whose "desc" is a non-null String. The cast and
        // contains depend on it.
        String desc = (String) ((HashMap) this.map.get("returnStatus")).get("desc");
        // Matching is by substring and limited to these three spellings. Any other casing goes to
        // the alert below.
        if (desc.contains("Not authorised") || desc.contains("Not Authorised") || desc.contains("not authorised")) {
            // For code "CAL" the prompt is built from the service code and the activity. Otherwise
            // it is built from serviceAccessId and the fragment and stored in passwordPrompt.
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
