// Stand-in for the maker's settings SDK (not served by any registry): creates the instances a settings implementation needs (none here).
package com.bytedance.news.common.settings.internal;

public abstract class d_2 {
}
