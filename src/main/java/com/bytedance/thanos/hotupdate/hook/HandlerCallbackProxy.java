/*
 * Installs itself as the Handler.Callback of the ActivityThread's mH handler, so it sees a few
 * message codes before the earlier callback and the handler's own handling. install saves whatever
 * callback was there into mOriginal and then takes its place. handleMessage passes selected codes
 * to ActivityThreadHandler and then delegates to the saved callback. Returning false lets the
 * handler go on to process the message itself.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.os.Handler;
import android.os.Message;

import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.hook.proxy.ActivityThreadHandler;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

/**
 * 处理一些特殊的消息类型
 * hook 系统的一个Handler的Callback
 */
public class HandlerCallbackProxy implements Handler.Callback {

    private Object mOriginal;

    private boolean installed = false;

    private static volatile HandlerCallbackProxy sInstance;

    public static HandlerCallbackProxy getInstance() {
        if (sInstance == null) {
            synchronized (HandlerCallbackProxy.class) {
                if (sInstance == null) {
                    sInstance = new HandlerCallbackProxy();
                }
            }
        }

        return sInstance;
    }

    private HandlerCallbackProxy() {

    }

    public synchronized void install() {
        if (installed) {
            return;
        }
        try {
            Object activityThread = ActivityThreadHelper.getCurrentActivityThread();

            Handler handler = (Handler) FieldUtils.getField(activityThread, "mH");
            Object oldCallback = FieldUtils.getField(handler, "mCallback");
            // The previous callback is saved before the swap so that handleMessage can chain to it
            // and keep whatever behaviour it added.
            setOriginal(oldCallback);

            FieldUtils.setField(handler, "mCallback", this);
            installed = true;
        } catch (IllegalAccessException e) {
            HotUpdateLogger.logError("hookHandleCallback failed", e);
        }
    }

    public void setOriginal(Object original) {
        this.mOriginal = original;
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Except for code 134, each handled case only acts on the message and then breaks, so the
        // saved callback and the handler still receive it.
        switch (msg.what) {//这里只处理几个特殊的消息
            case 116: {
                ActivityThreadHandler.getInstance().releaseStubService(msg.obj);
                break;
            }
            case 100: {
                ActivityThreadHandler.getInstance().handleActivityMessage(msg);
                break;
            }
            case 114: {
                ActivityThreadHandler.getInstance().onCreateService(msg.obj);
                break;
            }
            // Returning true ends dispatch, so neither the saved callback nor the handler's own
            // handleMessage sees messages with this code.
            case 134: {
                //直接消费该消息
                return true;
            }
            case 159: {
                // A failure here is logged and swallowed, so the message still continues to normal
                // handling.
                try {
                    ActivityThreadHandler.getInstance().handleClientTransaction(msg.obj);
                } catch (Throwable e) {
                    HotUpdateLogger.logError("HandleCallbackProxy.handleLaunchActivityForPHigher failed", e);
                }
                break;
            }
            default:
                break;
        }

        // With no saved callback, false is returned, so Handler.dispatchMessage goes on to call
        // the handler's own handleMessage.
        if (mOriginal != null && mOriginal instanceof Handler.Callback) {
            return ((Handler.Callback) mOriginal).handleMessage(msg);
        }
        return false;
    }
}
