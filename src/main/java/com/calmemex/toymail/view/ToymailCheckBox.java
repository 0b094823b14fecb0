/*
 * CheckBox that switches to the app's light or bold asset font, depending on the style of its
 * current typeface. The constructors set nothing, so a caller must call init, which loads both
 * fonts and then applies one.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class ToymailCheckBox extends CheckBox {

    private Typeface typeFaceLight;
    private Typeface typeFaceBold;

    public ToymailCheckBox(Context context) {
        super(context);
    }

    public ToymailCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToymailCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In the layout editor preview the fonts stay null and the typeface is left unchanged.
     */
    public void init() {
        if (!isInEditMode()) {
            typeFaceLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Light.ttf");
            typeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf");

            setTypefaceForStyle();
        }
    }

    public void setTypefaceForStyle() {
        // Gets the bold font only when the current style is exactly BOLD, so BOLD_ITALIC does not
        // match; any other style, or no typeface at all, gets the light font.
        if (getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD) {
            setTypeface(typeFaceBold);
        } else {
            setTypeface(typeFaceLight);
        }
    }

}
