/*
 * Button that gets the same styling from all three constructors: a bold font loaded from assets, a
 * text size taken from a dimension resource, the orange background drawable and white text.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.calmemex.toymail.R;

public class OrangeButton extends Button {

    public OrangeButton(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public OrangeButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public OrangeButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        // The asset font is skipped in the layout editor preview (edit mode), where the platform
        // font shows instead; the rest of the styling still applies.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf");
            setTypeface(tf, Typeface.BOLD);
        }
        Resources res = getResources();
        // getDimension already returns pixels, so COMPLEX_UNIT_PX stops setTextSize from scaling
        // the value a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_3));
        // setBackground needs API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(res.getDrawable(R.drawable.selector_btn_orange));
        } else {
            setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_orange));
        }
        setTextColor(res.getColor(android.R.color.white));
    }
}
