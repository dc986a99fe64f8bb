/*
 * Runs a K-line trading game: after an optional start dialog, a background task fetches one random
 * kline series and gives it to a KlineView. Callbacks from the view (onKlinePoint, onRefresh,
 * onRetry) post codes to messageHandler, which runs on the UI thread. The handler updates the live
 * profit, closes the position and ends the game, or asks the player to confirm quitting. The buy
 * and sell buttons open a full long or short position, or close it, but only after a kline point
 * has set canTrade, and each action clears it again. At game end the fund becomes a percentage and
 * a score, which are submitted in the background; the result dialog offers replay, exit, or a
 * screenshot share that is saved, then uploaded, then shown in a share dialog.
 */
package com.melberex.finance.kgame.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.BitmapUtil;
import com.melberex.finance.a0000.util.ImageSaver;
import com.melberex.finance.a0000.util.NetworkUtil;
import com.melberex.finance.a0000.util.ProgressHelper;
import com.melberex.finance.m2001.api.KlinePointListener;
import com.melberex.finance.m2001.api.RefreshListener;
import com.melberex.finance.m2001.api.RetryListener;
import com.melberex.finance.m2001.data.KGameData;
import com.melberex.finance.m2001.data.M2001Data;
import com.melberex.finance.m2001.repo.KlineApiClient;
import com.melberex.finance.model.ShareUrlRes;
import com.melberex.finance.share.task.ShareSubmitter;
import com.melberex.finance.share.ShareHelper;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

/**
 * k线游戏
 */
public class M2001KGameA extends Activity implements KlinePointListener, RefreshListener, RetryListener {
    /**
     * parseData fills stockName, stockCode, market, period and decimalCode from the fetched kline
     * record, and submitScore sends them with the result.
     */
    private String stockName;
    private String stockCode;
    private String market;
    private String period;
    private TextView profitText;
    private TextView positionText;
    private ProgressHelper progressHelper;
    private ProgressDialog progressDialog;
    private String decimalCode;
    private LinearLayout layoutAll;
    /**
     * Text of the result dialog; it is also passed to ShareScreenshotTask and used as the
     * ShareHelper text when sharing.
     */
    private String messageText;
    /**
     * Set in ShareScreenshotTask.onPreExecute; it is both the file the bitmap is saved to and the
     * image handed to ShareHelper.
     */
    private String screenshotPath;
    /**
     * Written by ShareScreenshotTask on its background thread and read in shareResult to decide
     * whether to upload.
     */
    private boolean screenshotSaved;
    /**
     * onResume shows this button and onPause hides it; onCreate assigns it before either can run.
     */
    ImageButton backButton;
    /**
     * Fetched only during the first load and sent with the score; it stays null if that fetch
     * fails.
     */
    String serverTime;

    @Override
    public void onResume() {
        super.onResume();
        // umeng统计
        MobclickAgent.onResume(this);
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * showResult replaces this with a new dialog on every call, so handler cases 291 and 294 call
     * showResult before looking up views inside it.
     */
    EndDialog resultDialog;

    private View decorView;
    private List<KGameData> dataList;
    private LinearLayout klineLayout;
    private KlineView klineView;
    private Button buyButton;
    private Button sellButton;

    // 仓位类型 0：空仓 1：做多 2：做空
    private int positionType;
    // 是否可以接受交易信号
    private boolean canTrade;
    /**
     * The baseline for every profit figure; a currentFund of 0 means no trade has been settled
     * yet, and the profit methods then start from this value.
     */
    private int initialFund = 100000;
    /**
     * Realised fund after the last closed trade; only settleProfit changes it.
     */
    private int currentFund;
    /**
     * Mark-to-market fund for the open trade, recomputed by updateProfit on each price tick;
     * currentFund is not changed there.
     */
    private int finalFund;
    /**
     * A fraction, not a percent: a fund of 110000 gives 0.1, shown as 10%.
     */
    private float profitRate;
    /**
     * Close price of the kline point where the current or last position was opened; while it is
     * still 0, settleProfit and updateProfit return at once.
     */
    private float entryPrice;
    private float latestPrice;
    /**
     * Exchange code from the fetched record, sent with the score.
     */
    private String symbol;
    /**
     * Fixed at "1" and only passed along with the score.
     */
    private String lookupType = "1";

    /**
     * DataLoadTask increments this on the UI thread before its background work, so only the first
     * load sees 1 and fetches server time.
     */
    int loadCount = 0;
    NetworkUtil netUtil = new NetworkUtil();
    /**
     * Four decimals until case 902 picks a format from decimalCode.
     */
    private DecimalFormat decimalFormat = Formats.fourDecimals;

    KlineApiClient dataRepository = new KlineApiClient(M2001KGameA.this);

    /**
     * Set by calcScore inside showResult, from profitPercent.
     */
    int score = 0; // 得分
    /**
     * A percent value (5.0 means 5%), unlike profitRate; it stays 0 unless a trade has been
     * closed.
     */
    float profitPercent = 0.0f; // 收益率

    /**
     * Guards case 291 so the end-of-game sequence, including the score submission, runs at most
     * once.
     */
    boolean gameFinished = false;
    /**
     * 处理各种信号
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 291 ends the game, 292 carries a new kline point, 293 closes the position then ends,
            // 294 asks to confirm quitting, 902 starts playback once data is loaded, and
            // MSG_SHARED opens the share dialog.
            switch (msg.what) {
                // 游戏结束
                case 291:
                    if (!gameFinished) {
                        M2001KGameA.this.gameOver = true;
                        // showResult computes profitPercent and score and creates resultDialog, so
                        // it must run before the dialog lookups below and before submitScore reads
                        // score.
                        M2001KGameA.this.showResult();
                        // 游戏结束，隐藏关闭按钮
                        View closeButton = M2001KGameA.this.findViewById(R.id.backbtn);
                        closeButton.setVisibility(View.INVISIBLE);
                        // 设置收益率
                        profitText.setText(decimalFormat.format(profitPercent) + "%");
                        TextView messageText = (TextView) resultDialog.findViewById(R.id.m2001_tv_msg);
                        // layout1 holds the end-of-game buttons
                        // and layout2 the quit confirmation; the two are always shown one at a
                        // time.
                        resultDialog.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
                        resultDialog.findViewById(R.id.layout2).setVisibility(View.GONE);
                        // 设置提示信息
                        M2001KGameA.this.messageText = "【" + stockCode + "】" + "最近的" + periodLabel + "k线走势图\n" + "本局收益率：" + decimalFormat.format(profitPercent) + "%;  积分：" + score;
                        messageText.setText(M2001KGameA.this.messageText);
                        submitScore();
                        // 标记游戏结束
                        gameFinished = true;
                    }
                    break;

                // 平仓并结束游戏
                case 293:
                    // closePosition does nothing unless canTrade is set, so an open trade may stay
                    // unsettled and the result then uses only earlier closed trades.
                    closePosition();
                    // Posted rather than called directly, so the end sequence runs after this
                    // message finishes.
                    M2001KGameA.this.sendMessage(291);
                    break;

                // 更新最新价格和收益
                case 292:
                    KGameData data = (KGameData) msg.obj;
                    // latestPrice only moves while a position is open; a null point leaves it
                    // unchanged.
                    if (positionType == 1) {
                        if (data != null) {
                            latestPrice = Float.parseFloat(data.getClose());
                        }
                    } else if (positionType == 2) {
                        if (data != null) {
                            latestPrice = Float.parseFloat(data.getClose());
                        }
                    }
                    // Called for every point, but updateProfit returns early until a position has
                    // set entryPrice.
                    updateProfit();
                    break;

                // 显示退出确认
                case 294:
                    // The quit prompt reuses the result dialog: showResult builds it, then the end
                    // buttons are hidden and the confirm buttons shown.
                    M2001KGameA.this.showResult();
                    M2001KGameA.this.findViewById(R.id.backbtn).setVisibility(View.INVISIBLE);
                    resultDialog.findViewById(R.id.layout1).setVisibility(View.GONE);
                    resultDialog.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
                    TextView messageText = (TextView) resultDialog.findViewById(R.id.m2001_tv_msg);
                    // 设置提示信息
                    M2001KGameA.this.messageText = "您如果现在退出游戏，将不会获得积分。";
                    messageText.setText(M2001KGameA.this.messageText);
                    break;

                // 显示分享对话框
                case ShareSubmitter.MSG_SHARED:
                    // ShareSubmitter was given messageHandler and the share text; its reply
                    // carries the target URL and an image URL.
                    ShareUrlRes shareUrl = (ShareUrlRes) msg.obj;
                    ShareHelper shareHelper = new ShareHelper(M2001KGameA.this, 10003, M2001KGameA.this.messageText, false);
                    shareHelper.setTargetUrl(shareUrl.getShareUrl());
                    shareHelper.setSubtitle(shareUrl.getImgUrl());
                    // The local screenshot saved by ShareScreenshotTask is the image that is
                    // shared.
                    shareHelper.setImageUrl(M2001KGameA.this.screenshotPath);
                    shareHelper.showShareDialog();
                    break;

                // 设置小数位数
                case 902:
                    // 设置小数位数
                    if (decimalCode != null) {
                        // 0-小数点后面不显示小数位；1-小数点后只显示1位小数；2-小数点后只显示2位小数；3-小数点后只显示3位小数；4-小数点后只显示4位小数；
                        if ("0".equals(decimalCode)) {
                            decimalFormat = Formats.noDecimals;
                        } else if ("1".equals(decimalCode)) {
                            decimalFormat = Formats.oneDecimal;
                        } else if ("2".equals(decimalCode)) {
                            decimalFormat = Formats.twoDecimals;
                        } else if ("3".equals(decimalCode)) {
                            decimalFormat = Formats.threeDecimals;
                        } else if ("4".equals(decimalCode)) {
                            decimalFormat = Formats.fourDecimals;
                        }
                    }
                    // onDataLoaded only posts 902 when dataList holds more than 60 points, the
                    // same number passed here.
                    klineView.setInitFlag(true);
                    klineView.setDecimal(decimalCode);
                    klineView.setData(dataList, 60);
                    break;
            }
        }
    };

    String periodLabel = null;
    boolean gameOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m2001_kgame_a);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layoutAll = (LinearLayout) findViewById(R.id.layout_all);
        buyButton = (Button) findViewById(R.id.buy);
        sellButton = (Button) findViewById(R.id.sell);
        // 获取decorView
        decorView = this.getWindow().getDecorView();

        klineLayout = (LinearLayout) findViewById(R.id.klinelayout);
        // The chart view is created in code and added to the layout placeholder.
        klineView = new KlineView(M2001KGameA.this);
        klineLayout.addView(klineView);

        backButton = (ImageButton) findViewById(R.id.backbtn);
        // progress dialog
        progressHelper = new ProgressHelper();
        progressDialog = new ProgressDialog(this);
        profitText = (TextView) findViewById(R.id.tv_01);
        positionText = (TextView) findViewById(R.id.tv_02);

        // 加载次数
        loadCount = 0;
        // 开始游戏
        SharedPreferences pref = M2001KGameA.this.getSharedPreferences("tlogin_config", Context.MODE_MULTI_PROCESS);
        // The start dialog's "don't show" button writes this flag, so the dialog is skipped on
        // later launches.
        boolean isDontShow = pref.getBoolean("m2001_startdialog", false);
        if (isDontShow) {
            // parseData ignores these arguments and always fetches a random record.
            loadData(null,null, null);
        } else {
            showStartDialog();
        }
    }


    private void showStartDialog() {
        // The dialog cannot be cancelled, so data loads only after one of its two buttons is
        // pressed.
        final StartDialog startDialog = new StartDialog(this, R.style.M2001EndDialog);
        startDialog.setCancelable(false);
        startDialog.show();
        Button btnNotShow=(Button) startDialog.findViewById(R.id.m2001_btn_notshow);
        btnNotShow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startDialog.dismiss();
                SharedPreferences pref = M2001KGameA.this.getSharedPreferences("tlogin_config", Context.MODE_MULTI_PROCESS);
                // commit writes synchronously before loading starts.
                pref.edit().putBoolean("m2001_startdialog", true).commit();
                loadData(null,null, null);
            }
        });
        ((Button) startDialog.findViewById(R.id.m2001_btn_close)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startDialog.dismiss();
                // Closing without "don't show" leaves the flag unset, so the dialog appears again
                // next time.
                loadData(null,null, null);
            }
        });
    }

    /*
     * 响应点击
     */
    public void onClick(View paramView) {

        // Back pauses a running game, and does nothing once it is over; with no data loaded it
        // finishes at once. Buy and sell open a position when flat and otherwise close it.
        switch (paramView.getId()) {
            // 关闭
            case R.id.backbtn:
                if (dataList != null && dataList.size() > 0) {
                    if (!M2001KGameA.this.gameOver) {
                        // 暂停
                        setPaused(true);
                    }
                } else {
                    this.finish();
                }
                break;

            // 买入按钮
            case R.id.buy:
                // While short, openShort has relabelled the buy button to close, so a press here
                // closes.
                if (positionType == 0) {
                    this.openLong();
                } else {
                    this.closePosition();
                }
                break;
            // 卖出按钮
            case R.id.sell:
                if (positionType == 0) {
                    this.openShort();
                } else {
                    this.closePosition();
                }
                break;
        }

    }

    /**
     * 全仓做多
     */
    private void openLong() {
        // canTrade is set by each kline point and cleared by any trade, so at most one trade
        // action happens per point.
        if (canTrade) {
            // 改变按钮
            buyButton.setVisibility(View.INVISIBLE);
            sellButton.setVisibility(View.VISIBLE);
            sellButton.setText("平仓");
            // 设置仓位类型
            positionType = 1;
            // The returned point's close becomes the entry price; a null point keeps the previous
            // entryPrice.
            KGameData kgameData = klineView.markPosition(1);
            if (kgameData != null) {
                entryPrice = Float.parseFloat(kgameData.getClose());
            }
            positionText.setTextColor(getResources().getColor(R.color.red_500));
            positionText.setText("全仓做多");

            canTrade = false;
        }
    }

    /**
     * 全仓做空
     */
    private void openShort() {
        if (canTrade) {
            // 改变按钮
            buyButton.setVisibility(View.VISIBLE);
            sellButton.setVisibility(View.INVISIBLE);
            buyButton.setText("平仓");
            // 设置仓位类型
            positionType = 2;
            // Shorts use the same entry price as longs; settleProfit and updateProfit flip the
            // sign.
            KGameData kgameData = klineView.markPosition(2);
            if (kgameData != null) {
                entryPrice = Float.parseFloat(kgameData.getClose());
            }
            positionText.setTextColor(getResources().getColor(R.color.green_500));
            positionText.setText("全仓做空");

            canTrade = false;
        }
    }

    /**
     * 平仓
     */
    private void closePosition() {
        // Without a new kline point since the last trade, the press is ignored and the buttons
        // stay as they are.
        if (canTrade) {
            // 改变按钮
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setText(getString(R.string.labe21));
            sellButton.setVisibility(View.VISIBLE);
            sellButton.setText(getString(R.string.labe22));
            positionText.setTextColor(getResources().getColor(R.color.grey_50));
            positionText.setText("没有仓位");

            if (positionType == 1) {
                klineView.markPosition(4);
            } else if (positionType == 2) {
                klineView.markPosition(3);
            }
            // settleProfit uses positionType to choose the sign, so it must run before
            // positionType is reset to 0.
            settleProfit();
            // 设置仓位类型
            positionType = 0;

            canTrade = false;
        }
    }

    /**
     * 结算收益
     */
    private void settleProfit() {
        if (entryPrice == 0) {
            return;
        }
        // 收益率
        float profit = (latestPrice - entryPrice) / entryPrice;
        // 第一笔交易
        if (currentFund == 0) {
            if (positionType == 1) {
                currentFund = (int) (initialFund * (1 + profit));
            } else if (positionType == 2) {
                currentFund = (int) (initialFund * (1 - profit));
            }
            // 第二笔交易及以后的交易
        } else {
            if (positionType == 1) {
                currentFund = (int) (currentFund * (1 + profit));
            } else if (positionType == 2) {
                currentFund = (int) (currentFund * (1 - profit));
            }
        }

        // For example, 110000 gives 0.1, shown as 10% after multiplying by 100.
        profitRate = (float) (currentFund - initialFund) / initialFund;

        // Gains and zero are shown red and losses green.
        if (profitRate > 0 || profitRate == 0) {
            profitText.setTextColor(getResources().getColor(R.color.red_500));
        } else {
            profitText.setTextColor(getResources().getColor(R.color.green_500));
        }

        profitText.setText(decimalFormat.format(profitRate * 100) + "%");
    }

    /**
     * 更新收益
     */
    private void updateProfit() {
        if (entryPrice == 0) {
            return;
        }
        // 最终基金
        finalFund = Integer.parseInt(currentFund + "");

        // 收益率
        float profit = (latestPrice - entryPrice) / entryPrice;
        // 第一笔交易
        if (finalFund == 0) {
            if (positionType == 1) {
                finalFund = (int) (initialFund * (1 + profit));
            } else if (positionType == 2) {
                finalFund = (int) (initialFund * (1 - profit));
            }
            // 第二笔交易及以后的交易
        } else {
            if (positionType == 1) {
                // The unrealised move is applied to currentFund, so finalFund is a preview and
                // never carries over to the next tick.
                finalFund = (int) (currentFund * (1 + profit));
            } else if (positionType == 2) {
                finalFund = (int) (currentFund * (1 - profit));
            }
        }

        profitRate = (float) (finalFund - initialFund) / initialFund;

        if (profitRate > 0 || profitRate == 0) {
            profitText.setTextColor(getResources().getColor(R.color.red_500));
        } else {
            profitText.setTextColor(getResources().getColor(R.color.green_500));
        }

        profitText.setText(decimalFormat.format(profitRate * 100) + "%");
    }

    private void loadData(String action,String stockCode, String market) {
        // Without a network only a toast appears and nothing is loaded, so the game cannot start.
        boolean networkStatus = NetworkUtil.isNetworkAvailable(this);
        if (networkStatus) {
            DataLoadTask dataLoadTask = new DataLoadTask();
            // On API 11 and later the task runs on the thread pool instead of the serial default;
            // older versions run it with plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action,stockCode, market);
            } else {
                dataLoadTask.execute(action,stockCode, market);
            }
        } else {
            Toast.makeText(getApplicationContext(), "网络差，无法加载数据...", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 提交成绩
     */
    private void submitScore() {
        // Without a network the score is not sent, and a toast appears instead.
        boolean networkStatus = NetworkUtil.isNetworkAvailable(M2001KGameA.this);
        if (networkStatus) {
            SubmitScoreTask submitScoreTask = new SubmitScoreTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                submitScoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                submitScoreTask.execute();
            }
        } else {
            Toast.makeText(getApplicationContext(), "网络差，无法加载数据...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the game record; the server's reply string is not used.
     */
    class SubmitScoreTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            return requestScore(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleScoreResult(result);
        }

        /**
         * 提交游戏记录
         */
        protected String requestScore(Void... params) {
            String returnValue = null;
            try {
                // Any exception is swallowed and the result becomes null.
                returnValue = dataRepository.postPlayRecord(serverTime, score, symbol, market, stockName, stockCode, period, lookupType, profitPercent);
            } catch (Exception e) {
            }
            return returnValue;
        }

        protected void handleScoreResult(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Synchronized on the activity. If the fetch throws, the fields keep their earlier values, and
     * a still-null dataList makes onDataLoaded show the no-data toast.
     */
    private synchronized void parseData(String action,String stockCode, String market) {

        try {
            M2001Data m2001Data = dataRepository.fetchSingleRandom();
            dataList = m2001Data.getKlineList();
            stockName = m2001Data.getKline().getCodeName();
            symbol = m2001Data.getKline().getExcode();
            this.stockCode = m2001Data.getKline().getCode();
            this.market = m2001Data.getKline().getExcodeName();
            this.period = m2001Data.getKline().getKlineType();
            this.decimalCode = m2001Data.getKline().getDecimal();

        } catch (Exception e) {
        }
    }

    private void sendMessage(int what) {
        // Posts the code to the UI thread, so the handler runs it later, not inline.
        messageHandler.sendEmptyMessage(what);
    }

    public synchronized void showResult() {
        // 得分和收益率
        if (currentFund != 0) {
            // For example, currentFund 125000 gives 25.0; with no closed trade, profitPercent
            // keeps its earlier value.
            profitPercent = (currentFund - initialFund) * 100.0f / initialFund;
        }

        // A period not listed leaves periodLabel as it was.
        if ("min1".equals(period)) {
            periodLabel = "1分钟";
        } else if ("min5".equals(period)) {
            periodLabel = "5分钟";
        } else if ("min15".equals(period)) {
            periodLabel = "15分钟";
        } else if ("min30".equals(period)) {
            periodLabel = "30分钟";
        } else if ("min60".equals(period)) {
            periodLabel = "1小时";
        } else if ("hr2".equals(period)) {
            periodLabel = "2小时";
        } else if ("hr4".equals(period)) {
            periodLabel = "4小时";
        } else if ("day".equals(period)) {
            periodLabel = "日线";
        } else if ("week".equals(period)) {
            periodLabel = "周线";
        } else if ("month".equals(period)) {
            periodLabel = "月线";
        }

        // For example, 25.0 falls in the over-20 band and scores 3.
        score = calcScore(profitPercent);
        resultDialog = new EndDialog(this, R.style.M2001EndDialog);
        resultDialog.setCancelable(false);
        resultDialog.show();

        // region 3个按钮
        // 再来一局
        ((ImageButton) resultDialog.findViewById(R.id.m2001_btn_playnext)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resultDialog.dismiss();
                startActivity(new Intent(M2001KGameA.this, M2001KGameA.class));
                M2001KGameA.this.finish();
            }
        });
        // 退出游戏
        ((ImageButton) resultDialog.findViewById(R.id.m2001_btn_exit)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                M2001KGameA.this.finish();
            }
        });

        // 分享游戏成绩
        ((ImageButton) resultDialog.findViewById(R.id.m2001_btn_share)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Shares the result text built by the caller of showResult.
                    new ShareScreenshotTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageText);
                } else {
                    new ShareScreenshotTask().execute(messageText);
                }
            }
        });
        // endregion
        // region 退出确认"确定"
        ((Button) resultDialog.findViewById(R.id.m2001_btn_exit_ok)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Quitting from the confirm prompt resets the result before finishing; submitScore
                // is never called on this path.
                M2001KGameA.this.score = 0;
                M2001KGameA.this.profitPercent = 0.0f;
                M2001KGameA.this.finish();
            }
        });
        // endregion
        // region 退出确认"点错了"
        ((Button) resultDialog.findViewById(R.id.m2001_btn_exit_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel closes the prompt, restores the back button and resumes playback.
                resultDialog.dismiss();
                View closeButton = M2001KGameA.this.findViewById(R.id.backbtn);
                closeButton.setVisibility(View.VISIBLE);
                M2001KGameA.this.setPaused(false);
            }
        });

        // endregion
    }

    /**
     * 计算得分
     */
    public int calcScore(float profit) {
        // Bands are 10 percentage points wide with strict comparisons: 25 gives 3, exactly 20
        // gives 2, 0 gives 0, -5 gives -1 and -15 gives -2.
        int r = 0;
        if (profit > 90) {
            r = 10;
        }
        else if (profit > 80) {
            r = 9;
        } else if (profit > 70) {
            r = 8;
        } else if (profit > 60) {
            r = 7;
        } else if (profit > 50) {
            r = 6;
        } else if (profit > 40) {
            r = 5;
        } else if (profit > 30) {
            r = 4;
        } else if (profit > 20) {
            r = 3;
        } else if (profit > 10) {
            r = 2;
        } else if (profit > 0) {
            r = 1;
        } else if (profit == 0) {

        }
        // 负数
        else {
            if (profit > -10) {
                r = -1;
            } else if (profit > -20) {
                r = -2;
            } else if (profit > -30) {
                r = -3;
            } else if (profit > -40) {
                r = -4;
            } else if (profit > -50) {
                r = -5;
            } else if (profit > -60) {
                r = -6;
            } else if (profit > -70) {
                r = -7;
            } else if (profit > -80) {
                r = -8;
            } else if (profit > -90) {
                r = -9;
            } else if (profit > -100) {
                r = -10;
            }
        }
        return r;
    }

    /**
     * 关键点
     */
    @Override
    public void onKlinePoint(KGameData kGameData) {

        // 可以接受交易信号
        canTrade = true;

        Message msg = messageHandler.obtainMessage();
        msg.obj = kGameData;
        msg.what = 292;
        messageHandler.sendMessage(msg);

    }

    /*
     * 刷新/还原
     */
    @Override
    public void onRefresh() {
        // Only with data loaded: posts 293, which closes any position and ends the game.
        if (dataList != null && dataList.size() > 0) {
            sendMessage(293);
        }
    }

    /**
     * 设置k线暂停
     *
     * @param isPaused
     */
    public void setPaused(boolean isPaused) {
        // Called by back-button and back-key handling to pause, and by the quit prompt's cancel to
        // resume.
        this.klineView.setPause(isPaused);
    }

    /**
     * 重试
     */
    @Override
    public void onRetry() {
        // Only with data loaded: posts 294, which shows the quit confirmation.
        if (dataList != null && dataList.size() > 0) {
            sendMessage(294);
        }
    }

    @Override
    public void onBackPressed() {
        // During a game, back only pauses; the activity closes through the dialog buttons, or
        // through back once gameOver is set.
        if (!M2001KGameA.this.gameOver) {
            // 暂停
            setPaused(true);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Shows a progress dialog, fetches server time on the first run and the kline record in the
     * background, then posts 902 if enough data arrived.
     */
    class DataLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            return loadDataInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDataLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadCount++;
            // 显示进度条
            progressHelper.showProgress(progressDialog, "取得数据...");
        }

        protected Void loadDataInBackground(String... params) {
            try {
                // Runs only on the first load; a failed fetch is ignored and serverTime stays
                // null.
                if (loadCount == 1) {
                    M2001KGameA.this.gameOver = false;
                    serverTime = NetworkUtil.getContent("http://quotes.example/unixtime.php");
                }
            } catch (Exception e1) {


            }
            try {
                parseData(params[0],params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onDataLoaded(Void result) {
            super.onPostExecute(result);

            progressHelper.dismissProgress(progressDialog);
            // More than 60 points are needed; otherwise the player is told to re-enter, and play
            // never starts.
            if (dataList != null && dataList.size() > 60) {
                sendMessage(902);
            } else {
                Toast.makeText(M2001KGameA.this, "无数据，请退出后重新进入", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Captures the chart on the UI thread, saves it off the UI thread, then starts the upload that
     * leads to the share dialog.
     */
    class ShareScreenshotTask extends AsyncTask<String, Void, Void> {
        Bitmap bitmap = null;
        ImageSaver imageSaver;
        String shareText;

        @Override
        protected Void doInBackground(String... params) {
            return saveScreenshot(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            shareResult(result);
        }

        @Override
        // 开始截屏
        protected void onPreExecute() {
            super.onPreExecute();
            imageSaver = new ImageSaver();
            // The file name uses the current time in seconds.
            screenshotPath = ImageSaver.getSaveDir(M2001KGameA.this) + "/screen_kgame_" + System.currentTimeMillis() / 1000 + ".jpg";
            Toast.makeText(M2001KGameA.this, "正在截屏，请稍候...", Toast.LENGTH_SHORT).show();
            // The bitmap is taken here on the UI thread, before the save runs in the background.
            bitmap = M2001KGameA.this.klineView.captureBitmap();
        }

        protected Void saveScreenshot(String... params) {
            shareText = params[0];
            try {
                // 如果状态不是mounted，无法读写
                String state = Environment.getExternalStorageState();
                // 保存截图
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    BitmapUtil.saveBitmapToFile(bitmap, screenshotPath);
                    M2001KGameA.this.screenshotSaved = true;
                } else {
                    M2001KGameA.this.screenshotSaved = false;
                }
            } catch (Exception e) {
                M2001KGameA.this.screenshotSaved = false;
                e.printStackTrace();
            }
            return null;
        }

        // 截图保存成功后上传并分享
        protected void shareResult(Void result) {
            super.onPostExecute(result);

            // screenshotSaved is also set when saveBitmap throws only if it fails before that
            // line. If an exception is caught, it is set to false.
            if (screenshotSaved) {
                // messageHandler is passed in, and its MSG_SHARED case turns the upload reply into
                // the share dialog.
                new ShareSubmitter(M2001KGameA.this, messageHandler, "image", "share", messageText, screenshotPath, 3, "0").upload();
            }
        }
    }
}
