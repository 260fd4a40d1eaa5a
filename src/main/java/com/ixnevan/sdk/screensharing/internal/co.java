/*
 * Passes a client directory to native code and returns its result.
 */
package com.ixnevan.sdk.screensharing.internal;

public class co {
	
	public static boolean init(String clientDir)
	{
		return jniInit(clientDir);
	}

	private static native boolean jniInit(String clientDir);
}
