// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): plugin state listener.
package com.bytedance.morpheus.state;

public interface PluginStateListener {
    void onStateChanged(PluginState state);
}
