/*
 * ViewAnimator that sets its child switches to slide the incoming view in from the left and the
 * outgoing one out to the right. Its only constructor takes attributes, so it is built from a
 * layout.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

public class CarouselAnimator extends ViewAnimator {

    public CarouselAnimator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Uses the platform's stock slide animations, so no app animation resources are needed.
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        this.setInAnimation(in);
        this.setOutAnimation(out);
    }
}
