package com.ixnevan.sdk.screensharing.internal.method;

// Empty marker interface.
public interface ScreenMethod {
}
