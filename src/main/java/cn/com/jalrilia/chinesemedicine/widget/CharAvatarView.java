/*
 * Draws either an ordinary image or, in text mode, one character centred on a filled circle. The
 * text field is the mode switch. setText sets it and clears the drawable, while setImageDrawable
 * and setImageResource set it to null. onDraw falls back to the normal ImageView drawing whenever
 * it is null.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can also show a text avatar: the first character of a name on a coloured
 * circle. Setting a drawable (Glide does) leaves text mode; setText clears the drawable.
 */
public class CharAvatarView extends ImageView {
    /**
     * The colour is picked by the hash of the trimmed name, so equal names get the same colour.
     */
    private static final int[] COLORS = {0xFF3F8F6B, 0xFF5C9CE6, 0xFFE8A23D, 0xFFE8543D, 0xFF9B7BD4};
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public CharAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String name) {
        super.setImageDrawable(null);
        if (name == null || name.trim().isEmpty()) {
            text = null;
        } else {
            String trimmed = name.trim();
            // Takes the first code point, not the first char, so a character outside the Basic
            // Multilingual Plane is not cut to half a surrogate pair.
            text = trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
            // Math.abs is applied after the remainder, so a negative hash still gives an index
            // from 0 to 4. For example, a hash of -7 gives -7 % 5 = -2, which becomes index 2.
            circlePaint.setColor(COLORS[Math.abs(trimmed.hashCode() % COLORS.length)]);
        }
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        text = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        text = null;
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // The circle fits the smaller side of the padded area. The text size equals this radius,
        // so the glyph scales with the view.
        float radius = Math.min(w, h) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyph box is centred on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
