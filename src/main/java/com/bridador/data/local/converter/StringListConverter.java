/*
 * Turns a list of strings into a JSON array string for storage and back, using one shared Gson
 * instance; a NULL column reads as an empty list and a null list is stored as NULL.
 */
package com.bridador.data.local.converter;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class StringListConverter {

    private static final Gson gson = new Gson();

    @TypeConverter
    public static List<String> fromString(String value) {
        if (value == null) {
            return Collections.emptyList();
        }
        // The TypeToken keeps the List<String> element type that erasure would lose, so Gson
        // builds a list of strings.
        Type type = new TypeToken<List<String>>() {}.getType();
        return gson.fromJson(value, type);
    }

    @TypeConverter
    public static String fromList(List<String> list) {
        if (list == null) {
            return null;
        }
        return gson.toJson(list);
    }
}
