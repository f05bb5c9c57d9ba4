/*
 * Runs upgrade tasks inside an IntentService, off the caller's thread. Each of the three static
 * enqueue methods packs one task and its lifecycle callbacks into an explicit Intent. Each Intent
 * is tagged with its own action and started through the shared ThanosGlobals.context.
 * onHandleIntent then runs on the service's worker thread, one Intent at a time, and reads the
 * same extras back by action. It fires the start callbacks and hands the task to
 * ThanosTaskExecuteUtils. Action and extra keys must stay identical on both sides, or an Intent is
 * skipped without running its task.
 */
package com.bytedance.thanos.hunter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.support.HunterLog;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacksWrapper;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.task.HandleSingleUpgradeInfoTask;
import com.bytedance.thanos.v2.task.UpgradeHandleTask;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;
import com.bytedance.thanos.v2.util.ThanosTaskExecuteUtils;

public class HunterService extends IntentService {

    /**
     * Extra key shared by all three actions for the parcelled callbacks; onHandleIntent reads it
     * back under this same key for every action.
     */
    private static final String EXTRA_THANOS_LIFECYCLE_CALLBACKS = "extra_thanos_lifecycle_callbacks";

    private static final String ACTION_HANDLE_UPGRADE_HANDLE_TASK = "v2_action_handle_upgrade_handle_task";

    private static final String EXTRA_UPGRADE_HANDLE_TASK = "extra_upgrade_handle_task";

    /**
     * Needs ThanosGlobals.context to be set before the call. If startService throws, the error is
     * only printed, so the task never runs and none of its callbacks fire.
     */
    public static void enqueueUpgradeHandleTask(@NonNull UpgradeHandleTask task, @NonNull ThanosTaskLifecycleCallbacksWrapper callbacks) {
        Context context = ThanosGlobals.context;
        Intent intent = new Intent(context, HunterService.class);
        intent.setAction(ACTION_HANDLE_UPGRADE_HANDLE_TASK);
        intent.putExtra(EXTRA_UPGRADE_HANDLE_TASK, task);
        intent.putExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS, (Parcelable) callbacks);
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static final String ACTION_HANDLE_UPGRADE_REQUEST_AND_HANDLE_TASK = "v2_action_handle_upgrade_request_and_handle_task";

    private static final String EXTRA_UPGRADE_REQUEST_AND_HANDLE_TASK = "extra_upgrade_request_and_handle_task";

    /**
     * Same flow as enqueueUpgradeHandleTask, but with its own action and extra key so that
     * onHandleIntent unpacks the matching task type.
     */
    public static void enqueueUpgradeRequestAndHandleTask(@NonNull UpgradeRequestAndHandleTask task, @NonNull ThanosTaskLifecycleCallbacksWrapper callbacks) {
        Context context = ThanosGlobals.context;
        Intent intent = new Intent(context, HunterService.class);
        intent.setAction(ACTION_HANDLE_UPGRADE_REQUEST_AND_HANDLE_TASK);
        intent.putExtra(EXTRA_UPGRADE_REQUEST_AND_HANDLE_TASK, task);
        intent.putExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS, (Parcelable) callbacks);
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static final String ACTION_HANDLE_SINGLE_UPGRADE_INFO_TASK = "v2_action_handle_single_upgrade_info_task";

    private static final String EXTRA_HANDLE_SINGLE_UPGRADE_TASK = "extra_handle_single_upgrade_task";

    /**
     * Same flow again for a single upgrade-info task; a failure to start the service is likewise
     * printed and swallowed.
     */
    public static void enqueueHandleSingleUpgradeInfoTask(@NonNull HandleSingleUpgradeInfoTask task, @NonNull ThanosTaskLifecycleCallbacksWrapper callbacks) {
        Context context = ThanosGlobals.context;
        Intent intent = new Intent(context, HunterService.class);
        intent.setAction(ACTION_HANDLE_SINGLE_UPGRADE_INFO_TASK);
        intent.putExtra(EXTRA_HANDLE_SINGLE_UPGRADE_TASK, task);
        intent.putExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS, (Parcelable) callbacks);
        try {
            context.startService(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * One controller per service instance, handed to every task processed while this instance
     * lives, so tasks handled in one batch share it.
     */
    private final InteractiveController interactiveController = new InteractiveController();

    public HunterService() {
        super("HunterService");
        HunterLog.logWarning("HunterService constructor");
    }

    /**
     * Both extras must unpack to non-null values, otherwise the Intent is silently ignored. The
     * callbacks receive onTaskStart first, then onTaskStartInHunter with the controller, and only
     * then is the task executed on this worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_HANDLE_UPGRADE_HANDLE_TASK: {
                    UpgradeHandleTask task = intent.getParcelableExtra(EXTRA_UPGRADE_HANDLE_TASK);
                    ThanosTaskLifecycleCallbacksWrapper callbacks = intent.getParcelableExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS);
                    if (task != null && callbacks != null) {
                        callbacks.onTaskStart();
                        callbacks.onTaskStartInHunter(interactiveController);
                        ThanosTaskExecuteUtils.startUpgradeHandleTask(task, callbacks);
                    }
                    break;
                }
                case ACTION_HANDLE_UPGRADE_REQUEST_AND_HANDLE_TASK: {
                    UpgradeRequestAndHandleTask task = intent.getParcelableExtra(EXTRA_UPGRADE_REQUEST_AND_HANDLE_TASK);
                    ThanosTaskLifecycleCallbacksWrapper callbacks = intent.getParcelableExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS);
                    if (task != null && callbacks != null) {
                        callbacks.onTaskStart();
                        callbacks.onTaskStartInHunter(interactiveController);
                        ThanosTaskExecuteUtils.startUpgradeRequestAndHandleTask(task, callbacks);
                    }
                    break;
                }
                case ACTION_HANDLE_SINGLE_UPGRADE_INFO_TASK: {
                    HandleSingleUpgradeInfoTask task = intent.getParcelableExtra(EXTRA_HANDLE_SINGLE_UPGRADE_TASK);
                    ThanosTaskLifecycleCallbacksWrapper callbacks = intent.getParcelableExtra(EXTRA_THANOS_LIFECYCLE_CALLBACKS);
                    if (task != null && callbacks != null) {
                        callbacks.onTaskStart();
                        callbacks.onTaskStartInHunter(interactiveController);
                        ThanosTaskExecuteUtils.startHandleSingleUpgradeInfo(task, callbacks);
                    }
                    break;
                }
                // Actions other than the three defined above fall through and are ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HunterLog.logInfo("HunterService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HunterLog.logWarning("HunterService onDestroy");
    }
}
