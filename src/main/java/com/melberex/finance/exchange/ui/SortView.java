/*
 * Draws a vertical strip of letters and maps a finger's height to a letter index. onDraw splits
 * the view's height equally among the entries of letters. dispatchTouchEvent uses the same split
 * to pick the index, report changes to the listener and show that letter in the optional dialog
 * TextView. Lifting the finger clears the selection and hides the dialog.
 */
package com.melberex.finance.exchange.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melberex.finance.R;

import java.util.List;

public class SortView extends View {

    public List<String> letters;

    private OnTouchingLetterChangedListener listener;

    /**
     * Pixel size used when the layout gives none; the three-argument constructor replaces it with
     * attribute index 0 of the SortView styleable.
     */
    private int textSize = 30;

    private int selectedIndex = -1;

    /**
     * 为SortView设置显示的字母表
     */
    public void setData(List<String> letters) {
        this.letters = letters;
        invalidate();
    }

    private Paint paint = new Paint();

    private TextView dialogView;

    /**
     * 为SortView设置监听对象
     */
    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();
        int width = getWidth();
        // 每个字母在Y轴上所占的高度为 height / letters.size()
        if (letters != null) {
            int singleHeight = height / letters.size();
            for (int i = 0; i < letters.size(); i++) {
                paint.setColor(getResources().getColor(R.color.a1007onclick));
                paint.setAntiAlias(true);
                paint.setTextSize(textSize);

                if (i == selectedIndex) {
                    paint.setFakeBoldText(true);
                }

                float xPos = width / 2 - paint.measureText(letters.get(i)) / 2;
                // Baseline at the bottom of row i: a height of 520 with 26 letters gives rows 20
                // high, so letter 0 sits at 20 and letter 25 at 520.
                float yPos = singleHeight * i + singleHeight;
                canvas.drawText(letters.get(i), xPos, yPos, paint);
                // Reset clears all paint state, which is why color, anti-aliasing and size are set
                // again at the top of every pass.
                paint.reset();
            }

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (letters == null) {
            return super.dispatchTouchEvent(event);
        }

        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        // Same equal split as onDraw: y 250 on a 520-high view with 26 letters gives 250/520*26 =
        // 12.5, cast down to 12; touches above or below the view give indexes outside 0..size-1,
        // which are ignored below.
        final int letter = (int) (y / getHeight() * letters.size());

        switch (action) {
            case MotionEvent.ACTION_UP:
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                selectedIndex = -1;
                invalidate();
                if (dialogView != null) {
                    dialogView.setVisibility(View.GONE);
                }
                break;
            default:
                // Fires only when the index changes, so dragging within one row calls the listener
                // once.
                if (oldSelected != letter) {
                    if (letter >= 0 && letter < letters.size()) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letter);
                        }
                        if (dialogView != null) {
                            dialogView.setText(letters.get(letter));
                            dialogView.setVisibility(View.VISIBLE);
                        }
                        selectedIndex = letter;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is consumed once letters is set, so the strip keeps the whole gesture and
        // receives its ACTION_UP.
        return true;
    }

    public SortView(Context context) {
        this(context, null);
    }

    public SortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.SortView);

        textSize = ta.getDimensionPixelSize(0,
                textSize);

        ta.recycle();
    }

    /**
     * 为SortView设置覆盖显示字母的TextView
     */
    public void setDialog(TextView dialog) {
        dialogView = dialog;
    }

    /**
     * 用户按住SortView选择的字母发生改变时的监听接口类
     */
    public interface OnTouchingLetterChangedListener {

        void onTouchingLetterChanged(int pos);
    }
}
