/*
 * Headless entry point that applies a wallpaper and the Tweaks defaults once, then closes without
 * showing anything. The once-only flag comes from Wallpapers.defaultsApplied, which MainActivity
 * also sets after a manual pick. The flag is set only when the wallpaper applies, so a failed
 * wallpaper means the next launch retries everything.
 */
package com.obvetec.bourbon.companion;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Applies Bourbon's defaults: a wallpaper and the Tweaks defaults, then
 * finishes at once.
 *
 * Runs only once unless the "force" extra is set; the "wallpaper" extra picks
 * a wallpaper by id, otherwise the default one is used.
 */
public final class SetupActivity extends Activity {

    private static final String EXTRA_WALLPAPER = "wallpaper";
    private static final String EXTRA_FORCE = "force";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            applyDefaults();
        } catch (Throwable t) {
            // Best-effort step: never crash over it.
            Log.e(Wallpapers.TAG, "setup failed", t);
        }
        // Runs even after a failure, so the activity never stays open.
        finish();
    }

    private void applyDefaults() {
        boolean force = getIntent().getBooleanExtra(EXTRA_FORCE, false);
        if (Wallpapers.defaultsApplied(this) && !force) {
            Log.i(Wallpapers.TAG, "defaults already applied; nothing to do");
            return;
        }

        String requested = getIntent().getStringExtra(EXTRA_WALLPAPER);
        // An unknown requested id falls back to the default, just as a missing extra does.
        Wallpapers.Item wallpaper = requested != null ? Wallpapers.byId(this, requested) : null;
        if (wallpaper == null) {
            wallpaper = Wallpapers.defaultItem(this);
        }
        if (wallpaper == null) {
            Log.w(Wallpapers.TAG, "no wallpapers available");
            return;
        }

        boolean wallpaperOk = Wallpapers.apply(this, wallpaper);
        // Tweak defaults are applied even when the wallpaper failed, and their outcome is not
        // checked.
        Tweaks.applyBourbonDefaults(this);
        if (wallpaperOk) {
            Wallpapers.markDefaultsApplied(this);
        }
        Log.i(Wallpapers.TAG, "setup complete, wallpaper=" + wallpaper.id +
                " ok=" + wallpaperOk);
    }
}
