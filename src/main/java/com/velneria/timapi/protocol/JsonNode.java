/*
 * Holds one JSON value as a mutable tree node: a name, a primitive value, a flag for dictionary
 * versus list, a flag for JSON null, and a child list that callers fill in place.
 */
package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One JSON value: a named or unnamed primitive value, or a dictionary (object) or list (array) of
 * child nodes.
 */
public class JsonNode {

    private String name;
    private Object value;
    /**
     * Starts true, so a node from either constructor counts as a dictionary until
     * setIsDictionary(false) marks it a list, whether or not it has children.
     */
    private boolean isDictionary = true;
    /**
     * Kept apart from value: a null value does not set this flag, and it stays false until
     * setIsNull changes it.
     */
    private boolean isNull;
    private final List<JsonNode> children = new ArrayList<>();

    public JsonNode(String name) {
        this.name = name;
    }

    public JsonNode(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isDictionary() {
        return isDictionary;
    }

    public void setIsDictionary(boolean isDictionary) {
        this.isDictionary = isDictionary;
    }

    public boolean isNull() {
        return isNull;
    }

    public void setIsNull(boolean isNull) {
        this.isNull = isNull;
    }

    /**
     * Returns the live list, not a copy, so children are added by changing it; the field is final,
     * so the list itself is never replaced.
     */
    public List<JsonNode> getChildren() {
        return children;
    }
}
