/*
 * Builds the Gson instance and the search term for iTunes requests. prepareQuery joins the given
 * parts, strips bracketed text and punctuation, and turns whitespace runs into plus signs.
 * safeJoin does the joining and skips empty parts.
 */
package ru.vellanix.apps.ultima.providers.itunes;

import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Matcher;

final class ItunesProviderUtils {

    private ItunesProviderUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * IDENTITY naming means JSON keys must match the Java field names exactly.
     */
    static Gson createGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
    }

    static String prepareQuery(final CharSequence... array) {
        String result = null;
        // Zero parts, or a single null part, leave result null, and the method returns null.
        if (array.length == 0) {
            result = null;
        } else if (array.length != 1) {
            result = safeJoin(" ", array);
        } else if (array[0] != null) {
            result = String.valueOf(array[0]);
        }
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        // Each bracket pattern is greedy, so "a (x) b (y)" loses everything from the first "(" to
        // the last ")". Example: "AC/DC Back in Black (Remastered)" becomes "AC/DC Back in Black
        // ", then "AC DC Back in Black", then "AC+DC+Back+in+Black".
        return result.replaceAll("\\(.*\\)", "")
                .replaceAll("\\[.*\\]", "")
                .replaceAll("\\{.*\\}", "")
                .replaceAll(Matcher.quoteReplacement("\\"), "")
                .replaceAll("[!\"#$%&*+,-./:;<=>?@^_`~|]+", " ")
                .replaceAll("['`]+", "")
                .trim()
                .replaceAll("\\s+", "+");
    }

    static String safeJoin(final CharSequence separator, final CharSequence[] parts) {
        final StringBuilder res = new StringBuilder();
        boolean start = true;
        for (final CharSequence str : parts) {
            if (!TextUtils.isEmpty(str)) {
                if (start) {
                    start = false;
                } else {
                    res.append(separator);
                }
                res.append(str);
            }
        }
        return res.toString();
    }
}
