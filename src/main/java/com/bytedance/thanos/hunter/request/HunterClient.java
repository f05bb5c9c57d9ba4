/*
 * Sends form-encoded POSTs to the update-check and entry-info upload endpoints through one shared
 * OkHttp client, parses the JSON replies with Gson, and reports outcomes through Reporter.
 * fetchHunterResponse builds app, device and ApkInfo fields, posts them to
 * HunterConfig.getValidUrl and turns every failure into a HunterException with a numeric code.
 * When the reply asks for entry infos, it starts UploadApkEntryInfosTask, which can then call
 * uploadEntryInfos. That path goes through postForm and returns failures as response objects
 * instead of throwing. Both forms end with the shared extraParams map, and every request runs with
 * 2-second timeouts, no proxy, a Connection: close header and retries on socket timeouts.
 */
package com.bytedance.thanos.hunter.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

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

public class HunterClient {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built client.
     */
    private static volatile HunterClient instance;
    /**
     * Appended to every form built after it is set; the caller's map is stored by reference, so
     * later changes to it reach later requests.
     */
    private Map<String, String> extraParams = null;
    private final Gson gson;
    private final OkHttpClient httpClient;

    /**
     * Locks only while the instance is still null, so at most one client is created.
     */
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
        // Pretty printing also shapes the entry_infos JSON placed in the upload form.
        gson = new GsonBuilder().setPrettyPrinting().create();
        // RetryInterceptor is an application interceptor, so each retry passes through the network
        // interceptor again and gets the Connection header again.
        httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .addInterceptor(new RetryInterceptor(5))
                // Every request asks the server to close the connection afterwards.
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // Any failure while proceeding is printed and then thrown on to the caller.
                        try {
                            return chain.proceed(chain.request().newBuilder().header("Connection", "close").build());
                        } catch (Throwable e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                })
                .proxy(Proxy.NO_PROXY)
                .build();
    }

    /**
     * Passing null stops extra fields from being added to forms built afterwards.
     */
    public void setExtraParams(Map<String, String> params) {
        extraParams = params;
    }

    @Nullable
    private String postForm(@NonNull String url, @Nullable Map<String, String> headers, @Nullable FormBody body, @Nullable StringBuilder errReason) {
        if (TextUtils.isEmpty(url)) {
            errReason.append("url is empty");
            return null;
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (key != null && value != null) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        requestBuilder.post(body);
        final Request request = requestBuilder.url(url).build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = httpClient.newCall(request).execute();
            responseBody = response.body();
            String responseString = responseBody.string();
            HunterLog.logInfo("upload entry infos response.body: " + responseString);
            return responseString;
        } catch (Throwable e) {
            if (errReason != null) {
                errReason.append("execute http post failed: ").append(e.toString());
            }
            return null;
        } finally {
            FileUtils.closeQuietly(responseBody);
            FileUtils.closeQuietly(response);
        }
    }

    @NonNull
    public UploadEntryInfosResponse uploadEntryInfos(@NonNull Map<String, EntryInfo> entryInfoMap, @NonNull Context context) {
        if (entryInfoMap == null || context == null) {
            return new UploadEntryInfosResponse(Integer.MIN_VALUE, "entryInfoMap == null or context == null");
        }

        FormBody body = buildUploadParams(entryInfoMap, context);
        if (body == null) {
            return new UploadEntryInfosResponse(Integer.MIN_VALUE, "build upload entryinfos failed");
        }

        StringBuilder errReason = new StringBuilder();

        String url = HunterConfig.getUploadEntryInfosUrl();
        String responseStr = postForm(url, null, body, errReason);
        // Any text in errReason counts as failure, even when some response text came back.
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
     * Decoded names and values go into a HashMap, so field order is not kept and a repeated name
     * shows only its last value.
     */
    private static String paramsToString(@Nullable FormBody body) {
        if (body == null) {
            return "{}";
        }
        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < body.size(); i++) {
            paramsMap.put(body.name(i), body.value(i));
        }
        return paramsMap.toString();
    }

    @Nullable
    private FormBody buildUploadParams(@NonNull Map<String, EntryInfo> entryInfoMap, @NonNull Context context) {
        ApkInfo apkInfo = ApkInfoUtils.getApkInfo(context);
        if (apkInfo == null) {
            return null;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("aid", HunterManager.getAppInfoProvider().getAid())
                .add("brand", Build.BRAND)
                .add("channel", HunterManager.getAppInfoProvider().getChannel())
                .add("did", HunterManager.getAppInfoProvider().getDid())
                .add("os_api", String.valueOf(Build.VERSION.SDK_INT))
                .add("version_code", String.valueOf(apkInfo.versionCode))
                .add("base_version_code", String.valueOf(apkInfo.baseVersionCode))
                .add("package_name", apkInfo.packageName)
                .add("build_time", apkInfo.buildTime)
                .add("base_build_time", apkInfo.baseBuildTime)
                .add("apk_identity", apkInfo.apkIdentity)
                .add("base_apk_identity", apkInfo.baseApkIdentity)
                .add("model", Build.MODEL)
                .add("device_platform", "android")
                .add("sdk_version", HunterConfig.sessionTag)
                .add("language", context.getResources().getConfiguration().locale.getLanguage())
                .add("country", context.getResources().getConfiguration().locale.getCountry())
                .add("cpu", Build.CPU_ABI)
                .add("entry_infos", gson.toJson(entryInfoMap));

        if (extraParams != null) {
            Set<Map.Entry<String, String>> entrySet = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * downloadV2 becomes dispatch_type "2", or "1" when false, and gameServer becomes game_server.
     * A non-2xx status or a missing body throws code 10003; other failures are mapped by
     * errorCode. A body that Gson parses to null is returned as null without side effects.
     */
    public HunterResponse fetchHunterResponse(Context context, boolean needUploadFile, boolean downloadV2, @NonNull ApkInfo apkInfo, int gameServer) throws HunterException {
        FormBody body = buildRequestParams(context, downloadV2, apkInfo, gameServer);
        Request request = new Request.Builder().url(HunterConfig.getValidUrl()).post(body).build();
        Response response = null;
        try {
            logRequest(body, request);
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new HunterException(response.message() + " code is " + response.code(), 10003);
            }

            String responseString = response.body().string();
            HunterResponse hunterResponse = gson.fromJson(responseString, HunterResponse.class);
            if (hunterResponse != null) {
                // The server's x-tt-logid header is kept on the parsed response, and is null when
                // the header is absent.
                hunterResponse.logId = response.header("x-tt-logid");
                if (hunterResponse.data != null && hunterResponse.data.needUploadEntryInfos) {
                    // Marks the upload as needed before starting it, then reports the host version
                    // and identity with the first package's versionCode, or -1 when the reply
                    // lists no packages.
                    UploadApkEntryInfosTask.markNeedUpload(needUploadFile);
                    UploadApkEntryInfosTask.uploadEntryInfosIfNeed(needUploadFile);

                    int hostVersionCode = apkInfo.versionCode;
                    String hostApkIdentity = apkInfo.apkIdentity;
                    String channel = HunterManager.getAppInfoProvider().getChannel();
                    HunterResponse.Package hunterPkg = hunterResponse.data != null && hunterResponse.data.packages != null && !hunterResponse.data.packages.isEmpty() ? hunterResponse.data.packages.get(0) : null;
                    int pkgVersionCode = hunterPkg != null ? hunterPkg.versionCode : -1;
                    Reporter.reportMarkNeedUploadEntryInfos(hostVersionCode, hostApkIdentity, pkgVersionCode, channel, null);
                }
            }
            return hunterResponse;
        } catch (Throwable e) {
            // The HunterException raised above keeps its code; every other throwable is
            // rewrapped with its message and the code chosen by errorCode.
            if (e instanceof HunterException) {
                // Rethrown as is so the 10003 code from the status check is not replaced by
                // errorCode's mapping.
                throw (HunterException) e;
            }
            throw new HunterException(e.getMessage(), errorCode(e));
        } finally {
            FileUtils.closeQuietly(response);
        }
    }

    /**
     * Any non-null response counts as a success, while isFailure is 0 only when that response's
     * code is 0. The error code is the exception's errorCode run through
     * NumberUtils.parseIntOrZero, and both error fields stay 0 and empty when no exception is
     * passed.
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
     * Gives "-1" for no packages, the single value for one package, and values joined by "_"
     * otherwise: download types 1, 2 and 3 give "1_2_3".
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
     * Same rules as joinDownloadTypes, applied to packType.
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
     * Unlike the type joins, an empty or null list gives "0"; version codes 100 and 101 give
     * "100_101".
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
     * IOException, including a SocketTimeoutException that outlasted the retries, maps to 10001;
     * JsonSyntaxException maps to 10002; anything else maps to 10000.
     */
    private int errorCode(Throwable e) {
        if (e instanceof IOException) {
            return 10001;
        } else if (e instanceof com.google.gson.JsonSyntaxException) {
            return 10002;
        } else {
            return 10000;
        }
    }

    /**
     * Logs the URL and every form field in its URL-encoded form, one tab-indented name:value line
     * each.
     */
    private void logRequest(FormBody body, Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append("start request:\n");
        sb.append("url:");
        sb.append(request.url().toString());
        sb.append("\n");

        sb.append("requestBody->");
        sb.append("\n");
        for (int i = 0; i < body.size(); i++) {
            sb.append("\t");
            sb.append(body.encodedName(i));
            sb.append(":");
            sb.append(body.encodedValue(i));
            sb.append("\n");
        }
        HunterLog.logInfo(sb.toString());
    }

    /**
     * Builds the same fixed fields as buildUploadParams, without entry_infos and with
     * dispatch_type and game_server added, then appends extraParams.
     */
    private FormBody buildRequestParams(@NonNull Context context, boolean newRequest, @NonNull ApkInfo apkInfo, int gametype) {
        FormBody.Builder builder = new FormBody.Builder()
                .add("aid", HunterManager.getAppInfoProvider().getAid())
                .add("brand", Build.BRAND)
                .add("channel", HunterManager.getAppInfoProvider().getChannel())
                .add("did", HunterManager.getAppInfoProvider().getDid())
                .add("os_api", String.valueOf(Build.VERSION.SDK_INT))
                .add("version_code", String.valueOf(apkInfo.versionCode))
                .add("base_version_code", String.valueOf(apkInfo.baseVersionCode))
                .add("package_name", apkInfo.packageName)
                .add("build_time", apkInfo.buildTime)
                .add("base_build_time", apkInfo.baseBuildTime)
                .add("apk_identity", apkInfo.apkIdentity)
                .add("base_apk_identity", apkInfo.baseApkIdentity)
                .add("model", Build.MODEL)
                .add("device_platform", "android")
                .add("dispatch_type", newRequest ? "2" : "1")
                .add("sdk_version", HunterConfig.sessionTag)
                .add("language", context.getResources().getConfiguration().locale.getLanguage())
                .add("country", context.getResources().getConfiguration().locale.getCountry())
                .add("cpu", Build.CPU_ABI)
                .add("game_server", String.valueOf(gametype));

        if (extraParams != null) {
            Set<Map.Entry<String, String>> entrySet = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Retries only on SocketTimeoutException, by proceeding again with the same chain; other
     * IOExceptions reach the caller.
     */
    class RetryInterceptor implements Interceptor {
        /**
         * Counts retries after the first attempt, so 5 allows up to 6 attempts.
         */
        private int maxRetries;

        RetryInterceptor(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Response response = null;
            response = proceedWithRetry(chain);
            return response;
        }

        /**
         * Loops until a response arrives. Each SocketTimeoutException raises the counter, and the
         * timeout is rethrown once the counter already equals maxRetries: with 5, the sixth
         * timeout reaches the caller.
         */
        private Response proceedWithRetry(Interceptor.Chain chain) throws IOException {
            Response response = null;
            Request      request  = chain.request();
            int retries = 0;
            while (response == null) {
                try {
                    response = chain.proceed(request);
                } catch (SocketTimeoutException e) {
                    if (retries >= maxRetries) {
                        throw e;
                    }
                    retries++;
                }
            }
            return response;
        }
    }

}
