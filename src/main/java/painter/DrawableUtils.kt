/*
 * Converts a Drawable's intrinsic dimensions to a Size, which is Size.Unspecified if either is
 * negative. Also provides one lazily created main-looper Handler for drawable scheduling.
 */
package painter

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Size

internal val Drawable.intrinsicSize: Size get() = computeIntrinsicSize()
internal val mainHandler by lazy(LazyThreadSafetyMode.NONE) {
    Handler(Looper.getMainLooper())
}

private fun Drawable.computeIntrinsicSize() = when {
    intrinsicWidth >= 0 && intrinsicHeight >= 0 -> {
        Size(intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
    }
    else -> Size.Unspecified
}
