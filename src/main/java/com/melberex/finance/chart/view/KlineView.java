/*
 * Draws a chart from a shared list of bars and a window into it, the first bar start plus
 * visibleCount slots. Each frame onDraw parses every bar into float arrays and works out the
 * moving averages and the indicator over the whole history, so bars at the left edge still use
 * older data. Only the window is then scaled to the pixels. Touch handling, moveCross and
 * updateLastBar all move start or crossIndex, which onDraw reads. Nothing but the frames is drawn
 * until setInitFlag(true) and setData with a non-empty list have both been called; the setters use
 * postInvalidate, so they also work off the UI thread.
 */
package com.melberex.finance.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a1006.listener.QuoteListener;
import com.melberex.finance.alert.data.KData;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The K-line chart: candles with MA5/MA10/MA20 over the visible window, and below them the chosen
 * indicator (MACD, RSI, BOLL, KDJ, CCI or PSY) worked out from the bars. A drag scrolls through
 * the history when movable; a long press shows a crosshair and reports the bar under it to the
 * listener (onLoadEnd shows the bar's values, onPriceUpdate fills them, onLoadStart hides them
 * again on release); a double tap asks for the landscape chart through onLoadFail.
 */
public class KlineView extends View {

	/**
	 * Candles closing at or above their open, and MACD bars at or above zero, use UP; the others
	 * use DOWN.
	 */
	private static final int UP = Color.rgb(220, 30, 30);
	private static final int DOWN = Color.rgb(30, 150, 40);
	/**
	 * Indexed by line number. No indicator draws more than three lines (RSI, BOLL and KDJ three,
	 * PSY and MACD two, CCI one), so the index stays in range.
	 */
	private static final int[] LINE_COLORS = { Color.rgb(230, 150, 20), Color.rgb(40, 110, 220),
			Color.rgb(200, 40, 200) };

	private final QuoteListener listener;
	private final DecimalFormat format;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	private final float density;
	private final int backgroundColor;
	private final int gridColor;
	private final int textColor;

	private List<KData> data;
	/**
	 * Slots across the width. A shorter list leaves empty space on the right, since barWidth is
	 * always width / visibleCount.
	 */
	private int visibleCount = 45;
	/** Index of the first bar shown. */
	private int start;
	private boolean initFlag;
	private boolean movable;
	private boolean showFlag;
	private boolean paused;
	private String index = "MACD";
	/**
	 * Absolute index into data of the bar under the crosshair, or -1 when none. While it is set,
	 * drags move the crosshair instead of scrolling, and updateLastBar leaves start alone.
	 */
	private int crossIndex = -1;
	/**
	 * Reset only when a whole bar of shift was applied, so slow drags add up until they reach one
	 * bar.
	 */
	private float lastTouchX;

	public KlineView(Context context, QuoteListener listener, String decimal) {
		super(context);
		this.listener = listener;
		DecimalFormat[] formats = { Formats.noDecimals, Formats.oneDecimal, Formats.twoDecimals,
				Formats.threeDecimals, Formats.fourDecimals };
		int places = 2;
		try {
			// Clamped to 0..4: "3" picks threeDecimals, "7" gives 4 and "-1" gives 0. Null or
			// non-numeric text throws and keeps two places.
			places = Math.max(0, Math.min(4, Integer.parseInt(decimal)));
		} catch (Exception e) {
			// keeps two places
		}
		format = formats[places];
		density = context.getResources().getDisplayMetrics().density;
		boolean night = ThemeUtil.isNightMode(context);
		backgroundColor = night ? Color.rgb(24, 26, 32) : Color.WHITE;
		gridColor = night ? Color.rgb(70, 70, 80) : Color.rgb(210, 210, 210);
		textColor = night ? Color.rgb(200, 200, 200) : Color.rgb(60, 60, 60);
		paint.setTextSize(10 * density);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (KlineView.this.listener != null) {
					KlineView.this.listener.onLoadFail();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// Only starts the crosshair; once crossIndex is set, ACTION_MOVE keeps moving it
				// until release.
				if (showFlag) {
					moveCross(e.getX());
				}
			}
		});
	}

	public void setInitFlag(boolean flag) {
		initFlag = flag;
		postInvalidate();
	}

	/** One of MACD, RSI, BOLL, KDJ, CCI, PSY. */
	public void setIndex(String name) {
		index = name;
		postInvalidate();
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public void setShowFlag(boolean show) {
		showFlag = show;
	}

	/** Shows the last count bars of the list; the list is kept, so later changes to it show too. */
	public void setData(List<KData> bars, int count) {
		data = bars;
		visibleCount = Math.max(1, count);
		// With 100 bars and count 45, start is 55 and bars 55..99 show; a count of 0 is raised to
		// 1.
		start = Math.max(0, bars.size() - visibleCount);
		postInvalidate();
	}

	/**
	 * Redraws after the last bar was changed in place to the given low and high; a window that
	 * showed the newest bars keeps showing them, one dragged back into older bars stays.
	 */
	public void updateLastBar(float low, float high) {
		// With 100 bars and start 55, 55 + 45 >= 100, so start is recomputed and the tail stays in
		// view. With start 30, 75 < 100, so an older window is left where the user dragged it.
		if (data != null && crossIndex < 0 && start + visibleCount >= data.size()) {
			start = Math.max(0, data.size() - visibleCount);
		}
		// Pausing only skips the redraw; start is still updated, so resume shows the current
		// window.
		if (!paused) {
			postInvalidate();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the detector first for double tap and long press; returning true
		// keeps the later events of the gesture coming to this view.
		gestures.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (crossIndex >= 0) {
				moveCross(event.getX());
			} else if (movable && data != null) {
				float barWidth = (float) getWidth() / visibleCount;
				// With a width of 450 and 45 slots, a bar is 10 px, so a 25 px drag to the left
				// gives 2 (truncated) and moves the window 2 bars newer.
				int shift = (int) ((lastTouchX - event.getX()) / barWidth);
				if (shift != 0) {
					// When the list holds fewer bars than visibleCount, the upper bound is
					// negative and the outer max pins start to 0.
					start = Math.max(0, Math.min(data.size() - visibleCount, start + shift));
					lastTouchX = event.getX();
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release ends the crosshair and tells the listener through onLoadStart to hide the
			// values.
			if (crossIndex >= 0) {
				crossIndex = -1;
				if (listener != null) {
					listener.onLoadStart();
				}
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void moveCross(float x) {
		if (data == null || data.isEmpty()) {
			return;
		}
		int end = Math.min(data.size(), start + visibleCount);
		int i = start + (int) (x / ((float) getWidth() / visibleCount));
		// Clamped to the drawn bars: x = 449 with 10 px slots gives start + 44, but if only 30
		// bars remain it stops at the last one.
		crossIndex = Math.max(start, Math.min(end - 1, i));
		if (listener != null) {
			if (!listener.isLoading()) {
				listener.onLoadEnd();
			}
			KData bar = data.get(crossIndex);
			// Change is measured from the previous bar's close; the first bar of the list has
			// none, so its own open is used.
			String reference = crossIndex > 0 ? data.get(crossIndex - 1).getClose() : bar.getOpen();
			listener.onPriceUpdate(bar, reference);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		float w = getWidth();
		float h = getHeight();
		float mainBottom = h * 0.68f;
		float subTop = h * 0.74f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(gridColor);
		canvas.drawRect(0, 0, w - 1, mainBottom, paint);
		canvas.drawRect(0, subTop, w - 1, h - 1, paint);
		if (!initFlag || data == null || data.isEmpty()) {
			return;
		}
		int n = data.size();
		float[] open = new float[n], high = new float[n], low = new float[n], close = new float[n];
		for (int i = 0; i < n; i++) {
			KData bar = data.get(i);
			open[i] = parse(bar.getOpen());
			high[i] = parse(bar.getHigh());
			low[i] = parse(bar.getLow());
			close[i] = parse(bar.getClose());
		}
		// Re-clamped each frame because the shared list may have shrunk since setData.
		start = Math.max(0, Math.min(start, n - 1));
		int end = Math.min(n, start + visibleCount);
		float[][] ma = { ma(close, 5), ma(close, 10), ma(close, 20) };

		float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
		for (int i = start; i < end; i++) {
			max = Math.max(max, high[i]);
			min = Math.min(min, low[i]);
		}
		// Five percent of the range on each side: highs and lows of 110 and 100 give a scale of
		// 99.5 to 110.5. The 1e-6 keeps max above min when every price is equal, so y never
		// divides by zero.
		float pad = (max - min) * 0.05f + 1e-6f;
		max += pad;
		min -= pad;
		float barWidth = w / visibleCount;

		for (int i = start; i < end; i++) {
			float x = (i - start) * barWidth + barWidth / 2;
			paint.setColor(close[i] >= open[i] ? UP : DOWN);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawLine(x, y(high[i], max, min, 0, mainBottom), x, y(low[i], max, min, 0, mainBottom), paint);
			float top = y(Math.max(open[i], close[i]), max, min, 0, mainBottom);
			float bottom = y(Math.min(open[i], close[i]), max, min, 0, mainBottom);
			// The body is at least 1 px tall, so a bar with open equal to close still shows.
			canvas.drawRect(x - barWidth * 0.35f, top, x + barWidth * 0.35f, Math.max(bottom, top + 1), paint);
		}
		for (int k = 0; k < ma.length; k++) {
			drawLine(canvas, ma[k], start, end, barWidth, max, min, 0, mainBottom, LINE_COLORS[k]);
		}
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(format.format(max), 2 * density, 12 * density, paint);
		canvas.drawText(format.format(min), 2 * density, mainBottom - 3 * density, paint);
		canvas.drawText(data.get(start).getDate() == null ? "" : data.get(start).getDate(), 2 * density, subTop - 3 * density, paint);

		drawIndex(canvas, high, low, close, start, end, barWidth, subTop, h);

		if (crossIndex >= start && crossIndex < end) {
			float x = (crossIndex - start) * barWidth + barWidth / 2;
			paint.setColor(textColor);
			canvas.drawLine(x, 0, x, h, paint);
			float cy = y(close[crossIndex], max, min, 0, mainBottom);
			canvas.drawLine(0, cy, w, cy, paint);
		}
	}

	private void drawIndex(Canvas canvas, float[] high, float[] low, float[] close, int start, int end,
			float barWidth, float top, float bottom) {
		float[][] lines;
		float[] bars = null;
		int n = close.length;
		if ("RSI".equals(index)) {
			lines = new float[][] { rsi(close, 6), rsi(close, 12), rsi(close, 24) };
		} else if ("BOLL".equals(index)) {
			float[] mid = ma(close, 20), up = new float[n], dn = new float[n];
			for (int i = 0; i < n; i++) {
				float sd = 0;
				// Standard deviation of up to 20 closes around the MA20, using the population
				// form; the bands lie 2 deviations above and below it.
				int m = Math.min(20, i + 1);
				for (int j = i - m + 1; j <= i; j++) {
					sd += (close[j] - mid[i]) * (close[j] - mid[i]);
				}
				sd = (float) Math.sqrt(sd / m);
				up[i] = mid[i] + 2 * sd;
				dn[i] = mid[i] - 2 * sd;
			}
			lines = new float[][] { mid, up, dn };
		} else if ("KDJ".equals(index)) {
			float[] k = new float[n], d = new float[n], j = new float[n];
			for (int i = 0; i < n; i++) {
				float hh = -Float.MAX_VALUE, ll = Float.MAX_VALUE;
				for (int m = Math.max(0, i - 8); m <= i; m++) {
					hh = Math.max(hh, high[m]);
					ll = Math.min(ll, low[m]);
				}
				// Raw value from the last 9 bars' range, or 50 when that range is flat. K and D
				// are then smoothed two thirds old, one third new, starting from 50.
				float rsv = hh > ll ? (close[i] - ll) / (hh - ll) * 100 : 50;
				k[i] = (i == 0 ? 50 : k[i - 1]) * 2 / 3 + rsv / 3;
				d[i] = (i == 0 ? 50 : d[i - 1]) * 2 / 3 + k[i] / 3;
				j[i] = 3 * k[i] - 2 * d[i];
			}
			lines = new float[][] { k, d, j };
		} else if ("CCI".equals(index)) {
			float[] tp = new float[n], cci = new float[n];
			for (int i = 0; i < n; i++) {
				tp[i] = (high[i] + low[i] + close[i]) / 3;
			}
			float[] tpMa = ma(tp, 14);
			for (int i = 0; i < n; i++) {
				float md = 0;
				int m = Math.min(14, i + 1);
				for (int q = i - m + 1; q <= i; q++) {
					md += Math.abs(tp[q] - tpMa[i]);
				}
				md /= m;
				cci[i] = md == 0 ? 0 : (tp[i] - tpMa[i]) / (0.015f * md);
			}
			lines = new float[][] { cci };
		} else if ("PSY".equals(index)) {
			float[] psy = new float[n];
			for (int i = 0; i < n; i++) {
				int ups = 0, m = 0;
				// Counts rising closes among up to the last 12 changes. Starting at 1 leaves bar 0
				// with m = 0 and so 50; at i = 5 it checks five changes.
				for (int q = Math.max(1, i - 11); q <= i; q++, m++) {
					if (close[q] > close[q - 1]) {
						ups++;
					}
				}
				psy[i] = m == 0 ? 50 : ups * 100f / m;
			}
			lines = new float[][] { psy, ma(psy, 6) };
		} else {
			// Any other indicator name falls through to MACD, whose histogram is twice DIF minus
			// DEA.
			float[] ema12 = ema(close, 12), ema26 = ema(close, 26), dif = new float[n];
			for (int i = 0; i < n; i++) {
				dif[i] = ema12[i] - ema26[i];
			}
			float[] dea = ema(dif, 9);
			bars = new float[n];
			for (int i = 0; i < n; i++) {
				bars[i] = 2 * (dif[i] - dea[i]);
			}
			lines = new float[][] { dif, dea };
		}
		float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
		for (int i = start; i < end; i++) {
			for (float[] line : lines) {
				max = Math.max(max, line[i]);
				min = Math.min(min, line[i]);
			}
			if (bars != null) {
				max = Math.max(max, bars[i]);
				min = Math.min(min, bars[i]);
			}
		}
		// A flat indicator is widened by 1 on each side so that y can scale it.
		if (max - min < 1e-6f) {
			max += 1;
			min -= 1;
		}
		if (bars != null) {
			float zero = y(0, max, min, top, bottom);
			for (int i = start; i < end; i++) {
				float x = (i - start) * barWidth + barWidth / 2;
				paint.setColor(bars[i] >= 0 ? UP : DOWN);
				canvas.drawLine(x, zero, x, y(bars[i], max, min, top, bottom), paint);
			}
		}
		for (int k = 0; k < lines.length; k++) {
			drawLine(canvas, lines[k], start, end, barWidth, max, min, top, bottom, LINE_COLORS[k]);
		}
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(index, 2 * density, top + 12 * density, paint);
	}

	private void drawLine(Canvas canvas, float[] values, int start, int end, float barWidth, float max,
			float min, float top, float bottom, int color) {
		paint.setColor(color);
		paint.setStrokeWidth(1.5f);
		for (int i = start + 1; i < end; i++) {
			float x0 = (i - 1 - start) * barWidth + barWidth / 2;
			canvas.drawLine(x0, y(values[i - 1], max, min, top, bottom), x0 + barWidth,
					y(values[i], max, min, top, bottom), paint);
		}
		paint.setStrokeWidth(1);
	}

	private static float y(float value, float max, float min, float top, float bottom) {
		// Maps min to bottom and max to top: with min 100, max 110, top 0 and bottom 200, the
		// value 105 lands at 100.
		return bottom - (value - min) / (max - min) * (bottom - top);
	}

	/** Moving average over up to n values (fewer at the start). */
	private static float[] ma(float[] values, int n) {
		float[] out = new float[values.length];
		float sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
			if (i >= n) {
				sum -= values[i - n];
			}
			// Running sum that drops the value n places back; before n values it divides by the
			// count so far, so at i = 2 with n = 5 it averages 3 values.
			out[i] = sum / Math.min(n, i + 1);
		}
		return out;
	}

	private static float[] ema(float[] values, int n) {
		float[] out = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			// Seeded with the first value, then weighted 2/(n+1) toward each new one; with n = 12
			// that is (2v + 11 * previous) / 13.
			out[i] = i == 0 ? values[0] : (2 * values[i] + (n - 1) * out[i - 1]) / (n + 1);
		}
		return out;
	}

	/** RSI with Wilder's smoothing; 50 until the first move. */
	private static float[] rsi(float[] close, int n) {
		float[] out = new float[close.length];
		float gain = 0, move = 0;
		for (int i = 0; i < close.length; i++) {
			float diff = i == 0 ? 0 : close[i] - close[i - 1];
			// Gains and all moves are both smoothed with weight 1/n, so their ratio is the share
			// of movement that was upward.
			gain = (Math.max(diff, 0) + (n - 1) * gain) / n;
			move = (Math.abs(diff) + (n - 1) * move) / n;
			out[i] = move == 0 ? 50 : gain / move * 100;
		}
		return out;
	}

	private static float parse(String s) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			// Null or unparsable fields count as 0, so such a bar is drawn at zero and stretches
			// the scale.
			return 0;
		}
	}
}
