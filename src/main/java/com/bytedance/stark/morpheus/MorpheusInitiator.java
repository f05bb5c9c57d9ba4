/*
 * Registers a logging finish listener with Morpheus, then initialises Morpheus with a host adapter
 * that supplies the application, the manifest's UPDATE_VERSION_CODE and a network hook. Plugin
 * requests go out only once an encoded device id exists; UrlBuilder adds device query parameters
 * and HttpUtil posts the body as JSON.
 */
package com.bytedance.stark.morpheus;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.common.utility.manifest.ManifestData;
import com.bytedance.morpheus.Morpheus;
import com.bytedance.morpheus.MorpheusHost;
import com.bytedance.morpheus.MorpheusListener;
import com.bytedance.stark.core.report.net.HttpUtil;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.applog.ApplogInitiator;

public class MorpheusInitiator {

    //注册墨菲斯事件
    public static final void init(final Application application, final Context context) {
        // Each init call registers a further listener and overwrites the stored static reference.
        listener = new MorpheusListener() {
            @Override
            public void onFinish() {
                Logger.debug("MorpheusInitiator", "onFinish: ");
            }
        };
        Morpheus.registerListener(listener);

        Morpheus.init(new MorpheusHost() {
            @Override
            public Application getApplication() {
                return application;
            }

            @Override
            public int getUpdateVersionCode() {
                //宿主版本号
                return ManifestData.getInt(application, "UPDATE_VERSION_CODE");
            }

            @Override
            public String executePluginRequest(int i, String url, byte[] bytes, String s) {
                // UrlBuilder puts this id into the query, so without it nothing is sent and null
                // is returned.
                if (!TextUtils.isEmpty(ApplogInitiator.getEncodedDeviceId())){

                    String requestUrl = UrlBuilder.buildUrl(url);

                    Logger.debug("MorpheusInitiator","executePluginRequest: url："+requestUrl);

                    Logger.debug("MorpheusInitiator","executePluginRequest: did："+ApplogInitiator.getEncodedDeviceId());
                    String response = "";
                    try {
                        // A null buffer returns an empty string; any thrown error is printed and
                        // falls through to return null.
                        byte[] buffer = HttpUtil.post( requestUrl,bytes,"application/json; charset=utf-8");
                        if (buffer != null) {
                            response = new String(buffer);
                            Log.d("MorpheusInitiator","executePluginRequest: response:"+response);
                        }

                        return response;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }else {
                    Log.e("MorpheusInitiator", "executePluginRequest: Teaagent is not success");
                }
                return null;
            }

            @Override
            public String getExtraInfo() {
                return "";
            }
        });
    }

    private static MorpheusListener listener;
}
