/*
 * Adds a tap-to-clear icon to a text field by toggling the right compound drawable. The icon is
 * captured once in the constructor. onTextChanged and onFocusChanged show it only while the field
 * is focused and not empty. onTouchEvent treats a finger lifted over the icon's strip as a request
 * to clear the text.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * EditText with a clear icon on the right, shown while it has focus and text. The icon is the
 * right compound drawable of the layout, or the framework's clear icon.
 */
public class ClearEditText extends AppCompatEditText {
    private Drawable clearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 2 is the right drawable. It is kept here because setClearVisible puts null in that
        // slot while hidden, and the drawable must be restored later.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
            int size = (int) getTextSize();
            // setCompoundDrawables uses the bounds already set on a drawable, and a freshly loaded
            // one has none, so it is sized to a square as large as the text size.
            clearDrawable.setBounds(0, 0, size, size);
        }
        setClearVisible(false);
    }

    private void setClearVisible(boolean visible) {
        // Guards calls that arrive before clearDrawable has been assigned.
        if (clearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setClearVisible(hasFocus() && text.length() > 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setClearVisible(focused && length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap counts only while the icon is shown. The hit zone is the icon's width measured
        // in from the right padding edge. For example, a width of 600, padding of 20 and an icon
        // of 40 accept x >= 540.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
