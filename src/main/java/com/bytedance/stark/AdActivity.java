/*
 * Forwards an ad request from a one-pixel activity to the plugin's AdActivity and passes a result
 * back to its caller. onCreate checks PluginManager, and initParameter fills the forward intent in
 * one of three modes. Depending on the mode, the activity launches and finishes, launches for a
 * result, or reports that no plugin is available. onActivityResult copies the plugin's JSON result
 * into extras. returnNoPlugin sets a failure result and also writes it as JSON to a cache file
 * named by the incoming URI.
 */
package com.bytedance.stark;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.bytedance.stark.base.BaseStarkActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.plugin.PluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdActivity extends BaseStarkActivity {
    private static final int REQUEST_CODE = 777;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Shrinks the window to a single pixel at the top-left origin.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        window.setAttributes(params);

        Logger.debug("AdActivity", "v1 ad play：onCreate: come from host AdBridgeActivity");

        boolean pluginReady = PluginManager.isPluginReady();
        if (pluginReady) {
            Intent intent = new Intent();
            intent.setClassName("com.bytedance.starkminiapk_plugins", "com.bytedance.starkminiapk_plugins.AdActivity");
            int paramResult = initParameter(intent);
            // Mode 1 finishes at once, so only mode 2 reaches onActivityResult; any other value
            // ends with the no-plugin result.
            switch (paramResult) {
                case 1:
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    startActivityForResult(intent, REQUEST_CODE);
                    break;
                default:
                    returnNoPlugin();
                    break;
            }
        } else {
            Logger.error("AdActivity", "onCreate: plugin do not prepared：" + pluginReady);
            returnNoPlugin();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin's resultCode is ignored and only the plugin_result extra is read; a missing
        // extra is handled like an absent plugin.
        if (data != null && data.hasExtra("plugin_result")) {
            String pluginResult = data.getStringExtra("plugin_result");
            // 转发结果
            Intent intent = new Intent();
            try {
                // Parsing stops at the first missing or mistyped field, so the caller may get only
                // some of the four extras.
                JSONObject object = new JSONObject(pluginResult);
                intent.putExtra("code", object.getInt("code"));
                intent.putExtra("message", object.getString("message"));
                intent.putExtra("success", object.getBoolean("success"));
                intent.putExtra("complete", object.getBoolean("complete"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result code is REQUEST_CODE (777) here and in returnNoPlugin; the plugin's own
            // code travels in the code extra.
            setResult(REQUEST_CODE, intent);
            finish();
        } else {
            returnNoPlugin();
        }
    }

    private int initParameter(Intent intent) {
        int result;
        Uri uri = getIntent().getData();
        if (uri != null) {
            String param = uri.getQueryParameter("file");
            String pluginUriStr = TextUtils.isEmpty(param) ? "" : "&file=" + param;
            StringBuilder builder = new StringBuilder();
            builder
                    .append("starkminiapk_").append(GameConfig.getGameAppId()).append("://ad?")
                    .append("adAppId").append("=").append(GameConfig.getUnionId()).append("&")
                    .append("adCodeId").append("=").append(GameConfig.getUnionAdId())
                    .append(pluginUriStr);
            Uri data = Uri.parse(builder.toString());
            intent.setData(data);
            Logger.debug("AdActivity", "initParameter: 1");
            Logger.debug("AdActivity", "initParameter: 1 : " + data);
            result = 1;
        } else if (!TextUtils.isEmpty(GameConfig.getUnionId()) && !TextUtils.isEmpty(GameConfig.getUnionAdId())) {
            intent.putExtra("adAppId", GameConfig.getUnionId());
            intent.putExtra("adCodeId", GameConfig.getUnionAdId());
            Logger.debug("AdActivity", "initParameter: 2");
            result = 2;
        } else {
            Logger.debug("AdActivity", "initParameter: 3");
            result = -1;
        }

        return result;
    }

    void returnNoPlugin() {
        // finish runs in finally, so the activity closes even when building the JSON throws.
        Intent intent = new Intent();
        intent.putExtra("code", -3);
        intent.putExtra("message", "noplugin");
        intent.putExtra("complete", false);
        intent.putExtra("success", false);
        setResult(REQUEST_CODE, intent);

        try {
            JSONObject object = new JSONObject();
            object.put("code", -3);
            object.put("message", "noplugin");
            object.put("success", false);
            object.put("complete", false);
            writeResultToFile(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    void writeResultToFile(String content) {
        try {
            Uri uri = getIntent().getData();
            if (uri == null) {
                Logger.error("AdActivity", "uri = null");
                return;
            }
            String param = uri.getQueryParameter("file");
            if (param == null) {
                Logger.error("AdActivity", "uri = null");
                return;
            }
            File cacheDir = getCacheDir();
            File file = new File(cacheDir, param);
            // Comparing canonical paths turns away names such as ../x that would resolve outside
            // the cache directory. The added separator also rejects a sibling directory whose path
            // merely begins with the cache path.
            if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                Logger.error("AdActivity", "file outside cache dir: " + param);
                return;
            }
            // The authority is the package name plus .TTFileProvider; getUriForFile throws unless
            // a provider with that authority is declared.
            Uri localUri = FileProvider.getUriForFile(this, getPackageName() + ".TTFileProvider", file);
            Logger.info("AdActivity", file.getCanonicalPath());
            Logger.info("AdActivity", localUri.toString());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.close();
            Logger.info("AdActivity", "write content = " + content);
            //允许宿主读写结果文件
            grantUriPermission("com.ss.android.ugc.aweme", localUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
