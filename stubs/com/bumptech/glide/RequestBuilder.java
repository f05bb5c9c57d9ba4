// Stand-in for Glide's RequestBuilder (see Glide.java): into() sets the drawable resource at once.
package com.bumptech.glide;

import android.widget.ImageView;

public class RequestBuilder {
    private final Integer resourceId;

    RequestBuilder(Integer resourceId) {
        this.resourceId = resourceId;
    }

    public ImageView into(ImageView view) {
        if (resourceId != null) {
            view.setImageResource(resourceId);
        }
        return view;
    }
}
