/*
 * Builds, once per process, maps from component class name to its intent filters for activities,
 * services and receivers. The constructor parses AndroidManifest.xml from the base APK's directory
 * with ManifestHandler. If that throws, it falls back to running the platform's PackageParser by
 * reflection on the base APK. During the fallback the application's base context and the
 * ActivityThread's mInitialApplication are swapped and then restored in finally.
 * ActivityIntentHook.redirectIntent resolves implicit Intents against getActivities().
 */
package com.bytedance.thanos.hotupdate.comp.manifest;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.sdkupdate.ThanosApplicationInjector;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class IntentFilterRegistry {
    /**
     * volatile so the double-checked getInstance publishes a fully built registry; the manifest is
     * loaded inside the constructor, so the first caller pays for the parse.
     */
    private static volatile IntentFilterRegistry instance;

    /**
     * The maps are handed out as they are, not copied. Any of them can be null when the primary
     * parse stops before assigning it and the fallback throws or finds no component of that kind,
     * so callers can get null.
     */
    private Map<String, List<IntentFilter>> activities;
    private Map<String, List<IntentFilter>> services;
    private Map<String, List<IntentFilter>> receivers;

    private IntentFilterRegistry() {
        loadManifest();
    }

    public static IntentFilterRegistry getInstance() {
        if (instance == null) {
            synchronized (IntentFilterRegistry.class) {
                if (instance == null) {
                    instance = new IntentFilterRegistry();
                }
            }
        }
        return instance;
    }


    public Map<String, List<IntentFilter>> getActivities() {
        return activities;
    }

    public Map<String, List<IntentFilter>> getServices() {
        return services;
    }

    public Map<String, List<IntentFilter>> getReceivers() {
        return receivers;
    }

    private void loadManifest() {
        try {
            // a failed parse returns null and falls through to the backup parse below
            ManifestHandler handler = parseManifest();
            // Each map is created right before it is filled, so a failure part way leaves the
            // later maps unassigned for the fallback to create.
            activities = new HashMap<>();
            if (handler.getActivities() != null) {
                for (ComponentEntry component : handler.getActivities()) {
                    addFilters(component, activities);
                }
            }

            services = new HashMap<>();
            if (handler.getServices() != null) {
                for (ComponentEntry component : handler.getServices()) {
                    addFilters(component, services);
                }
            }

            receivers = new HashMap<>();
            if (handler.getReceivers() != null) {
                for (ComponentEntry component : handler.getReceivers()) {
                    addFilters(component, receivers);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            HotUpdateLogger.logDebug("parse intentfilter failed: " + e.toString() + ", try backup parse manifest");
            Application contextWrapper = ThanosGlobals.application;
            Context context = ThanosGlobals.context;
            Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
            Context originAppBase = null;
            Application originApplication = null;
            // The original base context and mInitialApplication are read first so finally can put
            // them back whether loadComponents succeeds or not.
            try {
                originAppBase = (Context) FieldUtils.get(contextWrapper, "mBase");
                originApplication = (Application) FieldUtils.get(activityThread, "mInitialApplication");
                // Only for the reflective parse, the wrapper's base becomes ThanosGlobals.context
                // and the ActivityThread's mInitialApplication becomes the wrapper.
                ThanosApplicationInjector.setContextWrapperBase(contextWrapper, context);
                FieldUtils.set(activityThread, "mInitialApplication", contextWrapper);

                // Adds to any entries the primary parse already stored; an activity found again
                // replaces its earlier filter list.
                loadComponents();
            } catch (Throwable tr) {
                tr.printStackTrace();
                HotUpdateLogger.logDebug("backup parse androidmanifest failed: " + tr.toString());
            } finally {
                ThanosApplicationInjector.setContextWrapperBase(contextWrapper, originAppBase);
                try {
                    FieldUtils.set(activityThread, "mInitialApplication", originApplication);
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                    HotUpdateLogger.logInfo("error, cannot write mInitialApplication to origin Application, " + ex, ex);
                }
            }
        }
    }

    /**
     * Calls parsePackage on the base APK with flags 0, then reads the className and intents fields
     * of every parsed activity, service and receiver. Entries with an empty class name are
     * skipped, missing filters become an empty list, and each list is copied; a class already in a
     * map is overwritten, not merged. Each map is created on first use, so a kind with no
     * components leaves its map as it was.
     */
    public void loadComponents() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        File baseApkFile = new File(ThanosGlobals.context.getApplicationInfo().sourceDir);
        Object packageParser = MethodUtils.newInstance(Class.forName("android.content.pm.PackageParser"));
        int flags = 0;
        Object parsedPackage = MethodUtils.invoke(packageParser, "parsePackage", baseApkFile, flags);

        List<Object> activitysArr = (List<Object>) FieldUtils.get(parsedPackage, "activities");
        if (activitysArr != null && !activitysArr.isEmpty()) {
            for (Object activity : activitysArr) {
                String className = (String) FieldUtils.get(activity, "className");
                List<IntentFilter> filters = (List<IntentFilter>) FieldUtils.get(activity, "intents");
                if (TextUtils.isEmpty(className)) {
                    continue;
                }
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                if(activities == null) {
                    activities = new HashMap<>();
                }
                activities.put(className, new ArrayList<>(filters));
            }
        }

        List<Object> serviceArr = (List<Object>) FieldUtils.get(parsedPackage, "services");
        if (serviceArr != null && !serviceArr.isEmpty()) {
            for (Object service : serviceArr) {
                String className = (String) FieldUtils.get(service, "className");
                List<IntentFilter> filters = (List<IntentFilter>) FieldUtils.get(service, "intents");
                if (TextUtils.isEmpty(className)) {
                    continue;
                }
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                if(services == null) {
                    services = new HashMap<>();
                }
                services.put(className, new ArrayList<>(filters));
            }
        }

        List<Object> receiverArr = (List<Object>) FieldUtils.get(parsedPackage, "receivers");
        if (receiverArr != null && !receiverArr.isEmpty()) {
            for (Object receiver : receiverArr) {
                String className = (String) FieldUtils.get(receiver, "className");
                List<IntentFilter> filters = (List<IntentFilter>) FieldUtils.get(receiver, "intents");
                if (TextUtils.isEmpty(className)) {
                    continue;
                }
                if (filters == null) {
                    filters = new ArrayList<>();
                }
                if(receivers == null) {
                    receivers = new HashMap<>();
                }
                receivers.put(className, new ArrayList<>(filters));
            }
        }
    }

    /**
     * Merges rather than replaces: a class seen twice gets both filter lists in one entry, and a
     * component with no filters still gets an empty entry so it is known by name.
     */
    private void addFilters(ComponentEntry component, Map<String, List<IntentFilter>> map) {
        String className = component.name;
        List<IntentFilter> filters = map.get(className);
        if (filters == null) {
            filters = new ArrayList<>();
            map.put(className, filters);
        }

        if (component.intentFilters != null) {
            filters.addAll(component.intentFilters);
        }
    }

    /**
     * If the SAX reader can't be set up, no parse runs and the empty handler comes back instead,
     * so loadManifest keeps empty maps and skips the fallback.
     */
    private ManifestHandler parseManifest() {
        ManifestHandler manifestHandler = new ManifestHandler();
        XMLReader reader = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            reader = parser.getXMLReader();
            reader.setContentHandler(manifestHandler);
            // External general and parameter entities are turned off before parsing. If either
            // feature can't be set, the exception is caught but reader is already assigned, so the
            // parse still runs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Context context = ThanosGlobals.context;
        File baseApkFile = new File(context.getApplicationInfo().sourceDir);
        String apkDir = baseApkFile.getParent();
        // The manifest is looked for as a plain file named AndroidManifest.xml next to the base
        // APK, not inside the APK.
        File manifestFile = new File(apkDir, "AndroidManifest.xml");
        if (reader != null) {

            try (FileReader fileReader = new FileReader(manifestFile)) {
                reader.parse(new InputSource(fileReader));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        return manifestHandler;
    }
}
