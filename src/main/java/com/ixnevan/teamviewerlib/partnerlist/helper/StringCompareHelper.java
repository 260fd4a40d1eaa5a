/*
 * Lazily created process-wide singleton with no state of its own; the synchronized getInstance
 * makes concurrent first calls share one instance.
 */
package com.ixnevan.teamviewerlib.partnerlist.helper;

/**
 * Process-wide helper of the partner list, created up front by the SingletonManager.
 */
public final class StringCompareHelper
{
    private static StringCompareHelper instance;

    private StringCompareHelper()
    {
    }

    public static synchronized StringCompareHelper getInstance()
    {
        if (instance == null)
            instance = new StringCompareHelper();
        return instance;
    }
}
