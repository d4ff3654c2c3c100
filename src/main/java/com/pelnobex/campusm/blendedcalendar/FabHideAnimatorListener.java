/*
 * Tracks the hide animation of the fragment's speed-dial menu and keeps the fragment's busy flag
 * set while it runs.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.animation.Animator;
import android.view.View;

class FabHideAnimatorListener implements Animator.AnimatorListener {
    final CombiCalendarFragment fragment;

    FabHideAnimatorListener(CombiCalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.busy = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.busy = false;
        // Only a completed animation hides the layout; a cancelled one clears busy but leaves the
        // layout visible.
        fragment.speedDialLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        fragment.busy = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
