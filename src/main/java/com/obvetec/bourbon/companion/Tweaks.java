/*
 * Holds the catalogue of system settings the companion app offers and the code that reads and
 * writes them, plus its own handling of the accent colour and night mode. catalog() builds fresh
 * Section and Tweak objects on every call, and available() checks a tweak's tier against the
 * permissions the app holds at that moment. write() calls available() before any provider call, so
 * a tweak the app lacks permission for returns false without touching Settings. The accent is kept
 * apart from the catalogue as a JSON string in a secure key, written by setAccent() and parsed
 * back by currentAccent(). applyBourbonDefaults() ties these together by setting the accent and
 * then walking the catalogue.
 */
package com.obvetec.bourbon.companion;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * System settings the companion can read and write, grouped into sections.
 *
 * <p>Android gates different keys behind different permissions, so each tweak records the
 * {@code Store} it lives in and the {@code Tier} needed to write it. Tiers:</p>
 *
 * <ul>
 *   <li>{@code NORMAL} — always available.</li>
 *   <li>{@code WRITE_SETTINGS} — needs the user to grant "Modify system settings".</li>
 *   <li>{@code SECURE} — needs WRITE_SECURE_SETTINGS.</li>
 *   <li>{@code SHELL} — never available to this app.</li>
 * </ul>
 *
 * <p>Reads and writes are wrapped in try/catch, so a key the ROM refuses fails gently instead
 * of crashing the app.</p>
 */
final class Tweaks {

    /**
     * Chooses which Settings table (System, Secure or Global) read() and write() address for a
     * tweak's key.
     */
    enum Store {
        SYSTEM, SECURE, GLOBAL
    }

    enum Tier {
        NORMAL, WRITE_SETTINGS, SECURE, SHELL
    }

    /** One selectable value: what gets written, and what the row shows. */
    static final class Option {
        final String value;
        final String label;

        Option(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * One catalogue row: the settings key it maps to, where that key lives, what permission
     * writing it needs, and the values a user may pick.
     */
    static final class Tweak {
        final String id;
        final String title;
        final String subtitle;
        final Store store;
        final String key;
        final Tier tier;
        /**
         * Returned by read() whenever the provider has no value for the key or the read throws, so
         * the UI always has a string to show.
         */
        final String fallback;
        /**
         * May be empty, as with device_name, which passes no options at all.
         */
        final Option[] options;

        Tweak(String id, String title, String subtitle, Store store, String key, Tier tier,
              String fallback, Option... options) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.store = store;
            this.key = key;
            this.tier = tier;
            this.fallback = fallback;
            this.options = options;
        }

        /**
         * Exactly two options makes a toggle; one, three or more options, or none, does not.
         */
        boolean isToggle() {
            return options.length == 2;
        }
    }

    /**
     * Groups tweaks under a heading; add() returns the section itself so calls can be chained.
     */
    static final class Section {
        final String title;
        final List<Tweak> tweaks = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }

        Section add(Tweak tweak) {
            tweaks.add(tweak);
            return this;
        }
    }

    private Tweaks() {
    }

    static boolean hasWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    static boolean hasSecure(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * SHELL is refused outright, whatever permissions are held; the SECURE and WRITE_SETTINGS
     * tiers are checked live, so a permission granted or revoked later changes the answer on the
     * next call.
     */
    static boolean available(Context context, Tweak tweak) {
        switch (tweak.tier) {
            case SHELL:
                return false;
            case SECURE:
                return hasSecure(context);
            case WRITE_SETTINGS:
                return hasWriteSettings(context);
            case NORMAL:
            default:
                return true;
        }
    }

    /** Opens the system screen where the user grants "Modify system settings" to this app. */
    static Intent grantWriteSettingsIntent(Context context) {
        // The package: URI makes the settings screen open on this app's own entry rather than on
        // the full list.
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // Needed because the context passed in may not be an Activity, and starting an activity
        // from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Looks the key up in the table named by tweak.store, with no permission check, since reads
     * need none here.
     */
    static String read(Context context, Tweak tweak) {
        ContentResolver cr = context.getContentResolver();
        String value = null;
        try {
            switch (tweak.store) {
                case SYSTEM:
                    value = Settings.System.getString(cr, tweak.key);
                    break;
                case SECURE:
                    value = Settings.Secure.getString(cr, tweak.key);
                    break;
                case GLOBAL:
                    value = Settings.Global.getString(cr, tweak.key);
                    break;
            }
        } catch (Exception e) {
            Log.w(Wallpapers.TAG, "read " + tweak.key + ": " + e);
        }
        // A missing key and a failed read end the same way, so callers cannot tell them apart from
        // the returned value.
        return value != null ? value : tweak.fallback;
    }

    /** False when the tweak is unavailable or the write did not happen. */
    static boolean write(Context context, Tweak tweak, String value) {
        // Gates on the tier first, so an unpermitted write is reported as false instead of being
        // sent to the provider.
        if (!available(context, tweak)) return false;
        ContentResolver cr = context.getContentResolver();
        try {
            switch (tweak.store) {
                case SYSTEM:
                    // Passes through the provider's own boolean, so false can also mean the
                    // provider declined the value.
                    return Settings.System.putString(cr, tweak.key, value);
                case SECURE:
                    return Settings.Secure.putString(cr, tweak.key, value);
                case GLOBAL:
                    return Settings.Global.putString(cr, tweak.key, value);
            }
        } catch (Exception e) {
            Log.w(Wallpapers.TAG, "write " + tweak.key + ": " + e);
        }
        return false;
    }

    /**
     * Any failure, including a null UiModeManager, reports day mode (false).
     */
    static boolean isNightMode(Context context) {
        try {
            UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return umm.getNightMode() == UiModeManager.MODE_NIGHT_YES;
        } catch (Exception e) {
            return false;
        }
    }

    /** Accent choices: the palette hex that gets written, and its display name. */
    static final Option[] ACCENTS = {
            new Option("FF8134", "Amber"),
            new Option("E8452A", "Ember"),
            new Option("9A6B3F", "Oak"),
            new Option("3F6FB9", "Slate"),
            new Option("4CAF6D", "Fern"),
            new Option("8E6FC4", "Plum"),
    };

    /** Writes the Material-You overlay setting with the given palette hex; needs WRITE_SECURE_SETTINGS. */
    static boolean setAccent(Context context, String hex) {
        // Requires WRITE_SECURE_SETTINGS before anything is built; without it the call returns
        // false and writes nothing.
        if (!hasSecure(context)) return false;
        // The JSON is built by concatenation with hex inserted as given, and it always pairs the
        // palette with the VIBRANT theme style.
        String value = "{\"android.theme.customization.system_palette\":\"" + hex
                + "\",\"android.theme.customization.theme_style\":\"VIBRANT\"}";
        try {
            // Replaces the whole stored value, so any other keys previously in that JSON are not
            // kept.
            return Settings.Secure.putString(context.getContentResolver(),
                    "theme_customization_overlay_packages", value);
        } catch (Exception e) {
            Log.w(Wallpapers.TAG, "accent: " + e);
            return false;
        }
    }

    /** The current system_palette hex, or null when unknown. */
    static String currentAccent(Context context) {
        // Pulls the palette out by text search rather than a JSON parser; any exception, including
        // an unexpected format, yields null.
        try {
            String raw = Settings.Secure.getString(context.getContentResolver(),
                    "theme_customization_overlay_packages");
            if (raw == null) return null;
            String key = "system_palette\":\"";
            int i = raw.indexOf(key);
            if (i < 0) return null;
            // Example: for a raw value containing "system_palette":"FF8134", start points just
            // past the opening quote and the next quote ends the value, giving FF8134.
            int start = i + key.length();
            int end = raw.indexOf('"', start);
            // An empty value (a closing quote straight after start) makes end equal start and
            // returns null.
            return end > start ? raw.substring(start, end) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns new objects on each call, so changing the returned lists does not affect later
     * calls; sections come in the order APPEARANCE, DISPLAY, MOTION, SYSTEM.
     */
    static List<Section> catalog() {
        List<Section> sections = new ArrayList<>();

        Section appearance = new Section("APPEARANCE");
        // Marked SHELL, so available() is false and write() always refuses it; read() still shows
        // the current value.
        appearance.add(new Tweak("dark_mode", "Dark theme",
                "Only Bourbon can change this — Android reserves it for system apps",
                Store.SECURE, "ui_night_mode", Tier.SHELL, "1",
                new Option("1", "Light"), new Option("2", "Dark")));
        sections.add(appearance);

        Section display = new Section("DISPLAY");
        display.add(new Tweak("font_scale", "Font size", "Scales text everywhere in the system",
                Store.SYSTEM, "font_scale", Tier.WRITE_SETTINGS, "1.0",
                new Option("0.85", "Small"), new Option("1.0", "Default"),
                new Option("1.15", "Large"), new Option("1.3", "Largest")));
        // Values are in milliseconds.
        display.add(new Tweak("timeout", "Screen timeout", "How long before the screen blanks",
                Store.SYSTEM, "screen_off_timeout", Tier.WRITE_SETTINGS, "120000",
                new Option("60000", "1 min"), new Option("300000", "5 min"),
                new Option("1800000", "30 min"), new Option("2147483647", "Never")));
        // The timeout entry above uses 2147483647, which is Integer.MAX_VALUE milliseconds, for
        // its "Never" option.
        display.add(new Tweak("rotate", "Auto-rotate", "A laptop stays put on a desk, so this rarely fires on its own",
                Store.SYSTEM, "accelerometer_rotation", Tier.WRITE_SETTINGS, "0",
                new Option("0", "Off"), new Option("1", "On")));
        sections.add(display);

        Section motion = new Section("MOTION");
        motion.add(new Tweak("anim_window", "Window animations", null,
                Store.GLOBAL, "window_animation_scale", Tier.SECURE, "1.0",
                new Option("0.0", "Off"), new Option("0.5", "Fast"), new Option("1.0", "Normal")));
        motion.add(new Tweak("anim_transition", "Transition animations", null,
                Store.GLOBAL, "transition_animation_scale", Tier.SECURE, "1.0",
                new Option("0.0", "Off"), new Option("0.5", "Fast"), new Option("1.0", "Normal")));
        motion.add(new Tweak("anim_animator", "Animator duration", null,
                Store.GLOBAL, "animator_duration_scale", Tier.SECURE, "1.0",
                new Option("0.0", "Off"), new Option("0.5", "Fast"), new Option("1.0", "Normal")));
        sections.add(motion);

        Section system = new Section("SYSTEM");
        // Built with no options, so isToggle() is false for it.
        system.add(new Tweak("device_name", "Device name", null,
                Store.GLOBAL, "device_name", Tier.SECURE, "Bourbon Android"));
        system.add(new Tweak("time_24", "24-hour time", null,
                Store.SYSTEM, "time_12_24", Tier.WRITE_SETTINGS, "12",
                new Option("12", "12-hour"), new Option("24", "24-hour")));
        system.add(new Tweak("show_touches", "Show taps", "Draws a dot where you touch — useful for demos",
                Store.SYSTEM, "show_touches", Tier.WRITE_SETTINGS, "0",
                new Option("0", "Off"), new Option("1", "On")));
        system.add(new Tweak("stay_awake", "Stay awake while charging", null,
                Store.GLOBAL, "stay_on_while_plugged_in", Tier.SECURE, "0",
                new Option("0", "Off"), new Option("3", "On")));
        sections.add(system);

        return sections;
    }

    /**
     * Applies Bourbon's house settings where the ROM permits them: amber accent, no screen
     * timeout, auto-rotate off and 12-hour time.
     */
    static void applyBourbonDefaults(Context context) {
        // The accent is written first and on its own; without secure permission it simply returns
        // false and the loop still runs.
        setAccent(context, "FF8134");
        for (Section section : catalog()) {
            for (Tweak tweak : section.tweaks) {
                // Skips tweaks whose tier the app cannot write right now; the write() results are
                // ignored, so a refused key is silently left as it was.
                if (!available(context, tweak)) continue;
                // Only three ids are acted on; each other tweak is passed over, and each matched
                // id gets one fixed value.
                if ("timeout".equals(tweak.id)) write(context, tweak, "2147483647");
                if ("rotate".equals(tweak.id)) write(context, tweak, "0");
                if ("time_24".equals(tweak.id)) write(context, tweak, "12");
            }
        }
    }
}
