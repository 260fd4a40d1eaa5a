/*
 * Provides a static test-mode switch that always reports false.
 */
package com.ixnevan.teamviewerlib.test;

public class TestFlags
{
	/**
	 * Constant result; no field, setting or input is consulted.
	 */
	public static boolean isTestMode()
	{
		return false;
	}
}
