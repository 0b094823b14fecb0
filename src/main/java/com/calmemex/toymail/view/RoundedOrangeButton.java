/*
 * Button that every constructor styles with a bold asset font, a text size from a dimension
 * resource, the orange rounded background drawable and white text.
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

public class RoundedOrangeButton extends Button {

    public RoundedOrangeButton(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RoundedOrangeButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public RoundedOrangeButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        // Skipped in the layout editor preview, so the editor shows the platform font. The font is
        // loaded from assets again for every instance.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf");
            setTypeface(tf, Typeface.BOLD);
        }
        Resources res = getResources();
        // The dimension comes back in pixels, so COMPLEX_UNIT_PX applies it as-is without a second
        // scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_3));
        // setBackground exists only from API 16; below that the deprecated setBackgroundDrawable
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(res.getDrawable(R.drawable.selector_btn_orange_rounded));
        } else {
            setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_orange_rounded));
        }
        setTextColor(res.getColor(android.R.color.white));
    }
}
