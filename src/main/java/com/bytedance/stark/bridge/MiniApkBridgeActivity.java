package com.bytedance.stark.bridge;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;

/**
 * The activity the host opens with a bridge call: hands the call, and later the plugin's answer,
 * to MiniApkEventDispatcher.
 */
public class MiniApkBridgeActivity extends PluginEventActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiniApkEventDispatcher.dispatchEvent(this, getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiniApkEventDispatcher.dispatchResult(this, requestCode, resultCode, data);
    }
}
