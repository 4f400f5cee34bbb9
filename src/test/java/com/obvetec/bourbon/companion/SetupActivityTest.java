/*
 * Runs SetupActivity as another app would, through Launch.setup with optional wallpaper and force
 * extras. Each test checks that the activity finishes, which wallpaper id is recorded, whether the
 * defaults flag is set, and the accent and System settings it writes. A nested shadow that refuses
 * every wallpaper lets one test show that the tweaks are still applied when the wallpaper step
 * fails.
 */
package com.obvetec.bourbon.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /** A WallpaperManager whose system refuses every wallpaper. */
    @Implements(WallpaperManager.class)
    public static class ShadowRefusingWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        @Override
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) {
            throw new SecurityException("refused");
        }
    }

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Every test grants the secure tier so the accent write can succeed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    @Test
    public void appliesFirstWallpaperAndDefaultsThenFinishes() throws Exception {
        Activity setup = Launch.setup(app, null, null);

        assertTrue(setup.isFinishing());
        WallpaperManager wm = WallpaperManager.getInstance(app);
        assertNotNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(wm).getBitmap(WallpaperManager.FLAG_LOCK));
        // With no wallpaper extra, the Amber variant of the first asset is applied.
        assertEquals("wallpapers/dusk_glow.png|amber", Wallpapers.currentId(app));
        assertTrue(Wallpapers.defaultsApplied(app));
        assertEquals("FF8134", Tweaks.currentAccent(app));
        assertEquals("2147483647", Settings.System.getString(cr, "screen_off_timeout"));
        assertEquals("0", Settings.System.getString(cr, "accelerometer_rotation"));
        assertEquals("12", Settings.System.getString(cr, "time_12_24"));
    }

    @Test
    public void runsOnceUnlessForcedAndFallsBackOnUnknownId() throws Exception {
        // An id whose asset does not exist falls back to the default item. This first run also
        // marks the defaults as applied.
        Launch.setup(app, "wallpapers/missing.png|ocean", null);
        assertEquals("wallpapers/dusk_glow.png|amber", Wallpapers.currentId(app));

        // A later run without force changes nothing, even with a valid id.
        Launch.setup(app, "wallpapers/dusk_glow.png|ocean", null);
        assertEquals("wallpapers/dusk_glow.png|amber", Wallpapers.currentId(app));

        // force=true applies the requested id again, despite the defaults flag.
        Launch.setup(app, "wallpapers/dusk_glow.png|ocean", true);
        assertEquals("wallpapers/dusk_glow.png|ocean", Wallpapers.currentId(app));
    }

    @Test
    @Config(shadows = ShadowRefusingWallpaperManager.class)
    public void failedWallpaperLeavesFlagUnsetButAppliesTweaks() throws Exception {
        Activity setup = Launch.setup(app, null, null);

        assertTrue(setup.isFinishing());
        // A failed wallpaper leaves both the flag and the current id unset, so a later run would
        // try again.
        assertFalse(Wallpapers.defaultsApplied(app));
        assertNull(Wallpapers.currentId(app));
        // The accent and the timeout are still written after the wallpaper failure.
        assertEquals("FF8134", Tweaks.currentAccent(app));
        assertEquals("2147483647", Settings.System.getString(cr, "screen_off_timeout"));
    }
}
