// Test-only stand-in for android.app.wallpaper.WallpaperDescription (API 36): Robolectric 4.18.1's
// ShadowWallpaperManager names it in its methods, and the SDK 35 jar the tests run on lacks it, so
// WallpaperManager could not load without it.
package android.app.wallpaper;

/**
 * Empty on purpose: only its name has to resolve when classes load.
 */
public final class WallpaperDescription {
}
