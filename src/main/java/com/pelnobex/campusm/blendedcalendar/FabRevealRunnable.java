/*
 * Opens the fragment's speed-dial menu. The more button turns 90 degrees, the date and calendar
 * rows get the appear animation, and the menu fades in over 200 ms. The fragment's busy flag is
 * set during the fade and cleared on end or cancel.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnobex.campusm.bigskyu.R;

class FabRevealRunnable implements Runnable{
    final CombiCalendarFragment fragment;

    FabRevealRunnable(CombiCalendarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Alpha goes to zero before the layout becomes visible, so it does not show at full
        // opacity before the fade starts.
        fragment.speedDialLayout.setAlpha(0);
        fragment.speedDialLayout.setVisibility(View.VISIBLE);
        fragment.moreButton.animate().setDuration(200).rotationBy(90f).start();
        Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(),R.anim.fab_speed_dial_appear);
        fragment.dateSelectLayout.setAnimation(animation);
        fragment.calendarSelectLayout.setAnimation(animation);
        fragment.speedDialLayout.animate().setDuration(200).alpha(1f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fragment.busy = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fragment.busy = false;
                // isAdded is checked first because the fade can end after the fragment is
                // detached; with accessibility enabled, focus then moves to the go-to-today row.
                if(fragment.isAdded() && ((AccessibilityManager)fragment.getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){
                    fragment.gotoTodayLayout.requestFocusFromTouch();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                fragment.busy = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }
}
