package painter

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import a2.p_2
import d0.l1_2
import d0.w1_2
import kotlin.math.roundToInt
import s0.m_2
import t0.c_2
import t0.g0_2
import v0.f_2
import w0.d_2

/**
 * Invalidations are counted in state read during drawing, so each change to the drawable leads to
 * a fresh draw.
 */
internal class DrawablePainter(val drawable: Drawable) : d_2(), l1_2 {
    private val invalidateCount = w1_2.g(0)
    private val intrinsicSize = w1_2.g(m_2.c(drawable.intrinsicSize))

    private val callback by lazy {
        object : Drawable.Callback {
            override fun invalidateDrawable(d: Drawable) {
                // The intrinsic size is re-read because the drawable may report new dimensions
                // after it changes.
                invalidateCount.value++
                intrinsicSize.value = m_2.c(drawable.intrinsicSize)
            }

            override fun scheduleDrawable(d: Drawable, what: Runnable, time: Long) {
                // The drawable's frame Runnables run on the main thread at the time it asks for.
                mainHandler.postAtTime(what, time)
            }

            override fun unscheduleDrawable(d: Drawable, what: Runnable) {
                mainHandler.removeCallbacks(what)
            }
        }
    }

    init {
        // Update the drawable's bounds to match the intrinsic size
        if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            // A negative intrinsic dimension means the drawable has none, so bounds are set later
            // from the draw area.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    override fun k(): Long = intrinsicSize.value.m()
    override fun a() {
        // The callback is attached before starting so the first frames can schedule and
        // invalidate.
        drawable.callback = callback
        drawable.setVisible(true, true)
        (drawable as? Animatable)?.start()
    }

    override fun c() = d()
    override fun d() {
        (drawable as? Animatable)?.stop()
        drawable.setVisible(false, false)
        // Detaching after stopping means a stopped drawable no longer triggers redraws.
        drawable.callback = null
    }

    override fun b(alpha: Float): Boolean {
        // Alpha 0..1 maps to 0..255, e.g. 0.5 gives 128 (127.5 rounded); out-of-range input is
        // clamped.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun e(colorFilter: g0_2?): Boolean {
        drawable.colorFilter = colorFilter?.let { t0.d_2.b(it) }
        return true
    }

    override fun f(layoutDirection: p_2): Boolean {
        // Returns whether the change to the layout direction was visible.
        return drawable.setLayoutDirection(when (layoutDirection) {
            p_2.Ltr -> android.util.LayoutDirection.LTR
            p_2.Rtl -> android.util.LayoutDirection.RTL
        })
    }

    override fun f_2.m() {
        val canvas = C().a()
        // Read the invalidation count so this draw depends on it
        invalidateCount.value
        // Update the Drawable's bounds to match the size of the draw scope
        drawable.setBounds(0, 0, m_2.i(b()).roundToInt(), m_2.g(b()).roundToInt())
        try{
            canvas.n()
            drawable.draw(c_2.c(canvas))
        } finally {
            canvas.k()
        }

    }

}
