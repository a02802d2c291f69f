/*
 * Builds a horizontal settings row in code. It holds a title, a single-line value that fills the
 * remaining width right-aligned, and a right arrow image. Title and value start from layout
 * attributes. The setters update both the stored strings and the text views, and getValue reads
 * the value back from its view.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;

/**
 * <p>
 * Description：
 *  标题  内容  一个小箭头
 */

public class MenuLayout extends LinearLayout {

    private Context mContext;
    private String title;
    private String value;
    private TextView mTilteTv;
    private TextView mValueTv;

    public MenuLayout(Context context) {
        this(context, null);
    }

    public MenuLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // With null attrs, as from the one-argument constructor, both strings come back null and
        // the text views start empty.
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.MenuLayout);
        title = ta.getString(R.styleable.MenuLayout_menu_title);
        value = ta.getString(R.styleable.MenuLayout_menu_value);
        ta.recycle();
        // initView copies title and value into the new views, so the attributes must be read
        // first.
        initView();

    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding, text sizes and margins are raw pixel values.
        setPadding(30,30,40,30);
        mTilteTv = new TextView(mContext);
        mValueTv = new TextView(mContext);
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.arrow_right);
        addView(mTilteTv);
        addView(mValueTv);
        addView(imageView);
        mValueTv.setMaxLines(1);
        // A width of at most ten ems, one line and an END ellipsis make long values end in an
        // ellipsis instead of wrapping.
        mValueTv.setMaxEms(10);
        mValueTv.setEllipsize(TextUtils.TruncateAt.END);
        mTilteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        mValueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        mValueTv.setGravity(Gravity.END);
        // Width 0 with weight 1 gives the value all the space left by the title and arrow, which
        // pushes the arrow to the right edge.
        LayoutParams llValueTv =  new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        llValueTv.rightMargin = 20;
        llValueTv.leftMargin = 10;
        mValueTv.setLayoutParams(llValueTv);
        mTilteTv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTilteTv.setTextColor(Color.parseColor("#333333"));
        mValueTv.setTextColor(Color.parseColor("#333333"));
        mTilteTv.setText(title);
        mValueTv.setText(value);
    }

    /**
     * Sets both views in one call. The views must already exist, which every constructor ensures
     * through initView.
     */
    public void setTitleAndValue(String title, String value) {
        this.value = value;
        this.title = title;
        mTilteTv.setText(title);
        mValueTv.setText(value);
    }

    public void setValueColor(int color) {
        mValueTv.setTextColor(color);
    }

    public void setValue(String value) {
        this.value = value;
        mValueTv.setText(value);
    }

    /**
     * Reads the value from the view, which matches the value field because each setter updates
     * both.
     */
    public String getValue() {
        return mValueTv.getText().toString();
    }
}
