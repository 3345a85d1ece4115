/*
 * Draws nine points in a centered square grid and collects them as the finger passes over them.
 * path keeps indexes 0 to 8, fingerX and fingerY hold the live line end, and error chooses the
 * color. Touch handling fills path and reports it as digits 1 to 9 when the finger lifts.
 * drawErrorPath and resetDrawState replace or clear the path from outside, each followed by a
 * redraw.
 */
package com.zalsatec.view.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3 x 3 pattern lock. A finger links points; lifting it reports the pattern. The drawn path
 * stays until reset, drawErrorPath shows a pattern in red.
 */
public class GestureView extends View {
    private static final int NORMAL = Color.rgb(189, 189, 189), ACTIVE = Color.rgb(30, 136, 229), ERROR = Color.rgb(229, 57, 53);
    private final GestureEvents.Callback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> path = new ArrayList<Integer>();
    private float fingerX = -1, fingerY = -1;
    private boolean error;

    public GestureView(Context context, GestureEvents.Callback callback) {
        super(context);
        this.callback = callback;
    }

    /** Puts the view into its container, filling it. */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void drawErrorPath(String gestureCode) {
        path.clear();
        // Characters other than 1 to 9 are skipped, so "1-5-9" draws points 0, 4 and 8; repeated
        // digits are kept.
        for (char c : gestureCode.toCharArray()) if (c >= '1' && c <= '9') path.add(c - '1');
        error = true;
        fingerX = fingerY = -1;
        invalidate();
    }

    public void showError(String password) {
        drawErrorPath(password);
    }

    public void resetDrawState() {
        path.clear();
        error = false;
        fingerX = fingerY = -1;
        invalidate();
    }

    public void reset() {
        resetDrawState();
    }

    private float cell() {
        // The grid is the largest square that fits, and cx and cy add half the leftover space to
        // center it. For example, a 900 by 1200 view gives cell 300, and point 4 sits at (450,
        // 600).
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float cx(int point) {
        return (getWidth() - cell() * 3) / 2 + cell() * (point % 3 + 0.5f);
    }

    private float cy(int point) {
        return (getHeight() - cell() * 3) / 2 + cell() * (point / 3 + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot radius is a sixth of a cell and the line width a third of that: 50 and about
        // 16.7 pixels for cell 300.
        float r = cell() / 6;
        int lineColor = error ? ERROR : ACTIVE;
        paint.setStrokeWidth(r / 3);
        paint.setColor(lineColor);
        for (int i = 1; i < path.size(); i++)
            canvas.drawLine(cx(path.get(i - 1)), cy(path.get(i - 1)), cx(path.get(i)), cy(path.get(i)), paint);
        // The line to the finger is drawn only while touching, because a lift or reset sets
        // fingerX to -1.
        if (!path.isEmpty() && fingerX >= 0)
            canvas.drawLine(cx(path.get(path.size() - 1)), cy(path.get(path.size() - 1)), fingerX, fingerY, paint);
        for (int p = 0; p < 9; p++) {
            paint.setColor(path.contains(p) ? lineColor : NORMAL);
            canvas.drawCircle(cx(p), cy(p), r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // There is no break: the press goes on into the move handling, so the first point
                // under the finger is taken at once.
                resetDrawState();
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < 9; p++) {
                    // A point joins once, when the finger comes within a third of a cell of its
                    // center (100 pixels for cell 300); several points reached in one event join
                    // in index order.
                    if (!path.contains(p) && Math.hypot(x - cx(p), y - cy(p)) < cell() / 3) path.add(p);
                }
                fingerX = x;
                fingerY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                fingerX = fingerY = -1;
                invalidate();
                // A lift that touched no point reports nothing.
                if (!path.isEmpty()) {
                    StringBuilder code = new StringBuilder();
                    // Indexes 0 to 8 become digits 1 to 9, so the top row drawn left to right
                    // gives "123".
                    for (int p : path) code.append(p + 1);
                    callback.onGestureFinished(code.toString());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
