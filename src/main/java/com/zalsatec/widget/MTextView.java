/*
 * TextView that paints its own text character by character, breaking rows at newlines and wherever
 * the next character would run past the view width. After drawing, it sets its height to fit the
 * rows.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MTextView extends TextView {
    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Draws the text one character at a time, wrapping to a new row whenever the next character no longer fits
    @Override
    protected void onDraw(Canvas canvas) {
        String text = this.getText().toString();
        TextPaint paint = this.getPaint();
        // Uses the text colour for the current drawable state, falling back to 0 when none
        // matches.
        paint.setColor(this.getTextColors().getColorForState(this.getDrawableState(), 0));
        int row = 0;
        int width = this.getWidth();
        float index = 0.0F;
        char[] chars = text.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            // A newline starts a new row and is itself not drawn.
            if(chars[i] == '\n') {
                ++row;
                index = 0.0F;
                continue;
            }
            char[] item = new char[]{chars[i]};
            float c = paint.measureText(item, 0, item.length);
            // Example: width 100, pen at 95 and a character 8 wide leaves 5 < 8, so that character
            // starts a new row at x 0.
            if((float)width - index < c) {
                ++row;
                index = 0.0F;
            }

            // The baseline of row n sits at (n + 1) times the text size, so row 0 is drawn one
            // text size below the top.
            canvas.drawText(item, 0, 1, index, (float)(row + 1) * paint.getTextSize(), paint);
            index += c;
        }

        // The text size is cut to an int before multiplying; 3 rows at 14.5 give 3 * 14 + 10 = 52
        // px. Calling setHeight while drawing asks for a new layout pass.
        this.setHeight((row + 1) * (int)paint.getTextSize() + 10);
    }
}
