package org.stringtree.json;

/**
 * Stand-in for stringtree-json's JSONErrorListener (not served by Maven Central): the callbacks
 * JSONValidator makes while it checks a text.
 */
public interface JSONErrorListener {

    void start(String text);

    void error(String message, int column);

    void end();
}
