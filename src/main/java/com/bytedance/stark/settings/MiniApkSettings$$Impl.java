/*
 * Serves the two MiniApkSettings getters from a storage object passed to the constructor, and
 * refreshes that storage from a settings snapshot in updateSettings. Before reading, each getter
 * asks a_2 whether its key should be reported and, if so, sends a diagnostic with the time and
 * thread name through IEnsure; the read still goes ahead. When updateSettings gets null, it
 * compares a version integer kept by the g helper with VERSION to decide whether to load a stored
 * snapshot for the container. Getters see new values only after updateSettings has copied them
 * into storage.
 */
package com.bytedance.stark.settings;

import com.bytedance.news.common.settings.api.e;
import com.bytedance.news.common.settings.api.i;
import com.bytedance.news.common.settings.internal.IEnsureWrapper;
import com.bytedance.news.common.settings.internal.b_2;
import com.bytedance.news.common.settings.internal.d_2;
import com.bytedance.news.common.settings.internal.g;
import com.bytedance.services.apm.api.IEnsure;
import com.google.gson.Gson;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MiniApkSettings$$Impl implements MiniApkSettings {

  private static final Gson GSON = new Gson();

  private static final int VERSION = -1816804074;

  private final ConcurrentHashMap<String, Object> mStickySettings = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<String, Object> mTransientSettings = new ConcurrentHashMap<>();

  private final ConcurrentHashMap<String, Object> mCachedSettings = new ConcurrentHashMap<>();

  private final d_2 mInstanceCreator = new d_2() {};

  private i mStorage;

  private com.bytedance.news.common.settings.api.b.a_2 mExposedManager;
  
  private IEnsure iEnsure;
  
  public MiniApkSettings$$Impl(i storage) {
    mStorage = storage;
    mExposedManager = com.bytedance.news.common.settings.api.b.a_2.a(b_2.b());
    iEnsure = IEnsureWrapper.getInstance();
  }


  @Override()
  public int getLaunchMode() {
    if(com.bytedance.news.common.settings.api.b.a_2.a("miniapk_launch_type")) {
      if(iEnsure != null) {
        iEnsure.ensureNotReachHere("get settings key = miniapk_launch_type time = " + com.bytedance.news.common.settings.api.b.a_2.b() + " thread name = " + Thread.currentThread().getName());
      }
    }
          // With no storage, or when its c check fails for the key, launch mode falls back to 1.
          if (mStorage != null && mStorage.c("miniapk_launch_type")) {
            return mStorage.b("miniapk_launch_type");
          }
    int result = 1;
    return result;
  }

  @Override()
  public String getLoadingIconUrl() {
    if(com.bytedance.news.common.settings.api.b.a_2.a("miniapk_loading_icon")) {
      if(iEnsure != null) {
        iEnsure.ensureNotReachHere("get settings key = miniapk_loading_icon time = " + com.bytedance.news.common.settings.api.b.a_2.b() + " thread name = " + Thread.currentThread().getName());
      }
    }
          // Same pattern as the launch mode, with the empty string as the default.
          if (mStorage != null && mStorage.c("miniapk_loading_icon")) {
            return mStorage.a("miniapk_loading_icon");
          }
    String result = "";
    return result;
  }

  @Override()
  public void updateSettings(e settings) {
          g spHelper = g.a(b_2.b());
          // A null argument means no fresh snapshot, so one may be taken from the internal e
          // lookup for the container name, depending on the stored version.
          if (null == settings) {
              // A stored version that differs from VERSION forces a load, and VERSION is then
              // recorded so that later calls take the else branch.
              if (VERSION != spHelper.c("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings")) {
                  settings = com.bytedance.news.common.settings.internal.e.a(b_2.b()).a("com.bytedance.stark.container");
                  try {
                      // When a_2.a() is true, VERSION is recorded only if a snapshot was found, so
                      // an empty lookup is tried again next time; otherwise it is recorded
                      // regardless.
                      if (com.bytedance.news.common.settings.api.b.a_2.a()) {
                          if (null != settings) spHelper.a("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings", VERSION);
                      } else {
                          spHelper.a("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings", VERSION);
                      }
                  } catch (Throwable t) {
                      // On failure, VERSION is still recorded when a snapshot exists, and the
                      // throwable is reported.
                      if (null != settings) spHelper.a("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings", VERSION);
                      if (iEnsure != null) iEnsure.ensureNotReachHere(t, "isUseOneSpForAppSettingsStatic error");
                  }
              } else {
                  if (spHelper.c("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings", "com.bytedance.stark.container")) {
                      settings = com.bytedance.news.common.settings.internal.e.a(b_2.b()).a("com.bytedance.stark.container");
                  } else {
                      try {
                          if(null == settings && com.bytedance.news.common.settings.api.b.a_2.a()) {
                              // This load is gated by spHelper.e on the settings key and followed
                              // by spHelper.d on the same key.
                              if(!spHelper.e("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings")) {
                                  settings = com.bytedance.news.common.settings.internal.e.a(b_2.b()).a("com.bytedance.stark.container");
                                  spHelper.d("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings");
                              }
                          }
                      } catch (Throwable t) {
                          if (iEnsure != null) iEnsure.ensureNotReachHere(t, "isUseOneSpForAppSettingsStatic error");
                      }
                  }
              }
          }
    if(null != settings && mStorage != null) {
      JSONObject localJSONObject = settings.a();
      if(null != localJSONObject){
        // Keys absent from the JSON leave the stored values untouched; a launch type that is
        // present but not numeric is stored as 0 by optInt.
        if (localJSONObject.has("miniapk_launch_type")) {
          mStorage.a("miniapk_launch_type", localJSONObject.optInt(("miniapk_launch_type")));
        }
        if (localJSONObject.has("miniapk_loading_icon")) {
          mStorage.a("miniapk_loading_icon", localJSONObject.optString(("miniapk_loading_icon")));
        }
      }
      // mStorage.a() runs after both puts, then settings.c() is saved by spHelper under the same
      // key that holds the version.
      mStorage.a();
      spHelper.b("miniapk_settings_com.bytedance.stark.settings.MiniApkSettings", settings.c());
    } else if(null != settings) {
      if(mStorage != null) {
      }
    }
  }

}
