/*
 * Downloads an image from a URL and shows it in the view, starting a new background thread for
 * each call. The thread does a GET, decodes the body only on HTTP 200, and sends the result to
 * messageHandler, which sets the bitmap on the handler's thread. Overlapping calls are not
 * cancelled, so whichever message arrives last sets the image.
 */
package com.bytedance.stark.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyImageView extends android.widget.ImageView {
    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageURI(final String url){
        new Thread(){
            @Override
            public void run() {
               HttpURLConnection conn = null;
               try{
                   conn = (HttpURLConnection) new URL(url).openConnection();
                   conn.setRequestMethod("GET");
                   conn.setConnectTimeout(10000);
                   int code = conn.getResponseCode();
                   // Any status other than 200 sends what 3, and an IOException sends what 2.
                   if(code == 200){
                       InputStream is = conn.getInputStream();
                       try{
                           // decodeStream returns null for data it cannot decode, and that null
                           // still goes out as what 1, which clears the image.
                           final Bitmap bitmap = BitmapFactory.decodeStream(is);
                           Message msg = Message.obtain();
                           msg.obj = bitmap;
                           msg.what = 1;
                           messageHandler.sendMessage(msg);
                       }finally{
                           is.close();
                       }
                   }else{
                       messageHandler.sendEmptyMessage(3);
                   }
               }catch(final IOException e){
                  e.printStackTrace();
                  messageHandler.sendEmptyMessage(2);
               }finally{
                  if(conn != null){
                      conn.disconnect();
                  }
               }
            }
        }.start();
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the view,
     * and handleMessage acts only on what 1.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                final Bitmap bitmap = (Bitmap)msg.obj;
                MyImageView.this.setImageBitmap(bitmap);
            }
        }
    };
}
