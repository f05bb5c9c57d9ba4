// Stand-in for the maker's common.utility library (not served by any registry): UI size helpers.
package com.bytedance.common.utility;

import android.content.Context;
import android.util.TypedValue;

public class f {
    /** dp to px */
    public static float a(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
