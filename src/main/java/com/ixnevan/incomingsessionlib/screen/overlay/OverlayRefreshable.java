/*
 * Implemented by overlay views that OverlayUiHandler refreshes when it gets message 2.
 */
package com.ixnevan.incomingsessionlib.screen.overlay;

public interface OverlayRefreshable
{
    void refresh();
}
