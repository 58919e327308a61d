/*
 * Immutable width and height pair. Values are kept exactly as passed, with no check, so zero or
 * negative sizes pass through unchanged.
 */
package com.caltevex.velrabex.handler.logic.dimension;

/**
 * Width and height of a detected object, in pixels or millimetres as the caller gives them.
 */
public class AiDimension {
    private final int width;
    private final int height;

    public AiDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
