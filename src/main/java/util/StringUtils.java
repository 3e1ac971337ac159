package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashSet;
import java.util.Set;

/**
 * Text checks and small text helpers shared by the screens.
 */
public class StringUtils {

    private static String userKey;
    private static final Set<String> services = new HashSet<>();

    // True when the value holds something besides white space.
    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    // Whole or decimal numbers, with an optional minus sign: "12", "-3", "1250.50".
    public static boolean isNumeric(String value) {
        return value != null && value.matches("-?\\d+(\\.\\d+)?");
    }

    // True when the value has text and is not the word "null" that a JSON null turns into.
    public static boolean check(String value) {
        return isNotEmpty(value) && !value.trim().equalsIgnoreCase("null");
    }

    // The file-name form of a name: lower case, without spaces, dashes or underscores.
    public static String normalize(String name) {
        return name.toLowerCase().replaceAll("[\\s_-]", "");
    }

    public static void saveUserKey(String key) {
        userKey = key;
    }

    // Returns false when the service was already registered.
    public static boolean registerService(String slug) {
        return services.add(normalize(slug));
    }

    // Draws the text in black on a transparent bitmap just large enough to hold it.
    public static Bitmap textToBitmap(String text, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent();
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
        int height = Math.max(1, (int) (baseline + paint.descent() + 0.5f));
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }
}
