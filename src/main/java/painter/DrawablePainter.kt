/*
 * Adapts an Android Drawable to a Compose Painter. While the painter is remembered, a
 * Drawable.Callback bumps a state counter on each invalidation. onDraw reads that counter, so each
 * invalidation triggers a redraw. Frame scheduling requests go to a main-thread Handler. Being
 * remembered makes the drawable visible and starts it if it is animatable; forgetting or
 * abandoning the painter reverses this and detaches the callback. Alpha, color filter and layout
 * direction are forwarded to the drawable, and each draw resizes the drawable's bounds to the draw
 * area.
 */
package painter

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

internal class DrawablePainter(val drawable: Drawable) : Painter(), RememberObserver {
    /**
     * Only changes to this value matter; onDraw reads it to subscribe to invalidations.
     */
    private val invalidateCount = mutableStateOf(0)
    /**
     * Refreshed on each invalidation so that readers of intrinsicSize see size changes.
     */
    private val drawableIntrinsicSize = mutableStateOf(drawable.intrinsicSize)

    /**
     * Lazy, so one callback object is built on first use and reused on every later onRemembered.
     */
    private val callback by lazy {
        object : Drawable.Callback {
            override fun invalidateDrawable(d: Drawable) {
                invalidateCount.value++
                drawableIntrinsicSize.value = drawable.intrinsicSize
            }

            override fun scheduleDrawable(d: Drawable, what: Runnable, time: Long) {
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
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    override val intrinsicSize: Size get() = drawableIntrinsicSize.value
    override fun onRemembered() {
        drawable.callback = callback
        drawable.setVisible(true, true)
        (drawable as? Animatable)?.start()
    }

    override fun onAbandoned() = onForgotten()
    override fun onForgotten() {
        (drawable as? Animatable)?.stop()
        drawable.setVisible(false, false)
        drawable.callback = null
    }

    override fun applyAlpha(alpha: Float): Boolean {
        // Maps 0–1 alpha to 0–255, for example 0.5 → 127.5 → 128; coerceIn clamps input that falls
        // outside the range.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        drawable.colorFilter = colorFilter?.asAndroidColorFilter()
        return true
    }

    override fun applyLayoutDirection(layoutDirection: LayoutDirection): Boolean {
        // Returns the drawable's own answer to whether the direction change needs a redraw.
        return drawable.setLayoutDirection(when (layoutDirection) {
            LayoutDirection.Ltr -> android.util.LayoutDirection.LTR
            LayoutDirection.Rtl -> android.util.LayoutDirection.RTL
        })
    }

    override fun DrawScope.onDraw() {
        val canvas = drawContext.canvas
        // Read the invalidation count so this draw depends on it
        invalidateCount.value
        // Update the Drawable's bounds to match the size of the draw scope
        drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
        // save and restore keep canvas state changed by the drawable from leaking into later
        // draws.
        try{
            canvas.save()
            drawable.draw(canvas.nativeCanvas)
        } finally {
            canvas.restore()
        }

    }

}
