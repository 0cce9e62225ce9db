/*
 * Checks DateTypeAdapter registered in Gson for Date: it reads text in the given pattern or in ISO
 * form, writes the pattern, and fails on other text or a non-string. gson() builds a fresh Gson
 * for each test with a UTC pattern, so the results do not depend on the machine's time zone.
 */
package ru.vellanix.core;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import ru.vellanix.core.util.gson.DateTypeAdapter;

public class DateTypeAdapterTest {

    private static Gson gson() {
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        // UTC makes "12.12.2026 20:41" and "2026-12-12T20:41:00Z" the same instant, which the
        // equality below needs.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(format)).create();
    }

    @Test
    public void readsTheFormatThenIsoAndWritesTheFormat() {
        final Gson gson = gson();
        final Date date = gson.fromJson("\"12.12.2026 20:41\"", Date.class);
        assertEquals(gson.fromJson("\"2026-12-12T20:41:00Z\"", Date.class), date);
        // Writing uses the adapter's pattern, not ISO, even for a date read from text.
        assertEquals("\"12.12.2026 20:41\"", gson.toJson(date));
    }

    @Test(expected = JsonSyntaxException.class)
    public void textInNeitherFormatFails() {
        // Text matching neither form fails with JsonSyntaxException, a subclass of
        // JsonParseException.
        gson().fromJson("\"yesterday\"", Date.class);
    }

    @Test(expected = JsonParseException.class)
    public void nonStringFails() {
        // A JSON object where a string is expected is also rejected.
        gson().fromJson("{}", Date.class);
    }

}
