package unnamed

import android.content.Context

/** Picks a screen's layout: the current one, or its classic variant. */
object ThemedLayouts {
    /** This version has no setting for the classic look, so [layout] is the one. */
    @Suppress("UNUSED_PARAMETER")
    fun select(context: Context, layout: Int, classicLayout: Int): Int = layout
}
