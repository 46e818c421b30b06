package colors;

import android.graphics.Color;

/** Colours named by a store's map-icon colour setting: a colour name ("red") or "#rrggbb". */
public final class ColorOverrides {
    public static final ColorOverrides defaults = new ColorOverrides();

    /** Returns the colour for the given name, or null when there is no name or it names no colour. */
    public Integer lookup(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return Color.parseColor(name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
