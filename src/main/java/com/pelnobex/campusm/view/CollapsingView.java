/*
 * Handles its own touch events. Down records the finger's screen position, move shifts the view
 * down by the distance dragged, and up decides between collapsing and sliding back.
 */
package com.pelnobex.campusm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that follows a downward drag that its children leave to it. Released more than a quarter
 * of its height down it calls the CollapseListener; otherwise it slides back.
 */
public class CollapsingView extends FrameLayout {

    public interface CollapseListener {
        void onCollapse();
    }

    private CollapseListener collapseListener;
    private float downY;

    public CollapsingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapseListener(CollapseListener collapseListener) {
        this.collapseListener = collapseListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Uses raw screen coordinates, since the view's own coordinates move with its
                // translation.
                downY = event.getRawY();
                // Claiming the down event is needed to receive the move and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Upward drags are clamped to 0, so the view never moves above its place.
                setTranslationY(Math.max(0f, event.getRawY() - downY));
                return true;
            case MotionEvent.ACTION_UP:
                // With a height of 800 px the release must be more than 200 px down; with no
                // listener set, the view slides back however far it went.
                if (getTranslationY() > getHeight() / 4f && collapseListener != null) {
                    collapseListener.onCollapse();
                    return true;
                }
                // not far enough: falls through and slides back
            case MotionEvent.ACTION_CANCEL:
                animate().translationY(0f).start();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
