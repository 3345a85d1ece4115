/*
 * Decodes GIF bytes into a Movie and draws the current frame, scaled to fit and centred, redrawing
 * about every 16 ms while visible. The clock starts at the first draw after new data. A tap
 * toggles the header and footer between VISIBLE and GONE.
 */
package com.zalsatec.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

/**
 * Plays an animated GIF fitted to the view; a tap shows or hides the header and footer given to
 * it. setGifData answers false when the data is no GIF it can play.
 */
public class GifViewLayout extends FrameLayout {
    private Movie movie;
    private long start;
    private View header, footer;

    public GifViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default; without this no frame would ever be painted.
        setWillNotDraw(false);
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setFooter(View footer) {
        this.footer = footer;
    }

    public boolean setGifData(ByteBuffer buffer) {
        if (buffer == null) return false;
        // The duplicate has its own position, so the caller's buffer is left untouched. rewind
        // then reads from index 0 whatever the caller's position was.
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        Movie m = Movie.decodeByteArray(data, 0, data.length);
        // Data that does not decode, or decodes with no size, keeps the previous movie and returns
        // false.
        if (m == null || m.width() <= 0 || m.height() <= 0) return false;
        movie = m;
        // Zero means not started; the first onDraw sets the start time, so a new GIF plays from
        // its first frame.
        start = 0;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) return;
        long now = SystemClock.uptimeMillis();
        if (start == 0) start = now;
        // A duration of 0, as for a still image, is treated as 1000 ms so the modulo never divides
        // by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        // The smaller ratio keeps the whole image in view. A 540×300 GIF in a 1080×1920 view gets
        // min(2, 6.4) = 2, drawn 1080×600, and moved down (1920 − 600) / 2 = 660.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Each frame schedules the next, so the animation stops once the view is no longer VISIBLE
        // and starts again on the next invalidate.
        if (getVisibility() == VISIBLE) postInvalidateDelayed(16);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (View v : new View[]{header, footer})
                if (v != null) v.setVisibility(v.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
        // Returning true for every event keeps ACTION_DOWN claimed, which is what lets the
        // ACTION_UP that toggles the bars arrive here.
        return true;
    }
}
