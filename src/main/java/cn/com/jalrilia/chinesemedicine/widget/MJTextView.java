/*
 * Draws a text view whose background is built in code from styled attributes. The background is a
 * GradientDrawable with a fill, an optional stroke and a uniform or per-corner radius, or an oval.
 * When a pressed fill is set, a pressed/unpressed state list also swaps the text color on touch.
 * One compound drawable can sit on any chosen side. The constructor reads and scales every size
 * first, and only then builds the background. Each measure pass sizes the drawable and each layout
 * pass attaches it, since the view depends on that order. onLayout also measures icon plus text,
 * so onDraw can shift them to the horizontal center.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.libray.utils.AutoUtils;

/**
 * <p>
 * Description：使用说明：可动态设置背景色和边缘设置
 */

public class MJTextView extends AppCompatTextView {


    /**
     * Attached in onLayout at the side given by mPosition, with bounds of mScaleWidth by
     * mScaleHeight set in onMeasure.
     */
    private Drawable mDrawable;
    private int mScaleWidth,mScaleHeight;

    /**
     * Handed to setCompoundDrawablePadding only when nonzero, so 0 keeps the TextView's own
     * padding.
     */
    private int mDrawablPading = 0;

    /**
     * Reads no attributes, so every field keeps its zero default: no background is built,
     * mDrawable is null and isCenter is false.
     */
    public MJTextView(Context context) {
        super(context);
    }

    /**
     * A color of 0 means "not set" here. A 0 fill skips init, a 0 stroke color skips the stroke,
     * and a 0 pressed fill skips the pressed state, so a fully transparent color acts as unset.
     */
    private int solidColor = 0;
    private int strokeColor = 0;

    private int solidTouchColor = 0;
    private int strokeTouchColor = 0;

    private int strokeWidth = 0;
    /**
     * 1 makes both drawables ovals; any other value keeps GradientDrawable's default rectangle.
     */
    private int shapeTpe = 0;

    private int textTouchColor = 0;
    private int textColor = 0;
    /**
     * 1 to 4 put the drawable left, top, right or bottom; any other value leaves the compound
     * drawables alone.
     */
    private int mPosition;

    public MJTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MJTextView, 0, 0);

        solidColor = typedArray.getColor(R.styleable.MJTextView_mj_solidColor, 0);
        strokeColor = typedArray.getColor(R.styleable.MJTextView_mj_strokeColor, 0);

        solidTouchColor = typedArray.getColor(R.styleable.MJTextView_mj_solidTouchColor, 0);
        strokeTouchColor = typedArray.getColor(R.styleable.MJTextView_mj_strokeTouchColor, 0);

        textTouchColor = typedArray.getColor(R.styleable.MJTextView_mj_textTouchColor, 0);
        textColor = getCurrentTextColor();

        // Stroke width, drawable size and padding are read as plain integers, not dimensions, and
        // the drawable size defaults to 20 on each side before scaling.
        strokeWidth = typedArray.getInteger(R.styleable.MJTextView_mj_strokeWidth, 0);
        mDrawable = typedArray.getDrawable(R.styleable.MJTextView_mj_drawable);
        mScaleWidth = typedArray.getInteger(R.styleable.MJTextView_mj_drawableWidth, 20);
        mScaleHeight = typedArray.getInteger(R.styleable.MJTextView_mj_drawableHeight, 20);
        mDrawablPading = typedArray.getInteger(R.styleable.MJTextView_mj_drawablePadding, 0);
        mPosition = typedArray.getInt(R.styleable.MJTextView_mj_position, 0);
        radius = typedArray.getDimension(R.styleable.MJTextView_mj_radius, 0);
        topLeftRadius = typedArray.getDimension(R.styleable.MJTextView_mj_topLeftRadius, 0);
        // Centering is on unless the layout turns it off.
        isCenter = typedArray.getBoolean(R.styleable.MJTextView_mj_isCenter, true);
        topRightRadius = typedArray.getDimension(R.styleable.MJTextView_mj_topRightRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.MJTextView_mj_bottomLeftRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.MJTextView_mj_bottomRightRadius, 0);
        shapeTpe = typedArray.getInt(R.styleable.MJTextView_mj_shapeType, 0);
        typedArray.recycle();

        // Each size goes through AutoUtils.getDisplayTextSize and is cast to int, so fractions are
        // dropped: a result of 2.7 becomes 2, even for the float radii.
        strokeWidth = (int) AutoUtils.getDisplayTextSize(strokeWidth);
        radius = (int) AutoUtils.getDisplayTextSize(radius);

        topLeftRadius = (int) AutoUtils.getDisplayTextSize(topLeftRadius);
        mDrawablPading = (int) AutoUtils.getDisplayTextSize(mDrawablPading);

        topRightRadius = (int) AutoUtils.getDisplayTextSize(topRightRadius);
        bottomLeftRadius = (int) AutoUtils.getDisplayTextSize(bottomLeftRadius);
        bottomRightRadius = (int) AutoUtils.getDisplayTextSize(bottomRightRadius);
        mScaleHeight = (int) AutoUtils.getDisplayTextSize(mScaleHeight);
        mScaleWidth = (int) AutoUtils.getDisplayTextSize(mScaleWidth);
        // init reads the scaled radii and stroke width, so it has to run after the scaling above.
        // Without a fill color, any background from XML is kept.
        if (solidColor != 0) {
            init();
        }

    }

    public MJTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    /**
     * Only stores the drawable. Its bounds and placement are applied on the next measure and
     * layout passes, which this setter does not request.
     */
    public void setDrawable(Drawable drawable) {
        this.mDrawable = drawable;
    }

    /**
     * A nonzero radius wins over all four corner radii.
     */
    float radius = 0;
    float topLeftRadius = 0;
    float topRightRadius = 0;
    float bottomLeftRadius = 0;
    float bottomRightRadius = 0;
    /**
     * Eight values as x/y pairs for top-left, top-right, bottom-right and bottom-left, the order
     * setCornerRadii expects.
     */
    float[] radii;

    /**
     * Builds the normal background. When a pressed fill is set, it also builds a pressed copy with
     * the same shape and corners and wraps both in a state list with matching text colors. Each
     * call replaces the background and, in the pressed case, the text colors.
     */
    public void init() {

        GradientDrawable bgdDefault = new GradientDrawable();
        if (shapeTpe == 1) {
            bgdDefault.setShape(GradientDrawable.OVAL);//椭圆
        }
        // For example, radius 0 with topLeftRadius 8 rounds only the top-left corner, while radius
        // 10 rounds all four corners by 10.
        if (radius == 0) {
            radii = new float[]{
                    topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius
            };
            bgdDefault.setCornerRadii(radii);
        } else {
            bgdDefault.setCornerRadius(radius);

        }
        bgdDefault.setColor(solidColor);
        if (strokeColor != 0) {
            bgdDefault.setStroke(strokeWidth, strokeColor);//设置线
        }
        //点期间的样式  == 纯色背景
        if (solidTouchColor != 0) {
            GradientDrawable bgPressed = new GradientDrawable();
            bgPressed.setColor(solidTouchColor);
            if (shapeTpe == 1) {
                bgPressed.setShape(GradientDrawable.OVAL);//椭圆
            }
            if (radius == 0) {
                radii = new float[]{
                        topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                        bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius
                };
                bgPressed.setCornerRadii(radii);
            } else {
                bgPressed.setCornerRadius(radius);

            }
            // The pressed stroke is always set, with strokeTouchColor even when that is 0 and with
            // the same width as the normal stroke.
            bgPressed.setStroke(strokeWidth, strokeTouchColor);//设置线


            // The pressed entry is added first, so a pressed view matches it and every other state
            // falls to the unpressed entry.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_pressed}, bgPressed);//按下时的背景
            bg.addState(new int[]{-android.R.attr.state_pressed}, bgdDefault);//松开时的背景
            this.setBackgroundDrawable(bg);

            //文字 同时变换

            int[] colors = {textTouchColor, getCurrentTextColor()};
            // The states pair with the colors by index: pressed gets textTouchColor, and the empty
            // state matches everything else with the text color current at this call.
            int[][] states = {new int[]{android.R.attr.state_pressed}, new int[]{}};
            setTextColor(new ColorStateList(states, colors));
        } else {
            this.setBackgroundDrawable(bgdDefault);
        }


    }


    /**
     * setCompoundDrawables does not size drawables itself, so the bounds must be set here before
     * onLayout attaches the drawable. The size is fixed to the scaled values, whatever the
     * drawable's intrinsic size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDrawable != null) {
            if (mDrawablPading != 0) {
                setCompoundDrawablePadding(mDrawablPading);
            }
            mDrawable.setBounds(0, 0, mScaleWidth, mScaleHeight);
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reattaches the drawable on every layout, so a drawable swapped in through setDrawable
        // shows after the next layout.
        super.onLayout(changed, left, top, right, bottom);
        //1-4    left top right bottom
        switch (mPosition) {
            case 1:
                this.setCompoundDrawables(mDrawable, null, null, null);
                break;
            case 2:
                this.setCompoundDrawables(null, mDrawable, null, null);
                break;
            case 3:
                this.setCompoundDrawables(null, null, mDrawable, null);
                break;
            case 4:
                this.setCompoundDrawables(null, null, null, mDrawable);
                break;
        }
        //居中
        if (isCenter) {
            // Only the left slot is checked, so bodyWidth is computed only when the drawable is on
            // the left.
            Drawable[] compoundDrawables = getCompoundDrawables();//left
            // The width is the intrinsic width plus the padding plus the trimmed text width. For
            // example, 40 + 10 + 100 gives bodyWidth 150, and in a 300-wide view onDraw shifts by
            // (300 - 150) / 2 = 75.
            Drawable drawable = compoundDrawables[0];
            if (drawable != null) {
                //只有 left 有值
                bodyWidth = drawable.getIntrinsicWidth()
                        + getCompoundDrawablePadding()
                        + (int) (getPaint().measureText(getText().toString().trim()));

            }
        }

    }


    private boolean isCenter;
    /**
     * 0 means no horizontal shift in onDraw.
     */
    private int bodyWidth;

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore bracket the translation so that it covers only the TextView's own
        // drawing. Only x moves.
        if (bodyWidth > 0) {
            canvas.save();
            int i = (getWidth() - bodyWidth) / 2;
            canvas.translate(i, 0);
        }

        super.onDraw(canvas);
        if (bodyWidth > 0) {
            canvas.restore();
        }
    }


}
