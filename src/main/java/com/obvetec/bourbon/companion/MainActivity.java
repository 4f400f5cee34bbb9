/*
 * Builds the preferences screen entirely in code and redraws it from scratch whenever state may
 * have changed: on create, on resume, and after every successful change. Current values are read
 * from Tweaks and Wallpapers, and every tap handler writes through them. On success the handler
 * calls rebuild, so checkmarks, labels and locked states always reflect a fresh read. The only
 * state held here is the root container and the id of the selected wallpaper. Whether rows and
 * swatches are tappable is decided per rebuild from the permission checks in Tweaks.
 */
package com.obvetec.bourbon.companion;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Bourbon's device preferences. Deliberately plain: tap a row to step through
 * its options, tap a palette swatch to pick an accent.
 *
 * All widgets are built in code, with no XML layouts.
 */
public final class MainActivity extends Activity {

    /**
     * Fixed ARGB colours for the dark screen. ACCENT also fills the selected wallpaper tile's
     * frame and colours selected labels.
     */
    private static final int BG = 0xFF14100D;
    private static final int CARD = 0xFF201A16;
    private static final int ACCENT = 0xFFFF8134;
    private static final int TEXT = 0xFFEDE6DF;
    private static final int MUTED = 0xFF9C9089;

    /**
     * Container that rebuild clears and refills. It must be assigned before the first rebuild
     * call.
     */
    private LinearLayout root;
    // Id of the wallpaper shown as selected.
    private String selectedWallpaper;

    /**
     * Order matters here: selectedWallpaper is read before rebuild, because each tile compares its
     * id against it. The root is attached to the scroll view before setContentView.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        selectedWallpaper = Wallpapers.currentId(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(40));
        scroll.addView(root);
        setContentView(scroll);
        // onResume follows onCreate, so the screen is built twice on first start. Because rebuild
        // removes all views first, this leaves one copy.
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the system permission screen means the grant may now
        // exist; redraw so locked rows show as available.
        rebuild();
    }

    /** (Re)draw the whole screen from the current state. */
    private void rebuild() {
        // Clearing first is what lets rebuild be called repeatedly without stacking duplicate
        // sections.
        root.removeAllViews();
        root.addView(heading("Bourbon"));
        root.addView(caption("Everything Bourbon can change about this Android device."));

        root.addView(permissionBanner());

        root.addView(label("WALLPAPER"));
        root.addView(wallpaperGrid());

        root.addView(label("ACCENT COLOUR"));
        root.addView(caption("Re-themes every app that follows the system colours."));
        root.addView(accentRow());

        // Each catalog section gets one label and one card, in catalog order.
        for (Tweaks.Section section : Tweaks.catalog()) {
            root.addView(label(section.title));
            LinearLayout card = card();
            for (Tweaks.Tweak t : section.tweaks) {
                card.addView(tweakRow(t));
            }
            root.addView(card);
        }

        root.addView(caption("Out of reach on a Play Store image: boot animation "
                + "(/system is read-only) and the model shown in Settings › About "
                + "(ro.* properties are fixed at build time)."));
    }

    // ---------- permission ----------

    private View permissionBanner() {
        // Both checks run again on every rebuild. Once access is granted and onResume fires, the
        // banner shrinks to a spacer.
        boolean needsWrite = !Tweaks.hasWriteSettings(this);
        boolean needsSecure = !Tweaks.hasSecure(this);
        if (!needsWrite && !needsSecure) {
            // Keeps the method returning a view in every case, here a 4dp gap in place of the
            // card.
            return spacer(dp(4));
        }
        LinearLayout card = card();
        if (needsSecure) {
            // The app cannot request this itself; Bourbon grants it during
            // setup, so explain that instead of offering a button.
            card.addView(rowText("Advanced options locked",
                    "Bourbon grants these when it sets the device up. Start this "
                    + "device from Bourbon once to unlock dark theme, accent colour "
                    + "and animation speed."));
        }
        // Both messages can appear together in one card when neither grant exists.
        if (needsWrite) {
            card.addView(rowText("Display options need permission", null));
            Button grant = new Button(this);
            grant.setText("Allow system settings access");
            grant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No result is collected from the system screen. The new state is seen only
                    // through the rebuild in onResume.
                    startActivity(Tweaks.grantWriteSettingsIntent(MainActivity.this));
                }
            });
            card.addView(grant);
        }
        return card;
    }

    // ---------- wallpaper ----------

    private View wallpaperGrid() {
        // As many columns as fit the screen width, between 2 and 6.
        GridLayout grid = new GridLayout(this);
        // Example at density 2 on a 1080px screen: dp(40) = 80 and dp(168) = 336, so (1080 - 80) /
        // 336 = 2 columns. At 2560px the same formula gives 7, which is clamped to 6. A narrow
        // screen giving 0 or 1 is raised to 2.
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int cell = dp(168);
        grid.setColumnCount(Math.max(2, Math.min(6, (screenW - dp(40)) / cell)));
        for (final Wallpapers.Item item : Wallpapers.all(this)) {
            grid.addView(tile(item));
        }
        return grid;
    }

    private View tile(final Wallpapers.Item item) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(6), dp(6), dp(6), dp(6));

        ImageView thumb = new ImageView(this);
        // A thumbnail, decoded to size.
        thumb.setImageBitmap(Wallpapers.bitmapFor(this, item, 360, 240));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setLayoutParams(new LinearLayout.LayoutParams(dp(148), dp(96)));

        // selectedWallpaper may be null, for example if currentId returned none. Then no tile
        // shows as selected, since equals(null) is false.
        boolean selected = item.id.equals(selectedWallpaper);
        GradientDrawable frame = pill(selected ? ACCENT : CARD, dp(10));
        tile.setBackground(frame);

        TextView name = new TextView(this);
        name.setText(item.name + (selected ? "  ✓" : ""));
        // Black text on a selected tile, because its frame is filled with ACCENT.
        name.setTextColor(selected ? 0xFF000000 : TEXT);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        name.setPadding(dp(4), dp(6), dp(4), dp(2));

        tile.addView(thumb);
        tile.addView(name);

        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the defaults flag is marked as well. SetupActivity checks that flag,
                // so after a manual pick a later setup run does nothing unless it is forced.
                boolean ok = Wallpapers.apply(MainActivity.this, item);
                if (ok) {
                    selectedWallpaper = item.id;
                    Wallpapers.markDefaultsApplied(MainActivity.this);
                    toast(item.name + " applied");
                    rebuild();
                } else {
                    toast("Could not apply " + item.name);
                }
            }
        });
        return tile;
    }

    // ---------- accent ----------

    private View accentRow() {
        // Accent swatches depend only on the secure-settings grant, not on Tweaks.available.
        boolean available = Tweaks.hasSecure(this);
        String current = Tweaks.currentAccent(this);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));

        for (final Tweaks.Option o : Tweaks.ACCENTS) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(dp(4), 0, dp(4), 0);

            View swatch = new View(this);
            // o.value must be plain hex RGB digits, because a non-hex value makes parseLong throw
            // and aborts the rebuild. For example, "FF0000" becomes 0xFFFF0000 after the alpha
            // byte is forced opaque.
            int color = (int) (0xFF000000L | Long.parseLong(o.value, 16));
            // The comparison ignores case, so "ff0000" still marks the "FF0000" swatch. A null
            // current matches nothing.
            boolean selected = o.value.equalsIgnoreCase(current);
            swatch.setBackground(pill(color, dp(22)));
            swatch.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
            // When unavailable, the swatch is only dimmed and no click listener is attached below,
            // so taps do nothing.
            swatch.setAlpha(available ? 1f : 0.35f);

            TextView name = new TextView(this);
            name.setText(selected ? o.label + " ✓" : o.label);
            name.setTextColor(selected ? ACCENT : MUTED);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setPadding(0, dp(4), 0, 0);

            cell.addView(swatch);
            cell.addView(name);

            if (available) {
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Tweaks.setAccent(MainActivity.this, o.value)) {
                            toast(o.label + " accent applied");
                            rebuild();
                        } else {
                            toast("Could not change accent");
                        }
                    }
                });
            }
            row.addView(cell);
        }
        return row;
    }

    // ---------- tweak rows ----------

    private View tweakRow(final Tweaks.Tweak t) {
        // The same flag greys the title and value and decides whether a click listener is
        // attached.
        boolean available = Tweaks.available(this, t);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all leftover width, which pushes the
        // value pill to the right edge.
        text.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(this);
        title.setText(t.title);
        title.setTextColor(available ? TEXT : MUTED);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.addView(title);
        if (t.subtitle != null) {
            TextView sub = new TextView(this);
            sub.setText(t.subtitle);
            sub.setTextColor(MUTED);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.addView(sub);
        }
        row.addView(text);

        TextView value = new TextView(this);
        value.setText(currentLabel(t));
        value.setTextColor(available ? ACCENT : MUTED);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        value.setPadding(dp(10), dp(6), dp(10), dp(6));
        value.setBackground(pill(0xFF2C2420, dp(8)));
        row.addView(value);

        // A tweak with no options is display-only. The check also keeps cycle from taking a modulo
        // by zero.
        if (available && t.options.length > 0) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { cycle(t); }
            });
        }
        return row;
    }

    /**
     * Advance {@code t} to the option after the current one; an unmatched
     * current value counts as the first option.
     */
    private void cycle(Tweaks.Tweak t) {
        // Example with options [a, b, c]: current b gives index 1 and picks c. Current c gives (2
        // + 1) % 3 = 0 and wraps to a. An unmatched or null current keeps index 0, so it picks b,
        // the second option.
        String current = currentValue(t);
        int index = 0;
        for (int i = 0; i < t.options.length; i++) {
            if (t.options[i].value.equals(current)) {
                index = i;
                break;
            }
        }
        Tweaks.Option pick = t.options[(index + 1) % t.options.length];
        // After a successful write, rebuild reads the value back instead of trusting pick.
        if (Tweaks.write(this, t, pick.value)) {
            toast(t.title + ": " + pick.label);
            rebuild();
        } else {
            toast("Could not change " + t.title);
        }
    }

    /** The value the row displays: dark mode is read from the night mode, not from the setting. */
    private String currentValue(Tweaks.Tweak t) {
        // Reports "2" in night mode and "1" otherwise. The dark_mode options must use exactly
        // these strings for the label and cycling to match.
        if ("dark_mode".equals(t.id)) {
            return Tweaks.isNightMode(this) ? "2" : "1";
        }
        String v = Tweaks.read(this, t);
        // Normalise scale values so they match their options' format.
        if (t.id.startsWith("anim_") || "font_scale".equals(t.id)) {
            try {
                // Normalises numbers so "1" reads as "1.0" and "0.50" as "0.5", matching options
                // written in Java's float format. A null v makes parseFloat throw, which is caught
                // here, and null is returned.
                return String.valueOf(Float.parseFloat(v));
            } catch (Exception e) {
                return v;
            }
        }
        return v;
    }

    /**
     * Shows the matching option's label if there is one, otherwise the raw value. A null or empty
     * value shows a dash.
     */
    private String currentLabel(Tweaks.Tweak t) {
        String v = currentValue(t);
        for (Tweaks.Option o : t.options) {
            if (o.value.equals(v)) {
                return o.label;
            }
        }
        return v == null || v.isEmpty() ? "—" : v;
    }

    // ---------- widget helpers ----------

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(pill(CARD, dp(14)));
        card.setPadding(0, dp(4), 0, dp(4));
        return card;
    }

    /**
     * The radius is in pixels, so callers pass dp values. A 44dp swatch with a 22dp radius draws
     * as a circle.
     */
    private GradientDrawable pill(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * Passing a null sub gives a title-only row.
     */
    private View rowText(String title, String sub) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(TEXT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        row.addView(t);
        if (sub != null) {
            TextView s = new TextView(this);
            s.setText(sub);
            s.setTextColor(MUTED);
            s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(s);
        }
        return row;
    }

    private View spacer(int height) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        return v;
    }

    private TextView heading(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(ACCENT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        return t;
    }

    private TextView label(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(MUTED);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setPadding(dp(2), dp(20), 0, dp(6));
        return t;
    }

    private TextView caption(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(MUTED);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setPadding(dp(2), dp(2), 0, dp(8));
        return t;
    }

    private void toast(String s) {
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(48));
        toast.show();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest. For example, at
     * density 2.625, dp(20) is 52.5, which Math.round turns into 53.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
