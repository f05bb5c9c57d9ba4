/*
 * Base activity whose onCreate registers each new instance with ActivityStack, right after the
 * framework's own onCreate has run.
 */
package com.bytedance.stark.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.stark.update.ActivityStack;

public class BaseStarkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.register(this);
    }
}
