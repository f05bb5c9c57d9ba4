/*
 * Shows the game's icon, name and tag while a hot update runs, and mirrors HotUpdateManager
 * progress into a bar and a percentage label. When installation finishes, a dialog's only button
 * closes every activity in ActivityStack. Destroying this screen calls ThanosCommonApi.killApp.
 */
package com.bytedance.stark;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bytedance.stark.base.BaseStarkActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.download.HotUpdateManager;
import com.bytedance.stark.download.UpdateListener;
import com.bytedance.stark.update.ActivityStack;
import com.bytedance.stark.ui.TipsDialog;
import com.bytedance.thanos.v2.util.ThanosCommonApi;
import com.facebook.drawee.view.SimpleDraweeView;
import com.playgame.havefun.bkl2.R;

public class DownloadActivity extends BaseStarkActivity {

    private TextView progressText;
    private ProgressBar progressBar;
    private SimpleDraweeView iconView;
    private TextView nameText;
    private TextView typeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_downloading);
        progressBar = findViewById(R.id.loading_progress);
        iconView = findViewById(R.id.loading_icon);
        nameText = findViewById(R.id.loading_name);
        typeText = findViewById(R.id.tv_loading_game_type);
        progressText = findViewById(R.id.loading_progress_txt);
        iconView.setImageURI(GameConfig.getIconUrl());
        nameText.setText(GameConfig.getGameName());
        typeText.setText(GameConfig.getGameTag());
        HotUpdateManager.getInstance().startUpgrade(0);
        HotUpdateManager.getInstance().setListener(new UpdateListener() {
            @Override
            public void onProgress(float progress) {
                // The bar takes the truncated integer while the label prints the raw float: 42.5
                // sets the bar to 42 and shows 42.5%.
                progressBar.setProgress((int) progress);
                progressText.setText(progress + "%");
            }

            @Override
            public void onInstallFinished() {
                // 提示用户下载完成，需手动拉起。
                TipsDialog.Builder.create(DownloadActivity.this)
                        .setTitle("更新完成")
                        .setContent("点击退出游戏后，请重新启动游戏")
                        .setShowCancel(false)
                        .setConfirmText("退出游戏")
                        .setConfirmListener(ActivityStack::finishAll)
                        .build()
                        .show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any way of leaving this screen, including back navigation, ends with killApp after the
        // normal teardown.
        ThanosCommonApi.killApp();
    }
}
