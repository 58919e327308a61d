package com.velneria.timapi.protocol;

import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import org.stringtree.json.JSONErrorListener;
import org.stringtree.json.JSONReader;
import org.stringtree.json.JSONValidator;

/**
 * The JSON reader.
 */
public class JsonReader {

    /**
     * Attempts to parse the given JSON string and produces a corresponding node object.
     *
     * @param json The JSON string to parse.
     * @return If the string was parsed successfully, returns a node with the JSON
     *      representation. Otherwise, throws a <code>ParseException</code>.
     * @throws ParseException If the JSON format was incorrect.
     */
    public JsonNode readJson(String json) throws ParseException {
        // check, that JSON is correct
        ErrorListener listener = new ErrorListener();
        // The validator runs first so malformed input surfaces as a ParseException carrying the
        // position reported to the listener, rather than whatever the reader would do on bad
        // input.
        JSONValidator validator = new JSONValidator(listener);
        if (!validator.validate(json))
            throw listener.exception;

        // convert
        JSONReader reader = new JSONReader();
        // Only reached after validation succeeded, so the reader sees well-formed JSON here.
        Object object = reader.read(json);
        // The root node has no name; names are only given to dictionary members during conversion.
        return convertObject(null, object);
    }

    /**
     * Converts the given object to node. Depending on the object type, this method is
     * called recursively.
     *
     * @param name The optional name of the node that is created.
     * @param object The object to convert.
     *
     * @return Corresponding node object.
     */
    private JsonNode convertObject(String name, Object object) {
        // Every value becomes a node, so nested maps and lists recurse until only primitive leaves
        // remain.
        JsonNode node = new JsonNode(name);

        // map
        if (object instanceof Map) {
            node.setIsDictionary(true);
            // JSON object keys are strings, so the cast to String keys holds for reader output;
            // child order follows the map's iteration order.
            Map<String, Object> map = (Map<String, Object>)object;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                JsonNode child = convertObject(entry.getKey(), entry.getValue());
                node.getChildren().add(child);
            }
        }

        // collection (list)
        else if (object instanceof Collection) {
            node.setIsDictionary(false);
            Collection list = (Collection)object;
            for (Object item : list) {
                // List items carry a null name, which is what the writer later requires for list
                // children.
                JsonNode child = convertObject(null, item);
                node.getChildren().add(child);
            }
        }

        // primitive type
        else {
            // Anything that is neither a map nor a collection is stored as the leaf value,
            // including a JSON null, which is marked so the writer writes it as null again.
            node.setValue(object);
            node.setIsNull(object == null);
        }

        return node;
    }

    /**
     * JSON error listener.
     */
    private static class ErrorListener implements JSONErrorListener {

        public ParseException exception = null;


        public void start(String string) {
        }

        /**
         * Only the last reported error is kept; earlier ones are overwritten.
         */
        public void error(String string, int i) {
            exception = new ParseException(string, i);
        }

        public void end() {
        }
    }
}
