/*
 * Sets a view's layout width, doing nothing for a null view or a negative width, which also rules
 * out MATCH_PARENT and WRAP_CONTENT.
 */
package com.bytedance.thanos.v2.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    
    public static void setViewWidth(View view, int width) {
        if (view == null || width < 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }
}
