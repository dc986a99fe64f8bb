/*
 * Draws an intraday price line on a TextureView from a background thread that redraws about every
 * 200 ms while a surface exists. Callers set lastClose, pass the bars to setBars, and feed updates
 * through appendBar. Both of those rebuild the running volume-weighted averages, widen the
 * high/low extremes and set priceRange, the distance from lastClose to the farther extreme.
 * drawChart, setBars and appendBar share the object's lock, so a frame never sees a half-updated
 * list.
 */
package com.melberex.finance.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.a1006.listener.OffsetListener;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {
	Thread drawThread;
	private boolean running = true;
	private Canvas canvas;
	private boolean initialized = false;
	private String text = "";
	private float canvasHeight;
	private float canvasWidth;
	private Paint barPaint = null;
	private int points = 38;
	/**
	 * These extremes start at 0 and 1000000 and are only widened, never reset, so a second setBars
	 * keeps the range of the first.
	 */
	private float maxHigh = 0;
	private float minLow = 1000000;
	private float plotHeight;
	private float plotWidth;
	// 顶部
	private float topMargin;
	// 底部
	private float plotBottom;
	
	private float currentLow;
	private float currentHigh;
	// Y轴取单位
	private float priceRange;
	/**
	 * Reference price placed at the vertical middle of the plot. Set it before setBars or
	 * appendBar, since priceRange is measured from it.
	 */
	private float lastClose = 0;
	/**
	 * Null until setBars or appendBar runs; once set, appendBar overwrites the last list element
	 * instead of adding one.
	 */
	private KData lastBar = null;
	private float currentVolume;
	private float maxVolume = 0;
	private float barWidth;
	public float xPosition = -1;
	public List<KData> bars = null;
	public List<Float> averagePrices = null;
	private Paint framePaint, dashPaint, textPaint;
	private Paint fillPaint;
	private int mode = 1;
	private Path gridPath;
	private float volumeHeight;

	public int getN() {
		return mode;
	}

	public void setN(int n) {
		mode = n;
	}

	/**
	 * drawChart draws only the grid until this is true. Set it after setBars, because the price
	 * line reads bars and averagePrices.
	 */
	public void setInitFlag(boolean flag) {
		this.initialized = flag;
	}

    private SurfaceTexture surface;
    int dividerColor = Color.argb(255, 100, 100, 100);
	int dashColor = Color.argb(255, 60, 60, 60);
	private int fillColor = Color.argb(255, 100, 100, 100);
	private int fallColor = Color.rgb(37, 155, 36);

	private float bottomMargin;
	private float leftMargin;
	private float rightMargin;
	private int backgroundColor;
	int textSize;
	int textPadding;

	private OffsetListener offsetListener;
	private int lineColor;

	public ChartView(Context context, OffsetListener offsetListener) {
		super(context);
		setSurfaceTextureListener(this);
		this.offsetListener = offsetListener;
        if (ThemeUtil.isNightMode(context)) {
			backgroundColor = getResources().getColor(com.melberex.finance.R.color.activity_bg_night);
			lineColor = getResources().getColor(com.melberex.finance.R.color.tline_line1_night);
			dividerColor = getResources().getColor(com.melberex.finance.R.color.divider_bg_night);
		} else {
			backgroundColor = getResources().getColor(com.melberex.finance.R.color.activity_bg);
			lineColor = getResources().getColor(com.melberex.finance.R.color.tline_line1_day);
			dividerColor = Color.argb(255, 100, 100, 100);
		}
		textSize = ScreenUtil.dpToPx(context, 12.0f);
		textPadding = ScreenUtil.dpToPx(context, 2.0f);
		bottomMargin = ScreenUtil.dpToPx(context, 1.0f);
		leftMargin = ScreenUtil.dpToPx(context, 0.0f);
		rightMargin = ScreenUtil.dpToPx(context, 1.0f);
		topMargin = ScreenUtil.dpToPx(context, 0.0f);

		framePaint = new Paint();
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setStrokeWidth(1);
		framePaint.setColor(dividerColor);
		dashPaint = new Paint();
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setColor(dashColor);
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 6, 8, 6, 8 }, 1));
		gridPath = new Path();

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setPathEffect(null);
		textPaint.setStrokeWidth(1);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		// textHeight spans the font's full extent, and textBaseline is the shift from a line's
		// centre to its baseline.
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		textHeight = fm.bottom - fm.top;
		textBaseline = textHeight / 2 - fm.bottom;
		textOffsetX = leftMargin - textPadding;

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(Color.RED);
		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);
		barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setPathEffect(null);
		barPaint.setStrokeWidth(1);
		barPaint.setAntiAlias(true);
	}

	/**
	 * Sizes are read from the locked canvas on every call, so a resized surface is picked up on
	 * the next frame.
	 */
	public synchronized void drawChart() {
		try {
			if (surface != null) {
				canvas = lockCanvas();
				canvas.drawColor(backgroundColor);
				canvasHeight = canvas.getHeight();
				canvasWidth = canvas.getWidth();
				plotBottom = canvasHeight - bottomMargin;
				plotHeight = plotBottom - topMargin;
				plotWidth = canvasWidth - rightMargin - leftMargin;
				barWidth = plotWidth / points;

				// Draw the frame
				canvas.drawLine(leftMargin, topMargin + plotHeight, canvasWidth - rightMargin, topMargin + plotHeight, framePaint);
				canvas.drawLine(leftMargin, plotBottom, canvasWidth - rightMargin, plotBottom, framePaint);
				canvas.drawLine(leftMargin, topMargin, canvasWidth - rightMargin, topMargin, framePaint);
				canvas.drawLine(leftMargin, plotBottom, leftMargin, topMargin, framePaint);
				canvas.drawLine(canvasWidth - rightMargin, plotBottom, canvasWidth - rightMargin, topMargin, framePaint);

				// i values 1 to 3 give dashed lines at quarter heights; 4 is skipped, since it
				// would lie on the bottom frame; 5 is placed volumeHeight/2 below the plot.
				for (int i = 1; i < 6; i++) {
					if (i == 4) {
						continue;
					}
					if (i == 5) {
						gridPath.moveTo(leftMargin, topMargin + plotHeight + volumeHeight / 2);
						gridPath.lineTo(canvasWidth - rightMargin, topMargin + plotHeight + volumeHeight / 2);
					} else {
						gridPath.moveTo(leftMargin, topMargin + plotHeight * i / 4.0f);
						gridPath.lineTo(canvasWidth - rightMargin, topMargin + plotHeight * i / 4.0f);
					}
					canvas.drawPath(gridPath, dashPaint);
				}

				for (int i = 1; i < 4; i++) {
					gridPath.moveTo(leftMargin + plotWidth * i / 4.0f, topMargin);
					gridPath.lineTo(leftMargin + plotWidth * i / 4.0f, canvasHeight - bottomMargin);
					canvas.drawPath(gridPath, dashPaint);
				}
				// Pixels per price unit, with the plot spanning lastClose ± priceRange; for
				// example, plotHeight 400 and priceRange 2 give 100 px per unit. With priceRange 0
				// the quotient is infinite.
				double unit = plotHeight / (priceRange * 2.0f);
				if (initialized) {
					// Draw the price line
					textPaint.setColor(Color.RED);
					textPaint.setTextSize(textSize);
					textPaint.setTextAlign(Paint.Align.RIGHT);
					barPaint.setStyle(Paint.Style.STROKE);
					int count = bars.size();

					for (int i = 0; i < count && i < averagePrices.size(); i++) {
						if (i > 0 && this.averagePrices.size() > 0) {
							float pastX = barWidth * i + barWidth / 2 + leftMargin - barWidth;
							// Example: lastClose 10, priceRange 2, unit 100, plotHeight 400,
							// topMargin 0 and a close of 11 give 400 - (11 - 8) * 100 = 100, a
							// quarter of the way down.
							float pastY = (float) (plotHeight + topMargin - (parseValue(bars.get(i - 1).getClose()) - (lastClose - priceRange)) * unit);
							float currentX = barWidth * i + barWidth / 2 + leftMargin;
							float currentY = (float) (plotHeight + topMargin - (parseValue(bars.get(i).getClose()) - (lastClose - priceRange)) * unit);
							barPaint.setColor(lineColor);
							barPaint.setStrokeWidth(2);
							canvas.drawLine(pastX, pastY, currentX, currentY, barPaint);
						}

						barPaint.setStrokeWidth(1);
						barPaint.setColor(Color.RED);
						if (i > 0 && parseValue(bars.get(i - 1).getClose()) > parseValue(bars.get(i).getClose())) {
							barPaint.setColor(fallColor);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				try {
					unlockCanvasAndPost(canvas);
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Returns 0 for null, empty or non-numeric text, so such a value counts as 0; a missing low
	 * therefore drags minLow to 0.
	 */
	public float parseValue(String arg) {
		float res = 0f;
		try {
			res = Float.valueOf(arg);
		} catch (Exception e) {
		}
		return res;
	}

	// Thread control
	public synchronized void startDrawing() {
		// A new Thread is made on each call but started only while a surface exists; running is
		// reset so a stopped view can restart.
		drawThread = new Thread(this);
		if (surface != null) {
			running = true;
			drawThread.start();
		}
	}

	/**
	 * Clears running and reads the thread under the lock, then interrupts and joins outside it so
	 * the draw thread can finish a drawChart that holds the lock. A call made from the draw thread
	 * itself returns at once.
	 */
	public void stopDrawing() {
		Thread t;
		synchronized (this) {
			running = false;
			t = drawThread;
		}
		if (t == null || t == Thread.currentThread()) {
			return;
		}
		t.interrupt();
		try {
			// Waits outside the lock until the draw loop has left, so no frame touches the surface
			// afterwards.
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	public void setLastClose(float close) {
		lastClose = close;
	}

	public void setPoints(String value) {
		points = Integer.parseInt(value);
	}

	// 添加交易数据K
	public synchronized void appendBar(KData bar) {
		if (lastBar != null) {

			KData lastItem = bars.get(bars.size() - 1);
			lastItem.prepare();
			bar.prepare();
			bars.get(bars.size() - 1).setAverage(bar.getAverage());
			bars.get(bars.size() - 1).setClose(bar.getClose());
			bars.get(bars.size() - 1).setDate(bar.getDate());
			bars.get(bars.size() - 1).setHigh(bar.getHigh());
			bars.get(bars.size() - 1).setLow(bar.getLow());
			bars.get(bars.size() - 1).setOpen(bar.getOpen());
			bars.get(bars.size() - 1).setVolume(bar.getVolume());
		}
		averagePrices = new ArrayList<Float>();
		float weightedSum = 0;
		float volumeSum = 0;
		for (int i = 0; i < bars.size(); i++) {
			// Running volume-weighted average: closes 10 and 12 with volumes 100 and 300 give
			// 1000/100 = 10, then 4600/400 = 11.5. While the volume total is 0, the entry is NaN.
			weightedSum += parseValue(bars.get(i).getVolume()) * parseValue(bars.get(i).getClose());
			volumeSum += parseValue(bars.get(i).getVolume());
			averagePrices.add(weightedSum / volumeSum);
			currentLow = parseValue(bars.get(i).getLow());
			currentHigh = parseValue(bars.get(i).getHigh());
			currentVolume = parseValue(bars.get(i).getVolume());
			if (maxHigh < currentHigh)
				maxHigh = currentHigh;
			if (minLow > currentLow)
				minLow = currentLow;
			if (maxVolume < currentVolume)
				maxVolume = currentVolume;
		}
		priceRange = 0;
		// Example: lastClose 10, maxHigh 11.5 and minLow 9 give max(1.5, 1) = 1.5, so the plot
		// runs from 8.5 to 11.5.
		priceRange = Math.max(Math.abs(maxHigh - lastClose), Math.abs(lastClose - minLow));
		offsetListener.onOffsetChanged(lastClose, priceRange);
		lastBar = bar;

	}

	/**
	 * Keeps the given list itself, so appendBar changes the caller's list. barWidth is recomputed
	 * from plotWidth on every frame. An empty list fails at the last line.
	 */
	public synchronized void setBars(List<KData> bars) {
		this.bars = bars;
		averagePrices = new ArrayList<Float>();
		float weightedSum = 0;
		float volumeSum = 0;
		barWidth = plotWidth / points;
		for (int i = 0; i < bars.size(); i++) {
			volumeSum += parseValue(bars.get(i).getVolume());
			weightedSum += parseValue(bars.get(i).getClose()) * parseValue(bars.get(i).getVolume());

			averagePrices.add(weightedSum / volumeSum);
			currentLow = parseValue(bars.get(i).getLow());
			currentHigh = parseValue(bars.get(i).getHigh());
			currentVolume = parseValue(bars.get(i).getVolume());
			if (maxHigh < currentHigh)
				maxHigh = currentHigh;
			if (minLow > currentLow)
				minLow = currentLow;
			if (maxVolume < currentVolume)
				maxVolume = currentVolume;
		}
		priceRange = Math.max(Math.abs(maxHigh - lastClose), Math.abs(lastClose - minLow));
		lastBar = bars.get(bars.size() - 1);
	}

	@Override
	public void setX(float x) {
		xPosition = x;
	}

	@Override
	public float getX() {
		return xPosition;
	}

	float textHeight;
	float textBaseline;
	float textOffsetX;

	/**
	 * Redraws and then sleeps 200 ms until running is cleared; an interrupt during the sleep
	 * leaves through the catch.
	 */
	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted() && running) {
				drawChart();
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
			// currentThread is static, so this re-flags the draw thread itself before drawThread
			// is cleared.
			drawThread.currentThread().interrupt();
			drawThread = null;
		}

	}

	/**
	 * Consumes no touches, so events go on to the parent views.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Only the first surface is kept, and only then is the thread started.
		if (this.surface == null) {
			this.surface = surface;
			startDrawing();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The thread is stopped and joined before the surface is cleared; returning true lets the
		// system release the SurfaceTexture.
		stopDrawing();
		this.surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

}
