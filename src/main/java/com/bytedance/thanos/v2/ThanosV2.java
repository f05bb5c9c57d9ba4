/*
 * Process-wide entry point that must be configured once through init before start can launch a
 * single upgrade task. init stores the built ThanosConfig in a static field and points the Hunter
 * hosts at any non-empty domains. It then initializes monitoring, activity tracking, Hunter and
 * the dex compiler, in that order. start checks readiness and claims a one-task-per-process flag
 * under the class lock. It then dispatches on taskType, either enqueuing the task to HunterService
 * for the sub-process or running it on a named thread in this process. ThanosConfig is immutable
 * and built through its Builder, which requires aid and channel.
 */
package com.bytedance.thanos.v2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.common.profilesdk.dexopt.DexCompiler;
import com.bytedance.common.profilesdk.dexopt.ProfileConfig;
import com.bytedance.thanos.common.ThanosActivityManager;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.hotupdate.runtime.MonitorHelper;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.AppInfoProvider;
import com.bytedance.thanos.hunter.HunterManager;
import com.bytedance.thanos.hunter.HunterService;
import com.bytedance.thanos.hunter.config.HunterConfig;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacksWrapper;
import com.bytedance.thanos.v2.task.HandleSingleUpgradeInfoTask;
import com.bytedance.thanos.v2.task.Task;
import com.bytedance.thanos.v2.task.UpgradeHandleTask;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;
import com.bytedance.thanos.v2.util.ThanosTaskExecuteUtils;

public class ThanosV2 {

  private static final String TAG = "thanos-v2";

  /**
   * Non-null once init has run; the Hunter provider below reads aid, did and channel from this
   * field on each call.
   */
  private static ThanosConfig sGlobalThanosConfig;
  /**
   * Set by the first accepted start call so that later calls in this process return without doing
   * anything; only setAlreadyStartedThanosTask clears it.
   */
  private static boolean sAlreadyStartedThanosTask = false;

  public static void init(@NonNull ThanosConfig thanosConfig) {
    // A second init returns early and keeps the first config unchanged.
    if (hasInited()) {
      Log.i(TAG, "don't init ThanosV2 multi times in the same process");
      return;
    }

    sGlobalThanosConfig = thanosConfig;

    // A null or empty domain leaves the corresponding HunterConfig host as it was.
    if (!TextUtils.isEmpty(thanosConfig.boeDomain)) {
      HunterConfig.setBoeHost(thanosConfig.boeDomain);
    }
    if (!TextUtils.isEmpty(thanosConfig.onlineDomain)) {
      HunterConfig.setHost(thanosConfig.onlineDomain);
    }

    MonitorHelper.initMonitor(ThanosGlobals.context, thanosConfig.aid, thanosConfig.channel,
        thanosConfig.did);

    ThanosActivityManager.getInstance().init(ThanosGlobals.application, false);

    // init Hunter
    HunterManager.init(new AppInfoProvider() {
      public Application getApplication() {
        return ThanosGlobals.application;
      }

      @Override
      public String getAid() {
        return sGlobalThanosConfig.aid;
      }

      @Override
      public String getDid() {
        return sGlobalThanosConfig.did;
      }

      @Override
      public String getChannel() {
        return sGlobalThanosConfig.channel;
      }
    }, "1.0.0-rc12", false);

    Context context = ThanosGlobals.context;
    // The host's native library directory is read once here, and the profile config returns that
    // same value on every call.
    final String installLibrarySearchPath =
        PackageInfoHolder.getHostPackageInfo().applicationInfo.nativeLibraryDir;
    // init dex compiler
    DexCompiler.initialize(context, new ProfileConfig() {
      @Override
      public boolean isDebugMode() {
        // Debug mode follows the FLAG_DEBUGGABLE bit of the app's ApplicationInfo, read at each
        // call.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      }

      @Override
      public String getInstallNativeLibrarySearchPath() {
        return installLibrarySearchPath;
      }
    });

  }

  public static boolean hasInited() {
    return sGlobalThanosConfig != null;
  }

  public static ThanosConfig getGlobalThanosConfig() {
    return sGlobalThanosConfig;
  }

  public static void start(@NonNull final Task task,
      @NonNull final ThanosTaskLifecycleCallbacks lifecycleCallbacks) {
    // Calling start before init throws instead of returning quietly.
    if (!hasInited()) {
      throw new RuntimeException("must init ThanosV2 before invoke ThanosV2.start");
    }
    // After a system OTA update, or while Hunter is disabled, start returns silently. This check
    // runs before the flag below is set, so a later call can still start a task.
    if (!isThanosReadyToStartATask()) {
      return;
    }
    // The check-and-set holds the same ThanosV2.class lock as setAlreadyStartedThanosTask, so two
    // racing callers cannot both start a task.
    synchronized (ThanosV2.class) {
      if (sAlreadyStartedThanosTask) {
        // ignore when already started a thanos task
        return;
      }
      sAlreadyStartedThanosTask = true;
    }

    // taskType 0, 1 and 2 must match the UpgradeRequestAndHandleTask, UpgradeHandleTask and
    // HandleSingleUpgradeInfoTask subclasses, or the cast throws ClassCastException. Any other
    // type dispatches nothing, yet the started flag stays set.
    if (task.executeInSubProcess) {
      // Unlike the in-process path, this branch does not call onTaskStart itself, and it builds
      // the wrapper with a false second argument.
      ThanosTaskLifecycleCallbacksWrapper wrapper =
          new ThanosTaskLifecycleCallbacksWrapper(lifecycleCallbacks, false);
      if (task.taskType == 0) {
        HunterService.enqueueUpgradeRequestAndHandleTask((UpgradeRequestAndHandleTask) task, wrapper);
      } else if (task.taskType == 1) {
        HunterService.enqueueUpgradeHandleTask((UpgradeHandleTask) task, wrapper);
      } else if (task.taskType == 2) {
        HunterService.enqueueHandleSingleUpgradeInfoTask((HandleSingleUpgradeInfoTask) task,
            wrapper);
      }
    } else {
      ThreadUtils.executeOnNamedThread(TAG, new Runnable() {
        @Override
        public void run() {
          ThanosTaskLifecycleCallbacksWrapper wrapper
              = new ThanosTaskLifecycleCallbacksWrapper(lifecycleCallbacks);
          // onTaskStart is reported on the worker thread before the task is dispatched.
          wrapper.onTaskStart();
          if (task.taskType == 0) {
            ThanosTaskExecuteUtils.startUpgradeRequestAndHandleTask((UpgradeRequestAndHandleTask) task, wrapper);
          } else if (task.taskType == 1) {
            ThanosTaskExecuteUtils.startUpgradeHandleTask((UpgradeHandleTask) task,
                wrapper);
          } else if (task.taskType == 2) {
            ThanosTaskExecuteUtils.startHandleSingleUpgradeInfo((HandleSingleUpgradeInfoTask) task,
                wrapper);
          }
        }
      });
    }
  }

  /**
   * Releases or sets the one-task claim under the class lock; passing false lets start accept a
   * new task.
   */
  public synchronized static void setAlreadyStartedThanosTask(boolean alreadyStartedThanosTask) {
    sAlreadyStartedThanosTask = alreadyStartedThanosTask;
  }

  private static boolean isThanosReadyToStartATask() {
    boolean systemOtaUpdated = HotUpdateUtils.isSystemOtaUpdated(ThanosGlobals.context);
    boolean hunterDisabled = HunterManager.isDisabled();
    return !systemOtaUpdated && !hunterDisabled;
  }

  /**
   * Global Thanos Config
   */
  public static final class ThanosConfig {
    public final String aid;
    public final String did;
    public final String channel;
    public final String boeDomain;
    public final String onlineDomain;
    public final boolean migrateChannelInfo;

    private ThanosConfig(String aid, String did, String channel, String boeDomain,
        String onlineDomain, boolean migrateChannelInfo) {
      this.aid = aid;
      this.did = did;
      this.channel = channel;
      this.boeDomain = boeDomain;
      this.onlineDomain = onlineDomain;
      this.migrateChannelInfo = migrateChannelInfo;
    }

    public static final class Builder {
      private String aid;
      private String did;
      private String channel;
      private String boeDomain;
      private String onlineDomain;
      private boolean migrateChannelInfo = false;

      public Builder migrateChannelInfo(boolean migrateChannelInfo) {
        this.migrateChannelInfo = migrateChannelInfo;
        return this;
      }

      /**
       * not null
       */
      public Builder aid(String aid) {
        this.aid = aid;
        return this;
      }

      public Builder did(String did) {
        this.did = did;
        return this;
      }

      /**
       * not null
       */
      public Builder channel(String channel) {
        this.channel = channel;
        return this;
      }

      public Builder boeDomain(String boeDomain) {
        this.boeDomain = boeDomain;
        return this;
      }

      public Builder onlineDomain(String onlineDomain) {
        this.onlineDomain = onlineDomain;
        return this;
      }

      /**
       * Validates the required fields first, then replaces a null or empty did with "empty_did".
       * The replacement is written to the builder's own field, so later builds reuse it.
       */
      public ThanosConfig build() {
        ensureFieldValid();
        if (TextUtils.isEmpty(did)) {
          did = "empty_did";
        }
        return new ThanosConfig(aid, did, channel, boeDomain, onlineDomain, migrateChannelInfo);
      }

      private void ensureFieldValid() {
        // aid and channel are mandatory and throw IllegalArgumentException when null or empty,
        // while did, the domains and migrateChannelInfo may be left unset.
        if (TextUtils.isEmpty(aid)) {
          throw new IllegalArgumentException("ThanosConfig.aid must not be empty");
        }
        if (TextUtils.isEmpty(channel)) {
          throw new IllegalArgumentException("ThanosConfig.channel must not be empty");
        }
      }
    }
  }
}
