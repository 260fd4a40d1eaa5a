/*
 * Derives a session's screen-quality parameters from a quality level. The constructor maps the
 * level to a compression value and quality percentage, turns adaptive and progressive mode on, and
 * reads the cursor and wallpaper choices from stored preferences. parseLevel maps a localized
 * option label back to a level.
 */
package com.ixnevan.teamviewerlib.session.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;

public class QualitySettings {
	public enum QualityLevel {
		Auto(0), Quality(1), Speed(2), Custom(3);

		private final int value;

		private QualityLevel( int value )
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Unknown numbers fall back to Auto; for example, 7 gives Auto.
		 */
		public static QualityLevel fromValue( int value )
		{
			for ( QualityLevel k : values() )
			{
				if ( k.getValue() == value )
				{
					return k;
				}
			}
			// if not found: apply the default value
			return Auto;
		}
	};

	public final QualityLevel level;
	public final boolean adaptiveEnabled;
	public final int compression;
	public final boolean progressiveEnabled;
	public final int qualityPercent;

	/**
	 * Unlike the final fields, these two can be changed after construction.
	 */
	public boolean showRemoteCursor;
	public boolean removeWallpaper;

	public QualitySettings( QualityLevel level ) {
		this.level = level;
		// Auto, Speed and Custom all give compression 8 at 80 percent; only Quality differs, with
		// 16 at 100 percent. A null level throws NullPointerException at this switch.
		switch ( this.level )
		{
		case Auto:
			this.compression = 8;
			this.qualityPercent = 80;
			break;
		case Quality:
			this.compression = 16;
			this.qualityPercent = 100;
			break;
		case Speed:
			this.compression = 8;
			this.qualityPercent = 80;
			break;
		case Custom:
			this.compression = 8;
			this.qualityPercent = 80;
			break;
		// Java's definite-assignment rule needs this branch so both final fields are assigned on
		// every path.
		default:
			Logging.d( "QualitySettings", "Unknown quality level: taking defaults" );
			this.compression = 32;
			this.qualityPercent = 50;
		}
		
		final SharedPreferences prefs = PreferenceStore.getPreferences();
		this.adaptiveEnabled = true;
		this.progressiveEnabled = true;
		// Without preferences the cursor stays hidden; a missing key also gives false.
		this.showRemoteCursor = prefs != null && prefs.getBoolean( "SHOW_REMOTE_CURSOR", false);
		// Without preferences the wallpaper is removed; a missing key also gives true.
		this.removeWallpaper = prefs == null || prefs.getBoolean( "REMOVE_WALLPAPER", true );
	}

	public static QualityLevel parseLevel( String levelName )
	{
		QualityLevel level = QualityLevel.Auto;
		if ( levelName == null )
			return level;
		Resources res = AppContextHelper.getResources2();
		// Compared against localized option labels; an unmatched label keeps Auto, and Custom is
		// never returned.
		if ( levelName.equals( res.getString( R.string.tv_options_Automatic ) ) )
			level = QualityLevel.Auto;
		else if ( levelName.equals( res.getString( R.string.tv_options_OptimizeQuality ) ) )
			level = QualityLevel.Quality;
		else if ( levelName.equals( res.getString( R.string.tv_options_OptimizeSpeed ) ) )
			level = QualityLevel.Speed;
		return level;
	}
}
