/*
 * Vertical index bar that draws 27 entries, A to Z and #, in equal slices of the view's height and
 * reports the letter under the finger. dispatchTouchEvent maps the touch's y position to a slice,
 * notifies the listener when the slice changes and stores it in selectedIndex. onDraw reads
 * selectedIndex to fake-bold that letter, and lifting the finger clears the selection.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 首字母排序的标示
 */
public class AlphabetBar extends View {

    String[] letters = new String[]{"A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    OnTouchingLetterChangedListener touchListener;
    /**
     * -1 means no letter is selected; a valid index runs from 0 to 26.
     */
    int selectedIndex = -1;

    Paint paint = new Paint();
    boolean touching = false;

    public AlphabetBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlphabetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphabetBar(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean bool = touching;
        int height = getHeight();
        int width = getWidth();

        // Integer division: a 550 pixel bar gives 20 pixels per letter, and the 10 pixel remainder
        // stays empty at the bottom.
        int singleHeight = height / letters.length;
        for(int i = 0; i < letters.length; i++) {
            paint.setColor(Color.parseColor("#2C7DF1"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#2C7DF1"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            paint.setTextSize(35);

            // The baseline sits at the bottom of slot i, so with 20 pixel slots A (i = 0) is drawn
            // at y = 20 and # at y = 540.
            float yPos = singleHeight * i + singleHeight;
            
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Clears color, typeface and fake bold so that the next letter starts from a plain
            // paint and the selected style does not carry over.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final  int action = event.getAction();
        final float y = event.getY();
        final int tempIndex = selectedIndex;
        final OnTouchingLetterChangedListener listener = touchListener;
        // Scales y into a slot index: with height 540, y = 100 gives 100 / 540 * 27 = 5.0, index
        // 5, letter F. The cast truncates toward zero, so y = -10 gives 0, while y at or beyond
        // the height gives 27 or more, which the checks below reject.
        final int  index = (int) (y / getHeight() * letters.length);

        switch (action) {
            // Lifting ends the touch and resets the selection, so touching the same letter again
            // notifies once more.
            case MotionEvent.ACTION_UP:
                touching = false;
                selectedIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Notifies only when the finger enters a different slot, and only if a listener is
                // set; without a listener, selectedIndex is not updated either.
                if (tempIndex != index) {
                    if (listener != null && index >= 0 && index < letters.length) {
                        listener.onLetterChanged(letters[index]);
                        selectedIndex = index;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (tempIndex != index) {
                    if (listener != null && index >= 0 && index < letters.length) {
                        listener.onLetterChanged(letters[index]);
                        selectedIndex = index;
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }

        // Returns true without calling super, so every event is consumed here and onTouchEvent is
        // not reached through this path.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public interface OnTouchingLetterChangedListener {
        void onLetterChanged(String letter);
    }

    /**
     * 设定监听字母排序的监听器
     */
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        touchListener = listener;
    }
}
