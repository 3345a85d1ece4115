/*
 * TextView that positions and paints its text itself, measuring one character at a time rather
 * than using the framework's line breaking, then sets its own height to fit the lines it drew.
 */
package com.zalsatec.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MTextView extends TextView {

   public MTextView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the text character by character, wrapping when a line is full
        String text = this.getText().toString();
        TextPaint paint = this.getPaint();
        ColorStateList stateList = this.getTextColors();
        int[] stateArray = this.getDrawableState();
        // Picks the colour for the current drawable state, falling back to 0 when the list has no
        // match.
        paint.setColor(stateList.getColorForState(stateArray, 0));
        int width = this.getWidth();
        char[] arrChar=text.toCharArray();
        float x1 = 0;
        int y1 = 0;
        for(int i=0;i<arrChar.length;i++)
        {
            if (arrChar[i] == '\n')
            {
                x1 = 0;
                y1++;
                continue;
            }
            float len = paint.measureText(arrChar, i, 1);
            // Wraps before drawing when the remaining width cannot fit this character; e.g. width
            // 100, x1 95 and len 8 moves to a new line at x 0.
            if (width - x1 < len)
            {
                x1 = 0;
                y1++;
            }
            canvas.drawText(arrChar, i, 1, x1, (y1 + 1) * paint.getTextSize(), paint);
            x1=x1+len;
        }

        // Height covers every drawn line plus 10 pixels; with 3 lines and text size 40 it becomes
        // 3 * 40 + 10 = 130.
        this.setHeight((y1 + 1) * (int) paint.getTextSize()+10);
    }

}
