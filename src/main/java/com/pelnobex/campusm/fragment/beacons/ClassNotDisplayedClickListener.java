package com.pelnobex.campusm.fragment.beacons;

import android.app.AlertDialog;
import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * The list footer's link that tells when a class is listed and what to do when it is not.
 */
class ClassNotDisplayedClickListener implements View.OnClickListener {

    ClassNotDisplayedClickListener(BeaconRegisterFragment.ItemAdapter adapter) {
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(view.getContext())
                .setTitle(DataHelper.getDatabaseString(view.getContext().getString(R.string.lp_myClassNotDisplayed)))
                .setMessage(DataHelper.getDatabaseString(view.getContext().getString(R.string.attendance_class_not_displayed)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
