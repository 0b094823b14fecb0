/*
 * Draws its image clipped to a rounded rectangle or an oval and strokes the same shape on top as a
 * border. The constructor reads the radius, border width, border color and oval flag from
 * attributes once. onDraw rebuilds the clip path for the current size on every draw, reusing mClip
 * and mBounds rather than allocating new ones.
 */
package com.calmemex.toymail.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmemex.toymail.R;

/**
 * An image with rounded corners (or an oval) and an optional border, from the RoundedImageView
 * attributes. In waiting mode, while a new picture uploads, the image is dimmed.
 */
public class RoundedImageView extends ImageView {

    /**
     * 96 of 255, about 38 percent opaque.
     */
    private static final int WAITING_ALPHA = 96;

    private float mCornerRadius;
    private float mBorderWidth;
    private boolean mOval;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    private final RectF mBounds = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
        mBorderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
        // The attribute defaults are no radius, no border, black and not oval.
        mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
        mOval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    public void setWaitingMode(boolean waiting) {
        // Only the image's alpha changes; the border keeps its full color.
        setImageAlpha(waiting ? WAITING_ALPHA : 255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke straddles its path, so insetting by half the width keeps it inside the view:
        // with a 4 px border on a 100 px view the path runs at 2 and 98 and the stroke covers 0 to
        // 100.
        float inset = mBorderWidth / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mClip.reset();
        if (mOval) {
            // The oval flag wins over the corner radius.
            mClip.addOval(mBounds, Path.Direction.CW);
        } else {
            mClip.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        // Restored before the border is drawn, so the half of the stroke outside the path isn't
        // clipped away.
        canvas.restore();
        if (mBorderWidth > 0) {
            canvas.drawPath(mClip, mBorderPaint);
        }
    }
}
