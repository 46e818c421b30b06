package util;

/** Reads branding colours written as "#rrggbb" or "#aarrggbb". */
public final class ColorParser {
    private ColorParser() {
    }

    /** Returns the colour as an ARGB int, or null when the text is not a colour. */
    public static Integer parse(String text) {
        if (text == null || !text.startsWith("#") || (text.length() != 7 && text.length() != 9)) {
            return null;
        }
        long color;
        try {
            color = Long.parseLong(text.substring(1), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        if (color < 0) {
            return null;
        }
        if (text.length() == 7) {
            color |= 0xFF000000L;
        }
        return (int) color;
    }
}
