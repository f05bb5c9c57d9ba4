package com.bytedance.stark.core.runtime;

/**
 * Marks a host configuration whose host runs the game as a plugin runtime; PermissionActivity then
 * opens DownloadActivity when hot update is on. No host in this app is one.
 */
public interface PluginRuntimeConfig {
}
