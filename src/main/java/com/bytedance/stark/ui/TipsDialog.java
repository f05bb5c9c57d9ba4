/*
 * Builds a modal dialog with a title, HTML content and confirm/cancel buttons from Builder
 * settings, then sizes it to the screen. Builder collects the texts, listeners and host Activity,
 * and build hands it to the private constructor. The constructor inflates the layout and runs
 * bindContent, bindButtons and adjustLayoutSize in that order, because sizing measures the view
 * after its text and visibility are set. Tapping a link in the content opens WebViewActivity with
 * the link in the key_url extra. Back-key and outside-touch cancelling are turned off, so the
 * buttons are the only way the user closes it.
 */
package com.bytedance.stark.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bytedance.common.utility.f;
import com.bytedance.stark.core.util.Logger;
import com.playgame.havefun.bkl2.R;

public class TipsDialog extends Dialog {

    /**
     * Copied from the Builder in bindButtons and read when a button is tapped.
     */
    private CancelListener cancelListener;
    private ConfirmListener confirmListener;

    /**
     * The builder's Activity is the dialog's context, themed with dialog_theme.
     */
    private TipsDialog(@NonNull Builder builder){
        super(builder.activity, R.style.dialog_theme);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setupDialog(builder);
    }

    private void setupDialog(Builder builder){
        View view = View.inflate(getContext(), R.layout.bpd_tips_dialog, null);
        // setContentView must run before adjustLayoutSize, which edits the layout params the
        // window assigns to the view here.
        setContentView(view);
        bindContent(view, builder);
        bindButtons(view, builder);
        adjustLayoutSize(view, builder);
    }


    private void bindContent(View contentView, Builder builder) {

        // TextUtils.isEmpty is true for both null and "", so either hides the title.
        boolean hasTitle = !TextUtils.isEmpty(builder.title);
        // f.a gets 8 when there is a title and 24 when there is none, and the result becomes the
        // content container's top margin.
        int topMargin = (int) (hasTitle ? f.a(builder.activity, 8.0F) : f.a(builder.activity, 24.0F));

        View scrollView = contentView.findViewById(R.id.bdp_sv_content_container);
        LinearLayout.LayoutParams scrollLayoutParams =
                (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollLayoutParams.topMargin = topMargin;
        TextView title = contentView.findViewById(R.id.bdp_tv_title);
        title.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        title.setText(builder.title);
        LinkTextView content = contentView.findViewById(R.id.bdp_tv_content);
        // The content string is parsed as HTML, and each link tap is sent to openWebView.
        content.showHtml(builder.content, new LinkTextView.LinkClickListener() {
            @Override
            public void onLinkClick(View widget, String url) {
                openWebView(url);
            }
        });
    }

    private void openWebView(String url) {
        // The dialog's context is built on the host Activity, so WebViewActivity starts in that
        // task and loads the key_url extra.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("key_url", url);
        getContext().startActivity(intent);
    }


    private void adjustLayoutSize(View contentView, Builder builder) {
        //3.调整宽高
        Context context = getContext();
        boolean isLandScape = context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        // Portrait sizes scale by screen width over a base screen width; for example, a 1080 px
        // screen over a 720 px base gives 1.5. If getScreenWidth returns 0, the ratio is 0.
        float ratio = (float) ScreenUtils.getScreenWidth(context) /
                context.getResources().getDimension(R.dimen.dialog_base_screen_width);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Width is the base width, multiplied by the ratio only in portrait; with a 600 px base
        // and ratio 1.5 that is 900, while landscape keeps 600.
        int width = (int) (context.getResources().getDimension(R.dimen.dialog_base_width)
                * (isLandScape ? 1 : ratio));
        layoutParams.width = width;
        // Maximum height: in landscape it is 70% of screen height (1080 gives 756), in portrait
        // the base maximum height times the ratio.
        int height = (int) (isLandScape ? ScreenUtils.getScreenHeight(context) * 0.7 :
                context.getResources().getDimension(R.dimen.dialog_base_max_height) * ratio);

        // AT_MOST width with UNSPECIFIED height measures the content's natural height within the
        // chosen width.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        int contentHeight = contentView.getMeasuredHeight();
        // The base minimum height scales the same way as the width: unscaled in landscape, times
        // the ratio in portrait.
        int minHeight = (int) (context.getResources().getDimension(R.dimen.dialog_base_minimum_height)
                * (isLandScape ? 1 : ratio));

        //最小高度
        if (contentHeight < minHeight) {
            // Short content is stretched to the minimum height; without a title, the margin and
            // bottom padding are cleared and the text is centered in the space.
            layoutParams.height = minHeight;
            if (TextUtils.isEmpty(builder.title)) {
                TextView tvContent = contentView.findViewById(R.id.bdp_tv_content);
                //修复高度之后，中心文案居中显示。
                ((LinearLayout.LayoutParams) findViewById(R.id.bdp_sv_content_container).getLayoutParams()).topMargin = 0;
                tvContent.setPadding(tvContent.getPaddingLeft(), tvContent.getPaddingTop(), tvContent.getPaddingRight(), 0);
                ((FrameLayout.LayoutParams) tvContent.getLayoutParams()).gravity = Gravity.CENTER;
            }
        } else if (contentHeight > height) { //超过最大高度，固定
            // Taller content is capped at the maximum height, and the scroll container holds the
            // rest.
            layoutParams.height = height;
        } else { //高度没有达到最大高度固定高度设置为wrap_content
            // Between the two bounds, the dialog wraps its measured content.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void bindButtons(View contentView, Builder builder) {
        cancelListener = builder.cancelListener;
        confirmListener = builder.confirmListener;

        TextView leftView = contentView.findViewById(R.id.bdp_tv_cancel);
        TextView rightView = contentView.findViewById(R.id.bdp_tv_confirm);
        View vLine = contentView.findViewById(R.id.bdp_div_2);

        // confirm
        final String confirm = builder.confirmText;
        // The confirm button always shows, with fixed text color, whatever confirmText is set.
        rightView.setTextColor(Color.parseColor("#F33057"));
        rightView.setText(confirm);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so a listener that shows
                // another dialog does so after this one closes.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick();
                }
            }
        });

        // cancel
        final String cancel = builder.cancelText;
        // An empty cancel text or showCancel false hides both the cancel button and its divider;
        // the text and click handler are still bound.
        if (TextUtils.isEmpty(cancel) || !builder.showCancel) {
            leftView.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        }
        leftView.setTextColor(Color.parseColor("#FF000000"));
        leftView.setText(cancel);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick();
                }
            }
        });


    }

    @Override
    public void show() {
        super.show();
    }

    private static class ScreenUtils {
        private static Display getDisplay(Context context) {
            WindowManager wm;
            // An Activity supplies its own WindowManager, and any other context falls back to the
            // window system service; null means no display is available.
            if (context instanceof Activity) {
                wm = ((Activity) context).getWindowManager();
            } else {
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (wm != null) {
                return wm.getDefaultDisplay();
            }
            return null;
        }

        /**
         * Returns the display height in pixels, or 0 when there is no display or getSize throws.
         */
        public static int getScreenHeight(Context context) {
            Display display = getDisplay(context);

            if (display == null) {
                return 0;
            }
            try {
                Point size = new Point();
                display.getSize(size);
                return size.y;
            } catch (Exception e) {
                Logger.error("BdpDialog", "getScreenHight: " + e.getMessage());
            }

            return 0;
        }

        /**
         * Returns the display width in pixels, with the same 0 fallbacks as getScreenHeight.
         */
        public static int getScreenWidth(Context context) {
            Display display = getDisplay(context);
            if (display == null) {
                return 0;
            }
            try {
                Point size = new Point();
                display.getSize(size);
                return size.x;
            } catch (Exception e) {
                Logger.error("BdpDialog", "getScreenWidth: " + e.getMessage());
            }
            return 0;
        }
    }

    /**
     * Collects settings for one TipsDialog; unset strings stay null, which hides the title and the
     * cancel button.
     */
    public static class Builder {
        private String title;
        private String content;
        private String cancelText;
        private String confirmText;
        private Activity activity;
        /**
         * The cancel button shows by default and only needs a non-empty cancelText.
         */
        private boolean showCancel = true;
        private ConfirmListener confirmListener;
        private CancelListener cancelListener;

        private Builder(Activity activity){
            this.activity = activity;
        }

        /**
         * The Activity is required because it is both the dialog's context and the argument passed
         * to f.a for the margins.
         */
        public static Builder create(@NonNull Activity activity){
            return new Builder(activity);
        }

        public Builder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setContent(String content){
            this.content = content;
            return this;
        }

        public Builder setCancelText(String cancelText){
            this.cancelText = cancelText;
            return this;
        }

        public Builder setConfirmText(String confirmText){
            this.confirmText = confirmText;
            return this;
        }

        public Builder setConfirmListener(ConfirmListener confirmListener){
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setCancelListener(CancelListener cancelListener){
            this.cancelListener = cancelListener;
            return this;
        }

        public TipsDialog build(){
            // Each call builds a new dialog that shares this builder's settings; show() must still
            // be called on the result.
            return new TipsDialog(this);
        }
    }

    public interface ConfirmListener{
        void onClick();
    }

    public interface CancelListener{
        void onClick();
    }

}
