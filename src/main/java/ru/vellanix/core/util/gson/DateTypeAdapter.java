/*
 * Converts java.util.Date and its java.sql subclasses to and from JSON strings for Gson, using one
 * DateFormat for both directions. Parsing tries that format first and falls back to ISO 8601.
 * Every use of the format is synchronized on it, because a DateFormat keeps mutable parsing state.
 */
package ru.vellanix.core.util.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public final class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The one shared format; locking on it lets a single adapter serve several threads in turn.
     */
    private final DateFormat mDateFormat;

    public DateTypeAdapter(DateFormat dateFormat) {
        mDateFormat = dateFormat;
    }

    private Date deserializeToDate(JsonElement json) {
        synchronized (mDateFormat) {
            try {
                return mDateFormat.parse(json.getAsString());
            } catch (ParseException ignored) {
                // Reached only when the configured format rejects the text; ISO 8601 parsing
                // starts at position 0. If that fails too, the JsonSyntaxException carries the raw
                // string.
                try {
                    return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
                } catch (ParseException e) {
                    throw new JsonSyntaxException(json.getAsString(), e);
                }
            }
        }
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Objects and arrays are rejected here, before any parsing is tried.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }
        final Date date = deserializeToDate(json);
        // Types are compared by identity, so only these three exact classes are accepted; any
        // other target type fails after the string has already been parsed.
        if (type == Date.class) {
            return date;
        } else if (type == Timestamp.class) {
            return new Timestamp(date.getTime());
        } else if (type == java.sql.Date.class) {
            return new java.sql.Date(date.getTime());
        } else {
            throw new IllegalArgumentException(getClass() + " cannot deserialize to " + type);
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        synchronized (mDateFormat) {
            // The formatted text is always emitted as a JSON string primitive.
            return new JsonPrimitive(mDateFormat.format(src));
        }
    }

    @Override
    public String toString() {
        // Gives, for example, "DateTypeAdapter(SimpleDateFormat)".
        return DateTypeAdapter.class.getSimpleName() + "(" + mDateFormat.getClass().getSimpleName() + ")";
    }

}
