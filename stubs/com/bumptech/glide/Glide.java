// Stand-in for Glide (com.github.bumptech.glide:glide, an AAR on Maven Central): the real AAR is not
// yet in this build's AAR set nor tried under Robolectric; only SwitchView's call
// Glide.with(ctx).load(resId).into(imageView) is served, loading the drawable synchronously.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
