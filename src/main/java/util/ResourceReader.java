package util;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the app's raw resources and the numbers written in them. */
public final class ResourceReader {
    private ResourceReader() {
    }

    /** Returns the whole raw resource as UTF-8 text. */
    public static String readRaw(Resources resources, int id) throws IOException {
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /** Returns the number written in the text, or null when it is not one. */
    public static Integer parseInteger(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
