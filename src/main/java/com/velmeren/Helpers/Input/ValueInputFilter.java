package com.velmeren.Helpers.Input;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps the allowed characters of an inserted chunk and drops the others.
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
        StringBuilder allowedChars = new StringBuilder();
        for (char sourceChar : sourceChars) {
            if (allowedPattern.matcher(String.valueOf(sourceChar)).matches()) {
                allowedChars.append(sourceChar);
            }
        }

        // Null tells Android to keep the source as typed, when all of its characters are in the
        // set.
        return allowedChars.length() == sourceChars.length ? null : allowedChars.toString();
    }

    public String validateValue(String value) {
        if (value == null) return null;

        // Removes every character outside the set; the set text must be valid inside a character
        // class.
        return value.replaceAll("[^" + this.characters + "]", "");
    }
}
