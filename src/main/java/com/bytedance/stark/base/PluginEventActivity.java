/*
 * Activity that reads a function name, a parameter string and an event id from its launching
 * intent in onCreate, and can pack them back into a result intent. The event id is 0 when absent.
 * setParams updates both the field and the launching intent, so later reads of either agree.
 */
package com.bytedance.stark.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class PluginEventActivity extends BaseStarkActivity {
    private String funcName;
    private String params;
    private int eventId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        funcName = intent.getStringExtra("funcName");
        params = intent.getStringExtra("params");
        eventId = intent.getIntExtra("event_id", 0);
    }

    /**
     * Builds a fresh intent with the same three extra keys that onCreate reads, so a round trip
     * keeps them; params reflects any earlier setParams call.
     */
    public Intent createResultIntent() {
        Intent result = new Intent();
        result.putExtra("funcName", getFuncName());
        result.putExtra("params", getMessage());
        result.putExtra("event_id", eventId);
        return result;
    }

    public String getFuncName() {
        return funcName;
    }

    // Not getParams: that name is Context.getParams() (ContextParams) from API 31.
    public String getMessage() {
        return params;
    }

    public void setParams(String params) {
        getIntent().putExtra("params", params);
        this.params = params;
    }
}
