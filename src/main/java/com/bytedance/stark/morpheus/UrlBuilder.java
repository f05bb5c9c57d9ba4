/*
 * Appends a fixed list of device and app query parameters to a plugin-request URL, reading ids
 * from ApplogInitiator and AppLog and the version code from the Morpheus host.
 */
package com.bytedance.stark.morpheus;

import android.os.Build;

import com.bytedance.applog.AppLog;
import com.bytedance.morpheus.Morpheus;
import com.bytedance.stark.applog.ApplogConfig;
import com.bytedance.stark.applog.ApplogInitiator;

public class UrlBuilder {
    public static final String buildUrl(String url){
            // The input must have no query string, as "?" is appended unconditionally;
            // Morpheus.getHost() must already be set by MorpheusInitiator.init.
            StringBuilder sb = new StringBuilder(url+"?");
            //拼aid
            sb.append("aid").append("=").append(4477).append("&");
            //device_id
            sb.append("device_id").append("=").append(ApplogInitiator.getEncodedDeviceId()).append("&");
            //拼UPDATE_VERSION_CODE
            sb.append("update_version_code").append("=").append(Morpheus.getHost().getUpdateVersionCode()).append("&");
            //拼channel
            sb.append("channel").append("=").append(ApplogConfig.channel).append("&");
            //拼os_api
            sb.append("os_api").append("=").append(Build.VERSION.SDK_INT).append("&");
            //拼device_platform
            sb.append("device_platform").append("=").append("android").append("&");
            //拼device_brand
            sb.append("device_brand").append("=").append(Build.BRAND).append("&");
            //拼device_type
            sb.append("device_type").append("=").append(Build.MODEL.replace(' ', '_')).append("&");
            String abi;
            // From Lollipop on, the first supported ABI is the preferred one; older releases only
            // report CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.SUPPORTED_ABIS[0];
            } else {
                abi = Build.CPU_ABI;
            }
            //拼host_abi
            sb.append("host_abi").append("=").append((abi.equals("armeabi-v7a")
                    || abi.equals("armeabi") || abi.equals("x86")) ? 32 : 64)
                    .append("&");
            //iid
            sb.append("iid").append("=").append(AppLog.getIid());
            return  sb.toString();
    }
}
