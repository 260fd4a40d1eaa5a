/*
 * Empty marker type for dialog requests; it declares no members.
 */
package com.ixnevan.teamviewerlib.callbacks;

public abstract interface DialogRequest  
{
}
