package com.bytedance.stark.core.launch;

/**
 * Launch info for a host that has a shortcut activity able to open the URI directly.
 */
public class ActivityLaunchInfo extends ChannelHelper.LaunchInfo {
    ActivityLaunchInfo(String schema) {
        super(schema);
    }
}
