package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Small view helpers shared by the screens. */
public final class UiUtils {
    /** Sides for {@link #applyInsets}: the status bar's edge, the navigation bar's edge, left and right. */
    public static final int TOP = 1, BOTTOM = 2, SIDES = 4;

    /** Material's emphasized easing, for shape and rotation changes. */
    public static final Interpolator motionInterpolator = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private UiUtils() {
    }

    /** The theme's colour for {@code attr}, or the colour resource {@code fallbackRes} when it has none. */
    public static int themeColorOrDefault(Context context, int attr, int fallbackRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        return context.getColor(fallbackRes);
    }

    /** The theme's colour for {@code attr}; 0 (transparent) when the theme has none. */
    public static int themeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** Pads {@code view} by the system bars on the given {@code sides} (TOP, BOTTOM, SIDES), over its own padding. */
    public static void applyInsets(View view, int sides) {
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    left + ((sides & SIDES) != 0 ? bars.left : 0),
                    top + ((sides & TOP) != 0 ? bars.top : 0),
                    right + ((sides & SIDES) != 0 ? bars.right : 0),
                    bottom + ((sides & BOTTOM) != 0 ? bars.bottom : 0));
            return insets;
        });
    }
}
