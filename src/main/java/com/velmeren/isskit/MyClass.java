/*
 * Public class that has no fields and no methods.
 */
package com.velmeren.isskit;

public class MyClass {
}
