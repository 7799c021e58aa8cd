package painter

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import s0.m_2
import s0.n_2

internal val Drawable.intrinsicSize: Long get() = computeIntrinsicSize()
/**
 * Created on first use without synchronization and shared by every painter callback.
 */
internal val mainHandler by lazy(LazyThreadSafetyMode.NONE) {
    Handler(Looper.getMainLooper())
}

/**
 * If either dimension is negative, there is no intrinsic size and the fallback value is returned.
 */
private fun Drawable.computeIntrinsicSize() = when {
    intrinsicWidth >= 0 && intrinsicHeight >= 0 -> {
        n_2.a(intrinsicWidth, intrinsicHeight)
    }
    else -> m_2.b.a()
}
