/*
 * Abstract base activity that adds nothing beyond AppCompatActivity.
 */
package com.bytedance.thanos.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
