package com.velmeren.Helpers.Input;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an inserted chunk whole if at least one of its characters is allowed, otherwise rejects
 * the whole chunk.
 */
public class ValueInputFilter implements InputFilter {
    private final Pattern allowedPattern;
    private final String characters;

    public ValueInputFilter(String characters) {
        // A null set compiles an empty pattern, which matches no single character, so every insert
        // is rejected.
        allowedPattern = Pattern.compile(characters != null ? "[" + characters + "]" : "");
        this.characters = characters;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source == null) {
            return "";
        }

        char[] sourceChars = source.subSequence(start, end).toString().toCharArray();
        for (char sourceChar : sourceChars) {
            if (allowedPattern.matcher(String.valueOf(sourceChar)).matches()) {
                // Null tells Android to keep the source as typed, including characters outside the
                // set.
                return null;
            }
        }

        return "";
    }

    public String validateValue(String value) {
        if (value == null) return null;

        // Removes every character outside the set; the set text must be valid inside a character
        // class.
        return value.replaceAll("[^" + this.characters + "]", "");
    }
}
