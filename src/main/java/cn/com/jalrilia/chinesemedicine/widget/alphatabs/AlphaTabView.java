/*
 * A text tab that derives its unselected colour from the colour it was inflated with. After the
 * normal text drawing it paints a numeric badge. showNumber stores the count and invalidates; a
 * count of zero or less hides the badge. The badge is a pill placed at the top padding, just past
 * the right end of the centred text.
 */
package cn.com.jalrilia.chinesemedicine.widget.alphatabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * One tab of AlphaTabsIndicator: its text colour when selected, half transparent otherwise, and
 * a red unread badge at its top right.
 */
public class AlphaTabView extends AppCompatTextView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeNumber;

    public AlphaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = getCurrentTextColor();
        // The selected state keeps the original colour. The empty state set matches everything
        // else and must come last, because the first matching entry wins. Unselected keeps the RGB
        // and replaces the alpha with 0x80, about half opacity.
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{color, (color & 0x00FFFFFF) | 0x80000000}));
        badgePaint.setColor(Color.parseColor("#FF3B30"));
        badgeTextPaint.setColor(Color.WHITE);
        badgeTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void showNumber(int number) {
        badgeNumber = number;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeNumber <= 0) {
            return;
        }
        // Counts above 99 are shown as 99+.
        String text = badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
        badgeTextPaint.setTextSize(getTextSize() * 0.7f);
        float radius = badgeTextPaint.getTextSize() * 0.8f;
        // The half width is never below the radius, so short text gives a circle and longer text
        // widens the pill. For example, a radius of 10 and a text width of 30 give max(10, 15 + 5)
        // = 20.
        float halfWidth = Math.max(radius, badgeTextPaint.measureText(text) / 2 + radius / 2);
        // cx is half the badge's half width past the end of the text. So the badge's left edge
        // sits that same amount left of the text end, overlapping it slightly.
        float cx = getWidth() / 2f + getPaint().measureText(getText().toString()) / 2 + halfWidth / 2;
        float cy = getPaddingTop() + radius;
        canvas.drawRoundRect(cx - halfWidth, cy - radius, cx + halfWidth, cy + radius, radius, radius, badgePaint);
        Paint.FontMetrics fm = badgeTextPaint.getFontMetrics();
        // Vertical centring uses the same ascent-plus-descent shift as the circle text elsewhere.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, badgeTextPaint);
    }
}
