/*
 * Picasso transformation that paints the source through a bitmap shader into a new ARGB bitmap of
 * the same size, filling only a rounded rectangle and leaving the corners transparent.
 */
package com.calmemex.toymail.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds a picture's corners with the given radius in pixels; a radius
 * of half the size or more gives a circle.
 */
public class RoundedTransformation implements Transformation {

    private final float mRadius;

    public RoundedTransformation(float radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Capped at half the shorter side: a radius of 80 on 200 by 100 becomes 50, which gives
        // semicircular ends.
        float radius = Math.min(mRadius, Math.min(source.getWidth(), source.getHeight()) / 2f);
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        if (output != source) {
            // Picasso expects the source to be recycled when a different bitmap is returned.
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so the key must change with the radius.
        return "rounded(" + mRadius + ")";
    }
}
