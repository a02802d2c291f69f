/*
 * setText keeps the caller's text in rawText unless splitting is set. onMeasure rebuilds the shown
 * text from rawText through split, before the normal measure runs. Entries on one line are joined
 * by SEPARATOR, and lines are joined by newlines.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Shows entries separated by '\t' and wraps between entries, so that no entry is split across
 * lines. The text is re-wrapped on every measure, for the width the view gets.
 */
public class AutoSplitTextView extends AppCompatTextView {
    /**
     * The gap between entries on one line; its measured width counts toward the line width.
     */
    private static final String SEPARATOR = "    ";
    private CharSequence rawText;
    /**
     * Set while onMeasure writes the split text, so that setText does not replace rawText with the
     * split result.
     */
    private boolean splitting;

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!splitting) {
            rawText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Skipped when the parent gives no width bound or the padding leaves no room; the text
        // then stays as it was last set.
        if (rawText != null && width > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            String split = split(rawText.toString(), width);
            // Setting the same text again would request another layout.
            if (!split.equals(getText().toString())) {
                splitting = true;
                setText(split);
                splitting = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private String split(String text, int width) {
        TextPaint paint = getPaint();
        float gap = paint.measureText(SEPARATOR);
        float lineWidth = 0;
        StringBuilder sb = new StringBuilder();
        // For example, with width 100, entries of 40 and 50 and a gap of 20: 40+20+50=110 exceeds
        // 100, so the second entry starts a new line.
        for (String entry : text.split("\t")) {
            float entryWidth = paint.measureText(entry);
            // The first entry of each line is appended without a width check, so an entry wider
            // than the view still gets a line of its own.
            if (sb.length() > 0) {
                if (lineWidth + gap + entryWidth > width) {
                    sb.append('\n');
                    // The new line starts empty, and the entry's width is added just below.
                    lineWidth = 0;
                } else {
                    sb.append(SEPARATOR);
                    lineWidth += gap;
                }
            }
            sb.append(entry);
            lineWidth += entryWidth;
        }
        return sb.toString();
    }
}
