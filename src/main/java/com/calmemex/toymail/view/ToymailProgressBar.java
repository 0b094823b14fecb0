/*
 * ProgressBar subclass whose three constructors only forward to the parent, so inflating it from a
 * layout gives a plain ProgressBar.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ToymailProgressBar extends ProgressBar {

    public ToymailProgressBar(Context context) {
        super(context);
    }

    public ToymailProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToymailProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
