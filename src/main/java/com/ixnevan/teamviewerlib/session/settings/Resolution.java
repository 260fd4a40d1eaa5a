/*
 * Describes a display mode by width, height, color depth and refresh rate. Equality, hashing and
 * ordering all ignore the refresh rate, and ordering sorts larger modes first.
 */
package com.ixnevan.teamviewerlib.session.settings;

public class Resolution implements Comparable
{
	public final int width;
	public final int height;
	public final int colorDepth;
	public final int refreshRate;

	@Override
	public int compareTo( Object o ) {
		return (compareResolution((Resolution)o));
	}

	public Resolution()
	{
		this.width = 0;
		this.height = 0;
		this.colorDepth = 0;
		this.refreshRate = 0;
	}

	public String format()
	{
		return width + "x" + height;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( this == o )
			return true;
		if ( !( o instanceof Resolution ) )
			return false;

		Resolution res = (Resolution)o;

		if ( res.width != this.width || res.height != this.height || res.colorDepth != this.colorDepth )
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = 1;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + colorDepth;
		return result;
	}

	@Override
	public String toString()
	{
		// don't show refresh
		return format();

	}

	public int compareResolution( Resolution resolution )
	{
		// The argument is compared against this, which reverses natural order. Example: for this
		// 1920 wide and the other 1280 wide, compareInts(1280, 1920) gives -1, so this sorts
		// first. Height and then depth break ties.
		int wCompare = compareInts( resolution.width, this.width );
		if ( wCompare != 0 )
			return wCompare;

		int hCompare = compareInts( resolution.height, this.height );
		if ( hCompare != 0 )
			return hCompare;

		return compareInts( resolution.colorDepth, this.colorDepth );
	}

	public static int compareInts( int i1, int i2 )
	{
		if ( i1 < i2 )
			return -1;
		else if ( i1 == i2 )
			return 0;
		else
			return 1;
	}
}
