/*
 * Checks how Tweaks.write is gated by the permission tiers and how Tweaks.currentAccent parses the
 * Secure overlay JSON. Tweaks are found by id in Tweaks.catalog, and values are read straight from
 * the Settings tables.
 */
package com.obvetec.bourbon.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TweaksTest {

    private static final String OVERLAY = "theme_customization_overlay_packages";

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    private static Tweaks.Tweak tweak(String id) {
        for (Tweaks.Section section : Tweaks.catalog()) {
            for (Tweaks.Tweak t : section.tweaks) {
                if (t.id.equals(id)) return t;
            }
        }
        // An id that is not in the catalog fails the test with that id as the message.
        throw new AssertionError(id);
    }

    @Test
    public void writeIsRefusedWithoutTheTierAndAlwaysForShell() {
        // With the app-op denied and no secure grant, writes to both the System table (font_scale)
        // and the Global table (device_name) return false and store nothing.
        Launch.allowWriteSettings(app, false);
        assertFalse(Tweaks.write(app, tweak("font_scale"), "1.3"));
        assertNull(Settings.System.getString(cr, "font_scale"));
        assertFalse(Tweaks.write(app, tweak("device_name"), "Desk"));
        assertNull(Settings.Global.getString(cr, "device_name"));

        // Even with the secure permission, the dark_mode tweak is refused and ui_night_mode stays
        // unset.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertFalse(Tweaks.write(app, tweak("dark_mode"), "2"));
        assertNull(Settings.Secure.getString(cr, "ui_night_mode"));
    }

    @Test
    public void currentAccentReadsPaletteOrNull() {
        // The result is null when the key is unset, when the palette entry is missing and when the
        // palette value is empty.
        assertNull(Tweaks.currentAccent(app));
        Settings.Secure.putString(cr, OVERLAY, "{\"android.theme.customization.theme_style\":\"VIBRANT\"}");
        assertNull(Tweaks.currentAccent(app));
        Settings.Secure.putString(cr, OVERLAY, "{\"android.theme.customization.system_palette\":\"\"}");
        assertNull(Tweaks.currentAccent(app));
        // Other keys in the same object are ignored; only the palette value is returned.
        Settings.Secure.putString(cr, OVERLAY,
                "{\"android.theme.customization.system_palette\":\"4CAF6D\",\"x\":\"y\"}");
        assertEquals("4CAF6D", Tweaks.currentAccent(app));
    }
}
