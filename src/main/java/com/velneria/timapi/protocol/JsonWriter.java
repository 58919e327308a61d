package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.stringtree.json.JSONWriter;

/**
 * The JSON writer.
 */
public class JsonWriter {

    /**
     * Produces a JSON string representation for the given node.
     *
     * @param node The root node.
     * @return JSON representation of the node tree.
     * @throws IllegalArgumentException If the dictionary/list object invalid hierachy.
     */    
    public String writeJson(JsonNode node) {
        JSONWriter writer = new JSONWriter();
        // Conversion happens before writing so a naming mismatch throws IllegalArgumentException
        // and nothing is written.
        Object object = convertNode(node);
        return writer.write(object);
    }

    /**
     * Converts the given node object to the structure that is used by the <code>JSONWriter</code>
     *
     * @param node The node to convert to an object. Passed nodes must correspond to
     *      one of the following categories: map (dictionary), collection (list), primitive type.
     *
     * @return The corresponding object.
     * @throws IllegalArgumentException If the dictionary/list object invalid hierachy.
     */
    protected Object convertNode(JsonNode node) {

        // primitive object or null
        if (node.getValue() != null || node.isNull())
            return node.getValue();

        // dictionary
        if (node.isDictionary()) {
            // A HashMap keeps no insertion order, so member order in the output may differ from
            // the node's child order; a repeated child name keeps only the last value.
            Map<String, Object> map = new HashMap<String, Object>();

            // convert all children to object
            for (JsonNode child : node.getChildren()) {
                // Every dictionary member needs a name, since it becomes the key.
                if (child.getName() == null)
                    throw new IllegalArgumentException();

                Object childObject = convertNode(child);
                map.put(child.getName(), childObject);
            }

            return map;
        }

        // list
        else {
            List<Object> list = new ArrayList<Object>();

            // convert all children to object
            for (JsonNode listChild : node.getChildren()) {
                // A named child under a list node is treated as a broken hierarchy and rejected.
                if (listChild.getName() != null) {
                    throw new IllegalArgumentException();
                }

                Object listItemObject = convertNode(listChild);
                list.add(listItemObject);
            }

            // A node with no value and no dictionary flag becomes a list, so an empty
            // non-dictionary node writes as an empty array.
            return list;
        }
    }
}
