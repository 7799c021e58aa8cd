/*
 * Robolectric test, with native graphics so pixels can be read back, of how DrawablePainter sizes
 * a Drawable, passes bounds, alpha, color filter and layout direction to it on each draw, and
 * starts and stops an Animatable one as the painter is remembered and forgotten. Anim is a red
 * ColorDrawable whose start and stop only flip on.
 */
package painter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawablePainterTest {
    private class Anim : ColorDrawable(Color.RED), Animatable {
        var on = false
        override fun start() { on = true }
        override fun stop() { on = false }
        override fun isRunning() = on
    }

    @Test fun drawsDrawableWithAlphaFilterDirectionAndAnimation() {
        // setSize gives an intrinsic size, which the painter reports and also sets as the bounds.
        val g = GradientDrawable().apply { setSize(2, 3) }
        assertEquals(Size(2f, 3f), DrawablePainter(g).intrinsicSize)
        assertEquals(Rect(0, 0, 2, 3), g.bounds)

        val d = Anim()
        val p = DrawablePainter(d)
        // A ColorDrawable's intrinsic width and height are -1, so the size is Unspecified.
        assertEquals(Size.Unspecified, p.intrinsicSize)
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        fun draw(alpha: Float = 1f, cf: ColorFilter? = null, dir: LayoutDirection = LayoutDirection.Ltr) =
            CanvasDrawScope().draw(Density(1f), dir, Canvas(bmp.asImageBitmap()), Size(4f, 4f)) { with(p) { draw(size, alpha, cf) } }
        draw()
        assertEquals(Rect(0, 0, 4, 4), d.bounds)
        assertEquals(Color.RED, bmp.getPixel(3, 3))
        draw(cf = ColorFilter.tint(androidx.compose.ui.graphics.Color.Blue), dir = LayoutDirection.Rtl)
        assertNotNull(d.colorFilter)
        assertEquals(Color.BLUE, bmp.getPixel(3, 3))
        assertEquals(View.LAYOUT_DIRECTION_RTL, d.layoutDirection)
        // A null filter clears the tint; alpha 0.5 times 255 is 127.5, which lands on 128.
        draw(0.5f)
        assertNull(d.colorFilter)
        assertEquals(128, d.alpha)
        // Alpha above 1 is clamped to 255.
        draw(3f)
        assertEquals(255, d.alpha)

        p.onRemembered()
        assertTrue(d.on && d.isVisible)
        assertNotNull(d.callback)
        p.onForgotten()
        assertFalse(d.on || d.isVisible)
        assertNull(d.callback)
    }
}
