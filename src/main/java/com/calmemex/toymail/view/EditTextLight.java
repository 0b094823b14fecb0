/*
 * Text field that loads the light font from the app's assets in every constructor, so the font
 * applies whether the field is built in code or inflated from a layout.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field in the app's light font.
 */
public class EditTextLight extends EditText {

    public EditTextLight(Context context) {
        super(context);
        init();
    }

    public EditTextLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor's preview skips the asset font and shows the default one.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Light.ttf"));
        }
    }
}
