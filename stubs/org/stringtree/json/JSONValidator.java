package org.stringtree.json;

import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

/**
 * Stand-in for stringtree-json's JSONValidator (not served by Maven Central): checks that a text
 * is one well-formed JSON value (strict syntax, via gson) and reports the first fault to the
 * listener.
 */
public class JSONValidator {

    private final JSONErrorListener listener;

    public JSONValidator(JSONErrorListener listener) {
        this.listener = listener;
    }

    public boolean validate(String input) {
        listener.start(input);
        try (JsonReader reader = new JsonReader(new StringReader(input))) {
            reader.setLenient(false);
            JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                listener.error("text after the JSON value", input.length());
                return false;
            }
        } catch (JsonParseException | IOException | IllegalStateException e) {
            listener.error(String.valueOf(e.getMessage()), 0);
            return false;
        } finally {
            listener.end();
        }
        return true;
    }
}
