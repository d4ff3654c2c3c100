/*
 * An AppCompatTextView subclass that adds no behaviour and offers only the two-argument
 * constructor used when layouts inflate it.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, used by name in layouts.
 */
public class TextView extends AppCompatTextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
