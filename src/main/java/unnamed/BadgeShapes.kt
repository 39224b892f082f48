package unnamed

import android.animation.ValueAnimator
import androidx.core.graphics.ColorUtils
import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.circle
import androidx.graphics.shapes.star
import com.brabelio.bezsvyazi.ShapeBadgeView

/** The outlines of ShapeBadgeView. */
object BadgeShapes {
    /** A circle, the badge's outline until it is given another. */
    @JvmField
    val DEFAULT_SHAPE: RoundedPolygon = RoundedPolygon.circle(8)

    /** The Pro seal: a twelve-pointed star with rounded points. */
    @JvmField
    val PRO_SHAPE: RoundedPolygon = RoundedPolygon.star(12, innerRadius = 0.8f, rounding = CornerRounding(0.2f))

    /** [shape] fitted into the unit square, which the view scales to its width and height. */
    @JvmStatic
    fun normalize(shape: RoundedPolygon): RoundedPolygon = shape.normalized()
}

/** Moves the badge on an animator's value by [kind]: 0 the spin, 1 the settling to upright, 2 the morph's progress. */
class BadgeUpdateListener(private val view: ShapeBadgeView, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        if (kind == 2) view.morphProgress = value else view.rotationDegrees = value
        view.invalidate()
    }
}

/** Fades the badge's fill from [from] to [to] along the animator's fraction. */
class ColorUpdateListener(private val view: ShapeBadgeView, private val from: Int, private val to: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.fillColor = ColorUtils.blendARGB(from, to, animation.animatedFraction)
        view.invalidate()
    }
}
