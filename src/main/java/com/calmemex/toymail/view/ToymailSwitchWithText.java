/*
 * Switch that, in every constructor, loads a light and a bold font from assets and applies one of
 * them. The choice follows the style of the typeface the Switch already has after its attributes
 * are applied.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

public class ToymailSwitchWithText extends Switch {

    private Typeface typeFaceLight;
    private Typeface typeFaceBold;

    public ToymailSwitchWithText(final Context context) {
        super(context);
        init();
    }

    public ToymailSwitchWithText(final Context context,
                                 final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToymailSwitchWithText(final Context context,
                                 final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // In the layout editor preview nothing is loaded, the fields stay null, and the platform
        // typeface remains.
        if (!isInEditMode()) {
            typeFaceLight = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Light.ttf");
            typeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf");

            setTypefaceForStyle();
        }
    }

    public void setTypefaceForStyle() {
        // The bold font is used only when the style is exactly BOLD, so BOLD_ITALIC does not
        // match. Any other style, or a null typeface, gets the light font.
        if (getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD) {
            setTypeface(typeFaceBold);
        } else {
            setTypeface(typeFaceLight);
        }
    }
}
