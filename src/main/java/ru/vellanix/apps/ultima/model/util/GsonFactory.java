/*
 * Builds a new Gson on each call whose Date fields pass through a DateTypeAdapter with a fixed UTC
 * pattern. The private constructor throws, so the class is never instantiated.
 */
package ru.vellanix.apps.ultima.model.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.vellanix.core.util.gson.DateTypeAdapter;
import ru.vellanix.core.util.throwables.Impossibru;

/**
 * The app's Gson: field names as declared, dates as ISO 8601 UTC text such as
 * "2026-12-12T20:41:00Z".
 */
public final class GsonFactory {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private GsonFactory() {
        throw new Impossibru();
    }

    public static Gson create() {
        // Locale.US keeps the text independent of the device locale. Because 'Z' is only a
        // literal, the format needs the UTC time zone set; otherwise local time would be written
        // with a Z suffix.
        final DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter(dateFormat))
                .create();
    }

}
