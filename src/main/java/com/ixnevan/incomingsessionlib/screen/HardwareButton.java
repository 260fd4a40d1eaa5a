/*
 * Values findButton returns for a point, including Unknown and Screen.
 */
package com.ixnevan.incomingsessionlib.screen;

public enum HardwareButton {
    Unknown,
    Screen,
    ButtonBack,
    ButtonHome,
    ButtonMenu,
    ButtonSearch,
    ButtonVolUp,
    ButtonVolDown,
    ButtonPower
}
