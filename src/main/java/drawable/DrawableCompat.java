/*
 * Gives static drawable helpers that each forward straight to the matching Drawable method, some
 * through two nested holder classes of static forwarders. Hotspot and tint calls go through
 * DrawableCompatBase, and layout direction goes through LayoutDirectionHelper. No helper checks
 * its input, so a null drawable fails on the first method call. The only helper with its own logic
 * is unwrap, which peels off one WrappedDrawable layer; wrap returns its argument as is.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.WrappedDrawable;

public abstract class DrawableCompat {
    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        DrawableCompatBase.applyHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        DrawableCompatBase.applyHotspotBounds(drawable, left, top, right, bottom);
    }

    /**
     * Returns whatever boolean Drawable.setLayoutDirection reports for this drawable.
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return LayoutDirectionHelper.applyLayoutDirection(drawable, layoutDirection);
    }

    public static void setTint(Drawable drawable, int tint) {
        DrawableCompatBase.applyTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList colorStateList) {
        DrawableCompatBase.applyTintList(drawable, colorStateList);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode mode) {
        DrawableCompatBase.applyTintMode(drawable, mode);
    }

    /**
     * Peels off only one layer: if the inner drawable is itself a WrappedDrawable, that inner
     * drawable is what comes back.
     */
    public static Drawable unwrap(Drawable drawable) {
        if (drawable instanceof WrappedDrawable) {
            return ((WrappedDrawable)drawable).getWrappedDrawable();
        }
        return drawable;
    }

    /**
     * No wrapping is done; the same instance is returned, so unwrap on the result returns it
     * unchanged unless it was already a WrappedDrawable.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    /**
     * Holds static forwarders only; it is abstract and never instantiated.
     */
    abstract static class DrawableCompatBase {
        DrawableCompatBase() {
        }

        static void applyHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        static void applyHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        static void applyTint(Drawable drawable, int tint) {
            drawable.setTint(tint);
        }

        static void applyTintList(Drawable drawable, ColorStateList colorStateList) {
            drawable.setTintList(colorStateList);
        }

        static void applyTintMode(Drawable drawable, PorterDuff.Mode mode) {
            drawable.setTintMode(mode);
        }
    }

    /**
     * Keeps the layout direction forwarder apart from the other forwarders, and like them it is
     * never instantiated.
     */
    abstract static class LayoutDirectionHelper {
        LayoutDirectionHelper() {
        }

        static boolean applyLayoutDirection(Drawable drawable, int layoutDirection) {
            return drawable.setLayoutDirection(layoutDirection);
        }
    }

}
