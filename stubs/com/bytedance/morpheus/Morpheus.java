// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): the host link, listeners and plugin states.
package com.bytedance.morpheus;

import com.bytedance.mira.Mira;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.state.PluginStateListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Morpheus {
    private static final List<MorpheusListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<PluginStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static volatile MorpheusHost host;

    public static void registerListener(MorpheusListener listener) {
        listeners.add(listener);
    }

    /** Links the host, then reports every plugin Mira has installed as ready. */
    public static void init(MorpheusHost morpheusHost) {
        host = morpheusHost;
        for (Map.Entry<String, Integer> plugin : Mira.getInstalledPlugins().entrySet()) {
            notifyState(new PluginState(plugin.getKey(), PluginState.READY));
        }
    }

    static boolean isInited() {
        return host != null;
    }

    public static MorpheusHost getHost() {
        return host;
    }

    public static void addStateListener(PluginStateListener listener) {
        stateListeners.add(listener);
    }

    public static void notifyState(PluginState state) {
        for (PluginStateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    /** Tells the listeners that a plugin-config round has finished. */
    public static void notifyFinish() {
        for (MorpheusListener listener : listeners) {
            listener.onFinish();
        }
    }
}
