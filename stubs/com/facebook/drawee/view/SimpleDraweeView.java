// Stand-in for Fresco's SimpleDraweeView (see Fresco.java for why the real one is not used): an ImageView that loads its image from a URI.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!Fresco.hasBeenInitialized()) {
            throw new NullPointerException("SimpleDraweeView was not initialized!");
        }
    }

    /** Loads the image on a worker thread; an empty URI leaves the view as it is. */
    public void setImageURI(String uri) {
        if (uri == null || uri.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(uri).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> setImageBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "drawee-load").start();
    }
}
