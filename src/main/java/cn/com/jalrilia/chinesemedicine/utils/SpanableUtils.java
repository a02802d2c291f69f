/*
 * Builds a SpannableString whose last four characters act as an underlined, clickable link, drawn
 * by the Clickable span.
 */
package cn.com.jalrilia.chinesemedicine.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class SpanableUtils {
    /**
     * 点击获取ClickableSpan
     *
     * @param text     文字
     * @param listener 点击监听器
     */
    public static SpannableString getClickableSpan(String text, View.OnClickListener listener) {
        SpannableString spanableInfoFlip = new SpannableString(text);
        // The span always covers the final four characters; for example "Read more" (length 9)
        // gets a span from 5 to 9, which is "more". Text shorter than four characters gives a
        // negative start, and setSpan throws.
        spanableInfoFlip.setSpan(new Clickable(listener), spanableInfoFlip.length() - 4, spanableInfoFlip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfoFlip;
    }

    static class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the link text dark gray and underlined on a white background, replacing the
            // default link colors.
            ds.setColor(Color.parseColor("#333333"));
            ds.setUnderlineText(true);
            ds.bgColor = Color.WHITE;
        }

        @Override
        public void onClick(View v) {
            // With a null listener, clicks do nothing.
            if (mListener != null)
                mListener.onClick(v);
        }
    }
}
