/*
 * Opens DialogActivity through its static starters, startPredownloadDialog and
 * startWifiInterceptDialog, each given a size string and an InteractiveController. The tests check
 * the shown texts and what a button click records on the controller. A starter only queues an
 * intent on the application. open takes that intent and builds the activity from it, and the
 * buttons then answer the controller passed to the starter.
 */
package com.bytedance.thanos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.bytedance.thanos.R;
import com.bytedance.thanos.ui.activity.DialogActivity;
import com.bytedance.thanos.ui.common.TypefaceLoader;
import com.bytedance.thanos.v2.controller.InteractiveController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update flow's prompts: DialogActivity's buttons answer the controller that waits. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Checking the component first makes a starter that opens some other screen fail here, not
     * later at a missing view.
     */
    private static DialogActivity open(Intent started) {
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DialogActivity.class, started).setup().get();
    }

    private static String text(DialogActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void preDownloadPromptContinuesOrCancelsTheController() {
        Application app = RuntimeEnvironment.getApplication();

        InteractiveController yes = new InteractiveController();
        // The size is given as "12" and the content must contain "12MB", so the unit is added on
        // the way to the screen.
        DialogActivity.startPredownloadDialog(app, "12", yes);
        DialogActivity a = open(shadowOf(app).getNextStartedActivity());
        assertEquals("发现新版本", text(a, R.id.tv_dialog_title));
        assertTrue(text(a, R.id.tv_dialog_content).contains("12MB"));
        assertEquals("继续", text(a, R.id.btn_dialog_positive));
        assertEquals("取消", text(a, R.id.btn_dialog_negative));
        // The string thanos_dialog_default_typeface names the asset font that the texts are set in.
        Typeface font = TypefaceLoader.loadTypefaceFromAsset(app, "fonts/thanos_dialog_font.ttf");
        // The check is an identity comparison: the title's typeface must be the very object the
        // loader returns for that asset, and it must not be null.
        assertTrue(font != null && font == ((TextView) a.findViewById(R.id.tv_dialog_title)).getTypeface());
        // A positive click records RESULT_CONTINUE and finishes the activity.
        a.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(InteractiveController.InteractiveResult.RESULT_CONTINUE, yes.getInteractiveResult());
        assertTrue(a.isFinishing());

        // The negative path gets a new controller and a new activity, because the first activity
        // is already finishing and its controller already holds a result.
        InteractiveController no = new InteractiveController();
        DialogActivity.startPredownloadDialog(app, "12", no);
        DialogActivity b = open(shadowOf(app).getNextStartedActivity());
        b.findViewById(R.id.btn_dialog_negative).performClick();
        assertEquals(InteractiveController.InteractiveResult.RESULT_CANCEL, no.getInteractiveResult());
        assertTrue(b.isFinishing());
    }

    @Test
    public void mobileDataPromptOffersOnlyContinue() {
        Application app = RuntimeEnvironment.getApplication();
        InteractiveController controller = new InteractiveController();
        DialogActivity.startWifiInterceptDialog(app, "30", controller);
        DialogActivity a = open(shadowOf(app).getNextStartedActivity());

        assertEquals("当前为非Wi-Fi网络", text(a, R.id.tv_dialog_title));
        assertTrue(text(a, R.id.tv_dialog_content).contains("30MB"));
        // The negative button is gone, so continue is the only answer this prompt can record.
        assertEquals(View.GONE, a.findViewById(R.id.btn_dialog_negative).getVisibility());
        a.findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(InteractiveController.InteractiveResult.RESULT_CONTINUE, controller.getInteractiveResult());
    }
}
