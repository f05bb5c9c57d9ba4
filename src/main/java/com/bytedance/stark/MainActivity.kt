/*
 * Entry activity that reads its launch settings and device-id extras, then routes the user to a
 * plugin activity, a version and host picker, or straight to the game through a deep link.
 * onCreate optionally starts a hot update and sets up the window for the launch mode. It then
 * checks the configured host and runs the update prompt and blacklist step, whose callbacks all
 * lead to checkForUpdate. checkForUpdate offers a cached update at most once per day-of-month,
 * then calls launchPluginActivity. That either starts the plugin for a result or falls through to
 * showVersionPicker, which ends in launchTargetGame. launchMode and waitingForPlugin are shared
 * state that decide when the activity finishes itself, after a launch or in onStop.
 */
package com.bytedance.stark

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.view.View
import android.view.Window
import com.bytedance.stark.base.BaseStarkActivity
import com.bytedance.stark.bridge.game.ShowUpdateWindowTask
import com.bytedance.stark.config.GameConfig
import com.bytedance.stark.core.host.DefaultHost
import com.bytedance.stark.core.host.DouyinHost
import com.bytedance.stark.core.host.DouyinLiteHost
import com.bytedance.stark.core.host.DouyinLiveHost
import com.bytedance.stark.core.host.FanqieHost
import com.bytedance.stark.core.host.ToutiaoHost
import com.bytedance.stark.core.host.ToutiaoLiteHost
import com.bytedance.stark.core.launch.ActivityLaunchInfo
import com.bytedance.stark.core.launch.ChannelHelper
import com.bytedance.stark.core.util.Logger
import com.bytedance.stark.core.util.MiniApkEvents
import com.bytedance.stark.download.HotUpdateManager
import com.bytedance.stark.download.UpdateListener
import com.bytedance.stark.blacklist.DeviceBlacklist
import com.bytedance.stark.plugin.PluginManager
import com.bytedance.stark.settings.MiniApkSettingsManager
import com.bytedance.stark.ui.MyImageView
import com.bytedance.stark.ui.TipsDialog
import com.bytedance.stark.update.MiniApkPrefs
import com.bytedance.thanos.ui.common.ApkInstaller
import com.bytedance.thanos.v2.util.ThanosCommonApi
import com.playgame.havefun.bkl2.R
import java.io.File
import java.util.Calendar

/**
 * Single screen of the launcher. Every path ends in starting another app or activity, showing a
 * dialog, or finishing.
 */
class MainActivity : BaseStarkActivity() {
    /**
     * When this is 1, onCreate opens the QA test ad and returns before any host check or update
     * step.
     */
    private var qaTestMode = 0
    /**
     * Labels for the first picker dialog. The chosen label reaches launchTargetGame as gameVersion
     * and replaces GameConfig.getVerType() as the version type.
     */
    private var versionNames = arrayOf("preview", "latest", "current")
    /**
     * Starts as one empty entry and is replaced in onCreate by six short names. Each name must
     * match a branch of the when in showVersionPicker, or the else branch's default host is used.
     */
    private var hostNames = arrayOf("")
    /**
     * showVersionPicker shows its dialogs only when a package with this name is installed.
     * Otherwise it launches directly with the configured host's scheme.
     */
    private val pluginPackage = "com.starksdk.miniapk.mockplugin"

    /**
     * These three come from launch-intent extras in onCreate and are null when the extra is
     * absent. They are passed unchanged into ChannelHelper.buildLaunchInfo.
     */
    private var imei: String? = ""
    private var oaid: String? = ""
    private var androidId: String? = ""

    /**
     * Read from settings in onCreate. 1 shows the main layout and keeps the activity after a
     * launch, any other value finishes after launching, and 3 also stops onStop from finishing.
     */
    private var launchMode = 1

    /**
     * True from startActivityForResult until onActivityResult, so onStop, which runs while the
     * plugin covers this activity, does not finish it before the result comes back.
     */
    private var waitingForPlugin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Trace.beginSection("MainActivity.onCreate")

        Logger.debug(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        // Read before the window is set up, because the branch below chooses between a content
        // view and a theme-only window.
        launchMode = MiniApkSettingsManager.getLaunchMode()

        // 存储相关字段
        imei = intent.getStringExtra("imei")
        oaid = intent.getStringExtra("oaid")
        androidId = intent.getStringExtra("androidId")

        Logger.debug(TAG, "imei: $imei")
        Logger.debug(TAG, "oaid: $oaid")
        Logger.debug(TAG, "androidId: $androidId")

        // The upgrade starts before any UI exists. When its install finishes, the listener
        // registered below ends the process.
        if (GameConfig.hasHotUpdate()) {
            HotUpdateManager.getInstance().startUpgrade(10)
        }

        if (launchMode == 1) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.activity_main)
            // The loading icon is shown only when the configured host key equals that host class's
            // id, the tech type is not "100", and the settings supply a non-empty URL.
            if (GameConfig.getHostConfigKey() == DouyinHost().hostId
                && "100" != GameConfig.getTechType()
            ) {
                val iconView = findViewById<MyImageView>(R.id.iv_icon)
                val imageUrl = MiniApkSettingsManager.getLoadingIconUrl()
                if (imageUrl.isNotEmpty()) {
                    iconView.setImageURI(imageUrl)
                    iconView.visibility = View.VISIBLE
                }
            }
        } else {
            // Modes other than 1 set no content view and only apply this theme.
            setTheme(R.style.OnePxActivityStyle)
        }

        // Registered in every mode, including the QA path, so a finished hot-update install always
        // ends the app.
        setDownloadListener()

        if (qaTestMode == 1) {
            openQaTestAd("starkminiapk_qatestad")
            return
        } else {
            logBuildInfo()

            // The order here is the order of the host dialog's items and of hostIndex in
            // showVersionPicker.
            hostNames = arrayOf("Douyin", "Douyinlite", "DouyinLive", "Toutiao", "Toutiaolite", "Tomato")

            // A false result means the install-host dialog is already showing. That dialog's
            // buttons finish the activity.
            if (!checkHostInstalled()) {
                Logger.warn(TAG, "host app not installed.")
                Trace.endSection()
                return
            }

            // Records (or clears) the cached update before checkForUpdate below reads it. Both
            // decision callbacks are empty.
            ShowUpdateWindowTask.promptUpdate(
                this@MainActivity,
                object : ShowUpdateWindowTask.UpdateDecisionListener {
                    override fun onUpdateAccepted() {}
                    override fun onUpdateSkipped() {}
                })


            // All three outcomes continue to checkForUpdate, so the blacklist step can delay the
            // flow but cannot end it.
            DeviceBlacklist.showWarningOrProceed(
                this,
                object : ShowUpdateWindowTask.UpdateWindowListener {
                    override fun onCancelled() {
                        checkForUpdate()
                    }

                    override fun onReady(versionTag: File?) {
                        checkForUpdate()
                    }

                    override fun onFailed() {
                        checkForUpdate()
                    }
                },
            )
        }

        Trace.endSection()
    }

    /**
     * Ends the whole app process once a hot update has installed. Progress reports are ignored.
     */
    class KillAppDownloadListener : UpdateListener {
        override fun onInstallFinished() {
            ThanosCommonApi.killApp()
        }

        override fun onProgress(percentage: Float) {}
    }

    private fun setDownloadListener() {
        HotUpdateManager.getInstance().setListener(KillAppDownloadListener())
    }

    /**
     * Compares only the day of the month, not the full date. A prompt answered on the 5th
     * suppresses the prompt on the 5th of the next month too, while the 6th prompts again. With no
     * cached update, or on the same day, it goes straight to launchPluginActivity.
     */
    private fun checkForUpdate() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val day = MiniApkPrefs.getLastDay()
        // 当前是否以及是否已弹窗
        if (today != day) {
            // The stored value is a file path, turned into a File when the user confirms the
            // install.
            val updateInfo = MiniApkPrefs.getUpdateInfo()
            if (updateInfo != null) {
                val dialog = TipsDialog.Builder.create(this@MainActivity)
                    .setTitle("更新提示").setContent("新版本已经正准备好，是否立即使用?")
                    .setShowCancel(true).setCancelText("取消").setConfirmText("确定")
                    .setCancelListener(object : TipsDialog.CancelListener {
                        override fun onClick() {
                            // 更新日期标志
                            MiniApkPrefs.setLastDay(today)
                            // Cancelling only records the day. The cached update stays and is
                            // offered again on a later day.
                            launchPluginActivity()
                        }
                    }).setConfirmListener(object : TipsDialog.ConfirmListener {
                        override fun onClick() {
                            // 更新日期标志
                            MiniApkPrefs.setLastDay(today)

                            // 安装
                            ApkInstaller.installApkFile(false, this@MainActivity, File(updateInfo), "miniapk_update", null)

                            // 清除更新配置
                            MiniApkPrefs.clearUpdateInfo()

                            // The game is not launched after confirming. The activity closes and
                            // leaves the installer in front.
                            finish()
                        }
                    })
                    .build()
                dialog.show()
            } else {
                launchPluginActivity()
            }
        } else {
            launchPluginActivity()
        }
    }

    private fun launchPluginActivity() {
        // When the plugin is ready, its activity is started by explicit package and class name.
        // The request code comes back in onActivityResult, which ignores it.
        if (PluginManager.isPluginReady()) {
            val intent = Intent()
            intent.setClassName("com.bytedance.starkminiapk_plugins", "com.bytedance.starkminiapk_plugins.MainActivity")
            // Set before starting so the onStop caused by the plugin appearing does not finish
            // this activity.
            waitingForPlugin = true
            startActivityForResult(intent, 0x117D)
        } else {
            showVersionPicker()
        }
    }

    /**
     * Writes the build-time string resources to the log. IsDebug is a fixed text, not read from a
     * resource.
     */
    private fun logBuildInfo() {
        Logger.info(TAG, "AppName: " + getString(com.ss.thor.R.string.app_name))
        Logger.info(TAG, "AppVersion: " + getString(R.string.app_version))
        Logger.info(TAG, "GameAppId: " + getString(R.string.game_app_id))
        Logger.info(TAG, "GameVerType: " + getString(R.string.game_ver_type))
        Logger.info(TAG, "GameTechType: " + getString(R.string.game_tech_type))
        Logger.info(TAG, "GameAppCloudId: " + getString(R.string.game_app_cloud_id))
        Logger.info(TAG, "GameChannel: " + getString(R.string.game_channel))
        Logger.info(TAG, "UnionId: " + getString(R.string.union_id))
        Logger.info(TAG, "UnionAdId: " + getString(R.string.union_ad_id))
        Logger.info(TAG, "Location: " + getString(R.string.location))
        Logger.info(TAG, "HostId: " + getString(R.string.host_id))
        Logger.info(TAG, "BuildNumber: " + getString(R.string.build_number))
        Logger.info(TAG, "IsDebug: false")
        Logger.info(TAG, "IsEncrypt: " + getString(R.string.encrypt))
    }

    /**
     * Every result, whatever its request or result code, clears the waiting flag and moves on to
     * the picker or direct launch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        waitingForPlugin = false
        Logger.debug(TAG, "onActivityResult: Return Call Game")
        showVersionPicker()
    }

    /**
     * No package query is made. A host config that resolves to DefaultHost counts as not
     * installed, and that config's name and package fill the install prompt.
     */
    private fun checkHostInstalled(): Boolean {
        val hostPlatform = GameConfig.getHostConfig()
        val installed = hostPlatform !is DefaultHost
        if (!installed) {
            val hostName = hostPlatform.displayName
            val packageName = hostPlatform.packageName
            promptInstallHost(hostName, packageName)
        }
        return installed
    }

    /**
     * With the plugin package installed, this asks for a version and then a host before launching.
     * Without it, it launches at once with the configured host's scheme and version type.
     */
    private fun showVersionPicker() {
        var hostPlatform = GameConfig.getHostConfig()
        val packageInstalled = isPackageInstalled(pluginPackage)
        if (!packageInstalled) {
            val scheme = hostPlatform.getScheme()
            launchTargetGame(scheme)
        } else {
            val dialog = AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("选择拉起的版本")
                .setItems(versionNames) { dialog, versionIndex ->
                    dialog.dismiss()
                    // Opened from the first dialog's item click. versionIndex is captured for the
                    // launch below.
                    val hostDialog = AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("选择拉起的宿主")
                        .setItems(
                            hostNames
                        ) { dialog, hostIndex ->
                            Logger.debug(TAG, "WhichHost:$hostIndex")
                            // The chosen host only supplies the scheme. launchTargetGame reads its
                            // host id and package from GameConfig.getHostConfig() again.
                            val hostShortName = hostNames[hostIndex]
                            // 选择宿主
                            hostPlatform = when (hostShortName) {
                                "Douyin" -> {
                                    DouyinHost()
                                }
                                // 抖音极速版
                                "Douyinlite" -> {
                                    DouyinLiteHost()
                                }
                                // 抖音直播
                                "DouyinLive" -> {
                                    DouyinLiveHost()
                                }
                                // 头条
                                "Toutiao" -> {
                                    ToutiaoHost()
                                }
                                // 头条极速版
                                "Toutiaolite" -> {
                                    ToutiaoLiteHost()
                                }
                                // 番茄免费小说
                                "Tomato" -> {
                                    FanqieHost()
                                }
                                else -> {
                                    DouyinHost()
                                }
                            }
                            dialog.dismiss()

                            // 拉起游戏方法
                            launchTargetGame(hostPlatform.getScheme(), versionNames[versionIndex])
                        }
                        .create()
                    hostDialog.setCanceledOnTouchOutside(false)
                    hostDialog.show()
                }
                .create()
            // Touches outside the dialog do not dismiss it. The back key still cancels it, and no
            // cancel listener is set on either picker dialog.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Builds the launch info and deep link and starts it. gameVersion defaults to "", so a direct
     * call uses GameConfig.getVerType(), while a picked "latest" is passed as "latest". debugMode
     * is 1 only when the tech type is "100".
     */
    private fun launchTargetGame(
        scheme: String,
        gameVersion: String? = ""
    ) {
        Trace.beginSection("MainActivity.launchTargetGameWithGameVersion")
        val verType: String
        if (gameVersion != null && !gameVersion.isBlank()) {
            verType = gameVersion
        } else {
            verType = GameConfig.getVerType()
        }
        val hostPlatform = GameConfig.getHostConfig()
        val debugMode = if ("100" == GameConfig.getTechType()) 1 else 0
        val channelInfo = ChannelHelper.buildLaunchInfo(
            this,
            hostPlatform.getHostId(),
            scheme,
            verType,
            GameConfig.getGameAppId(),
            GameConfig.getGameName(),
            GameConfig.getOrientation(),
            GameConfig.getIconUrl(),
            GameConfig.getLaunchFrom(),
            GameConfig.getLocation(),
            GameConfig.getTechType(),
            GameConfig.getAppCloudId(),
            MiniApkEvents.startTime,
            debugMode,
            GameConfig.getMiniApkVersionName(),
            imei,
            oaid,
            androidId,
            MiniApkPrefs.getOceanChannel(),
            MiniApkPrefs.getCustomChannel(),
            MiniApkPrefs.getPangolinChannel()
        )
        // Throws if buildLaunchInfo returns null. The schema string becomes the URI of the intent
        // that is started.
        val uri = Uri.parse(channelInfo!!.getSchema())

        Logger.debug(TAG, "schema:" + channelInfo.getSchema())
        Logger.debug(TAG, "schema url:$uri")
        // The launch is reported as "success" before startActivity is tried, so it is reported
        // even when no app handles the URI.
        MiniApkEvents.reportMiniApkLaunchResult(
            GameConfig.getGameAppId(),
            GameConfig.getHostConfigKey(),
            ChannelHelper.channelOf(GameConfig.getHostConfigKey()),
            GameConfig.getLaunchFrom(),
            GameConfig.getLocation(),
            GameConfig.getTechType(),
            "success"
        )

        // This intent is prepared but never started; the launch below uses launchIntent
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setAction(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        if (launchMode != 2) {
            if (channelInfo is ActivityLaunchInfo) {
                // For an ActivityLaunchInfo outside mode 2, the prepared intent is pinned to the
                // host's shortcut activity.
                intent.setClassName(hostPlatform.packageName, hostPlatform.getShortcutActivity())
            }
        }

        Logger.debug(TAG, " go 2")

        // No class name is set on this intent, so the system picks the app that handles the URI.
        val launchIntent = Intent(Intent.ACTION_VIEW, uri)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        Trace.beginSection("MainActivity.startShortcutActivity2")
        try {
            startActivity(launchIntent)
        } catch (e: ActivityNotFoundException) {
            // A missing handler is only logged. In modes other than 1 the activity still finishes
            // below.
            Logger.warn(TAG, "no activity can handle the launch uri")
        }
        Trace.endSection()

        // In mode 1 the activity stays, and it normally finishes later in onStop once the game
        // covers it.
        if (launchMode != 1) {
            finish()
        }

        Trace.endSection()
    }

    override fun onStop() {
        super.onStop()
        // Outside mode 3, the activity finishes whenever it is fully covered, including by the
        // game it just started, but not while the plugin's result is still pending.
        if (launchMode != 3 && !waitingForPlugin) {
            finish()
        }
    }

    private fun openQaTestAd(qaTestAd: String) {
        val versionType = resources.getString(R.string.game_app_id)
        val uri = Uri.parse("starkminiapk_" + versionType + "://ad?adAppId=YOUR_AD_APP_ID&adCodeId=YOUR_AD_CODE_ID&file=check_ad_0.txt")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        finish()
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        return getPackageInfoOrNull(packageName) != null
    }

    /**
     * Returns null when the package manager reports the name as unknown. Flags 0 request no extra
     * package details.
     */
    private fun getPackageInfoOrNull(packageName: String): PackageInfo? {
        var packageInfo: PackageInfo?
        packageInfo = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return packageInfo
    }

    /**
     * The title is the app's label when the label is not empty. It is read from labelRes, or from
     * nonLocalizedLabel when labelRes is 0, and "(AD)" is removed in any letter case, so "Game
     * (ad)" becomes "Game ". Going to the store or cancelling resets GameConfig and finishes.
     */
    private fun promptInstallHost(hostName: String, packageName: String) {
        val appLabel: String
        var msg = "需要安装：$hostName"
        val info = applicationInfo
        val labelRes = info.labelRes
        appLabel = if (labelRes == 0) {
            info.nonLocalizedLabel.toString()
        } else {
            getString(labelRes)
        }
        var dialogTitle = "游戏提示"
        if (appLabel != "") {
            dialogTitle = appLabel
        }
        dialogTitle = dialogTitle.replace("(AD)", "", ignoreCase = true)
        Logger.debug(TAG, "promptInstallHostApp AlertDialog")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(dialogTitle)
        builder.setMessage(msg)
        // The themed getDrawable overload exists from API 21, so earlier devices get a dialog
        // without an icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setIcon(resources.getDrawable(R.mipmap.ic_launcher, theme))
        }
        builder.setPositiveButton("前往安装") { _, _ ->
            goToMarket(this, hostName, packageName)
            GameConfig.reset()
            finish()
        }
        setOnCancelFinish(builder)
        builder.show()
    }

    /**
     * Opens the store page for the host package. If no app handles market URIs, a fallback dialog
     * asks the user to install it by hand, and both confirming and cancelling finish the activity.
     */
    private fun goToMarket(context: Context, hostName: String, hostPackageName: String) {
        Logger.debug(TAG, "goToMarket")
        val uri = Uri.parse("market://details?id=$hostPackageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            val msg = "系统错误，\n请自行安装：$hostName"
            val builder = AlertDialog.Builder(this)
            builder.setTitle("糟糕")
            builder.setMessage(msg)
            builder.setPositiveButton("确定") { _, _ -> finish() }
            setOnCancelFinish(builder)
            builder.show()
        }
    }

    /**
     * Back-key or outside-touch cancellation resets GameConfig and finishes, so a cancelled prompt
     * never leaves an empty activity behind.
     */
    private fun setOnCancelFinish(builder: AlertDialog.Builder) {
        builder.setOnCancelListener {
            Logger.debug(TAG, "dialog cancel")
            GameConfig.reset()
            finish()
        }
    }

    /**
     * A repeated launch resumes at launchPluginActivity and skips the host check, blacklist and
     * update prompt. The new intent's device-id extras are not read.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchPluginActivity()
    }

    override fun onDestroy() {
        Logger.debug(TAG, "onDestroy")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity#ABCD"
    }
}
