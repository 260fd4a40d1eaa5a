package android.app.wallpaper;

/**
 * A stand-in for an Android 16 class that Robolectric 4.18.1's WallpaperManager shadow names in its
 * fields and methods: without it WallpaperManager can't load on SDK 35 (NoClassDefFoundError), and
 * the app sets the company's wallpaper on tablets. Nothing uses it.
 */
public final class WallpaperDescription {
}
