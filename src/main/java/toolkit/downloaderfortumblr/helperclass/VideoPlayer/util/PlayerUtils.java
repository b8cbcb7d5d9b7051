/*
 * Static helpers for player UI: resolving a drawable from a theme attribute and formatting a
 * millisecond duration as a clock string.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerUtils {

    public static Drawable loadThemeDrawable(Context context, int attribute) {
        return resolveDrawable(context, attribute, null);
    }

    /**
     * Reads the attribute into a one-entry TypedArray. It returns the fallback only when the theme
     * yields no drawable and a fallback was given, so loadThemeDrawable can return null. The array
     * is recycled on every path.
     */
    private static Drawable resolveDrawable(Context context, int attribute, Drawable fallback) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{
                attribute
        });
        try {
            Drawable drawable = typedArray.getDrawable(0);
            if (drawable != null || fallback == null) {
                return drawable;
            }
            return fallback;
        } finally {
            typedArray.recycle();
        }
    }

    public static String formatTime(long milliseconds, boolean showMilliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        // Each field subtracts the larger units: 3,725,000 ms gives 1 h, 62-60=2 min and
        // 3725-3720=5 s, printed as 01:02:05. Under an hour the minutes are not wrapped.
        // showMilliseconds only prepends a minus sign.
        if (hours > 0) {
            return String.format(Locale.getDefault(), showMilliseconds ? "-%02d:%02d:%02d" : "%02d:%02d:%02d", hours,
                    minutes - TimeUnit.HOURS.toMinutes(hours),
                    seconds - TimeUnit.MINUTES.toSeconds(minutes));
        } else {
            return String.format(Locale.getDefault(), showMilliseconds ? "-%02d:%02d" : "%02d:%02d", minutes,
                    seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
    }

}
