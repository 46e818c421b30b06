/*
 * Checks two DrawableCompat helpers under Robolectric. setTint must make a drawn drawable show the
 * tint colour. unwrap must see through a WrappedDrawable to its inner drawable and give a plain
 * drawable back as it is.
 */
package drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.WrappedDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The tint test reads back pixels drawn on a Canvas, so the class runs in Robolectric's native
 * graphics mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawableCompatTest {
    /**
     * Smallest WrappedDrawable whose inner drawable can be swapped; unwrap is expected to return
     * that inner instance.
     */
    private class Wrapper(private var inner: Drawable) : ColorDrawable(), WrappedDrawable {
        override fun getWrappedDrawable() = inner
        override fun setWrappedDrawable(drawable: Drawable) { inner = drawable }
    }

    @Test
    fun tintColoursTheDrawable() {
        val drawable = ColorDrawable(Color.WHITE).apply { setBounds(0, 0, 4, 4) }
        DrawableCompat.setTint(drawable, Color.RED)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        drawable.draw(Canvas(bitmap))
        // Pixel (2, 2) lies inside the 4×4 bounds set above, so the whole white drawable is
        // expected to come out as the red tint.
        assertEquals(Color.RED, bitmap.getPixel(2, 2))
    }

    @Test
    fun unwrapReturnsTheWrappedDrawable() {
        val inner = ColorDrawable(Color.BLUE)
        assertSame(inner, DrawableCompat.unwrap(Wrapper(inner)))
        assertSame(inner, DrawableCompat.unwrap(inner))
    }
}
