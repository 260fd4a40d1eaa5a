/*
 * No-op callback base; subclasses override execute to supply the action.
 */
package com.velmeren.Helpers;

public class ActionCallback {
    public void execute() {}
}
