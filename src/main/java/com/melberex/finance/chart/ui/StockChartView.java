/*
 * Draws a price line chart of KData bars onto a SurfaceView, using a background thread that
 * redraws the surface every 200 ms while it exists. setItems stores the bar list and derives a
 * padded price axis (midPrice ± halfRange) plus a running volume-weighted average list, and
 * updateLast overwrites the newest bar in place and recomputes the same values. drawChart maps
 * each close onto the plot using that axis, and draws the grid, the price and time labels and a
 * highlighted current-price line. Callers must supply data before setting initFlag to true, or
 * frames show only the grid and "0.00" labels. drawChart, setItems and updateLast all lock this
 * view, so a frame is not drawn while the axis is being recomputed.
 */
package com.melberex.finance.chart.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.alert.data.KData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is also the Runnable for its own render thread, which surfaceCreated starts and
 * surfaceDestroyed stops through the running flag.
 */
public class StockChartView extends SurfaceView implements SurfaceHolder.Callback,
        Runnable {

    private float viewWidth;
    private float viewHeight;
    private float bottomY;

    private float plotWidth;
    private float plotHeight;
    private float barWidth;
    private DecimalFormat formatter;
    /**
     * Half the height of the price axis in price units, so the axis spans midPrice - halfRange at
     * the bottom to midPrice + halfRange at the top. It stays 0 until setItems or updateLast runs.
     */
    private float halfRange;
    float minValue;
    float maxValue;
    float lastValue;
    private SurfaceHolder holder;
    /**
     * Volatile because the UI thread writes it in the surface callbacks while the render thread
     * reads it in run.
     */
    private volatile boolean running = true;
    private Canvas canvas;
    private QuoteUtils parser = new QuoteUtils();
    private float bottomMargin;
    private float leftMargin;
    private float rightMargin;
    private float topMargin;
    private Paint gridPaint;
    private Paint dashPaint;
    private Path path;
    private Paint textPaint;
    private Paint linePaint;
    float textHeight;
    float textBaseline;
    float labelX;
    private boolean initFlag = false;
    int labelTextSize;
    int labelPadding;
    private String label = "";
    private Paint boxPaint;
    /**
     * Number of bar slots across the plot width, 38 unless setPeriodCount replaces it. Each close
     * is plotted at the centre of its slot.
     */
    private int pointCount = 38;
    /**
     * maxPrice starts at 0 and minPrice at 1000000, so the first bar scanned replaces both.
     */
    private float maxPrice = 0;
    private float minPrice = 1000000;
    private float midPrice = 0;
    /**
     * Stays null until the first updateLast call, so that first call only records the item and
     * leaves the list unchanged.
     */
    private KData lastItem = null;
    /**
     * Holds the value that the overridden setX and getX store and return, -1 until set.
     */
    public float xValue = -1;

    public List<KData> items = null;
    public List<Float> maValues = null;
    private int step = 1;
    int lineRed = Color.argb(255, 100, 0, 0);
    int barRed = Color.argb(255, 100, 0, 0);
    int fillRed = Color.argb(255, 100, 0, 0);

    int warnColor = Color.argb(255, 100, 100, 0);
    int gridColor = Color.argb(255, 100, 100, 100); // 灰线颜色
    int dashColor = Color.argb(255, 60, 60, 60); // 灰虚线颜色
    int highlightColor = Color.argb(120, 50, 180, 230); // 当前价高亮
    private int boxColor = Color.argb(255, 100, 100, 100); // box颜色
    String upColorHex = "#548416";

    public StockChartView(Context context, String precision) {
        super(context);
        // Precision "0" to "4" selects the matching number of decimals for every price label. A
        // null or any other string leaves formatter unassigned.
        if (precision != null) {
            if ("0".equals(precision)) {
                formatter = Formats.noDecimals;
            } else if ("1".equals(precision)) {
                formatter = Formats.oneDecimal;
            } else if ("2".equals(precision)) {
                formatter = Formats.twoDecimals;
            } else if ("3".equals(precision)) {
                formatter = Formats.threeDecimals;
            } else if ("4".equals(precision)) {
                formatter = Formats.fourDecimals;
            }
        }
        holder = this.getHolder();
        // Registers this view for surfaceCreated and surfaceDestroyed, which start and stop the
        // render thread.
        holder.addCallback(this);

        labelTextSize = ScreenUtil.dpToPx(context, 12);// 文本
        labelPadding = ScreenUtil.dpToPx(context, 2);

        bottomMargin = ScreenUtil.dpToPx(context, 16);
        leftMargin = ScreenUtil.dpToPx(context, 1);
        rightMargin = ScreenUtil.dpToPx(context, 50);
        topMargin = ScreenUtil.dpToPx(context, 6);
        gridPaint = new Paint();
        gridPaint.setStyle(Style.FILL);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(gridColor);

        dashPaint = new Paint();
        dashPaint.setStyle(Style.STROKE);
        dashPaint.setColor(dashColor);
        // Dashes are 6 px on and 8 px off, starting 1 px into the pattern.
        PathEffect effects = new DashPathEffect(new float[] { 6, 8, 6, 8 }, 1);
        dashPaint.setPathEffect(effects);

        path = new Path();

        textPaint = new Paint();
        textPaint.setStyle(Style.FILL);
        textPaint.setPathEffect(null);
        textPaint.setStrokeWidth(1);

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(labelTextSize);
        FontMetrics fm = textPaint.getFontMetrics();
        // With a font top of -14 and bottom of 4, textHeight is 18 and textBaseline is 9 - 4 = 5.
        // Drawing text at y + 5 then spans y - 9 to y + 9, centred on y, and the labels and price
        // box below rely on this.
        textHeight = fm.bottom - fm.top;
        textBaseline = textHeight / 2 - fm.bottom;

        labelX = leftMargin - labelPadding;

        boxPaint = new Paint();
        boxPaint.setStyle(Style.STROKE);
        boxPaint.setColor(boxColor);
        // This later setStyle replaces STROKE, so the current-price box is drawn filled.
        boxPaint.setStyle(Style.FILL);
        // 初始化paint
        linePaint = new Paint();
        linePaint.setStyle(Style.FILL);
        linePaint.setPathEffect(null);
        linePaint.setStrokeWidth(1);
        linePaint.setAntiAlias(true);
    }

    public int getN() {
        return step;
    }

    public void setN(int step) {
        this.step = step;
    }

    public void setInitFlag(boolean initFlag) {
        this.initFlag = initFlag;
    }

    public synchronized void drawChart() {

        try {
            if (holder != null) {
                canvas = holder.lockCanvas();
                canvas.drawColor(Color.WHITE);

                // Geometry is recomputed from the locked canvas on every frame, so size changes
                // need no handling in surfaceChanged.
                viewHeight = canvas.getHeight();
                viewWidth = canvas.getWidth();

                bottomY = viewHeight - bottomMargin;

                plotHeight = bottomY - topMargin;
                plotWidth = viewWidth - rightMargin - leftMargin;
                // For a 400 x 300 canvas at one pixel per dp, bottomY is 284, plotHeight is 278,
                // plotWidth is 349 and barWidth is 349 / 38 ≈ 9.18.
                barWidth = plotWidth / pointCount;

                canvas.drawLine(leftMargin, topMargin + plotHeight, viewWidth
                        - rightMargin, topMargin + plotHeight, gridPaint);
                // 底线
                canvas.drawLine(leftMargin, bottomY, viewWidth - rightMargin,
                        bottomY, gridPaint);

                // 上线
                canvas.drawLine(leftMargin, topMargin, viewWidth - rightMargin,
                        topMargin, gridPaint);
                // 左线
                canvas.drawLine(leftMargin, bottomY, leftMargin, topMargin,
                        gridPaint);

                // 右线
                canvas.drawLine(viewWidth - rightMargin, bottomY, viewWidth
                        - rightMargin, topMargin, gridPaint);

                // Adds dashed horizontal lines at 1/4, 2/4 and 3/4 of the plot height. The pass
                // for 4 is skipped, and the pass for 5 adds no segment.
                for (int midx = 1; midx < 6; midx++) {
                    if (midx == 4) {
                        continue;
                    }
                    if (midx != 5) {
                        path.moveTo(leftMargin, topMargin + plotHeight * midx / 4);
                        path.lineTo(viewWidth - rightMargin, topMargin + plotHeight
                                * midx / 4);
                    }
                    canvas.drawPath(path, dashPaint);
                }

                // Adds five dashed vertical lines, dividing the plot width into sixths.
                for (int midx = 1; midx < 6; midx++) {
                    path.moveTo(leftMargin + plotWidth * midx / 6, topMargin);
                    path.lineTo(leftMargin + plotWidth * midx / 6, viewHeight
                            - bottomMargin);
                    canvas.drawPath(path, dashPaint);
                }

                String p1 = "0.00";
                String p2 = "0.00";
                String p3 = "0.00";
                String p4 = "0.00";
                String p5 = "0.00";
                // Converts price to pixels. For plotHeight 278 and halfRange 11 it gives 278 / 22
                // ≈ 12.6 px per price unit.
                double step1 = plotHeight / (halfRange * 2);

                // Only when initFlag is set are the five axis labels formatted and the close line
                // drawn. Otherwise the labels keep their "0.00" defaults.
                if (initFlag) {
                    textPaint.setColor(Color.RED);
                    textPaint.setTextSize(labelTextSize);
                    textPaint.setTextAlign(Paint.Align.RIGHT);

                    p1 = String.valueOf(formatter.format(midPrice + halfRange));
                    p2 = String.valueOf(formatter.format(midPrice + halfRange
                            / 2));
                    p3 = String.valueOf(formatter.format(midPrice));
                    p4 = String.valueOf(formatter.format(midPrice - halfRange
                            / 2));
                    p5 = String.valueOf(formatter.format(midPrice - halfRange));

                    linePaint.setStyle(Paint.Style.STROKE);
                    // maValues holds at most 160 entries, one per newest bar, so the index check
                    // limits segments to that many bars.
                    int cnt = items.size();
                    for (int i = 0; i < cnt; i++) {
                        if (i < maValues.size()) {

                            if (i > 0 && maValues.size() > 0) {

                                linePaint.setColor(Color.parseColor(upColorHex));
                                linePaint.setStrokeWidth(3);
                                // Joins the previous close to this close at slot centres (i - 0.5)
                                // * barWidth and (i + 0.5) * barWidth from leftMargin. The y value
                                // is the distance above the axis bottom, so a close equal to
                                // midPrice - halfRange lies on the bottom line.
                                canvas.drawLine(
                                        i * barWidth + barWidth / 2
                                                + leftMargin - barWidth,
                                        (float) (plotHeight
                                                + topMargin
                                                - (parser
                                                        .parseFloat(items.get(i - 1).getClose()) - (midPrice - halfRange))
                                                * step1),
                                        i * barWidth + barWidth / 2
                                                + leftMargin,
                                        (float) (plotHeight
                                                + topMargin
                                                - (parser
                                                        .parseFloat(items.get(i).getClose()) - (midPrice - halfRange))
                                                * step1), linePaint);
                            }

                            linePaint.setStrokeWidth(1);
                            linePaint.setColor(Color.RED);

                            if (i > 0) {
                                if (parser.parseFloat(items.get(i - 1).getClose()) > parser
                                        .parseFloat(items.get(i).getClose())) {
                                    linePaint.setColor(Color
                                            .parseColor(upColorHex));
                                }
                            }
                        }
                    }
                }
                // 右侧价格标尺
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setColor(Color.RED);
                // The top label's baseline is 2 * textBaseline below the top line, so the whole
                // label stays inside the plot.
                canvas.drawText(p1, viewWidth - rightMargin, topMargin
                        + this.textBaseline * 2, textPaint);

                canvas.drawText(p2, viewWidth - rightMargin,
                        topMargin + this.textBaseline + plotHeight * 1
                                / 4, textPaint);

                // Labels above the middle are red, the middle label is black, and the two lower
                // labels use upColorHex.
                textPaint.setColor(Color.BLACK);
                canvas.drawText(p3, viewWidth - rightMargin,
                        topMargin + textBaseline + plotHeight * 2 / 4,
                        textPaint);

                textPaint.setColor(Color.parseColor(upColorHex));
                canvas.drawText(p4, viewWidth - rightMargin,
                        topMargin + textBaseline + plotHeight * 3 / 4,
                        textPaint);

                // The bottom label's baseline sits labelPadding above the plot's bottom line
                // rather than centred on it, which keeps it inside the plot.
                canvas.drawText(p5, viewWidth - rightMargin, topMargin
                        - labelPadding + plotHeight, textPaint);

                linePaint.setColor(Color.parseColor(upColorHex));

                try {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    // 底部日期标尺
                    long t = Long.parseLong(items.get(items.size() - 1).getTimeLong());
                    String date5 = String.valueOf(t - 9540);
                    String date6 = String.valueOf(t);
                    String date7 = String.valueOf(t - 4740);
                    canvas.drawText(RequestSigner.formatWithPattern(date5, "HH:mm"),
                            leftMargin, viewHeight, textPaint);

                    // 底部日期标尺
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(RequestSigner.formatWithPattern(date6, "HH:mm"), viewWidth
                            - rightMargin, viewHeight, textPaint);
                    // 底部日期标尺
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(RequestSigner.formatWithPattern(date7, "HH:mm"),
                            (viewWidth - rightMargin - leftMargin) / 2
                                    + leftMargin, viewHeight, textPaint);
                } catch (Exception e) {
                }

                // The width set here is replaced on the next line before anything is drawn.
                linePaint.setStrokeWidth(2);

                linePaint.setStrokeWidth(1);
                linePaint.setColor(highlightColor);
                if (items != null) {
                    // Pixel height of the newest close above the plot bottom, computed with the
                    // same mapping as the close line.
                    float bmy = (float) ((parser.parseFloat(items.get(items.size() - 1)
                            .getClose()) - (midPrice - halfRange)) * step1);

                    // Draws a full-width highlight line at the newest close.
                    canvas.drawLine(leftMargin, plotHeight + topMargin - bmy,
                            viewWidth - rightMargin, plotHeight + topMargin
                                    - bmy, linePaint);

                    // Draws a filled box in the right margin, 3 * textBaseline tall and centred on
                    // the highlight line. The newest close is then written in white inside it,
                    // overlapping whichever axis label is nearby.
                    canvas.drawRect(viewWidth - rightMargin, (float) (plotHeight
                            + topMargin - bmy - textBaseline * 1.5), viewWidth
                            - leftMargin,
                            (float) (plotHeight + topMargin - bmy + textBaseline
                                    * 1.5), boxPaint);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(formatter.format(Double.parseDouble(items.get(items.size() - 1)
                            .getClose()))), viewWidth - rightMargin, plotHeight
                            + topMargin - bmy + textBaseline, textPaint);
                }
            }
        } catch (Exception e) {
            // A failure anywhere in the frame is printed. The finally block still posts the canvas
            // if one was locked.
            e.printStackTrace();
        } finally {
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    long lastTickTime = 0;

    final Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message sent to this handler asks the view to invalidate from the handler's
            // thread.
            StockChartView.this.postInvalidate();
        }

    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.running = true;
        // Each surface creation starts a new render thread running run().
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.running = false;
        try {
            // Sleeping 300 ms gives the render loop, which checks running between 200 ms sleeps,
            // time to see the cleared flag and exit before the surface is torn down.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setPeriodCount(String priod, String count) {
        // Only count is used. A non-numeric count throws NumberFormatException. The new value
        // takes effect at the next drawChart, which recomputes barWidth.
        this.pointCount = Integer.parseInt(count);
    }

    /**
     * 实时更新最后一个点的数据
     *
     * @param item
     */
    synchronized public void updateLast(KData item) {

        // This copy runs only from the second call on, and changes the list's last KData object in
        // place rather than appending. It needs items to be non-empty.
        if (lastItem != null) {
            KData lastItemV = items.get(items.size() - 1);
            // 直接对引用的对象的值修改，以这个对象为引用的所有变量都会被自动修改
            lastItemV.setAverage(item.getAverage());
            lastItemV.setClose(item.getClose());
            lastItemV.setDate(item.getDate());
            lastItemV.setTimeLong(item.getTimeLong());
            lastItemV.setHigh(item.getHigh());
            lastItemV.setLow(item.getLow());
            lastItemV.setOpen(item.getOpen());
            lastItemV.setVolume(item.getVolume());
        }

        maValues = new ArrayList<Float>();
        float total = 0;
        float sum = 0;
        // Walks from the newest bar back through at most 160 bars, skipping negative indexes when
        // the list is shorter.
        for (int i = items.size() - 1; i >= items.size() - 160; i--) {
            if (i >= 0) {
                float last = parser.parseFloat(items.get(i).getClose());
                sum += last * parser.parseFloat(items.get(i).getVolume());
                total += parser.parseFloat(items.get(i).getVolume());
                // Entry k is sum(close * volume) / sum(volume) over the newest k + 1 bars. Closes
                // 10 (volume 2) then 12 (volume 1) give 10 and then 32 / 3 ≈ 10.67. A total volume
                // of zero gives NaN.
                maValues.add(sum / total);
                minValue = parser.parseFloat(items.get(i).getLow());
                maxValue = parser.parseFloat(items.get(i).getHigh());
                lastValue = parser.parseFloat(items.get(i).getVolume());
                // maxPrice and minPrice are reset only in setItems, so the price axis only widens
                // across updateLast calls.
                if (maxPrice < maxValue) {
                    maxPrice = maxValue;
                }
                if (minPrice > minValue) {
                    minPrice = minValue;
                }
            }
        }

        // Pads the range by 10% on each side. For maxPrice 110 and minPrice 90, midPrice = (121 +
        // 81) / 2 = 101 and halfRange = max(9, 11) = 11, so the axis runs from 90 to 112.
        midPrice = (maxPrice * 1.1f + minPrice * 0.9f) / 2;
        halfRange = 0;

        // 最大差值
        halfRange = Math.max(Math.abs(maxPrice - midPrice),
                Math.abs(midPrice - minPrice));
        lastItem = item;

    }

    /**
     * 设置item
     *
     * @param items
     */
    synchronized public void setItems(List<KData> items) {
        // Keeps the caller's list itself, so updateLast's in-place edits and any later changes by
        // the caller show up in drawn frames.
        this.items = items;

        // ma
        this.maValues = new ArrayList<Float>();
        // Uses plotWidth from the most recent drawChart, which sets barWidth again on each frame.
        barWidth = plotWidth / pointCount;

        // Unlike updateLast, setItems resets both bounds, so a new list can shrink the axis.
        maxPrice = 0;
        minPrice = 1000000;

        float total = 0;
        float sum = 0;
        // Uses the same backward scan over at most 160 newest bars as updateLast, rebuilding
        // maValues and the price bounds.
        for (int i = this.items.size() - 1; i >= this.items.size() - 160; i--) {
            if (i >= 0) {
                float v = parser.parseFloat(this.items.get(i).getVolume());
                sum += parser.parseFloat(this.items.get(i).getClose()) * v;
                total += v;
                maValues.add(sum / total);
                minValue = parser.parseFloat(this.items.get(i).getLow());
                maxValue = parser.parseFloat(this.items.get(i).getHigh());
                lastValue = parser.parseFloat(this.items.get(i).getVolume());
                if (maxPrice < maxValue) {
                    maxPrice = maxValue;
                }
                if (minPrice > minValue) {
                    minPrice = minValue;
                }
            }
        }

        midPrice = (maxPrice * 1.1f + minPrice * 0.9f) / 2;
        halfRange = 0;

        // 最大差值
        halfRange = Math.max(Math.abs(maxPrice - midPrice),
                Math.abs(midPrice - minPrice));
    }

    @Override
    public void setX(float x) {
        // Stores the value only. Because getX is overridden too, callers read back this value
        // rather than the view's position.
        this.xValue = x;
    }

    @Override
    public float getX() {
        return xValue;
    }

    @Override
    public void run() {
        // Redraws about five times a second until surfaceDestroyed clears running or the thread is
        // interrupted. An interrupt during the sleep restores the flag so the loop condition ends
        // the loop.
        while (!Thread.currentThread().isInterrupted() && running) {
            try {
                drawChart();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
