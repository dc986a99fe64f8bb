package com.melberex.finance.kgame.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.melberex.finance.common.format.Formats;
import com.melberex.finance.m2001.api.KlinePointListener;
import com.melberex.finance.m2001.api.RefreshListener;
import com.melberex.finance.m2001.api.RetryListener;
import com.melberex.finance.m2001.data.KGameData;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The K-line game's chart. setData shows the first bars of a round, then one more bar each second,
 * each told to the KlinePointListener (trading is allowed from that bar on); a second after the
 * last bar the RefreshListener ends the round. markPosition marks the newest bar with a trade
 * (1 long, 2 short, 3 close a short, 4 close a long). Pausing stops the bars and asks the
 * RetryListener whether to quit; resuming goes on. The listeners are the hosting activity.
 */
public class KlineView extends View {

    static final long STEP_MS = 1000;
    private static final int UP = Color.rgb(230, 50, 50);
    private static final int DOWN = Color.rgb(40, 170, 60);
    private static final int GRID = Color.rgb(70, 70, 80);
    private static final int TEXT = Color.rgb(210, 210, 210);

    private final KlinePointListener pointListener;
    private final RefreshListener refreshListener;
    private final RetryListener retryListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private List<KGameData> data;
    /** Bars shown so far; the newest is data.get(shown - 1). */
    private int shown;
    /** Bars on screen at once: the count of the first setData. */
    private int window = 60;
    private boolean initFlag;
    private boolean paused;
    private boolean finished;
    private DecimalFormat format = Formats.twoDecimals;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    public KlineView(Context context) {
        super(context);
        pointListener = context instanceof KlinePointListener ? (KlinePointListener) context : null;
        refreshListener = context instanceof RefreshListener ? (RefreshListener) context : null;
        retryListener = context instanceof RetryListener ? (RetryListener) context : null;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * density);
    }

    /** The next setData starts the round from its first bars. */
    public void setInitFlag(boolean flag) {
        initFlag = flag;
    }

    /** Decimals of the price labels, "0" to "4". */
    public void setDecimal(String decimal) {
        DecimalFormat[] formats = { Formats.noDecimals, Formats.oneDecimal, Formats.twoDecimals,
                Formats.threeDecimals, Formats.fourDecimals };
        try {
            format = formats[Integer.parseInt(decimal)];
        } catch (Exception e) {
            // keeps the current format
        }
    }

    /** Shows the first count bars (on a new round) and plays the rest one by one. */
    public void setData(List<KGameData> bars, int count) {
        removeCallbacks(step);
        if (initFlag || data == null) {
            window = Math.max(count, 1);
            shown = Math.min(count, bars.size());
            finished = false;
            initFlag = false;
        }
        data = bars;
        invalidate();
        if (!paused) {
            postDelayed(step, STEP_MS);
        }
    }

    private void next() {
        if (paused || finished || data == null) {
            return;
        }
        if (shown < data.size()) {
            shown++;
            invalidate();
            if (pointListener != null) {
                pointListener.onKlinePoint(data.get(shown - 1));
            }
            postDelayed(step, STEP_MS);
        } else {
            finished = true;
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    }

    /** Marks the newest bar with the trade and returns it; null before any bar is shown. */
    public KGameData markPosition(int type) {
        if (data == null || shown == 0) {
            return null;
        }
        KGameData bar = data.get(shown - 1);
        bar.setKgameType(type);
        invalidate();
        return bar;
    }

    public void setPause(boolean pause) {
        if (pause == paused) {
            return;
        }
        paused = pause;
        if (pause) {
            removeCallbacks(step);
            if (retryListener != null) {
                retryListener.onRetry();
            }
        } else if (data != null && !finished) {
            postDelayed(step, STEP_MS);
        }
    }

    /** The chart as it is drawn now, for the share picture. */
    public Bitmap captureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (data == null || shown == 0) {
            return;
        }
        int from = Math.max(0, shown - window);
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        for (int i = from; i < shown; i++) {
            max = Math.max(max, value(data.get(i).getHigh()));
            min = Math.min(min, value(data.get(i).getLow()));
        }
        if (max <= min) {
            max = min + 1;
        }
        float top = 24 * density;
        float bottom = getHeight() - 24 * density;
        float right = getWidth() - 64 * density;
        float slot = right / window;

        paint.setStrokeWidth(1);
        for (int i = 0; i <= 4; i++) {
            float y = top + (bottom - top) * i / 4;
            paint.setColor(GRID);
            canvas.drawLine(0, y, right, y, paint);
            paint.setColor(TEXT);
            canvas.drawText(format.format(max - (max - min) * i / 4), right + 4 * density, y + 4 * density, paint);
        }

        for (int i = from; i < shown; i++) {
            KGameData bar = data.get(i);
            float open = value(bar.getOpen());
            float close = value(bar.getClose());
            float x = (i - from) * slot + slot / 2;
            paint.setColor(close >= open ? UP : DOWN);
            canvas.drawLine(x, y(value(bar.getHigh()), max, min, top, bottom), x,
                    y(value(bar.getLow()), max, min, top, bottom), paint);
            float y1 = y(Math.max(open, close), max, min, top, bottom);
            float y2 = y(Math.min(open, close), max, min, top, bottom);
            canvas.drawRect(x - slot * 0.35f, y1, x + slot * 0.35f, Math.max(y2, y1 + 1), paint);

            int type = bar.getKgameType();
            if (type != 0) {
                String mark = type == 1 ? "多" : type == 2 ? "空" : "平";
                paint.setColor(type == 1 ? UP : type == 2 ? DOWN : TEXT);
                canvas.drawText(mark, x - paint.measureText(mark) / 2,
                        y(value(bar.getHigh()), max, min, top, bottom) - 4 * density, paint);
            }
        }

        String last = format.format(value(data.get(shown - 1).getClose()));
        paint.setColor(TEXT);
        canvas.drawText(last, right + 4 * density, bottom + 16 * density, paint);
    }

    private static float y(float v, float max, float min, float top, float bottom) {
        return top + (max - v) / (max - min) * (bottom - top);
    }

    private static float value(String text) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return 0;
        }
    }
}
