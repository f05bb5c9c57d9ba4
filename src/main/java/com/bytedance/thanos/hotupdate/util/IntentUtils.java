/*
 * Sets the class loader used to unparcel an Intent's extras, printing and swallowing any error
 * from the call.
 */
package com.bytedance.thanos.hotupdate.util;

import android.content.Intent;

public class IntentUtils {
    public static void setClassLoader(Intent intent, ClassLoader classLoader) {
        try {
            intent.setExtrasClassLoader(classLoader);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
