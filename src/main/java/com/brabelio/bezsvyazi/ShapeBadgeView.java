/*
 * Fills an outline given in fractional coordinates, scaled to the view's width and height. The
 * shape can morph between outlines, fade its fill colour and spin, and an optional tinted icon is
 * drawn centred on top. Each setter records its target and cancels its own animator. It then
 * either starts a ValueAnimator, whose update listener receives this view, or applies the value at
 * once and invalidates. onDraw reads currentShape, morphFromShape with morphProgress, fillColor
 * and rotationDegrees. Animation starts only after layout; before that, values take effect
 * immediately.
 */
package com.brabelio.bezsvyazi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.graphics.shapes.Morph;
import androidx.graphics.shapes.RoundedPolygon;
import androidx.graphics.shapes.Shapes_androidKt;

import unnamed.BadgeShapes;
import unnamed.BadgeUpdateListener;
import unnamed.ColorUpdateListener;
import unnamed.UiUtils;

/**
 * A filled shape rendered from a {@link RoundedPolygon}, morphable
 * and optionally spinning around its centre.
 */
public final class ShapeBadgeView extends View {
    public final Paint fillPaint;
    public final Path shapePath;
    public final Matrix scaleMatrix;

    public RoundedPolygon currentShape;
    /**
     * Last requested outline, kept only to skip repeated calls and compared by reference.
     */
    public RoundedPolygon targetShape;
    public Morph morphFromShape;
    /**
     * 1 means no morph is in progress and onDraw uses currentShape alone.
     */
    public float morphProgress;
    public ValueAnimator morphAnimator;
    public int fillColor;
    /**
     * Null until the first setFillColor, so the first call always applies.
     */
    public Integer targetFillColor;
    public ValueAnimator colorAnimator;
    public float rotationDegrees;
    public ValueAnimator spinAnimator;
    public ValueAnimator settleAnimator;

    public int iconResId;
    public int iconTint;
    public Drawable icon;

    public ShapeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        shapePath = new Path();
        scaleMatrix = new Matrix();
        currentShape = BadgeShapes.normalize(BadgeShapes.DEFAULT_SHAPE);
        morphProgress = 1.0f;
        fillColor = UiUtils.themeColorOrDefault(context, R.attr.colorHeroBadge,
                R.color.vermilion);
        // The badge is decorative and is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setShape(RoundedPolygon shape, boolean animate) {
        // Only the same instance is ignored; an equal but distinct outline still runs the code
        // below.
        if (shape == targetShape) return;
        targetShape = shape;

        RoundedPolygon flattened = BadgeShapes.normalize(shape);
        if (morphAnimator != null) morphAnimator.cancel();

        if (animate && isLaidOut()) {
            // currentShape is set to the destination before animating. If a morph is interrupted,
            // the next one therefore starts from the interrupted morph's destination, not from its
            // halfway shape.
            morphFromShape = new Morph(currentShape, flattened);
            currentShape = flattened;
            morphProgress = 0.0f;

            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.setDuration(520L);
            anim.setInterpolator(UiUtils.motionInterpolator);
            anim.addUpdateListener(new BadgeUpdateListener(this, 2));
            anim.start();
            morphAnimator = anim;
        } else {
            currentShape = flattened;
            morphFromShape = null;
            morphProgress = 1.0f;
            invalidate();
        }
    }

    public void setFillColor(int color, boolean animate) {
        // Compared with the last requested colour, not the displayed one, so requesting the same
        // colour again lets a running fade continue.
        if (targetFillColor != null && color == targetFillColor) return;
        targetFillColor = color;

        if (colorAnimator != null) colorAnimator.cancel();

        if (animate && isLaidOut()) {
            // A new fade starts from whatever fillColor holds at the moment it is cancelled and
            // replaced.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.setDuration(360L);
            anim.addUpdateListener(new ColorUpdateListener(this, fillColor, color));
            anim.start();
            colorAnimator = anim;
        } else {
            fillColor = color;
            invalidate();
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setIcon(int drawableRes, int tintColor) {
        // A null icon bypasses the skip, so a drawable that failed to load is tried again on the
        // next call.
        if (drawableRes == iconResId && tintColor == iconTint && icon != null) return;
        iconResId = drawableRes;
        iconTint = tintColor;

        Drawable drawable = getContext().getDrawable(drawableRes);
        if (drawable != null) {
            // mutate gives this view its own drawable state, so the tint does not reach other
            // users of the same resource.
            Drawable mutable = drawable.mutate();
            if (mutable != null) {
                mutable.setTintList(ColorStateList.valueOf(tintColor));
            }
            icon = mutable;
        } else {
            icon = null;
        }
        invalidate();
    }

    public void setSpinning(boolean spinning) {
        // A running ease to upright is stopped, so only one animator writes rotationDegrees.
        if (settleAnimator != null) settleAnimator.cancel();
        if (spinning) {
            // A spin that is already running is left alone, so repeated calls don't restart the
            // angle.
            if (spinAnimator != null && spinAnimator.isRunning()) return;

            // One full turn every 6 s at constant speed, repeating until it is stopped.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 360.0f);
            anim.setDuration(6000L);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new BadgeUpdateListener(this, 0));
            anim.start();
            spinAnimator = anim;
        } else {
            if (spinAnimator != null) spinAnimator.cancel();
            spinAnimator = null;

            // When stopped, the badge eases to the nearest upright angle over 400 ms; for example,
            // 250° goes on to 360° and 100° returns to 0°.
            float current = rotationDegrees;
            if (current != 0.0f) {
                float target = current > 180.0f ? 360.0f : 0.0f;
                ValueAnimator anim = ValueAnimator.ofFloat(current, target);
                anim.setDuration(400L);
                anim.setInterpolator(UiUtils.motionInterpolator);
                anim.addUpdateListener(new BadgeUpdateListener(this, 1));
                anim.start();
                settleAnimator = anim;
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // A morph or fade jumps to its end, so the requested shape and colour stay shown.
        if (morphAnimator != null) morphAnimator.end();
        if (colorAnimator != null) colorAnimator.end();
        if (spinAnimator != null) spinAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Drawing is skipped until the view has a size.
        if (w <= 0.0f || h <= 0.0f) return;

        shapePath.rewind();

        // The morph path is used while progress is below 1; otherwise the plain outline is drawn.
        if (morphFromShape != null && morphProgress < 1.0f) {
            Shapes_androidKt.toPath(morphFromShape, morphProgress, shapePath);
        } else {
            Shapes_androidKt.toPath(currentShape, shapePath);
        }

        // X and Y are scaled separately, so a non-square view stretches the shape.
        scaleMatrix.setScale(w, h);
        shapePath.transform(scaleMatrix);

        fillPaint.setColor(fillColor);

        canvas.save();
        // Only the fill rotates; the icon is drawn after restore and stays upright.
        canvas.rotate(rotationDegrees, w / 2.0f, h / 2.0f);
        canvas.drawPath(shapePath, fillPaint);
        canvas.restore();

        if (icon != null) {
            // The icon side is 42% of the shorter side, centred, so a 100×80 view gives size 33 at
            // left 33, top 23.
            int size = (int) (Math.min(w, h) * 0.42f);
            int left = (int) ((w - size) / 2.0f);
            int top = (int) ((h - size) / 2.0f);
            icon.setBounds(left, top, left + size, top + size);
            icon.draw(canvas);
        }
    }
}
