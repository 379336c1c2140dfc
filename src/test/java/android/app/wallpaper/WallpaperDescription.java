package android.app.wallpaper;

/**
 * Stand-in for the platform class that Android 16 adds and Robolectric 4.18.1's wallpaper shadow
 * names; the SDK 35 runtime lacks it, and without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
