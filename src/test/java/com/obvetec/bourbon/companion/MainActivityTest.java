/*
 * Exercises MainActivity under Robolectric through the Launch helpers: it opens the app by its
 * launch intent, reads every TextView's text in view order, taps views by text prefix, then checks
 * toasts, started intents, the current wallpaper and values in the Settings tables. Each test sets
 * its own access state first: WRITE_SECURE_SETTINGS through the shadow application and the "Modify
 * system settings" app-op through Launch.allowWriteSettings. Row values are read by position,
 * since a row's title is followed by an optional subtitle and then its value.
 */
package com.obvetec.bourbon.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The value shown right after the row's title (and subtitle, if any). */
    private static String valueOf(Activity activity, String title, int offset) {
        // If the title is absent, indexOf gives -1, so an offset of 1 or 2 reads index 0 or 1
        // instead of throwing. The assertion then fails on unrelated text.
        List<String> texts = Launch.texts(activity);
        return texts.get(texts.indexOf(title) + offset);
    }

    /**
     * Grants both tiers the rows need: the secure-settings permission and the write-settings
     * app-op.
     */
    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Launch.allowWriteSettings(app, true);
    }

    @Test
    public void opensSettingsScreenWithGridSwatchesAndSections() throws Exception {
        // Makes the Fern variant current before the screen opens, so the grid marks that tile as
        // selected.
        Wallpapers.apply(app, Wallpapers.byId(app, "wallpapers/dusk_glow.png|fern"));
        Activity main = Launch.open(app).get();

        assertTrue(main instanceof MainActivity);
        List<String> texts = Launch.texts(main);
        assertEquals("Bourbon", texts.get(0));
        assertTrue(texts.contains("Advanced options locked"));
        // Seven tiles share the "Dusk glow · " prefix, one for each palette variant of that asset.
        long tiles = texts.stream().filter(t -> t.startsWith("Dusk glow · ")).count();
        assertEquals(7, tiles);
        // A selected tile gets two spaces and a check mark; other tiles show the bare name.
        assertTrue(texts.contains("Dusk glow · Fern  ✓"));
        assertTrue(texts.contains("Dusk glow · Amber"));
        assertTrue(texts.contains("Slate"));
        int appearance = texts.indexOf("APPEARANCE");
        // The index must be greater than 0 because index 0 holds the "Bourbon" heading. The
        // section headers must then appear in this order.
        assertTrue(appearance > 0 && appearance < texts.indexOf("DISPLAY")
                && texts.indexOf("DISPLAY") < texts.indexOf("MOTION")
                && texts.indexOf("MOTION") < texts.indexOf("SYSTEM"));
        // No grant was made here, yet the row still shows its current value.
        assertEquals("Default", valueOf(main, "Font size", 2));
        assertEquals("Bourbon Android", valueOf(main, "Device name", 1));
    }

    @Test
    public void grantButtonOpensSystemScreenAndResumeUnlocksRows() throws Exception {
        // Denies the app-op explicitly, so the screen starts in its locked display state.
        Launch.allowWriteSettings(app, false);
        ActivityController<? extends Activity> controller = Launch.open(app);
        Activity main = controller.get();
        assertTrue(Launch.texts(main).contains("Display options need permission"));
        // A tap on a locked row must leave its value unchanged.
        Launch.tap(main, "Font size");
        assertEquals("Default", valueOf(main, "Font size", 2));

        Launch.tap(main, "Allow system settings access");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The intent targets this package's own entry on the system screen, as a package URI.
        assertEquals("package:com.obvetec.bourbon.companion", started.getDataString());

        Launch.allowWriteSettings(app, true);
        // Pausing and resuming stands in for returning from the system screen. The banner
        // disappears only if the activity checks access again when it resumes.
        controller.pause().resume();
        assertFalse(Launch.texts(main).contains("Display options need permission"));
        Launch.tap(main, "Font size");
        assertEquals("Large", valueOf(main, "Font size", 2));
    }

    @Test
    public void tileTapSetsWallpaperOnBothScreens() throws Exception {
        // No grants are made: setting a wallpaper needs neither settings tier.
        Activity main = Launch.open(app).get();
        Launch.tap(main, "Dusk glow · Ocean");

        WallpaperManager wm = WallpaperManager.getInstance(app);
        // Both the home and the lock screen get a bitmap sized to the display metrics.
        for (int which : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap set = shadowOf(wm).getBitmap(which);
            assertEquals(app.getResources().getDisplayMetrics().widthPixels, set.getWidth());
            assertEquals(app.getResources().getDisplayMetrics().heightPixels, set.getHeight());
        }
        assertEquals("wallpapers/dusk_glow.png|ocean", Wallpapers.currentId(app));
        // A tile tap also sets the defaults-applied flag that SetupActivity sets.
        assertTrue(Wallpapers.defaultsApplied(app));
        assertEquals("Dusk glow · Ocean applied", ShadowToast.getTextOfLatestToast());
        assertTrue(Launch.texts(main).contains("Dusk glow · Ocean  ✓"));
    }

    @Test
    public void swatchTapWritesAccentJson() throws Exception {
        grantAll();
        Activity main = Launch.open(app).get();
        Launch.tap(main, "Slate");

        // The swatch writes a JSON object with a palette and a theme style key to the Secure
        // table.
        assertEquals("{\"android.theme.customization.system_palette\":\"3F6FB9\","
                        + "\"android.theme.customization.theme_style\":\"VIBRANT\"}",
                Settings.Secure.getString(app.getContentResolver(),
                        "theme_customization_overlay_packages"));
        assertEquals("Slate accent applied", ShadowToast.getTextOfLatestToast());
        // Swatches take one space before the check mark, unlike tiles.
        assertTrue(Launch.texts(main).contains("Slate ✓"));
    }

    @Test
    public void rowTapWritesAndShowsNextOption() throws Exception {
        grantAll();
        Activity main = Launch.open(app).get();
        Launch.tap(main, "Font size");

        // The Large option is stored as the string "1.15", and its toast names both the row and
        // the new value.
        assertEquals("1.15", Settings.System.getString(app.getContentResolver(), "font_scale"));
        assertEquals("Font size: Large", ShadowToast.getTextOfLatestToast());
        assertEquals("Large", valueOf(main, "Font size", 2));
    }

    @Test
    public void lockedControlsDoNothing() throws Exception {
        // Only the app-op is allowed, so rows that need the secure tier stay locked.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Launch.allowWriteSettings(app, true);
        Activity main = Launch.open(app).get();

        Launch.tap(main, "Slate");
        Launch.tap(main, "Window animations");
        Launch.tap(main, "Dark theme");
        // No toast at all means none of the three taps reached a write.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Settings.Secure.getString(app.getContentResolver(),
                "theme_customization_overlay_packages"));
        assertNull(Settings.Global.getString(app.getContentResolver(), "window_animation_scale"));
        assertEquals("Light", valueOf(main, "Dark theme", 2));
    }

    @Test
    public void rowCycleWrapsStepsPastUnmatchedAndMatchesScales() throws Exception {
        grantAll();
        // Seeds stored values so the cycle starts from known options.
        Settings.System.putString(app.getContentResolver(), "time_12_24", "24");
        Settings.Global.putString(app.getContentResolver(), "window_animation_scale", "1");
        Activity main = Launch.open(app).get();
        // The seeded string "1" must be recognised as the Normal option.
        assertEquals("Normal", valueOf(main, "Window animations", 1));

        Launch.tap(main, "24-hour time");
        assertEquals("12", Settings.System.getString(app.getContentResolver(), "time_12_24"));
        // 120000 is no option, so the first tap goes to the second option.
        Launch.tap(main, "Screen timeout");
        assertEquals("5 min", valueOf(main, "Screen timeout", 2));
        // One tap from Normal lands on Off.
        Launch.tap(main, "Window animations");
        assertEquals("Off", valueOf(main, "Window animations", 1));
    }
}
