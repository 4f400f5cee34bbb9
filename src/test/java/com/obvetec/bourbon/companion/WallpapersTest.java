/*
 * Tests BrandWallpaper's palette lookup and recolouring, and the id, name, lookup and rendering of
 * Wallpapers items.
 */
package com.obvetec.bourbon.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    private static final int AMBER = 0xFFFF8134;
    private static final int GREY = 0xFF808080;

    @Test
    public void recolourKeepsIdentityTurnsHueAndLeavesGrey() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, AMBER);
        source.setPixel(1, 0, GREY);

        // The Amber palette returns the very same Bitmap instance, not a copy.
        assertSame(source, BrandWallpaper.recolour(source, BrandWallpaper.paletteFor("amber")));
        Bitmap ocean = BrandWallpaper.recolour(source, BrandWallpaper.paletteFor("ocean"));
        // Under Ocean the coloured pixel changes, but the grey pixel keeps its value.
        assertNotEquals(AMBER, ocean.getPixel(0, 0));
        assertEquals(GREY, ocean.getPixel(1, 0));
    }

    @Test
    public void unknownOrNullPaletteFallsBackToFirst() {
        // Both an unknown palette id and null fall back to amber.
        assertEquals("amber", BrandWallpaper.paletteFor("teal").id);
        assertEquals("amber", BrandWallpaper.paletteFor(null).id);
    }

    @Test
    public void itemsAreNamedFromAssetAndPaletteAndLookedUpById() {
        Application app = RuntimeEnvironment.getApplication();
        Wallpapers.Item item = Wallpapers.Item.of("wallpapers/dusk_glow.png",
                BrandWallpaper.paletteFor("plum"));

        // An item's id is the asset path, then "|", then the palette id. Its name is built from
        // the file name and the palette name, joined by " · ".
        assertEquals("wallpapers/dusk_glow.png|plum", item.id);
        assertEquals("Dusk glow · Plum", item.name);
        assertEquals(item.name, Wallpapers.byId(app, item.id).name);
        // An asset that is not present gives null rather than a fallback.
        assertNull(Wallpapers.byId(app, "wallpapers/gone.png|plum"));
    }

    @Test
    public void renderedBitmapHasTargetSize() {
        Application app = RuntimeEnvironment.getApplication();
        // The requested size is honoured even at a 300 by 40 shape far from the screen's.
        Bitmap wide = Wallpapers.bitmapFor(app, Wallpapers.defaultItem(app), 300, 40);

        assertEquals(300, wide.getWidth());
        assertEquals(40, wide.getHeight());
    }
}
