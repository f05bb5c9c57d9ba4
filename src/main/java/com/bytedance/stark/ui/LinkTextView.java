/*
 * Renders an HTML string as text whose links keep their range but get a fixed style and send taps
 * to a callback. showHtml stores the listener, has buildLinkedText swap each URLSpan for a
 * ClickableSpan, then enables link movement. Spans read the listener field at tap time, so the
 * latest showHtml listener gets the clicks.
 */
package com.bytedance.stark.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class LinkTextView extends AppCompatTextView {
    private LinkClickListener listener;

    public LinkTextView(Context context) {
        super(context);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void showHtml(String html, LinkClickListener linkClickListener){
        listener = linkClickListener;
        setText(buildLinkedText(html));
        // Without LinkMovementMethod the ClickableSpans get no taps; a highlight color of 0 is
        // fully transparent, so a pressed link shows no background.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(0);
    }

    private CharSequence buildLinkedText(String html){
        Spanned htmlSpan = Html.fromHtml(html);
        // The parsed text is copied into a SpannableStringBuilder so spans can be removed and set
        // on it.
        SpannableStringBuilder builder = new SpannableStringBuilder(htmlSpan);
        // The array is taken before the loop, so swapping spans inside it does not change which
        // spans are visited.
        URLSpan[] urls = builder.getSpans(0, htmlSpan.length(), URLSpan.class);
        for (URLSpan span :
                urls) {
            replaceUrlSpan(builder, span);
        }
        return builder;
    }

    /**
     * The new span reuses the old start, end and flags, so it covers exactly the same characters.
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan urlSpan){
        int start = builder.getSpanStart(urlSpan);
        int end = builder.getSpanEnd(urlSpan);
        int flags = builder.getSpanFlags(urlSpan);

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#04498D"));
            }

            @Override
            public void onClick(View widget) {
                String url = urlSpan.getURL();
                Log.i("URL-click:", url);
                // With a null listener a tap only logs the URL.
                if(listener != null){
                    listener.onLinkClick(widget, url);
                }
            }
        };
        builder.removeSpan(urlSpan);
        builder.setSpan(span, start, end, flags);
    }

    public interface LinkClickListener{
        void onLinkClick(View widget, String url);
    }
}
