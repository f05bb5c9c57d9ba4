package com.bytedance.thanos.hotupdate.comp.manifest;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Matches an implicit intent against the manifest's filters (class name to filters), as the
 * package manager would: the matching class names, best match (highest priority, then match
 * quality) first.
 */
public class IntentResolver {

    /**
     * For activities: an implicit start also needs CATEGORY_DEFAULT. Never returns null.
     */
    public static List<String> resolve(Intent intent, Map<String, List<IntentFilter>> filters) {
        List<String> result = match(intent, filters, true);
        return result != null ? result : new ArrayList<String>();
    }

    /**
     * For services: null when nothing can be matched.
     */
    public static List<String> resolveServiceNames(Intent intent, Map<String, List<IntentFilter>> filters) {
        return match(intent, filters, false);
    }

    private static List<String> match(Intent intent, Map<String, List<IntentFilter>> filters, boolean needDefault) {
        if (intent == null || filters == null) {
            return null;
        }
        final List<Object[]> matches = new ArrayList<>();
        for (Map.Entry<String, List<IntentFilter>> entry : filters.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            int best = -1;
            int priority = Integer.MIN_VALUE;
            for (IntentFilter filter : entry.getValue()) {
                if (needDefault && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                    continue;
                }
                int m = filter.match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "IntentResolver");
                if (m >= 0 && (filter.getPriority() > priority || (filter.getPriority() == priority && m > best))) {
                    best = m;
                    priority = filter.getPriority();
                }
            }
            if (best >= 0) {
                matches.add(new Object[]{entry.getKey(), priority, best});
            }
        }
        Collections.sort(matches, (a, b) -> {
            int c = Integer.compare((Integer) b[1], (Integer) a[1]);
            return c != 0 ? c : Integer.compare((Integer) b[2], (Integer) a[2]);
        });
        List<String> names = new ArrayList<>();
        for (Object[] m : matches) {
            names.add((String) m[0]);
        }
        return names;
    }
}
