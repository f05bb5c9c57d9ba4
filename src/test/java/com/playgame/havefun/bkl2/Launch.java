/*
 * Runs the app's start under Robolectric as a single test that prints and asserts nothing. start
 * turns the launch property into an intent and then hops up to five times. On each hop, open
 * resolves and builds the activity and queued clicks are tried on it. The next activity that
 * activity started, or the answer to its permission request, leads to the next hop. watch then
 * idles the main looper in 100 ms steps for the wait seconds, reporting toasts, services and new
 * activities, and reprints a screen only when its text changes. screen and click look at the
 * activity window and at every showing dialog.
 */
package com.playgame.havefun.bkl2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the manifest's Application, then the LAUNCHER
 * activity (or -Dlaunch=activity class, view URI or intent: URI with extras), follows the
 * activities it starts inside the app, clicks the texts given in -Dclick=a,b and prints each
 * screen's texts, its dialogs and the log from the Application's start on. -Dwait=seconds then
 * keeps the app running (main looper idled in step with the clock, its threads left to run) and
 * prints each change of the screen, each toast and each activity or service it starts.
 * Run: mvn -q test -Dtest=Launch [-Dlaunch=...] [-Dclick=...] [-Dwait=...]
 */
@RunWith(Launch.Runner.class)
public class Launch {

    /** Sets the log to standard output before the Application starts (ShadowLog reads it then). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            System.setProperty("robolectric.logging", "stdout");
        }
    }

    @Test
    public void start() throws Exception {
        // Without -Dlaunch the value is empty and falls through to the launcher intent.
        String target = System.getProperty("launch", "");
        Intent intent;
        // This check comes first because intent: URIs often contain "://" too and would otherwise
        // be opened as view URIs.
        if (target.startsWith("intent:")) {
            intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
        } else if (target.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else if (!target.isEmpty()) {
            // Any other value is taken as an activity class name in the app's own package.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), target);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // Splitting an empty property gives one empty string, which removeIf drops, so no clicks
        // are queued.
        List<String> clicks = new ArrayList<>(List.of(System.getProperty("click", "").split(",")));
        clicks.removeIf(String::isEmpty);
        Activity activity = null;
        // Five hops at most, so activities that keep starting one another still end the run.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Activity next = open(intent);
            if (next == null) {
                break;
            }
            activity = next;
            // Clicks are used strictly in order. A text with no match on this screen stays first
            // in the list and is tried again on the next screen.
            while (!clicks.isEmpty() && click(activity, clicks.get(0))) {
                System.out.println("== clicked " + clicks.remove(0));
                // One second of main-looper time lets work posted by the click run before the
                // screen is printed.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                printScreen(activity);
            }
            intent = shadowOf(activity).getNextStartedActivity();
            // A permission request shows up as a started intent with ACTION_REQUEST_PERMISSIONS.
            // It is answered in place, and the activity's next started intent is read in its
            // stead.
            if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog: answered as a user who denies.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("== permission dialog " + String.join(",", request.requestedPermissions) + ": denied");
                // A new int array is all 0, which is PERMISSION_GRANTED, so it has to be filled
                // with PERMISSION_DENIED.
                int[] denied = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                printScreen(activity);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        // Without -Dwait, Long.getLong gives 0 and watch returns at once. activity stays null if
        // the first intent left the app.
        watch(activity, Long.getLong("wait", 0));
    }

    /** Starts an activity of the app and prints its screen; null when the intent leaves the app. */
    private static Activity open(Intent intent) throws Exception {
        // resolveActivity returns null when no activity of the app answers the intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("== started outside the app: " + intent);
            return null;
        }
        // The resolved class is written into the intent, so the built activity receives an
        // explicit intent.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        printScreen(activity);
        return activity;
    }

    private static void watch(Activity activity, long seconds) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String shown = activity == null ? "" : screen(activity);
        // Toasts shown before the watch count as already reported, so only later ones are printed.
        int toasts = ShadowToast.shownToastCount();
        // With seconds at 0 the loop body never runs.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Only the latest toast's text can be read, so several toasts within one 100 ms step
            // all print that same text.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
            }
            for (Intent service; (service = app.getNextStartedService()) != null; ) {
                System.out.println("== service started: " + service);
            }
            // open prints a newly opened screen itself, and shown is updated to match, so the
            // check below does not print it twice.
            for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
                Activity next = open(started);
                if (next != null) {
                    activity = next;
                    shown = screen(activity);
                }
            }
            String now = activity == null ? "" : screen(activity);
            if (!now.equals(shown)) {
                shown = now;
                System.out.print(shown);
            }
        }
    }

    private static void printScreen(Activity activity) {
        System.out.print(screen(activity));
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== screen " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        printTexts(activity.getWindow().getDecorView(), "  ", out);
        // Dialogs that were shown once and have since been dismissed are skipped by the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("== dialog\n");
                printTexts(dialog.getWindow().getDecorView(), "  ", out);
            }
        }
        return out.toString();
    }

    private static void printTexts(View view, String indent, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line. indent is passed down unchanged, so the output is a flat list
        // of texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }

    private static boolean click(Activity activity, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        // Dialog windows are searched before the activity, so a dialog button beats an activity
        // view with the same text.
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches TextViews by case-insensitive substring, so a TextView
            // counts only if its text also equals the given text exactly.
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                boolean exact = !(view instanceof TextView) || ((TextView) view).getText().toString().equals(text);
                // performClick returns false when no click listener ran, and the search then moves
                // on to the next match.
                if (exact && view.isShown() && view.performClick()) {
                    return true;
                }
            }
        }
        return false;
    }
}
