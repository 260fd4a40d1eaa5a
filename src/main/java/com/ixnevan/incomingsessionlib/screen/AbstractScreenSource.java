/*
 * Abstract ScreenSource base that adds only an empty nested listener interface.
 */
package com.ixnevan.incomingsessionlib.screen;

public abstract class AbstractScreenSource implements ScreenSource {
    public interface ScreenSourceListener {
    }
}
