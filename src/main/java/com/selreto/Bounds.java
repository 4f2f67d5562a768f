/*
 * Holds a node's drawing rectangle: the constructor stores x, y, width and height as given, and
 * the getters only read them back.
 */
package com.selreto;

/**
 * The position and size of a node in a graphical representation.
 */
public final class Bounds {

    private final double x;

    private final double y;

    private final double width;

    private final double height;

    public Bounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }
}
