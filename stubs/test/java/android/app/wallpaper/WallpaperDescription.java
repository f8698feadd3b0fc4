package android.app.wallpaper;

/**
 * Stand-in for a host class: Robolectric 4.18.1's wallpaper shadow names this class, which the
 * SDK 35 android-all jar lacks, so setWallpaper fails without it. It is empty on purpose.
 */
public final class WallpaperDescription {
}
