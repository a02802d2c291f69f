// Stand-in for RongCloud's IM SDK (an outside chat service): plain replacement, not the real library.
// An ImageView that zooms its image with two fingers (1x to 4x around the pinch point).
package io.rong.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The real PhotoView also drags a zoomed image and zooms on double tap; this stub only
 * pinch-zooms, so a zoomed image can't be panned.
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector detector;
    private float scale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
                if (target == 1f) {
                    scale = 1f;
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    Matrix fit = new Matrix(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(fit);
                }
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(target / scale, target / scale, d.getFocusX(), d.getFocusY());
                scale = target;
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public float getScale() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        }
        return true;
    }
}
