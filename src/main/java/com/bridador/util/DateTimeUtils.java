package com.bridador.util;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Shows the server's ISO-8601 timestamps in the device's time zone. The server writes them with an
 * optional fraction of up to 7 digits (e.g. "2024-05-01T08:30:00.1234567") and with or without
 * "Z" or an offset; a timestamp without any offset is UTC.
 */
public final class DateTimeUtils {

    private static final DateTimeFormatter ISO_INPUT = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral('T')
            .appendValue(ChronoField.HOUR_OF_DAY, 2)
            .appendLiteral(':')
            .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
            .optionalStart()
            .appendLiteral(':')
            .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 7, true)
            .optionalEnd()
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HH:MM", "Z")
            .optionalEnd()
            .toFormatter();

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private DateTimeUtils() {
    }

    /**
     * "dd/MM/yyyy HH:mm" in the device zone. null gives "", and text that does not parse is
     * returned unchanged so the row still shows something.
     */
    public static String toLocalDateTime(String iso) {
        if (iso == null) return "";
        ZonedDateTime local = parseToDeviceZone(iso);
        if (local == null) return iso;
        return DATE.format(local) + " " + TIME.format(local);
    }

    /**
     * {date "dd/MM/yyyy", time "HH:mm"} in the device zone, or null when iso is null or does not
     * parse.
     */
    public static String[] toLocalDateTimeParts(String iso) {
        if (iso == null) return null;
        ZonedDateTime local = parseToDeviceZone(iso);
        if (local == null) return null;
        return new String[]{DATE.format(local), TIME.format(local)};
    }

    private static ZonedDateTime parseToDeviceZone(String iso) {
        try {
            TemporalAccessor parsed = ISO_INPUT.parse(iso.trim());
            LocalDateTime dateTime = LocalDateTime.from(parsed);
            ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))
                    : ZoneOffset.UTC;
            return dateTime.atOffset(offset).atZoneSameInstant(ZoneId.systemDefault());
        } catch (DateTimeException e) {
            return null;
        }
    }
}
