/*
 * The app's start here: Robolectric stands in for the device, and this class does the host's part.
 * It grants what -Dgrant names, starts SetupActivity -Dsetup times, opens the app through the
 * package's launch intent, prints the screen and then taps what -Dtap names. Its name keeps it out
 * of mvn test; run it with mvn -q test -Dtest=Launch (see the README).
 */
package com.obvetec.bourbon.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public final class Launch {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // As pm grant would; "Modify system settings" is a separate switch the user flips.
        List<String> grants = Arrays.asList(System.getProperty("grant", "").split(","));
        for (String permission : grants) {
            if (!permission.isEmpty()) shadowOf(app).grantPermissions(permission);
        }
        allowWriteSettings(app, grants.contains("android.permission.WRITE_SETTINGS"));

        int setups = Integer.parseInt(System.getProperty("setup", "0"));
        for (int i = 1; i <= setups; i++) {
            String force = System.getProperty("force");
            Activity setup = setup(app, System.getProperty("wallpaper"),
                    force == null ? null : Boolean.valueOf(force));
            System.out.println("setup " + i + ": finished=" + setup.isFinishing());
        }

        ActivityController<? extends Activity> main = open(app);
        print(main.get());

        for (String target : System.getProperty("tap", "").split(";")) {
            if (target.isEmpty()) continue;
            int toasts = ShadowToast.shownToastCount();
            System.out.println("\n> tap " + target);
            if (!tap(main.get(), target)) {
                System.out.println("no view starts with " + target);
                continue;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started.getAction() + " " + started.getData());
                // The system screen's stand-in: the user allows access and comes back.
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())) {
                    allowWriteSettings(app, true);
                    main.pause().resume();
                }
            }
            print(main.get());
        }
    }

    /** The switch that the system's "Modify system settings" screen flips for the app. */
    static void allowWriteSettings(Application app, boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts the activity that the intent names, as Android would from the manifest. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the app as a launcher does, through the package's launch intent. */
    static ActivityController<? extends Activity> open(Application app) throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts SetupActivity as another app would, with the extras that are not null. */
    static Activity setup(Application app, String wallpaper, Boolean force) throws Exception {
        Intent intent = new Intent().setClassName(app, SetupActivity.class.getName());
        if (wallpaper != null) intent.putExtra("wallpaper", wallpaper);
        if (force != null) intent.putExtra("force", force.booleanValue());
        return start(intent).get();
    }

    private static void print(Activity activity) {
        System.out.println("--- " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) System.out.println(text);
    }

    /** The text of each TextView and Button on the screen, in view order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (TextView view : textViews(activity)) out.add(view.getText().toString());
        return out;
    }

    private static List<TextView> textViews(Activity activity) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Taps the first view whose text starts with prefix; false when there is none. */
    static boolean tap(Activity activity, String prefix) {
        for (TextView text : textViews(activity)) {
            if (!text.getText().toString().startsWith(prefix)) continue;
            View view = text;
            // The tap lands on the nearest clickable ancestor, as a finger's would.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }
}
