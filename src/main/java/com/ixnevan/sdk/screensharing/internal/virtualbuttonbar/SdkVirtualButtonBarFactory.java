/*
 * Supplies the button bar for each monitor number: an anonymous VirtualButtonBar whose instance
 * initializer registers the Back and Menu drawables with their hardware buttons.
 */
package com.ixnevan.sdk.screensharing.internal.virtualbuttonbar;

import com.ixnevan.incomingsessionlib.screen.HardwareButton;
import com.ixnevan.incomingsessionlib.screen.virtualbuttonbar.VirtualButtonBar;
import com.ixnevan.incomingsessionlib.screen.virtualbuttonbar.VirtualButtonBarFactory;
import com.ixnevan.sdk.screensharing.R;

public class SdkVirtualButtonBarFactory implements VirtualButtonBarFactory.Creator
{

    @Override
    public VirtualButtonBar create(int numMonitor) {
        // Each bar shows Back then Menu, in the order added.
        return new VirtualButtonBar(numMonitor)
        {
            {
                // Instance initializers run after the VirtualButtonBar(numMonitor) constructor has
                // returned, so addButton works on a constructed bar.
                addButton(R.drawable.tv_button_back, HardwareButton.ButtonBack);
                addButton(R.drawable.tv_button_menu, HardwareButton.ButtonMenu);
            }
        };
    }
}
