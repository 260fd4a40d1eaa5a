/*
 * Immutable width and height pair with a 0x0 EMPTY constant; the constructor takes width first,
 * and toString prints e.g. [1080x1920].
 */
package com.ixnevan.incomingsessionlib.screen;

public class ScreenSize {
    public static final ScreenSize EMPTY = new ScreenSize(0, 0);
    private final int height;
    private final int width;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "[" + width + "x" + height + "]";
    }
}
