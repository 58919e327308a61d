/*
 * An immutable width and height pair set once in the constructor. Its text form joins the two with
 * an x, so 65 and 230 print as 65x230.
 */
package com.torlarex.domain.optical;

/**
 * A container's measured size in millimetres: width (length along the belt) and height.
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

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
