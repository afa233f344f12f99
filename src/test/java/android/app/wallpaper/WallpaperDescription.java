// Test-only stand-in for an SDK 36 class that the android-all 15 jar lacks: Robolectric's
// ShadowWallpaperManager names it in its method signatures, so without it WallpaperManager
// cannot load under Robolectric. Nothing creates one on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
