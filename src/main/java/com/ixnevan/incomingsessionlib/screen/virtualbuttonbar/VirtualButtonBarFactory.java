/*
 * Holds one process-wide Creator, set through setFactory, and hands button bar creation to it.
 * Without a Creator, createButtonBar logs and returns null, so callers must handle null.
 */
package com.ixnevan.incomingsessionlib.screen.virtualbuttonbar;

import com.ixnevan.corelib.logging.Logging;

public class VirtualButtonBarFactory
{

    /**
     * Creates a virtual button bar of the given width.
     */
    public interface Creator
    {
        VirtualButtonBar create(int width);
    }

    private static Creator factory;

    public static void setFactory(Creator creator)
    {
        // A later call replaces the earlier Creator, and passing null turns creation off.
        factory = creator;
    }

    public static VirtualButtonBar createButtonBar(int width)
    {
        if(factory != null) {
            return factory.create(width);
        } else {
            Logging.d("VirtualButtonBarFactory", "no factory!");
            return null;
        }
    }
}
