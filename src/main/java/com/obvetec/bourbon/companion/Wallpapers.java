/*
 * Builds the wallpaper picker's list from image files bundled under assets/wallpapers, pairing
 * each file with every palette from BrandWallpaper.palettes(). all() rescans the assets on each
 * call, and defaultItem() and byId() both work on that fresh list. To apply an item, bitmapFor()
 * decodes the asset, cover-crops it to the wallpaper size and recolours it. apply() then sets the
 * result on both screens and records the item id in private SharedPreferences, which also hold a
 * one-time defaults-applied flag.
 */
package com.obvetec.bourbon.companion;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The catalogue behind Bourbon's wallpaper picker.
 *
 * Everything here ships inside the APK: the candidate images from assets/wallpapers/, crossed
 * with Bourbon's palette variants (see {@link BrandWallpaper}). Applying one sets the wallpaper
 * on both the home and lock screens through WallpaperManager.
 */
final class Wallpapers {

    /**
     * Also used as the log tag by Tweaks and SetupActivity.
     */
    static final String TAG = "BourbonCompanion";
    private static final String ASSET_DIR = "wallpapers";
    /**
     * One preferences file holds both the current wallpaper id and the defaults-applied flag.
     */
    private static final String PREFS = "bourbon_companion";
    private static final String KEY_CURRENT = "current_wallpaper";
    private static final String KEY_APPLIED = "defaults_applied";

    /** One applicable wallpaper = one asset + one palette treatment. */
    static final class Item {
        /**
         * Made of assetPath and palette id joined by "|", so the same image in two palettes gets
         * two distinct ids.
         */
        final String id;
        final String name;
        final String assetPath;
        final BrandWallpaper.Palette palette;

        private Item(String id, String name, String assetPath, BrandWallpaper.Palette palette) {
            this.id = id;
            this.name = name;
            this.assetPath = assetPath;
            this.palette = palette;
        }

        /**
         * Example: "wallpapers/dusk-glow.png" gives file "dusk-glow.png", dot = 9, base
         * "dusk-glow", and a name of "Dusk glow · " plus the palette name.
         */
        static Item of(String assetPath, BrandWallpaper.Palette palette) {
            String file = assetPath.substring(assetPath.lastIndexOf('/') + 1);
            int dot = file.lastIndexOf('.');
            // dot > 0 keeps a name that starts with a dot, such as ".png", whole instead of
            // cutting it to an empty string.
            String base = dot > 0 ? file.substring(0, dot) : file;
            return new Item(assetPath + "|" + palette.id,
                    prettify(base) + " · " + palette.name, assetPath, palette);
        }

        /**
         * Turns underscores and hyphens into spaces and capitalises only the first letter; if
         * nothing is left after trimming, the base is returned unchanged.
         */
        private static String prettify(String base) {
            String spaced = base.replace('_', ' ').replace('-', ' ').trim();
            if (spaced.isEmpty()) return base;
            return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
        }
    }

    private Wallpapers() {
    }

    /** The whole catalogue: every bundled image × every palette, in sorted asset order. */
    static List<Item> all(Context context) {
        // Items come out file by file, and within each file in palette order, so one image's
        // variants sit next to each other.
        List<Item> items = new ArrayList<>();
        try {
            String[] files = context.getAssets().list(ASSET_DIR);
            if (files != null) {
                // Sorting fixes the order, so defaultItem() and the picker list stay stable
                // however the asset listing is ordered.
                Arrays.sort(files);
                for (String file : files) {
                    String lower = file.toLowerCase();
                    // The extension check ignores case; files with any other extension are skipped
                    // entirely.
                    if (!lower.endsWith(".png") && !lower.endsWith(".jpg")
                            && !lower.endsWith(".jpeg") && !lower.endsWith(".webp")) continue;
                    for (BrandWallpaper.Palette palette : BrandWallpaper.palettes()) {
                        items.add(Item.of(ASSET_DIR + "/" + file, palette));
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure yields an empty list, which defaultItem() then turns into null.
            Log.w(TAG, "no bundled wallpapers: " + e.getMessage());
        }
        return items;
    }

    /**
     * The first sorted image in the first palette, or null when no image is bundled.
     */
    static Item defaultItem(Context context) {
        List<Item> items = all(context);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Rescans the assets on every call and matches the full id string exactly; a null id returns
     * null without scanning.
     */
    static Item byId(Context context, String id) {
        if (id == null) return null;
        for (Item item : all(context)) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    /**
     * Prefers the size WallpaperManager asks for and falls back to the physical display size.
     */
    private static int[] targetSize(Context context) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        int w = wm.getDesiredMinimumWidth();
        int h = wm.getDesiredMinimumHeight();
        if (w <= 0 || h <= 0) {
            // No desired size reported: fall back to the real display size.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wmgr.getDefaultDisplay().getRealMetrics(dm);
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        // Clamped to at least 1×1 so the bitmap calls downstream never get a zero dimension.
        return new int[]{Math.max(w, 1), Math.max(h, 1)};
    }

    /**
     * The item's image, cover-cropped to the wallpaper target and recolored to its palette.
     * Null on a broken asset.
     */
    static Bitmap bitmapFor(Context context, Item item) {
        int[] target = targetSize(context);
        return bitmapFor(context, item, target[0], target[1]);
    }

    static Bitmap bitmapFor(Context context, Item item, int targetW, int targetH) {
        try {
            Bitmap source;
            try (InputStream in = context.getAssets().open(item.assetPath)) {
                source = BitmapFactory.decodeStream(in);
            }
            // decodeStream returns null for data it cannot decode, which is treated like a broken
            // asset.
            if (source == null) return null;
            Bitmap cropped = coverCrop(source, targetW, targetH);
            Bitmap themed = BrandWallpaper.recolour(cropped, item.palette);
            // Recycles the cropped bitmap only when recolour returned a different one, so the
            // bitmap handed back is never recycled here.
            if (themed != cropped) cropped.recycle();
            return themed;
        } catch (IOException e) {
            Log.w(TAG, "could not read " + item.assetPath + ": " + e.getMessage());
            return null;
        }
    }

    /** Scale-to-cover then center-crop: fills the panel, any aspect ratio, no distortion. */
    private static Bitmap coverCrop(Bitmap src, int w, int h) {
        // Taking the larger ratio makes both sides reach the target. Example: a 1000×500 source
        // for 1080×1920 gives scale 3.84, a 3840×1920 scaled image, and a crop starting at x =
        // 1380, y = 0.
        float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        // The max() with w and h stops rounding from leaving the scaled image a pixel short of the
        // target, which the crop below would not fit.
        int sw = Math.max(Math.round(src.getWidth() * scale), w);
        int sh = Math.max(Math.round(src.getHeight() * scale), h);
        Bitmap scaled = Bitmap.createScaledBitmap(src, sw, sh, true);
        Bitmap out = Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, w, h);
        // createScaledBitmap and createBitmap can return their input, so scaled is recycled only
        // when it is neither the source nor the result.
        if (scaled != src && scaled != out) scaled.recycle();
        return out;
    }

    /** Renders and applies to both screens. False when rendering failed or the OS refused. */
    static boolean apply(Context context, Item item) {
        Bitmap bitmap = bitmapFor(context, item);
        if (bitmap == null) return false;
        try {
            WallpaperManager wm = WallpaperManager.getInstance(context);
            // Both flags together set the home screen and the lock screen in one call.
            int which = WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
            wm.setBitmap(bitmap, null, true, which);
            // The id is saved only after setBitmap succeeds, so currentId() never names a
            // wallpaper whose apply failed.
            prefs(context).edit().putString(KEY_CURRENT, item.id).apply();
            Log.i(TAG, "wallpaper applied: " + item.id
                    + " at " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "wallpaper failed: " + e);
            return false;
        } finally {
            // Runs on success and on failure alike, because the bitmap is rendered just for this
            // call.
            bitmap.recycle();
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String currentId(Context context) {
        return prefs(context).getString(KEY_CURRENT, null);
    }

    /**
     * Stays false until markDefaultsApplied() has run once on this install.
     */
    static boolean defaultsApplied(Context context) {
        return prefs(context).getBoolean(KEY_APPLIED, false);
    }

    static void markDefaultsApplied(Context context) {
        prefs(context).edit().putBoolean(KEY_APPLIED, true).apply();
    }
}
