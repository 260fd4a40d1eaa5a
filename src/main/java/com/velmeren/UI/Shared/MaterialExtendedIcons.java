/*
 * Enum of Iconify icons whose lookup key is derived from the constant name. It declares no
 * constants, so values() is empty.
 */
package com.velmeren.UI.Shared;

import com.joanzapata.iconify.Icon;

/**
 * Icons of the extended material icon font that Iconify may look up by key. The app draws this
 * font's glyphs from string resources (MaterialExtendedGlyphView), so no icon is looked up by key
 * and the list is empty.
 */
public enum MaterialExtendedIcons implements Icon {
    /**
     * The lone semicolon ends the empty constant list so the field, constructor and methods can
     * follow.
     */
    ;

    private final char mCharacter;

    MaterialExtendedIcons(char character) {
        mCharacter = character;
    }

    @Override
    public String key() {
        // A constant named ARROW_LEFT would give the key "mdi-arrow-left".
        return "mdi-" + name().toLowerCase().replace('_', '-');
    }

    @Override
    public char character() {
        return mCharacter;
    }
}
