/*
 * Wraps one StringBuilder and forwards each call to it, returning this from every mutator so calls
 * chain as they do on StringBuilder. append(String) is the one place where behaviour differs,
 * writing nothing for null. Like StringBuilder, it has no synchronization of its own.
 */
package com.pax.posmodel.internal.util;

/**
 * Wrapper layer for {@link StringBuilder}
 */
public class PaxStringBuilder {

    /**
     * Final, so every chained call works on the same buffer; toString returns a String built from
     * its current contents.
     */
    final private StringBuilder builder;

    public PaxStringBuilder() {
        builder = new StringBuilder();
    }

    /**
     * A negative capacity makes StringBuilder throw NegativeArraySizeException.
     */
    public PaxStringBuilder(int capacity) {
        builder = new StringBuilder(capacity);
    }

    /**
     * A null string throws NullPointerException here, unlike append(String), which accepts null.
     */
    public PaxStringBuilder(String string) {
        builder = new StringBuilder(string);
    }

    public PaxStringBuilder(CharSequence charSequence) {
        builder = new StringBuilder(charSequence);
    }

    /**
     * A null whose static type is not String, such as an Object variable, resolves to this
     * overload and is written as the text null; only the String overload turns null into nothing.
     */
    public PaxStringBuilder append(Object s) {
        builder.append(s);
        return this;
    }

    public PaxStringBuilder append(StringBuffer s) {
        builder.append(s);
        return this;
    }

    /**
     * Null becomes an empty string, so append((String) null) leaves the text unchanged, where
     * StringBuilder would add the four characters null.
     */
    public PaxStringBuilder append(String s) {
        if (s == null)
            s = "";
        builder.append(s);
        return this;
    }

    public PaxStringBuilder append(CharSequence s) {
        builder.append(s);
        return this;
    }

    /**
     * end is an exclusive index, not a length: ("abcdef", 1, 4) appends bcd.
     */
    public PaxStringBuilder append(CharSequence s, int start, int end) {
        builder.append(s, start, end);
        return this;
    }

    public PaxStringBuilder append(char[] chars) {
        builder.append(chars);
        return this;
    }

    /**
     * length is a count, not an end index: (chars, 2, 3) appends chars[2] through
     * chars[4].
     */
    public PaxStringBuilder append(char[] chars, int offset, int length) {
        builder.append(chars, offset, length);
        return this;
    }

    public PaxStringBuilder append(boolean bool) {
        builder.append(bool);
        return this;
    }

    public PaxStringBuilder append(char c) {
        builder.append(c);
        return this;
    }

    public PaxStringBuilder append(int i) {
        builder.append(i);
        return this;
    }

    public PaxStringBuilder append(long l) {
        builder.append(l);
        return this;
    }

    public PaxStringBuilder append(float f) {
        builder.append(f);
        return this;
    }

    public PaxStringBuilder append(double d) {
        builder.append(d);
        return this;
    }

    public PaxStringBuilder appendCodePoint(int codePoint) {
        builder.appendCodePoint(codePoint);
        return this;
    }

    /**
     * end is exclusive and is clamped to the current length, so delete(2, 100) on abcdef leaves
     * ab.
     */
    public PaxStringBuilder delete(int start, int end) {
        builder.delete(start, end);
        return this;
    }

    /**
     * index must lie between 0 and length minus one, or StringIndexOutOfBoundsException is thrown.
     */
    public PaxStringBuilder deleteCharAt(int index) {
        builder.deleteCharAt(index);
        return this;
    }

    /**
     * Returns -1 when the substring does not occur.
     */
    public int indexOf(String subString) {
        return builder.indexOf(subString);
    }

    public int indexOf(String subString, int start) {
        return builder.indexOf(subString, start);
    }

    public PaxStringBuilder insert(int index, Object object) {
        builder.insert(index, object);
        return this;
    }

    public PaxStringBuilder insert(int index, String string) {
        builder.insert(index, string);
        return this;
    }

    public int lastIndexOf(String subString) {
        return builder.lastIndexOf(subString);
    }

    /**
     * Searches backward from start, so on abab, lastIndexOf("ab", 1) returns 0.
     */
    public int lastIndexOf(String subString, int start) {
        return builder.lastIndexOf(subString, start);
    }

    public PaxStringBuilder insert(int index, char[] chars) {
        builder.insert(index, chars);
        return this;
    }

    /**
     * length is a count starting at offset, as in the matching append overload.
     */
    public PaxStringBuilder insert(int index, char[] str, int offset, int length) {
        builder.insert(index, str, offset, length);
        return this;
    }

    public PaxStringBuilder insert(int index, boolean bool) {
        builder.insert(index, bool);
        return this;
    }

    public PaxStringBuilder insert(int index, char c) {
        builder.insert(index, c);
        return this;
    }

    public PaxStringBuilder insert(int index, int i) {
        builder.insert(index, i);
        return this;
    }

    public PaxStringBuilder insert(int index, long l) {
        builder.insert(index, l);
        return this;
    }

    public PaxStringBuilder insert(int index, float f) {
        builder.insert(index, f);
        return this;
    }

    public PaxStringBuilder insert(int index, double d) {
        builder.insert(index, d);
        return this;
    }

    public PaxStringBuilder insert(int index, CharSequence charSequence) {
        builder.insert(index, charSequence);
        return this;
    }

    /**
     * start and end index into the CharSequence with end exclusive, unlike the offset and length
     * of the char[] overload.
     */
    public PaxStringBuilder insert(int index, CharSequence charSequence, int start, int end) {
        builder.insert(index, charSequence, start, end);
        return this;
    }

    /**
     * end is exclusive and clamped to the length; replace(1, 3, "Z") on abcd gives aZd.
     */
    public PaxStringBuilder replace(int start, int end, String string) {
        builder.replace(start, end, string);
        return this;
    }

    /**
     * Surrogate pairs keep their order within the reversed text, as StringBuilder.reverse does.
     */
    public PaxStringBuilder reverse() {
        builder.reverse();
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
