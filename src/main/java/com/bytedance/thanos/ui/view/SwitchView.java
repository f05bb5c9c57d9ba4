/*
 * Shows a full-size slideshow of drawables found by name in the app's resources and cross-fades
 * between them. The constructor looks up the images and stacks them as children, with all but the
 * first fully transparent. When there are at least two images, it posts the first switch to a
 * main-thread handler. Each switch fades the current image out and the next one in over 1.5 s. It
 * then posts the following switch only while the attached flag, kept by the window attach and
 * detach callbacks, is set.
 */
package com.bytedance.thanos.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class SwitchView extends FrameLayout {
  /**
   * Index into imageViews of the image currently at full alpha; each switch advances it modulo the
   * list size.
   */
  private int currentIndex = 0;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<ImageView> imageViews = new ArrayList<>();
  private final Resources resources = getContext().getResources();
  private final String packageName = getContext().getPackageName();
  private final int screenWidth;
  private final int screenHeight;
  private boolean attached;

  public SwitchView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Without a WindowManager the size falls back to 1080x1920 and the constructor returns before
    // loading any image, so the view stays empty.
    if (wm == null) {
      screenWidth = 1080;
      screenHeight = 1920;
      return;
    } else {
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      screenWidth = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
    }

    loadImages();

    if (imageViews.size() <= 0) {
      return;
    }

    // Inserting at position 0 from the last image backwards keeps child order equal to list order:
    // for [A, B, C] the children go [C], then [B, C], then [A, B, C], so the first image is drawn
    // at the bottom.
    for (int i = imageViews.size() - 1; i >= 0; --i) {
      addView(imageViews.get(i), 0);
    }

    // createImageView leaves every image at alpha 0, so only this first one starts visible.
    imageViews.get(0).setAlpha(255);
    if (imageViews.size() > 1) {
      scheduleNextSwitch();
    }
  }

  /**
   * Posts the first switch 3 s after construction; this delay does not check whether the view is
   * attached.
   */
  private void scheduleNextSwitch() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        switchToNextImage();
      }
    }, 3000);
  }

  // Cross-fades the current image out and the next one in, then reschedules while attached.
  private void switchToNextImage() {
    final ImageView previous = imageViews.get(currentIndex);
    ValueAnimator previousAnimator = ValueAnimator.ofInt(255, 0);
    previousAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        previous.setAlpha((int) animation.getAnimatedValue());
      }
    });
    previousAnimator.setDuration(1500);

    // Wraps around: with three images, index 2 goes back to 0.
    currentIndex = (currentIndex + 1) % imageViews.size();

    final ImageView nextView = imageViews.get(currentIndex);
    ValueAnimator nextAnimator = ValueAnimator.ofInt(0, 255);
    nextAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        nextView.setAlpha((int) animation.getAnimatedValue());
      }
    });
    nextAnimator.setDuration(1500);

    // Both animators start together with the same 1.5 s duration, so one image fades in while the
    // other fades out.
    previousAnimator.start();
    nextAnimator.start();

    // The next switch comes 4.5 s later, which is the 1.5 s fade plus a 3 s hold. If a switch runs
    // while the view is detached, none is posted and the cycle stops, since attaching again only
    // sets the flag.
    if (attached) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          switchToNextImage();
        }
      }, 1500 + 3000);
    }
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
  }

  /**
   * The unsuffixed name is tried first, but its absence does not stop the search. Numbered names
   * then run from 1 until the first missing one, so with _1, _2 and _4 present, _4 is never
   * loaded.
   */
  private void loadImages() {
    imageViews.clear();
    ImageView imageView = createImageView("thanos_load_background");
    if (imageView != null) {
      imageViews.add(imageView);
    }

    for (int i = 1; (imageView = createImageView("thanos_load_background_" + i)) != null; i++) {
      imageViews.add(imageView);
    }
  }

  private ImageView createImageView(String drawableName) {
    ImageView imageView = new ImageView(getContext());
    if (!loadDrawable(drawableName, imageView)) {
      return null;
    }
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    imageView.setLayoutParams(createLayoutParams());
    imageView.setAlpha(0);
    return imageView;
  }

  private boolean loadDrawable(@NonNull String name, @NonNull ImageView imageView) {
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    // getIdentifier returns 0 when the app package has no drawable of that name, which ends the
    // numbered search in loadImages.
    int id = resources.getIdentifier(name, "drawable", packageName);
    if (id <= 0) {
      return false;
    }
    // Glide loads the resource into the view asynchronously with the application context, so
    // returning true only means the id exists.
    Glide.with(getContext().getApplicationContext())
        .load(Integer.valueOf(id))
        .into(imageView);
    return true;
  }

  private ViewGroup.LayoutParams createLayoutParams() {
    return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
  }
}
