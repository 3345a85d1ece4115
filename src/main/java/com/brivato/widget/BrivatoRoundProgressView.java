/*
 * Draws a ring whose blue arc grows clockwise from the top in proportion to progress over max. The
 * setters are synchronized and use postInvalidate, so they may be called from any thread.
 */
package com.brivato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Ring progress: a grey ring with a blue arc for progress out of max. */
public class BrivatoRoundProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public BrivatoRoundProgressView(Context context) {
        this(context, null);
    }

    public BrivatoRoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public synchronized void setMax(int max) {
        // A max of 0 or less becomes 1, so onDraw never divides by zero.
        this.max = max > 0 ? max : 1;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Clamped to between 0 and the current max, e.g. 150 with max 100 becomes 100.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the shorter side, but at least 4 px. A 120 px view gets 10
        // px.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke so the ring stays inside the view; at 120 px the oval spans 5
        // to 115.
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(0xff1e88e5);
        // Starts at -90 degrees, the top. Progress 25 of 100 sweeps 360 * 25 / 100 = 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
    }
}
