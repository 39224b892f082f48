/*
 * Draws a speed gauge: a full 270° track, a coloured arc over the part of the track the current
 * speed reaches, and a needle from the centre to the end of that arc. setSpeed clamps negative
 * speeds to zero and invalidates the view, so onDraw works out the sizes again from the current
 * width and height on every draw.
 */
package com.brabelio.bezsvyazi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A gauge for the speed test: a 270° scale up to maxSpeed Mbps, the reached part filled and a
 * needle at the current speed. Speeds above the scale keep the needle at its end.
 */
class SpeedometerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var speed = 0f
        private set
    private val maxSpeed = 100f

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.text_tertiary)
    }
    private val valuePaint = Paint(trackPaint).apply { color = context.getColor(R.color.purple_primary) }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.purple_accent)
    }
    private val arc = RectF()

    fun setSpeed(value: Float) {
        speed = value.coerceAtLeast(0f)
        invalidate()
    }

    fun reset() = setSpeed(0f)

    override fun onDraw(canvas: Canvas) {
        // The stroke is 8% of the shorter side, and the radius leaves one stroke width inside the
        // bounds; a 200 px square gets a 16 px stroke and an 84 px radius.
        val stroke = min(width, height) * 0.08f
        trackPaint.strokeWidth = stroke
        valuePaint.strokeWidth = stroke
        val radius = min(width, height) / 2f - stroke
        val cx = width / 2f
        val cy = height / 2f
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // A speed of 50 against 100 sweeps 135°, so the needle ends at 270°, straight up, because
        // canvas angles run clockwise from three o'clock; a speed of 150 is clamped to the full
        // 270°.
        val sweep = 270f * min(speed, maxSpeed) / maxSpeed
        canvas.drawArc(arc, START_ANGLE, 270f, false, trackPaint)
        canvas.drawArc(arc, START_ANGLE, sweep, false, valuePaint)
        val angle = Math.toRadians((START_ANGLE + sweep).toDouble())
        val needle = radius * 0.8f
        canvas.drawLine(cx, cy, cx + needle * cos(angle).toFloat(), cy + needle * sin(angle).toFloat(), needlePaint)
    }

    private companion object {
        /**
         * 135° lies at the lower left, so the scale runs clockwise over the top and ends at 45° on
         * the lower right.
         */
        const val START_ANGLE = 135f
    }
}
