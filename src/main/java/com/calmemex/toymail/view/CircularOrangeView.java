/*
 * Plain View that, whichever constructor builds it, sets the app's orange circular drawable as its
 * background.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.calmemex.toymail.R;

public class CircularOrangeView extends View {
    private int myNumber;

    public CircularOrangeView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CircularOrangeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public CircularOrangeView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        if (!isInEditMode()) {

        }
        Resources res = getResources();
        // setBackground exists only from API 16 (Jelly Bean). Older versions use
        // setBackgroundDrawable, which does the same job but is deprecated on newer ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(res.getDrawable(R.drawable.selector_btn_orange_circular));
        } else {
            setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_orange_circular));
        }
    }
}
