/*
 * A radio button that shows a check icon to the left of its text only while checked and centres
 * its content horizontally. Widths are measured in onLayout: the text alone, and the text plus
 * icon plus drawable padding. onDraw shifts the canvas by half the free space, using whichever
 * width matches the checked state.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import cn.com.jalrilia.chinesemedicine.R;

public class SexRadioButton extends AppCompatRadioButton {
    /**
     * Width in pixels of the current text, measured with the button's own paint.
     */
    private float textWidth;
    private int totalWidth;
    private float bodyWidth;
    private Drawable selectDrawable;

    public SexRadioButton(Context context) {
        super(context);
        init();
    }

    public SexRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SexRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        selectDrawable = getResources().getDrawable(R.drawable.ic_confirm);
        // Bounds must be set here because setCompoundDrawables uses the drawable's existing bounds
        // and does not size it.
        selectDrawable.setBounds(0, 0, selectDrawable.getIntrinsicWidth(), selectDrawable.getIntrinsicHeight());
        setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setCompoundDrawables(selectDrawable, null, null, null);
            } else {
                buttonView.setCompoundDrawables(null, null, null, null);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Paint paint = getPaint();
        // The text is re-measured on every layout, so a text change followed by requestLayout
        // updates the centring.
        textWidth = paint.measureText(getText().toString());
        totalWidth = getWidth();
        if (selectDrawable != null) {
            int drawableWidth = selectDrawable.getIntrinsicWidth();
            int drawablePadding = getCompoundDrawablePadding();
            // For example, with text 40, icon 24 and padding 8, bodyWidth is 72.
            bodyWidth = textWidth + drawableWidth + drawablePadding;
            int dPadding = 0;

            // All padding is zeroed, so the centring offset is measured from the view's own left
            // edge.
            setPadding(dPadding, dPadding, dPadding, dPadding);
        }
    }

    /**
     * Identical text is skipped, which avoids a needless relayout. A change requests layout so
     * onLayout re-measures textWidth.
     */
    public void setText(String text) {
        if (text.equals(getText().toString())) {
            return;
        }
        super.setText(text);
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With width 200, a checked button is shifted by (200 - 72) / 2 = 64 and an unchecked one
        // by (200 - 40) / 2 = 80.
        if (isChecked()) {
            canvas.translate((totalWidth - bodyWidth) / 2, 0);
        } else {
            canvas.translate((totalWidth - textWidth) / 2, 0);
        }
        super.onDraw(canvas);
    }
}
