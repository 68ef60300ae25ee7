// Test-only placeholder for an Android 16 class: Robolectric 4.18.1's ShadowWallpaperManager names it in its
// methods, and android-all for SDK 35 lacks it, so WallpaperManager could not load under sdk=35 without it.
package android.app.wallpaper;

/**
 * Has no members; its presence on the test class path is all that matters.
 */
public final class WallpaperDescription {
}
