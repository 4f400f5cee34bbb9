/*
 * Stand-in, on the test class path only: an empty copy of an SDK 36 class that Robolectric 4.18.1's
 * wallpaper shadow names in its signatures. Without it the first use of WallpaperManager on SDK 35
 * throws NoClassDefFoundError. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
