/*
 * Works out which components of an update package are new compared with the base package, saves
 * the result as a JSON file, and later reloads it to answer lookups about those components and
 * their processes. calcIncrement compares the archive's components against the base package info.
 * New main-process components go into the name lists, and other processes that have new components
 * go into incrementProcesses. Each such process is then mapped to a numbered stub process name,
 * and everything is written by persistToLocal. loadFromLocal reads that file back and joins the
 * names with the new package info to fill the info maps, rebuilding the file from the current APK
 * once if it cannot be read. All state is static and shared, and every public query first goes
 * through ensureInitialized, which loads on demand or throws.
 */
package com.bytedance.thanos.hotupdate.comp.compat;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.comp.provider.BaseStubProvider;
import com.bytedance.thanos.hotupdate.comp.server.CompManagerHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.hunter.crash.HotUpdateUtils;
import com.bytedance.thanos.v2.util.GsonUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncrementComponentManager {
    /**
     * Plain lists, so contains is a linear scan and a second add keeps a duplicate; this is why
     * every refill is preceded by clearIncrement.
     */
    private static final ArrayList<String> activityNames = new ArrayList<>();
    private static final ArrayList<String> receiverNames = new ArrayList<>();
    private static final ArrayList<String> serviceNames = new ArrayList<>();
    private static final ArrayList<String> providerAuthorities = new ArrayList<>();
    /**
     * The info maps are filled only by loadFromLocal, from the new package info, for names found
     * in the lists above; calcIncrement clears them and fills only the lists.
     */
    private static final Map<String, ActivityInfo> activityInfos = new HashMap<>();
    private static final Map<String, ActivityInfo> receiverInfos = new HashMap<>();
    private static final Map<String, ServiceInfo> serviceInfos = new HashMap<>();
    private static final Map<String, ProviderInfo> providerInfos = new HashMap<>();
    /**
     * Maps a stub process name to a real process name, for example "pkg:thanosP1" to "pkg:remote";
     * written by assignProcessNames and read back from the "processMap" JSON key.
     */
    private static final Map<String, String> processMap = new HashMap<>();
    /**
     * Set only at the end of a successful parse in loadFromLocal and reset by clearIncrement; once
     * true it short-circuits later loads and ensureInitialized calls.
     */
    private static volatile boolean loaded;
    /**
     * 新增组件所在的、非当前进程的进程名集合。
     */
    static Set<String> incrementProcesses = new HashSet<>();

    /**
     * Public entry that passes recompute as true; being static synchronized it shares the class
     * lock with calcIncrement and ensureInitialized, so loads and recomputes do not interleave.
     */
    public static synchronized boolean loadFromLocal() {
        return loadFromLocal(true);
    }

    /**
     * recompute gates the fallback at the end; the recursive call passes false, so a second failed
     * read returns false instead of recomputing again.
     */
    private static boolean loadFromLocal(boolean recompute) {
        if (loaded) {
            return true;
        }

        HotUpdateLogger.logInfo("IncrementComponentManager loadFromLocal start");
        StopWatch.log("loadFromLocal start");
        // fillAbsentKinds swaps null component arrays for empty ones on the same object, so the
        // joins below can loop without null checks.
        PackageInfo mineInfo = fillAbsentKinds(PackageInfoHolder.getNewPackageInfo());
        StopWatch.log("loadFromLocal getNewPackageInfo");
        int versionCode = HotUpdateUtils.getHotUpdateVersion(ThanosGlobals.context);
        String incrementFile = ApkInfoUtils.getVersionDir(ThanosGlobals.context, versionCode) + "/" + "increment";
        // readFirstLine gives null for a missing or unreadable file, so the absent and the empty
        // cases both take the warning branch and fall through to the recompute path.
        String incrementInfo = readFirstLine(incrementFile);
        if (TextUtils.isEmpty(incrementInfo)) {
            HotUpdateLogger.logWarning("incrementFile not found!", true);
        } else {
            try {
                // optJSONObject and optJSONArray return null for a missing key; the dereference
                // that follows then throws, and the outer catch logs it before the recompute path
                // runs.
                JSONObject jsonObject = new JSONObject(incrementInfo);
                JSONObject jsonProcessMap = jsonObject.optJSONObject("processMap");
                JSONArray jsonArrayActivity = jsonObject.optJSONArray("incrementActivityNames");
                JSONArray jsonArrayReceiver = jsonObject.optJSONArray("incrementReceiverNames");
                JSONArray jsonArrayService = jsonObject.optJSONArray("incrementServiceNames");
                JSONArray jsonArrayProvider = jsonObject.optJSONArray("incrementProviderAuthorities");
                Iterator iterator = jsonProcessMap.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    processMap.put(key, String.valueOf(jsonProcessMap.get(key)));
                }
                // The processMap values are real process names, so after a load this set holds
                // real names, not stub names.
                incrementProcesses.addAll(processMap.values());
                for (int i = 0; i < jsonArrayActivity.length(); i++) {
                    Object next = jsonArrayActivity.get(i);
                    activityNames.add(String.valueOf(next));
                }
                for (int i = 0; i < jsonArrayReceiver.length(); i++) {
                    Object next = jsonArrayReceiver.get(i);
                    receiverNames.add(String.valueOf(next));
                }
                for (int i = 0; i < jsonArrayService.length(); i++) {
                    Object next = jsonArrayService.get(i);
                    serviceNames.add(String.valueOf(next));
                }
                for (int i = 0; i < jsonArrayProvider.length(); i++) {
                    Object next = jsonArrayProvider.get(i);
                    providerAuthorities.add(String.valueOf(next));
                }

                // Join step: only entries of the new package info whose names were persisted get
                // an info object; a persisted name absent from that package has no entry, and
                // getActivityInfo returns null for it.
                for (ActivityInfo activityInfo : mineInfo.activities) {
                    if (activityNames.contains(activityInfo.name)) {
                        activityInfos.put(activityInfo.name, activityInfo);
                    }
                }
                for (ActivityInfo receiveInfo : mineInfo.receivers) {
                    if (receiverNames.contains(receiveInfo.name)) {
                        receiverInfos.put(receiveInfo.name, receiveInfo);
                    }
                }
                for (ServiceInfo serviceInfo : mineInfo.services) {
                    if (serviceNames.contains(serviceInfo.name)) {
                        serviceInfos.put(serviceInfo.name, serviceInfo);
                    }
                }
                // Matching uses the full authority string, which Android lets hold several
                // authorities separated by ';'; each piece becomes its own key, so "a;b" is
                // reachable as both "a" and "b".
                for (ProviderInfo pI : mineInfo.providers) {
                    if (providerAuthorities.contains(pI.authority)) {
                        for (String authority : pI.authority.split(";")) {
                            providerInfos.put(authority, pI);
                        }
                    }
                }
                // 不支持分布式桩管理时，补充登记 4 个 CompManagerProvider
                try {
                    // With the flag off, the four CompManagerProvider authorities of the host
                    // package are registered by exact match and the flag is switched on; the inner
                    // catch stops a failure here from failing the whole load.
                    if (!CompManagerHelper.isDistributedStubManageSupported()) {
                        String pkg = ThanosGlobals.getHostPackageName();
                        for (ProviderInfo pI : mineInfo.providers) {
                            if ((pkg + ".CompManagerProvider_P1").equals(pI.authority) || (pkg + ".CompManagerProvider_P2").equals(pI.authority)
                                || (pkg + ".CompManagerProvider_P3").equals(pI.authority) || (pkg + ".CompManagerProvider_P4").equals(pI.authority)) {
                                providerInfos.put(pI.authority, pI);
                            }
                        }
                        CompManagerHelper.setDistributedStubManageSupported(true);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                HotUpdateLogger.logInfo("IncrementComponentManager loadFromLocal succeed");
                StopWatch.log("loadFromLocal end");
                // loaded turns true only after every map is filled, so ensureInitialized never
                // returns early on half-built state.
                loaded = true;
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                HotUpdateLogger.logError("loadFromLocal failed", e);
            }
        }
        // Fallback: rebuild the increment file by comparing the current APK file against the base,
        // then read it back.
        File currentApkFile = ApkInfoUtils.getCurrentApkFile(ThanosGlobals.context);
        if (recompute && currentApkFile != null && currentApkFile.isFile()) {
            // Passing false for isNeedForward only changes the wording of persistToLocal's error
            // log.
            if (!calcIncrement(incrementFile, currentApkFile.getAbsolutePath(), false)) {
                HotUpdateLogger.logDebug("backup calcIncrement failed");
                return false;
            }
            // read the file just written, so the component infos are filled as well
            clearIncrement();
            // Passing false limits the recursion to one extra level.
            return loadFromLocal(false);
        }
        return false;
    }

    /**
     * Empties every list, set and map and drops loaded, so the next load or compute starts from
     * nothing.
     */
    private static void clearIncrement() {
        for (java.util.Collection<?> c : Arrays.asList(activityNames, receiverNames, serviceNames, providerAuthorities, incrementProcesses)) {
            c.clear();
        }
        for (Map<?, ?> m : Arrays.asList(activityInfos, receiverInfos, serviceInfos, providerInfos, processMap)) {
            m.clear();
        }
        loaded = false;
    }

    /**
     * Returns only the first line, or null when the file cannot be opened or is empty; the reader
     * is closed in every case.
     */
    private static String readFirstLine(@NonNull String filename) {
        String firstLine = null;
        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new FileReader(new File(filename)));
            firstLine = fileReader.readLine();
        } catch (Throwable e) {
            HotUpdateLogger.logError("read increment info failed!", e);
        } finally {
            FileUtils.closeQuietly(fileReader);
        }
        return firstLine;

    }

    /**
     * Compares the package at archivePath against the base package info, fills the name lists and
     * processMap, and writes them to target. It returns false if resources or package info cannot
     * be built from the archive or if the write fails. Because it clears first, any loaded state,
     * including the info maps, is gone even when it returns false.
     */
    public synchronized static boolean calcIncrement(String target, String archivePath, boolean isNeedForward) {
        HotUpdateLogger.logInfo("IncrementComponentManager calcIncrement start");
        clearIncrement();

        // Base-side theme lookups use the pre-update resources when they exist, otherwise the
        // running application's.
        Resources oldResource = ThanosApplication.oldResources == null ? ThanosGlobals.application.getResources() : ThanosApplication.oldResources;
        Resources newResource = createResources(archivePath);
        if (newResource == null) return false;

        // Only the four component kinds are requested; their arrays drive every collector below.
        PackageInfo archivePackageInfo = ThanosGlobals.application.getPackageManager().getPackageArchiveInfo(
            archivePath,
            PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS);
        if (archivePackageInfo == null) {
            HotUpdateLogger.logDebug("IncrementComponentManager init failed, newPackageInfo == null");
            return false;
        }
        // Both the archive and the base info are normalised here, because the collectors iterate
        // their arrays without null checks.
        fillAbsentKinds(archivePackageInfo);
        fillAbsentKinds(PackageInfoHolder.getArchivePackageInfo());
        // The four collectors must all run before collectComponentNames, which needs the full set
        // of increment processes. assignProcessNames must come after the stub names are removed,
        // so only real processes get a stub slot.
        collectActivities(archivePackageInfo, oldResource, newResource);
        collectReceivers(archivePackageInfo);
        collectServices(archivePackageInfo);
        collectProviders(archivePackageInfo);
        collectComponentNames(archivePackageInfo);
        assignProcessNames();
        // A failed write returns false even though the in-memory lists and processMap are already
        // filled.
        if (!persistToLocal(target, isNeedForward)) return false;
        HotUpdateLogger.logInfo("IncrementComponentManager calcIncrement succeed!");

        return true;
    }

    /** PackageInfo leaves a kind's array null when the manifest declares none of that kind. */
    private static PackageInfo fillAbsentKinds(@Nullable PackageInfo info) {
        if (info != null) {
            if (info.activities == null) info.activities = new ActivityInfo[0];
            if (info.receivers == null) info.receivers = new ActivityInfo[0];
            if (info.services == null) info.services = new ServiceInfo[0];
            if (info.providers == null) info.providers = new ProviderInfo[0];
        }
        return info;
    }

    /**
     * Builds a Resources over the archive alone by creating an AssetManager reflectively and
     * calling its addAssetPath. A zero return, or any exception, gives null. Display metrics are
     * defaults and no configuration is passed.
     */
    private static Resources createResources(String archivePath) {
        try {
            AssetManager assetManager = AssetManager.class.newInstance();
            int code = (int) MethodUtils.invokeMethod(assetManager, "addAssetPath", new Object[]{archivePath});
            if (code != 0) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                displayMetrics.setToDefaults();
                return new Resources(assetManager, displayMetrics, null);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes any existing target, then writes one JSON object with the five keys loadFromLocal
     * reads, so the key names must match there. On any failure the writer is closed quietly and
     * false is returned; isInstall appears only in the error log.
     */
    private static boolean persistToLocal(String target, boolean isInstall) {
        boolean saved = true;
        JsonWriter jw = null;
        try {
            File mFile = new File(target);
            if (mFile.exists()) {
                FileUtils.deleteRecursive(mFile);
            }
            jw = GsonUtils.newJsonWriter(
                new BufferedWriter(new FileWriter(mFile, false)));
            jw.beginObject();

            // 写入 processMap 等信息
            GsonUtils.writeMapToJsonWriterNoClose(jw, "processMap", processMap);
            GsonUtils.writeListToJsonWriterNoClose(jw, "incrementActivityNames", activityNames);
            GsonUtils.writeListToJsonWriterNoClose(jw, "incrementReceiverNames", receiverNames);
            GsonUtils.writeListToJsonWriterNoClose(jw, "incrementServiceNames", serviceNames);
            GsonUtils.writeListToJsonWriterNoClose(jw, "incrementProviderAuthorities", providerAuthorities);

            jw.endObject();
            jw.close();
        } catch (Throwable e) {
            saved = false;
            FileUtils.closeQuietly(jw);
            HotUpdateLogger.logError("persistToLocal failed! isInstall = " + isInstall, e, true);
        }
        return saved;
    }

    /**
     * 为每个增量进程分配桩进程名 包名:thanosP序号，超过 4 个时仅打印日志。
     */
    private static void assignProcessNames() {
        // Example: with increment processes {"pkg:remote", "pkg:push"}, processMap gains
        // "pkg:thanosP1" and "pkg:thanosP2", numbered in HashSet iteration order, so the number a
        // process gets is not fixed by any ordering. Past four the debug log fires, but numbering
        // continues.
        int processIndex = 1;
        for (String processName : incrementProcesses) {
            if (processIndex > 4) {
                HotUpdateLogger.logDebug("incrementProcess.size() > 4. sIncrementProcess = " + Arrays.toString(incrementProcesses.toArray()));
            }

            String suffix = "thanosP" + processIndex;
            processMap.put(ThanosGlobals.application.getPackageName() + ":" + suffix, processName);
            processIndex++;
        }
    }

    /**
     * Accepts names of the form "package:thanosPn" with a single digit n from 1 to 9. Example:
     * "pkg:thanosP3" gives true; "pkg", "pkg:thanosP0" and "pkg:a:thanosP1" give false.
     */
    public static boolean isThanosProcess(@Nullable String processName) {
        if (processName == null) {
            return false;
        }
        String[] s = processName.split(":");
        if (s == null || s.length != 2) {
            return false;
        }

        // 匹配 :thanosP[digit_from_1_to_9]
        return s[1].matches("thanosP[1-9]");
    }

    private static void collectComponentNames(@NonNull PackageInfo archivePackageInfo) {
        // 移除已是桩进程名的进程，再收集其余增量进程中的全部组件
        for (String item : new HashSet<>(incrementProcesses)) {
            if (isThanosProcess(item)) {
                incrementProcesses.remove(item);
            }
        }
        // Every archive component in a remaining increment process is listed, including ones
        // unchanged from the base, so the lists cover each such process completely.
        for (ActivityInfo item : archivePackageInfo.activities) {
            if (incrementProcesses.contains(item.processName)) {
                activityNames.add(item.name);
            }
        }
        for (ServiceInfo item : archivePackageInfo.services) {
            if (incrementProcesses.contains(item.processName)) {
                serviceNames.add(item.name);
            }
        }
        for (ProviderInfo item : archivePackageInfo.providers) {
            if (incrementProcesses.contains(item.processName)) {
                providerAuthorities.add(item.authority);
            }
        }
        for (ActivityInfo item : archivePackageInfo.receivers) {
            if (incrementProcesses.contains(item.processName)) {
                receiverNames.add(item.name);
            }
        }
    }

    /**
     * A provider is new when no base provider has the same name, authority and process, with a
     * null process compared as the package name. A new main-process provider adds its authority; a
     * new provider elsewhere marks its whole process as an increment process. Each check scans all
     * base providers.
     */
    private static void collectProviders(@NonNull PackageInfo archivePackageInfo) {
        for (ProviderInfo archiveProviderInfo : archivePackageInfo.providers) {
            // 跳过所有预注册的桩 provider
            if (archiveProviderInfo.authority.matches(BaseStubProvider.stubAuthorityRegex)) {
                continue;
            }

            String aKey = archiveProviderInfo.name + archiveProviderInfo.authority
                + (archiveProviderInfo.processName == null ? ThanosGlobals.application.getPackageName() : archiveProviderInfo.processName);
            boolean isNewProvider = true;
            for (ProviderInfo baseProviderInfo : PackageInfoHolder.getArchivePackageInfo().providers) {
                String bKey = baseProviderInfo.name + baseProviderInfo.authority
                    + (baseProviderInfo.processName == null ? ThanosGlobals.application.getPackageName() : baseProviderInfo.processName);
                if (TextUtils.equals(aKey, bKey)) {
                    isNewProvider = false;
                    break;
                }
            }
            if (isNewProvider) {
                if (ProcessUtils.isMainProcessName(ThanosGlobals.application, archiveProviderInfo.processName)) {
                    providerAuthorities.add(archiveProviderInfo.authority);
                } else {
                    incrementProcesses.add(archiveProviderInfo.processName);
                }
            }

        }
    }

    /**
     * Uses the same scheme as collectProviders, keyed on name and process. The regex skips stub
     * services such as BaseStubService$P2$StubService12: one digit after P, and a number from 1 to
     * 19 at the end.
     */
    private static void collectServices(@NonNull PackageInfo archivePackageInfo) {
        for (ServiceInfo aServiceInfo : archivePackageInfo.services) {
            boolean isStubService = aServiceInfo.name.matches("com.bytedance.thanos.hotupdate.comp.service.BaseStubService\\$P[0-9]\\$StubService([1-9]$|1[0-9]$)");
            if (isStubService) {
                continue;
            }

            String aKey = aServiceInfo.name + (aServiceInfo.processName == null ? ThanosGlobals.application.getPackageName() : aServiceInfo.processName);
            boolean isNewService = true;
            for (ServiceInfo bServiceInfo : PackageInfoHolder.getArchivePackageInfo().services) {
                String bKey = bServiceInfo.name + (bServiceInfo.processName == null ? ThanosGlobals.application.getPackageName() : bServiceInfo.processName);
                if (TextUtils.equals(aKey, bKey)) {
                    isNewService = false;
                    break;
                }
            }
            if (isNewService) {
                if (ProcessUtils.isMainProcessName(ThanosGlobals.application, aServiceInfo.processName)) {
                    serviceNames.add(aServiceInfo.name);
                } else {
                    incrementProcesses.add(aServiceInfo.processName);
                }
            }
        }
    }

    /**
     * Activities are compared on name, launch mode, translucency, process and screen orientation.
     * Changing any of these, for example launchMode from standard to singleTask, makes an activity
     * count as new. Stub activities are dropped from both sides first by two name patterns.
     */
    private static void collectActivities(@NonNull PackageInfo archivePackageInfo, @NonNull Resources oldResource, @NonNull Resources newResource) {
        ArrayList<ActivityInfo> archiveActivities = new ArrayList<>();
        ArrayList<ActivityInfo> baseActivities = new ArrayList<>();

        for (ActivityInfo c : archivePackageInfo.activities) {
            boolean isThanosActivity = c.name.matches("com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[a-zA-Z]+_[0-9]+")
                || c.name.matches("com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[0-9]+_T");
            if (!isThanosActivity) {
                archiveActivities.add(c);
            }
        }
        for (ActivityInfo c : PackageInfoHolder.getArchivePackageInfo().activities) {
            boolean isThanosActivity = c.name.matches("com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[a-zA-Z]+_[0-9]+")
                || c.name.matches("com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[0-9]+_T");
            if (!isThanosActivity) {
                baseActivities.add(c);
            }
        }

        Resources.Theme oldNewTheme = oldResource.newTheme();
        Resources.Theme newNewTheme = newResource.newTheme();

        Resources.Theme oldBaseTheme = oldResource.newTheme();
        Resources.Theme newBaseTheme = newResource.newTheme();

        for (ActivityInfo comp : archiveActivities) {
            // The base themes are never passed to isTranslucent; each check first copies the
            // untouched base into its working theme, so whatever an earlier check left behind does
            // not carry over.
            newNewTheme.setTo(newBaseTheme);
            String key = comp.name
                + comp.launchMode
                + PackageInfoHolder.isTranslucent(comp, newNewTheme)
                + (comp.processName == null ? ThanosGlobals.application.getPackageName() : comp.processName)
                + comp.screenOrientation;
            boolean isNew = true;
            // The base keys, translucency check included, are recomputed for every archive
            // activity, so the cost grows with the product of the two counts.
            for (ActivityInfo oldComp : baseActivities) {
                oldNewTheme.setTo(oldBaseTheme);
                String oldKey = oldComp.name
                    + oldComp.launchMode
                    + PackageInfoHolder.isTranslucent(oldComp, oldNewTheme)
                    + (oldComp.processName == null ? ThanosGlobals.application.getPackageName() : oldComp.processName)
                    + oldComp.screenOrientation;
                if (TextUtils.equals(key, oldKey)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                if (ProcessUtils.isMainProcessName(ThanosGlobals.application, comp.processName)) {
                    activityNames.add(comp.name);
                } else {
                    incrementProcesses.add(comp.processName);
                }
            }
        }
    }

    /**
     * Receivers have no stub filter and are compared on name and process only.
     */
    private static void collectReceivers(@NonNull PackageInfo archivePackageInfo) {
        for (ActivityInfo comp : archivePackageInfo.receivers) {
            String key = comp.name
                + (comp.processName == null ? ThanosGlobals.application.getPackageName() : comp.processName);
            boolean isNew = true;
            for (ActivityInfo oldComp : PackageInfoHolder.getArchivePackageInfo().receivers) {
                String oldKey = oldComp.name
                    + (oldComp.processName == null ? ThanosGlobals.application.getPackageName() : oldComp.processName);
                if (TextUtils.equals(key, oldKey)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                if (ProcessUtils.isMainProcessName(ThanosGlobals.application, comp.processName)) {
                    receiverNames.add(comp.name);
                } else {
                    incrementProcesses.add(comp.processName);
                }
            }
        }

    }

    /**
     * ensureInitialized may load from disk or throw IllegalStateException; a null name gives false
     * without a lookup.
     */
    public static boolean isIncrementActivity(@Nullable String name) {
        ensureInitialized();
        return name != null && activityNames.contains(name);
    }

    /**
     * Returns null both for a null name and for a name that had no match in the join.
     */
    @Nullable
    public static ActivityInfo getActivityInfo(@Nullable String name) {
        ensureInitialized();
        return name != null ? activityInfos.get(name) : null;
    }

    @Nullable
    public static ActivityInfo getReceiverInfo(@Nullable String name) {
        ensureInitialized();
        return name != null ? receiverInfos.get(name) : null;
    }

    @Nullable
    public static ServiceInfo getServiceInfo(@Nullable String name) {
        ensureInitialized();
        return name != null ? serviceInfos.get(name) : null;
    }

    /**
     * The key is a single authority, because loadFromLocal split combined authorities into
     * separate entries.
     */
    @Nullable
    public static ProviderInfo getProviderInfo(@Nullable String name) {
        ensureInitialized();
        return name != null ? providerInfos.get(name) : null;
    }

    /**
     * Tries loadFromLocal at most twice, and each try can itself recompute from the current APK
     * once. If still not loaded it throws, so a query either sees loaded state or fails.
     */
    private synchronized static void ensureInitialized() {
        if (loaded) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            loadFromLocal();
            if (loaded) {
                return;
            }
        }
        throw new IllegalStateException("Not initialized!!");
    }

    /**
     * Example: with "pkg:thanosP1" mapped to "pkg:remote", "pkg:remote" yields "pkg:thanosP1", a
     * stub name comes back unchanged, and an unmapped name yields null. The reverse lookup scans
     * every entry.
     */
    @Nullable
    public static String getStubProcessName(@NonNull String realProcessName) {
        ensureInitialized();
        if (isThanosProcess(realProcessName)) {
            return realProcessName;
        }
        for (String key : processMap.keySet()) {
            if (TextUtils.equals(processMap.get(key), realProcessName)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Example: "pkg:thanosP2" gives "thanosP2"; a stub name with no colon, a leading colon or a
     * trailing colon gives null.
     */
    @Nullable
    public static String getProcessSuffix(@NonNull String realProcessName) {
        ensureInitialized();
        String stubProcess = getStubProcessName(realProcessName);
        if (stubProcess == null) {
            return null;
        }
        int i = stubProcess.indexOf(":");
        if (i > 0 && i != stubProcess.length() - 1) {
            return stubProcess.substring(i + 1);
        }
        return null;
    }

    /**
     * A direct lookup by stub name, so passing a real process name returns null.
     */
    @Nullable
    public static String getRealProcessName(@NonNull String stubProcessName) {
        ensureInitialized();
        return processMap.get(stubProcessName);
    }

    /**
     * containsValue scans the whole map.
     */
    public static boolean hasProcessMapping(@NonNull String realProcessName) {
        ensureInitialized();
        return processMap.containsValue(realProcessName);
    }

    /**
     * Returns the internal map itself, so any change a caller makes alters the state every lookup
     * reads.
     */
    public static Map<String, ActivityInfo> getReceiverInfos() {
        ensureInitialized();
        return receiverInfos;
    }

}
