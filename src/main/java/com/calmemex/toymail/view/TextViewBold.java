/*
 * Label that loads the bold font from the app's assets in every constructor, so the font applies
 * whether the label is built in code or inflated from a layout.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label in the app's bold font.
 */
public class TextViewBold extends TextView {

    public TextViewBold(Context context) {
        super(context);
        init();
    }

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor's preview skips the asset font; here the face is set with the bold
        // style requested as well.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf"), Typeface.BOLD);
        }
    }
}
