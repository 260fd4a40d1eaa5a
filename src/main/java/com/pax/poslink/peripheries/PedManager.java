/*
 * Describes a PIN pad's on-screen layout: KeyCode names the ten digit keys and the enter, clear
 * and cancel keys, and PedKeyInfo pairs one key with its rectangle, given as an offset and a size.
 * Both types hold only what they are given and cannot be changed once built.
 */
package com.pax.poslink.peripheries;

/**
 * PIN pad keyboard layout types: the keys and where each one sits on the screen.
 */
public class PedManager {

    public enum KeyCode {
        KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8,
        KEYCODE_9, KEYCODE_ENTER, KEYCODE_CLEAR, KEYCODE_CANCEL
    }

    /**
     * Offsets and size are stored as passed. The constructor checks neither their sign nor whether
     * the key is null.
     */
    public static class PedKeyInfo {
        private final KeyCode keyCode;
        private final int offsetX;
        private final int offsetY;
        private final int width;
        private final int height;

        public PedKeyInfo(KeyCode keyCode, int offsetX, int offsetY, int width, int height) {
            this.keyCode = keyCode;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.width = width;
            this.height = height;
        }

        public KeyCode getKeyCode() {
            return keyCode;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
