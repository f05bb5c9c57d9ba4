/*
 * Registers the container's settings source with the a_2 registry, with SettingsRequestService as
 * the fetcher, and offers static getters that read values through MiniApkSettings. initSettings
 * sets up that registration before the getters read through the same container name. fetchSettings
 * downloads JSON from a host taken from the stark.settings.host system property and maps it into a
 * response object whose a flag marks success.
 */
package com.bytedance.stark.settings;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.news.common.settings.a_2;
import com.bytedance.news.common.settings.api.e;
import com.bytedance.news.common.settings.b_2;
import com.bytedance.news.common.settings.c_2;
import com.bytedance.news.common.settings.g;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.update.UrlFetcher;

import org.json.JSONObject;

public class MiniApkSettingsManager {
	
	/**
	 * Passed to the registry in initSettings; its a method ignores every e it receives.
	 */
	private static g noOpListener = new g() {
		@Override
		public void a(e abSettings) {
		
		}
	};
	
	public static void initSettings(final Context context) {
		
		// The b_2 factory builds the c_2 configuration from the captured context and a new request
		// service each time its a is called.
		a_2.a("com.bytedance.stark.container").a(new b_2() {
			@Override
			public c_2 a() {
				final MiniApkSettingsManager.SettingsRequestService service = new MiniApkSettingsManager.SettingsRequestService();
				return new c_2.a_2().a(context).a(service).a();
			}
		});
		a_2.a("com.bytedance.stark.container").a(noOpListener, false);
		a_2.a("com.bytedance.stark.container").a(false);
	}



    public static class SettingsRequestService implements com.bytedance.news.common.settings.api.b_2 {

        private String postRequest(String url) {
            String responseData = "";
            try {
                responseData = UrlFetcher.fetchText(url);
            } catch (Exception e) {
                Logger.warn("SettingsRequestServiceImpl", "Settings Request Post Fail, " + e.getMessage());
                responseData = "";
            }
            return responseData;
        }

        @Override
        public com.bytedance.news.common.settings.api.c_2 a() {
            return fetchSettings();
        }

        com.bytedance.news.common.settings.api.c_2 fetchSettings() {
            com.bytedance.news.common.settings.api.c_2 responseData = new com.bytedance.news.common.settings.api.c_2();
            // The property value is simply prefixed to the fixed path, so a host ending in a slash
            // produces a double slash.
            String responseText = postRequest(new StringBuilder(System.getProperty("stark.settings.host", "https://settings.example"))
                    .append("/service/settings/v3/")
                    .append("?caller_name=starkcontainer").toString());
            if (!TextUtils.isEmpty(responseText)) {
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    // Success needs message to equal "success"; any other or missing message
                    // leaves a false.
                    responseData.a = "success".equals(jsonObject.optString("message"));
                    if (responseData.a) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // If data is missing, optJSONObject gives null and this call throws; the
                        // catch then resets a to false even though it was set true above.
                        responseData.c = data.optJSONObject("vid_info");
                        responseData.d = data.optString("ctx_infos");
                        responseData.e = data.optLong("settings_time");
                        responseData.b = new e(data.optJSONObject("settings"), null);
                    }
                } catch (Exception e) {
                    responseData.a = false;
                }
            }
            else {
                responseData.a = false;
            }
            return responseData;
        }
    }

    public static MiniApkSettings getSettings() {
        return a_2.a("com.bytedance.stark.container").a(MiniApkSettings.class);
    }

    public static int getLaunchMode() {
        return getSettings().getLaunchMode();
    }

    public static String getLoadingIconUrl() {
        return getSettings().getLoadingIconUrl();
    }


}
