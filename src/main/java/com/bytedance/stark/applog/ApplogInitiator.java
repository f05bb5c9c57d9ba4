/*
 * Sets up AppLog analytics and passes the device id, turned into a digit string, to registered
 * listeners. init must run first. It copies the app id and channel from GameConfig, opens the
 * "applog_stats" preferences that every getter reads, adds an id observer and only then calls
 * AppLog.init. The first observer callback that sees a non-empty id makes notifyDeviceIdUpdate set
 * the shared initialized flag and call each listener, so later id callbacks are ignored. A second
 * callback stores its result's field as "oaid" in the same preferences.
 */
package com.bytedance.stark.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.IDataObserver;
import com.bytedance.applog.InitConfig;
import com.bytedance.bdinstall.ae;
import com.bytedance.bdinstall.i;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.listener.EventSink;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.update.MiniApkPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplogInitiator {
    /**
     * Listeners are called once, on the first notification, and any added after it are not called.
     * isInitialized and getEncodedDeviceId let callers read the current state instead.
     */
    private static List<EventSink> deviceIdListeners = new ArrayList<>();
    private static Handler handler;
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static boolean initialized = false;

    public final static void addListener(EventSink listener) {
        deviceIdListeners.add(listener);
    }

    public final static void init(final Context context, EventSink listener) {
        ApplogConfig.appId = Integer.parseInt(GameConfig.getAppCloudId());
        ApplogConfig.channel = GameConfig.getChannel();
        // preferences and editor are only assigned here, so getOaid, getEncodedDeviceId and the
        // oaid callback throw a NullPointerException if they run before init.
        preferences = context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        editor = preferences.edit();

        Logger.debug("ApplogInitiator", "InitOnCreate: " + ApplogConfig.appId);
        Logger.debug("ApplogInitiator", "InitOnCreate: " + ApplogConfig.channel);

        // The no-argument Handler binds to the calling thread's Looper, so init must run on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        addListener(listener);

        String launchFrom = GameConfig.getLaunchFrom();
        String pangolinChannel = MiniApkPrefs.getPangolinChannel();
        // A non-empty pangolin channel from MiniApkPrefs replaces the launch source, while a null
        // or empty one keeps GameConfig's value.
        launchFrom = (pangolinChannel != null && !pangolinChannel.isEmpty()) ?
                pangolinChannel : launchFrom;
        InitConfig config = new InitConfig(GameConfig.getAppCloudId(), launchFrom);
        config.setAppName(GameConfig.getGameName());
        config.a(0);
        config.a(true);

        // Only the two id callbacks act. Both re-read the id through getDeviceId instead of using
        // the ids passed in, so a stored "device_id" preference takes precedence.
        AppLog.addDataObserver(new IDataObserver() {
            @Override
            public void a(boolean b, JSONObject jsonObject) {

            }

            @Override
            public void onRemoteIdGet(boolean changed, String oldDid, String newDid,
                                      String oldIid, String newIid, String oldSsid, String newSsid) {
                String deviceIdString = getDeviceId();

                if (!initialized && !TextUtils.isEmpty(deviceIdString)) {
                    notifyDeviceIdUpdate(encodeDeviceId(deviceIdString));
                }
            }

            @Override
            public void onIdLoaded(String did, String iid, String ssid) {
                String deviceIdString = getDeviceId();

                if (!initialized && !TextUtils.isEmpty(deviceIdString)) {
                    notifyDeviceIdUpdate(encodeDeviceId(deviceIdString));
                }
            }

            @Override
            public void b(boolean b, JSONObject jsonObject) {

            }

            @Override
            public void onAbVidsChange(String vids, String extVids) {

            }
        });

        // The callback result's field is written as "oaid" through saveOaid, and until then
        // getOaid returns its empty default.
        i.a(false, new ae() {
            @Override
            public void a(ae.a_2 result) {
                saveOaid(result);
            }
        });

        AppLog.init(context, config);
    }

    private static void saveOaid(ae.a_2 result) {
        editor.putString("oaid", result.a).commit();
    }

    private static void notifyDeviceIdUpdate(String deviceIdString) {
        // The flag is set before the loop, so it is already true while listeners run and any
        // re-entrant id callback skips notifying.
        initialized = true;

        for (EventSink sink: deviceIdListeners) {
            if (sink != null) {
                sink.onDeviceIdUpdate(deviceIdString);
            }
        }
    }

    public static String getOaid() {
        return preferences.getString("oaid", "");
    }

    private static String getDeviceId() {
        // A stored "device_id" preference wins, and AppLog.getDid() is only the default, though it
        // is still evaluated on every call.
        return preferences.getString("device_id", AppLog.getDid());
    }

    public static String getEncodedDeviceId() {
        return encodeDeviceId(getDeviceId());
    }

    public static boolean isInitialized() {
        return initialized;
    }

    // Maps up to the first 19 characters to phone keypad digits.
    public static String encodeDeviceId(String deviceId) {
        // Null or empty input gives "0". Other input is uppercased so lowercase letters map the
        // same way as capitals.
        if (TextUtils.isEmpty(deviceId)) {
            return "0";
        }

        deviceId = deviceId.toUpperCase();
        StringBuilder sb = new StringBuilder();

        // The bound is min(length, 19), so a 25-character id yields 19 digits. For example "ab-9"
        // becomes "AB-9", then "2209", with '-' falling to the default.
        for (int i = 0, len = Math.min(deviceId.length(), 19); i < len; i++) {
            sb.append(encodeChar(deviceId.charAt(i)));
        }

        Logger.debug("ApplogInitiator", sb.toString());

        return sb.toString();
    }

    /**
     * Digits map to themselves and letters to their keypad key. Q, Z and any other character,
     * including '0', return '0'.
     */
    private static char encodeChar(char src) {
        switch (src) {
            case '1':
                return '1';

            case '2':
                return '2';

            case '3':
                return '3';

            case '4':
                return '4';

            case '5':
                return '5';

            case '6':
                return '6';

            case '7':
                return '7';

            case '8':
                return '8';

            case '9':
                return '9';

            case 'A':
            case 'B':
            case 'C':
                return '2';

            case 'D':
            case 'E':
            case 'F':
                return '3';

            case 'G':
            case 'H':
            case 'I':
                return '4';

            case 'J':
            case 'K':
            case 'L':
                return '5';

            case 'M':
            case 'N':
            case 'O':
                return '6';

            case 'P':
            case 'R':
            case 'S':
                return '7';

            case 'T':
            case 'U':
            case 'V':
                return '8';

            case 'W':
            case 'X':
            case 'Y':
                return '9';

            case '0':
            default:
                return '0';
        }
    }

}
