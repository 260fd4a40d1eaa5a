/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixnevan.teamviewerlib.swig.tvhelper;

public class StreamTypes {
}
