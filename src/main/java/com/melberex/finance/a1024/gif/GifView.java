/*
 * Shows a raw resource in a view: setGifImage decodes it as a Movie, or as a still bitmap when it
 * has no frames over time, and resets the play clock. onMeasure uses the size from setGifSize, and
 * onDraw stretches the current frame or the still to the view's box and keeps redrawing while a
 * Movie plays.
 */
package com.melberex.finance.a1024.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource in a box of a given size (the loading strip of the live news screen). A
 * resource that is not an animated GIF is drawn as a still image.
 */
public class GifView extends View {

    /** COVER scales the image to fill the whole box. */
    public enum GifType {
        COVER
    }

    private GifType type = GifType.COVER;
    private int gifWidth;
    private int gifHeight;
    private Movie movie;
    private Bitmap still;
    private long start;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageType(GifType type) {
        this.type = type;
    }

    public void setGifSize(int width, int height) {
        gifWidth = width;
        gifHeight = height;
        requestLayout();
    }

    public void setGifImage(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            movie = Movie.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        // A zero duration also has to fall back to the still, since onDraw takes the elapsed time
        // modulo the duration.
        if (movie == null || movie.duration() <= 0) {
            movie = null;
            still = BitmapFactory.decodeResource(getResources(), resId);
        }
        // Resetting the start time makes a new image play from its first frame.
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be above zero; resolveSize still lets the parent's spec cap or override
        // them.
        if (gifWidth > 0 && gifHeight > 0) {
            setMeasuredDimension(resolveSize(gifWidth, widthMeasureSpec), resolveSize(gifHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            // With a 1000 ms movie and 2500 ms since start, the frame at 500 ms is drawn, so
            // playback loops.
            movie.setTime((int) ((SystemClock.uptimeMillis() - start) % movie.duration()));
            canvas.save();
            // Each axis is scaled on its own, so the frame fills the box even if its aspect ratio
            // differs.
            canvas.scale((float) w / movie.width(), (float) h / movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Invalidating from onDraw schedules the next frame.
            invalidate();
        } else if (still != null) {
            canvas.drawBitmap(still, null, new Rect(0, 0, w, h), null);
        }
    }
}
