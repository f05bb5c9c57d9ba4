// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): told when a plugin-config round ends.
package com.bytedance.morpheus;

public interface MorpheusListener {
    void onFinish();
}
