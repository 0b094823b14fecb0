/*
 * Button styled by every constructor with a bold asset font, a text size from a dimension
 * resource, white text and the orange circular background drawable.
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

public class OrangeCircularButton extends Button {
    private int myNumber;

    public OrangeCircularButton(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public OrangeCircularButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public OrangeCircularButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        // Skipped in the layout editor preview, so the editor shows the platform font.
        // createFromAsset loads the font again for every button built.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Signika-Bold.ttf");
            setTypeface(tf, Typeface.BOLD);
        }
        Resources res = getResources();
        // getDimension returns pixels, so the size is passed with COMPLEX_UNIT_PX to keep it from
        // being scaled twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_3));
        setTextColor(res.getColor(android.R.color.white));
        // setBackground needs API 16 (Jelly Bean); older versions use setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(res.getDrawable(R.drawable.selector_btn_orange_circular));
        } else {
            setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_orange_circular));
        }
    }
}
