package util;

import java.util.Locale;

/**
 * Builds the text of the graph labels: a prefix, the formatted values and a suffix.
 */
public final class LabelFormatter {

    private LabelFormatter() {
    }

    /** Returns prefix + the args formatted with format in locale + suffix. */
    public static String formatLabel(Locale locale, String format, Object[] args, StringBuilder prefix, String suffix) {
        // Appends into the caller's prefix builder, so that builder keeps the added text after the
        // call.
        return prefix.append(String.format(locale, format, args)).append(suffix).toString();
    }

    /** Joins two strings. */
    public static String concat(String first, String second) {
        // Plain concatenation; a null argument shows as "null".
        return first + second;
    }
}
