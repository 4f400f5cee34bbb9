/*
 * Produces recoloured copies of a bitmap by folding a hue rotation and a saturation change into
 * one ColorMatrix, then drawing the source through it onto a new bitmap. Palette carries the two
 * parameters. palettes() builds the offered set, paletteFor searches it by id, and recolour does
 * the drawing. Nothing is shared between calls, so any method can be called in any order.
 */
package com.obvetec.bourbon.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Recolours the brand wallpaper into one of a handful of {@link Palette}s
 * while keeping its shape.
 *
 * Standalone (no Context, no device APIs): pass a bitmap through
 * {@link #recolour} with the palette of choice.
 */
final class BrandWallpaper {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private BrandWallpaper() {}

    /** A recolour applied to the base wallpaper. */
    static final class Palette {
        /**
         * Lookup key for paletteFor, compared with equals, so matching is case-sensitive.
         */
        final String id;
        final String name;
        /** Hue rotation in degrees, applied before saturation. */
        final float hueShift;
        /** 1.0 = original saturation; below = desaturate, above = oversaturate. */
        final float saturation;

        Palette(String id, String name, float hueShift, float saturation) {
            this.id = id;
            this.name = name;
            this.hueShift = hueShift;
            this.saturation = saturation;
        }

        /**
         * Uses exact float equality, so only a palette built with exactly 0f and 1f counts as the
         * identity. Among the offered palettes that is only "amber", which recolour hands back
         * untouched.
         */
        boolean isOriginal() {
            return hueShift == 0f && saturation == 1f;
        }
    }

    /** The offered palettes, in picker order. The first entry is the fallback. */
    static Palette[] palettes() {
        // A new array and new Palette objects are built on every call. Changing the returned array
        // therefore never affects later callers.
        return new Palette[] {
            // The wallpaper as shipped.
            new Palette("amber", "Amber", 0f, 1.00f),
            // Pushed towards red and slightly more saturated.
            new Palette("ember", "Ember", -18f, 1.10f),
            // A muted brown.
            new Palette("oak", "Oak", -8f, 0.55f),
            // Turned green.
            new Palette("fern", "Fern", 95f, 0.85f),
            new Palette("ocean", "Ocean", 170f, 0.90f),
            new Palette("plum", "Plum", 235f, 0.85f),
            // Heavily desaturated with a faint blue cast.
            new Palette("midnight", "Midnight", 200f, 0.35f),
        };
    }

    /** Look a palette up by id, falling back to the first. */
    static Palette paletteFor(String id) {
        // A null or unknown id never matches, because p.id.equals(null) is false. It falls through
        // to the fallback.
        for (Palette p : palettes()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        // For example, "teal" is not in the list and yields "amber". This rebuilds the array a
        // second time.
        return palettes()[0];
    }

    /**
     * Return {@code source} recoloured per {@code palette}, or {@code source}
     * itself when the palette is the identity.
     */
    static Bitmap recolour(Bitmap source, Palette palette) {
        // The source is returned as the same object, not a copy. A null palette with a non-null
        // source throws NullPointerException here.
        if (source == null || palette.isOriginal()) {
            return source;
        }
        // The output always has the source's size but is always ARGB_8888, whatever the source's
        // config.
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix m = new ColorMatrix();
        // m starts as identity, and postConcat applies each added matrix after the ones already in
        // m. So the hue is rotated first and saturation is scaled second, as the Palette field
        // docs require.
        m.postConcat(hueRotation(palette.hueShift));
        ColorMatrix sat = new ColorMatrix();
        // A saturation of 0 gives grey, so "midnight" at 0.35 keeps about a third of the colour
        // left after rotation.
        sat.setSaturation(palette.saturation);
        m.postConcat(sat);
        p.setColorFilter(new ColorMatrixColorFilter(m));
        c.drawBitmap(source, 0f, 0f, p);
        return out;
    }

    /** Hue rotation as a 4x5 ColorMatrix. */
    private static ColorMatrix hueRotation(float degrees) {
        // At 0 degrees cos is 1 and sin is 0, so the matrix reduces to identity: 0.213 + 0.787
        // gives 1 on each diagonal entry and 0 elsewhere. Each colour row sums to 1 at any angle,
        // so grey pixels (r = g = b) come out unchanged. The alpha row passes alpha through, and
        // all offsets are zero.
        double r = Math.toRadians(degrees);
        float cos = (float) Math.cos(r);
        float sin = (float) Math.sin(r);
        // Luminance-preserving hue rotation with weights (0.213, 0.715, 0.072).
        return new ColorMatrix(new float[] {
            0.213f + 0.787f * cos - 0.213f * sin,
            0.715f - 0.715f * cos - 0.715f * sin,
            0.072f - 0.072f * cos + 0.928f * sin,
            0, 0,
            0.213f - 0.213f * cos + 0.143f * sin,
            0.715f + 0.285f * cos + 0.140f * sin,
            0.072f - 0.072f * cos - 0.283f * sin,
            0, 0,
            0.213f - 0.213f * cos - 0.787f * sin,
            0.715f - 0.715f * cos + 0.715f * sin,
            0.072f + 0.928f * cos + 0.072f * sin,
            0, 0,
            0, 0, 0, 1, 0,
        });
    }
}
