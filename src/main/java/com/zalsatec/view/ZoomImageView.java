/*
 * Draws the picture through one Matrix that every gesture edits. fit sets the matrix from the view
 * and picture sizes, and the gesture handlers post scales and translations onto it. keepInside
 * then corrects the position and applies the matrix with setImageMatrix. onTouchEvent feeds the
 * pinch detector first, and feeds the other gestures only while no pinch is in progress.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * A photo view: the picture starts fitted to the view, two fingers zoom it (1x to 4x), one finger
 * moves a zoomed picture, a double tap zooms in or back, and a single tap shows or hides the
 * header and footer given to it.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * This is the scale at which the whole picture fits, recomputed by fit. All zoom stays between
     * fitScale and fitScale * MAX_SCALE.
     */
    private float fitScale = 1f;
    private View header, footer;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float scale = getScale(), factor = d.getScaleFactor();
                // The step is clamped so the total scale stays in range. Example: fitScale 0.5,
                // current 1.8 and pinch 1.5 is cut to 2.0/1.8, about 1.11, ending at exactly 2.0.
                factor = Math.max(fitScale / scale, Math.min(fitScale * MAX_SCALE / scale, factor));
                matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                keepInside();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                matrix.postTranslate(-dx, -dy);
                keepInside();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin absorbs float error. At fit scale a double tap zooms to 2x about
                // the tap point; above fit it returns to fit.
                float target = getScale() > fitScale * 1.01f ? fitScale : fitScale * 2;
                float factor = target / getScale();
                matrix.postScale(factor, factor, e.getX(), e.getY());
                keepInside();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggle(header);
                toggle(footer);
                return true;
            }
        });
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setFooter(View footer) {
        this.footer = footer;
    }

    private static void toggle(View v) {
        if (v != null) v.setVisibility(v.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Fits and centres the picture. */
    private void fit() {
        Drawable d = getDrawable();
        // Skips until the view has a size and the drawable reports one; onSizeChanged calls fit
        // again after layout.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // The smaller ratio keeps the whole picture visible. Example: a 2000x1000 picture in a
        // 1000x1000 view gives 0.5, and centring leaves 250 px above and below.
        fitScale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Centres a picture smaller than the view and keeps a larger one over its whole width/height. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        // A picture narrower than the view is centred. A wider one is shifted back so no gap shows
        // at its left or right edge. The height follows the same rule.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : (r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0));
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : (r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0));
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        // While zoomed past fit, the parent may not intercept the touch, so one-finger moves pan
        // the picture.
        if (getScale() > fitScale * 1.01f) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
