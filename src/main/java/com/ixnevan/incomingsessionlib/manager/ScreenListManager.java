/*
 * Holds one process-wide screen source in a static field; getScreens returns its list wrapped
 * read-only, or an empty list when no source was set or clear removed it.
 */
package com.ixnevan.incomingsessionlib.manager;

import com.ixnevan.incomingsessionlib.screen.ScreenHost;

import java.util.Collections;
import java.util.List;

/**
 * Global screen holder
 */
public class ScreenListManager
{

	public interface ScreenListSource
	{
		List<ScreenHost> getScreens();
	}

	private static ScreenListSource provider;

	public static void setProvider(ScreenListSource provider)
	{
		ScreenListManager.provider = provider;
	}

	public static List<ScreenHost> getScreens()
	{
		List<ScreenHost> out = null;
		// Read once into a local so that a concurrent clear between the null check and the call
		// cannot null it out.
		ScreenListSource source = provider;
		if (source != null)
		{
			out = Collections.unmodifiableList(source.getScreens());
		} else
		{
			out = Collections.emptyList();
		}

		return out;
	}

	public static void clear()
	{
		provider = null;
	}
}
