/*
 * Drives PermissionActivity's agreement dialog under Robolectric. Confirming records acceptance
 * and requests READ_PHONE_STATE; after the grant, it starts MainActivity with the device ids as
 * extras. Cancelling records the refusal and finishes without starting anything. The third case
 * taps the link span in the dialog text, which opens WebViewActivity on the agreement page; the
 * page title shows in the header, and back closes the page.
 */
package com.bytedance.stark;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.bytedance.stark.ui.WebViewActivity;
import com.bytedance.stark.update.MiniApkPrefs;
import com.playgame.havefun.bkl2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agreement dialog of the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    @Test
    public void agreeAsksPhoneStateReadsTheIdsAndOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android ID and IMEI are planted, so the extras passed to MainActivity can be
        // matched exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "860000000000001");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        // The dialog shown during setup is the latest one; clicking confirm stores acceptance
        // before any permission answer arrives.
        ShadowDialog.getLatestDialog().findViewById(R.id.bdp_tv_confirm).performClick();
        assertTrue(MiniApkPrefs.isAgreementAccepted());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not answer permission requests, so the grant is made on the shadow and
        // the callback is delivered by hand with request code 100 and result 0, which is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        // Runs the main-looper tasks due within one second, so work posted after the grant,
        // including the start of MainActivity, completes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("860000000000001", next.getStringExtra("imei"));
        assertEquals("a1b2c3", next.getStringExtra("androidId"));
        // No OAID source is set, so the extra is an empty string rather than absent.
        assertEquals("", next.getStringExtra("oaid"));
        assertEquals(19, AppLog.getDid().length());
        assertTrue(com.bytedance.morpheus.c_2.a());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStoresTheRefusalAndClosesTheApp() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.bdp_tv_cancel).performClick();
        assertFalse(MiniApkPrefs.isAgreementAccepted());
        assertTrue(activity.isFinishing());
        // No activity was started on refusal.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theLinkOpensThePageWithItsTitleAndBackClosesIt() {
        Robolectric.buildActivity(PermissionActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.bdp_tv_content);
        Spanned text = (Spanned) content.getText();
        // The first clickable span is the link; its click starts the page through the application,
        // so the intent is read from the application's shadow.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);

        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.example.com/agreement.html", page.getStringExtra("key_url"));
        // The page activity is built from the captured intent, so it loads the key_url extra
        // asserted above.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = web.findViewById(R.id.web_view);
        assertEquals("https://www.example.com/agreement.html", shadowOf(webView).getLastLoadedUrl());
        // The title is pushed through the WebChromeClient, as a loaded page would report it.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "用户协议");
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.tv_common_head_title)).getText().toString());
        web.findViewById(R.id.iv_common_back).performClick();
        assertTrue(web.isFinishing());
    }
}
