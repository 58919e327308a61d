/*
 * Serializes objects to JSON through one shared Gson instance whose String handling is replaced by
 * a custom adapter. Gson asks StringTypeAdapterFactory about each type it meets; the factory
 * supplies StringTypeAdapter only for String and returns null otherwise, so Gson's built-in
 * adapters handle every other type.
 */
package com.pax.paxsemilinklibrary.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class JsonUtils {

    /**
     * Complex map key serialization writes maps with non-primitive keys as arrays of key/value
     * pairs, and serializeNulls keeps fields whose value is null in the output instead of dropping
     * them.
     */
    private static Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
                                                .serializeNulls()
                                                .registerTypeAdapterFactory(
                                                        new StringTypeAdapterFactory())
                                                .create();





    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    static class StringTypeAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader reader) throws IOException {
            return readString(reader);
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            writeString(writer, value);
        }

        /**
         * A JSON null read into a String becomes an empty string, not null.
         */
        public String readString(JsonReader reader) throws IOException{
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }

        /**
         * Null is written as JSON null, so with serializeNulls a null String field appears as
         * "field": null.
         */
        public void writeString(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }

    static class StringTypeAdapterFactory<T> implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // The raw type is compared exactly, so only String itself gets this adapter.
            if (type.getRawType() == String.class) {
                return (TypeAdapter<T>) new StringTypeAdapter();
            } else {
                return null; // this class only serializes 'String' and its subtypes
            }
        }
    }
}
