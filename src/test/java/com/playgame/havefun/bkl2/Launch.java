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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the manifest's Application, then the LAUNCHER
 * activity (or -Dlaunch=activity class or view URI), follows the activities it starts inside the
 * app, clicks the texts given in -Dclick=a,b and prints each screen's texts, its dialogs and the log.
 * Run: mvn -q test -Dtest=Launch [-Dlaunch=...] [-Dclick=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String target = System.getProperty("launch", "");
        Intent intent;
        if (target.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else if (!target.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), target);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        List<String> clicks = new ArrayList<>(List.of(System.getProperty("click", "").split(",")));
        clicks.removeIf(String::isEmpty);
        for (int hop = 0; intent != null && hop < 5; hop++) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("== started outside the app: " + intent);
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            printScreen(activity);
            while (!clicks.isEmpty() && click(activity, clicks.get(0))) {
                System.out.println("== clicked " + clicks.remove(0));
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                printScreen(activity);
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog: answered as a user who denies.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                System.out.println("== permission dialog " + String.join(",", request.requestedPermissions) + ": denied");
                int[] denied = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                printScreen(activity);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void printScreen(Activity activity) {
        System.out.println("== screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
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
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                boolean exact = !(view instanceof TextView) || ((TextView) view).getText().toString().equals(text);
                if (exact && view.isShown() && view.performClick()) {
                    return true;
                }
            }
        }
        return false;
    }
}
