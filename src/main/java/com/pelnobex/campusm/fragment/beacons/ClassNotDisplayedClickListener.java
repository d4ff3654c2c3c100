/*
 * Click handler that opens an alert whose title and message come from string resources passed
 * through DataHelper.getDatabaseString. The adapter constructor fixes the class pair, and the
 * two-int constructor lets subclasses such as RoomNotDisplayedClickListener supply their own.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.AlertDialog;
import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * The list footer's link that tells when a class is listed and what to do when it is not.
 */
class ClassNotDisplayedClickListener implements View.OnClickListener {

    /**
     * These are resource ids, not text, and they are resolved against the clicked view's context
     * each time the dialog opens.
     */
    private final int title;
    private final int message;

    ClassNotDisplayedClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
        this(R.string.lp_myClassNotDisplayed, R.string.attendance_class_not_displayed);
    }

    /**
     * A footer link that shows that title and message in a dialog.
     */
    ClassNotDisplayedClickListener(int title, int message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public void onClick(View view) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(view.getContext())
                .setTitle(DataHelper.getDatabaseString(view.getContext().getString(title)))
                .setMessage(DataHelper.getDatabaseString(view.getContext().getString(message)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
