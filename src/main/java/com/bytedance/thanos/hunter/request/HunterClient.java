package com.bytedance.thanos.hunter.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import c.ab;
import c.ac;
import c.q;
import c.u;
import c.w;
import c.z;

import com.bytedance.remote.zipdiff.EntryInfo;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.NumberUtils;
import com.bytedance.thanos.hunter.HunterException;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.hunter.bean.UploadEntryInfosResponse;
import com.bytedance.thanos.hunter.config.HunterConfig;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.support.HunterLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton that sends update checks and entry info uploads, with parameters built
 * from device and app info.
 */
public class HunterClient {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile HunterClient instance;
    private Map<String, String> extraParams = null;
    private final Gson gson;
    private final w httpClient;

    public static HunterClient getInstance() {
        if (instance == null) {
            synchronized (HunterClient.class) {
                if (instance == null) {
                    instance = new HunterClient();
                }
            }
        }
        return instance;
    }

    private HunterClient() {
        gson = new GsonBuilder().a().create();
        // Socket timeouts are retried up to five times through RetryInterceptor.
        httpClient = new w.a().b(true)
                .a(2, TimeUnit.SECONDS)
                .b(2, TimeUnit.SECONDS)
                .c(2, TimeUnit.SECONDS)
                .a(new RetryInterceptor(5))
                // Every request asks the server to close the connection afterwards.
                .b(new u() {
                    @Override
                    public ab a(u.a chain) {
                        // Any failure while proceeding is printed and turned into a null response
                        // instead of being thrown.
                        try {
                            return chain.a(chain.a().e().b("Connection", "close").b());
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                })
                .a(Proxy.NO_PROXY)
                .a();
    }

    /**
     * The map is stored by reference. Its entries are added after the fixed fields in both request
     * builders, so later edits to it affect later requests.
     */
    public void setExtraParams(Map<String, String> params) {
        extraParams = params;
    }

    @Nullable
    private String postForm(@NonNull String url, @Nullable Map<String, String> headers, @Nullable q body, @Nullable StringBuilder errReason) {
        if (TextUtils.isEmpty(url)) {
            errReason.append("url is empty");
            return null;
        }

        z.a requestBuilder = new z.a();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Headers with a null name or a null value are dropped.
                if (key != null && value != null) {
                    requestBuilder.b(entry.getKey(), entry.getValue());
                }
            }
        }
        requestBuilder.a(body);
        final z request = requestBuilder.a(url).b();

        ab response = null;
        ac responseBody = null;
        try {
            response = httpClient.a(request).b();
            responseBody = response.g();
            String responseString = responseBody.f();
            HunterLog.logInfo("upload entry infos response.body: " + responseString);
            return responseString;
        } catch (Throwable e) {
            if (errReason != null) {
                errReason.append("execute http post failed: ").append(e.toString());
            }
            return null;
        } finally {
            // Both are closed on every path, and either may still be null here.
            FileUtils.closeQuietly(responseBody);
            FileUtils.closeQuietly(response);
        }
    }

    @NonNull
    public UploadEntryInfosResponse uploadEntryInfos(@NonNull Map<String, EntryInfo> entryInfoMap, @NonNull Context context) {
        if (entryInfoMap == null || context == null) {
            return new UploadEntryInfosResponse(Integer.MIN_VALUE, "entryInfoMap == null or context == null");
        }

        q body = buildUploadParams(entryInfoMap, context);
        if (body == null) {
            return new UploadEntryInfosResponse(Integer.MIN_VALUE, "build upload entryinfos failed");
        }

        StringBuilder errReason = new StringBuilder();

        String url = HunterConfig.getUploadEntryInfosUrl();
        String responseStr = postForm(url, null, body, errReason);
        // Any text in errReason counts as a failure, even when a response string came back.
        if (TextUtils.isEmpty(responseStr) || !TextUtils.isEmpty(errReason.toString())) {
            return new UploadEntryInfosResponse(-Integer.MAX_VALUE, "upload entryInfos to server failed, url: "
                    + HunterConfig.getUploadEntryInfosUrl() + ", params: " + paramsToString(body) + ", err: " + errReason+", response: "+responseStr);
        } else {
            try {
                return gson.fromJson(responseStr, UploadEntryInfosResponse.class);
            } catch (Throwable e) {
                return new UploadEntryInfosResponse(-Integer.MAX_VALUE, "parse reponse failed: " + e
                        + ", url: " + url + ", params: " + paramsToString(body) + ", response: " + responseStr);
            }
        }
    }

    /**
     * Duplicate parameter names collapse to one entry because the result is a HashMap, and its
     * order does not follow the body.
     */
    private static String paramsToString(@Nullable q body) {
        if (body == null) {
            return "{}";
        }
        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < body.a(); i++) {
            paramsMap.put(body.b(i), body.d(i));
        }
        return paramsMap.toString();
    }

    @Nullable
    private q buildUploadParams(@NonNull Map<String, EntryInfo> entryInfoMap, @NonNull Context context) {
        ApkInfo apkInfo = ApkInfoUtils.getApkInfo(context);
        if (apkInfo == null) {
            return null;
        }
        q.a builder = new q.a()
                .a("aid", HunterManager.getAppInfoProvider().getAid())
                .a("brand", Build.BRAND)
                .a("channel", HunterManager.getAppInfoProvider().getChannel())
                .a("did", HunterManager.getAppInfoProvider().getDid())
                .a("os_api", String.valueOf(Build.VERSION.SDK_INT))
                .a("version_code", String.valueOf(apkInfo.versionCode))
                .a("base_version_code", String.valueOf(apkInfo.baseVersionCode))
                .a("package_name", apkInfo.packageName)
                .a("build_time", apkInfo.buildTime)
                .a("base_build_time", apkInfo.baseBuildTime)
                .a("apk_identity", apkInfo.apkIdentity)
                .a("base_apk_identity", apkInfo.baseApkIdentity)
                .a("model", Build.MODEL)
                .a("device_platform", "android")
                .a("sdk_version", HunterConfig.sessionTag)
                .a("language", context.getResources().getConfiguration().locale.getLanguage())
                .a("country", context.getResources().getConfiguration().locale.getCountry())
                .a("cpu", Build.CPU_ABI)
                .a("entry_infos", gson.toJson(entryInfoMap));

        if (extraParams != null) {
            Set<Map.Entry<String, String>> entrySet = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }
        return builder.a();
    }

    /**
     * downloadV2 is sent as dispatch_type "2", otherwise "1". A response that does not succeed or
     * has no body raises code 10003.
     */
    public HunterResponse fetchHunterResponse(Context context, boolean needUploadFile, boolean downloadV2, @NonNull ApkInfo apkInfo, int gameServer) throws HunterException {
        q body = buildRequestParams(context, downloadV2, apkInfo, gameServer);
        z request = new z.a().a(HunterConfig.getValidUrl()).a(body).b();
        try {
            logRequest(body, request);
            ab response = httpClient.a(request).b();
            if (!response.c() || response.g() == null) {
                throw new HunterException(response.d() + " code is " + response.b(), 10003);
            }

            String responseString = response.g().f();
            HunterResponse hunterResponse = gson.fromJson(responseString, HunterResponse.class);
            if (hunterResponse != null) {
                // The log id is taken from the x-tt-logid response header.
                hunterResponse.logId = response.a("x-tt-logid");
                if (hunterResponse.data != null && hunterResponse.data.needUploadEntryInfos) {
                    // The upload is marked as needed before it is attempted.
                    UploadApkEntryInfosTask.markNeedUpload(needUploadFile);
                    UploadApkEntryInfosTask.uploadEntryInfosIfNeed(needUploadFile);

                    int hostVersionCode = apkInfo.versionCode;
                    String hostApkIdentity = apkInfo.apkIdentity;
                    String channel = HunterManager.getAppInfoProvider().getChannel();
                    HunterResponse.Package hunterPkg = hunterResponse.data != null && hunterResponse.data.packages != null && !hunterResponse.data.packages.isEmpty() ? hunterResponse.data.packages.get(0) : null;
                    // The reported package version is that of the first package, or -1 when the
                    // list is empty or missing.
                    int pkgVersionCode = hunterPkg != null ? hunterPkg.versionCode : -1;
                    Reporter.reportMarkNeedUploadEntryInfos(hostVersionCode, hostApkIdentity, pkgVersionCode, channel, null);
                }
            }
            return hunterResponse;
        } catch (Throwable e) {
            // Every throwable from the try, including the HunterException raised above, is
            // rewrapped with its message and the code chosen by errorCode.
            throw new HunterException(e.getMessage(), errorCode(e));
        }
    }

    /**
     * isSuccess means a response arrived, and isFailure also counts a nonzero code. A response
     * with code 3 reports isSuccess 1 and isFailure 1, while no response reports 0 and 1.
     */
    public void reportResult(@Nullable ApkInfo apkInfo, @Nullable HunterResponse hunterResponse, boolean needUploadFile, HunterException hunterException) {
        int hostVersionCode = apkInfo != null ? apkInfo.versionCode : -1;
        String pkgVersion = joinVersionCodes(hunterResponse == null || hunterResponse.data == null ? null : hunterResponse.data.packages);
        String downloadType = joinDownloadTypes(hunterResponse == null || hunterResponse.data == null ? null : hunterResponse.data.packages);
        String packType = joinPackTypes(hunterResponse == null || hunterResponse.data == null ? null : hunterResponse.data.packages);
        int isSuccess = hunterResponse == null ? 0 : 1;
        int isFailure = hunterResponse == null ? 1 : (hunterResponse.code == 0 ? 0 : 1);
        int errorCode = hunterException == null ? 0 : NumberUtils.parseIntOrZero(hunterException.errorCode);
        String errorMessage = hunterException == null ? "" : hunterException.getMessage();
        Reporter.reportUpdateCheckFinish(hostVersionCode, pkgVersion, isSuccess, isFailure, downloadType, packType, needUploadFile, errorCode, errorMessage);
    }

    /**
     * An empty or missing list gives "-1". Several packages are joined with "_", so types 1 and 2
     * give "1_2".
     */
    private String joinDownloadTypes(List<HunterResponse.Package> packages) {
        if (packages == null || packages.isEmpty()) {
            return "-1";
        }
        int size = packages.size();
        if (size == 1) {
            return String.valueOf(packages.get(0).downloadType);
        } else {
            String result = "";
            for (HunterResponse.Package pkg : packages) {
                result += pkg.downloadType + "_";
            }
            return result.substring(0, result.length() - 1);
        }
    }

    /**
     * Same format as joinDownloadTypes, for packType.
     */
    private String joinPackTypes(List<HunterResponse.Package> packages) {
        if (packages == null || packages.isEmpty()) {
            return "-1";
        }
        int size = packages.size();
        if (size == 1) {
            return String.valueOf(packages.get(0).packType);
        } else {
            String result = "";
            for (HunterResponse.Package pkg : packages) {
                result += pkg.packType + "_";
            }
            return result.substring(0, result.length() - 1);
        }
    }

    /**
     * Same format as joinDownloadTypes, except that an empty or missing list gives "0".
     */
    private String joinVersionCodes(List<HunterResponse.Package> packages) {
        if (packages == null || packages.isEmpty()) {
            return "0";
        }

        int size = packages.size();
        if (size == 1) {
            return String.valueOf(packages.get(0).versionCode);
        } else {
            String result = "";
            for (HunterResponse.Package pkg : packages) {
                result += pkg.versionCode + "_";
            }
            return result.substring(0, result.length() - 1);
        }
    }

    /**
     * SocketTimeoutException is an IOException, so it also maps to 10001; anything unmatched maps
     * to 10000.
     */
    private int errorCode(Throwable e) {
        if (e instanceof IOException) {
            return 10001;
        } else if (e instanceof com.google.gson.u) {
            return 10002;
        } else {
            return 10000;
        }
    }

    /**
     * Logs the url line first, then each body field on its own tab-indented line.
     */
    private void logRequest(q body, z request) {
        StringBuilder sb = new StringBuilder();
        sb.append("start request:\n");
        sb.append("url:");
        sb.append(request.a().toString());
        sb.append("\n");

        sb.append("requestBody->");
        sb.append("\n");
        for (int i = 0; i < body.a(); i++) {
            sb.append("\t");
            sb.append(body.a(i));
            sb.append(":");
            sb.append(body.c(i));
            sb.append("\n");
        }
        HunterLog.logInfo(sb.toString());
    }

    /**
     * Shares its fixed fields with buildUploadParams, but adds dispatch_type and game_server
     * instead of entry_infos.
     */
    private q buildRequestParams(@NonNull Context context, boolean newRequest, @NonNull ApkInfo apkInfo, int gametype) {
        q.a builder = new q.a()
                .a("aid", HunterManager.getAppInfoProvider().getAid())
                .a("brand", Build.BRAND)
                .a("channel", HunterManager.getAppInfoProvider().getChannel())
                .a("did", HunterManager.getAppInfoProvider().getDid())
                .a("os_api", String.valueOf(Build.VERSION.SDK_INT))
                .a("version_code", String.valueOf(apkInfo.versionCode))
                .a("base_version_code", String.valueOf(apkInfo.baseVersionCode))
                .a("package_name", apkInfo.packageName)
                .a("build_time", apkInfo.buildTime)
                .a("base_build_time", apkInfo.baseBuildTime)
                .a("apk_identity", apkInfo.apkIdentity)
                .a("base_apk_identity", apkInfo.baseApkIdentity)
                .a("model", Build.MODEL)
                .a("device_platform", "android")
                .a("dispatch_type", newRequest ? "2" : "1")
                .a("sdk_version", HunterConfig.sessionTag)
                .a("language", context.getResources().getConfiguration().locale.getLanguage())
                .a("country", context.getResources().getConfiguration().locale.getCountry())
                .a("cpu", Build.CPU_ABI)
                .a("game_server", String.valueOf(gametype));

        if (extraParams != null) {
            Set<Map.Entry<String, String>> entrySet = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.a(entry.getKey(), entry.getValue());
            }
        }
        return builder.a();
    }

    /**
     * Retries only on SocketTimeoutException, by calling itself again with the same chain; other
     * IOExceptions reach the caller.
     */
    class RetryInterceptor implements u {
        private int maxRetries;
        /**
         * The count belongs to the interceptor instance, so it is shared by every request sent
         * through it.
         */
        private int retryCount;

        RetryInterceptor(int maxRetries) {
            this.retryCount = 0;
            this.maxRetries = maxRetries;
        }

        @Override
        public ab a(u.a chain) throws IOException {
            ab response = null;
            response = proceedWithRetry(chain);
            return response;
        }

        private ab proceedWithRetry(u.a chain) throws IOException {
            ab response = null;
            z      request  = chain.a();
            try {
                response = chain.a(request);
            } catch (SocketTimeoutException e) {
                // With maxRetries 5, a request gets at most five further attempts.
                if (retryCount < maxRetries) {
                    retryCount++;
                    response = proceedWithRetry(chain);
                }
            }
            return response;
        }
    }

}
