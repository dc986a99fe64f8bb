/*
 * Plays the candlestick game screen under Robolectric by advancing the main looper's clock and
 * tapping buy and sell. setUp opens the game through MainA's menu, closes the first dialog it
 * shows, waits for the next dialog to go away, and moves forward one bar, so every test starts
 * mid-round with no position. The tests check the position label, the profit colour, the end
 * dialog, the play record listed by BinaryEndpoints, the quit dialog and the score formula.
 */
package com.melberex.finance.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melberex.finance.R;
import com.melberex.finance.Waits;
import com.melberex.finance.kgame.ui.EndDialog;
import com.melberex.finance.kgame.ui.KlineView;
import com.melberex.finance.kgame.ui.M2001KGameA;
import com.melberex.finance.m2001.data.KGameData;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;

import standin.BinaryEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KGameTest {

    /**
     * The screen under test, set afresh by setUp before each test.
     */
    private M2001KGameA game;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        game = MainMenu.open("K线游戏", M2001KGameA.class).get();
        // The dialog shown on opening is closed first; the latest dialog after that is the one
        // whose closing the wait below tracks.
        ShadowDialog.getLatestDialog().findViewById(R.id.m2001_btn_close).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is captured before the wait so the loop checks that same dialog, not
        // whichever dialog is latest later.
        Waits.until("the round", () -> !progress.isShowing());
        nextBar();
    }

    @Test
    public void aRoundIsPlayedScoredRecordedSharedAndPlayedAgain() {
        // Buy with no position opens a full long, and sell then closes it; tv_02 names the
        // position and tv_01 holds the profit that the end dialog quotes.
        game.findViewById(R.id.buy).performClick();
        assertEquals("全仓做多", text(R.id.tv_02));
        nextBar();
        game.findViewById(R.id.sell).performClick();
        assertEquals("没有仓位", text(R.id.tv_02));
        String profit = text(R.id.tv_01);

        // Advancing 61 seconds of looper time runs the round past its end, after which the end
        // dialog is the latest dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        EndDialog end = (EndDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) end.findViewById(R.id.m2001_tv_msg)).getText().toString();
        // The message quotes the profit exactly as tv_01 shows it, followed by the score.
        assertTrue(message, message.contains("本局收益率：" + profit + ";  积分："));
        assertEquals(View.VISIBLE, end.findViewById(R.id.layout1).getVisibility());

        // The device id from ThemeUtil is the key the play record is looked up under.
        String user = ThemeUtil.getDeviceId(game);
        // The record appears later, so the test waits for exactly one record; more than one would
        // never satisfy the wait.
        Waits.until("the play record", () -> BinaryEndpoints.records(user).size() == 1);
        JsonObject record = BinaryEndpoints.records(user).get(0);
        assertTrue(message, message.endsWith("积分：" + record.get("score").getAsString()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        end.findViewById(R.id.m2001_btn_share).performClick();
        // A new latest dialog that holds btn_wx shows that share opened its own dialog on top of
        // the end dialog.
        Waits.until("the share dialog", () -> ShadowDialog.getLatestDialog() != end);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_wx) != null);

        // Play next starts a fresh M2001KGameA and finishes this one, rather than resetting the
        // current screen.
        end.findViewById(R.id.m2001_btn_playnext).performClick();
        Intent next = shadowOf((Activity) game).getNextStartedActivity();
        assertEquals(M2001KGameA.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void aShortLosesWhenThePriceRises() {
        // The chart is the first child of klinelayout; the entry close is read at markPosition(2)
        // and the exit at markPosition(3), with one nextBar between the two trades.
        KlineView chart = (KlineView) ((LinearLayout) game.findViewById(R.id.klinelayout)).getChildAt(0);
        float entry = Float.parseFloat(chart.markPosition(2).getClose());
        game.findViewById(R.id.sell).performClick();
        assertEquals("全仓做空", text(R.id.tv_02));
        nextBar();
        KGameData exit = chart.markPosition(3);
        game.findViewById(R.id.buy).performClick();

        // A gain (or nothing) shows red, a loss green.
        boolean rose = Float.parseFloat(exit.getClose()) > entry;
        int color = ((TextView) game.findViewById(R.id.tv_01)).getCurrentTextColor();
        // A short gains when the price falls, so a rise is a loss shown green; for example, entry
        // 3.50 and exit 3.60 give rose true and expect green_500, while equal closes give rose
        // false and expect red.
        assertEquals(game.getResources().getColor(rose ? R.color.green_500 : R.color.red_500), color);
    }

    @Test
    public void quittingMidRoundAsksFirstAndThenLeavesWithoutARecord() {
        // The back button shows a confirm dialog instead of leaving; idle lets that dialog appear
        // before it is fetched.
        game.findViewById(R.id.backbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EndDialog ask = (EndDialog) ShadowDialog.getLatestDialog();
        assertEquals("您如果现在退出游戏，将不会获得积分。", ((TextView) ask.findViewById(R.id.m2001_tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.layout2).getVisibility());

        // Cancel closes the dialog and leaves the round running, so a trade can still be made
        // after it.
        ask.findViewById(R.id.m2001_btn_exit_cancel).performClick();
        assertFalse(ask.isShowing());
        nextBar();
        game.findViewById(R.id.buy).performClick();
        assertEquals("全仓做多", text(R.id.tv_02));

        // The system back path reaches the same kind of dialog, and its OK button finishes the
        // screen.
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.m2001_btn_exit_ok).performClick();
        assertTrue(game.isFinishing());
        List<JsonObject> records = BinaryEndpoints.records(ThemeUtil.getDeviceId(game));
        // No record is expected for a round left early; the count is read at once, without
        // waiting.
        assertEquals(0, records.size());
    }

    @Test
    public void scoresAreTenPointBucketsOfTheReturn() {
        // Scores step in tens of return, rounded away from zero: 10 gives 1, 10.5 gives 2, 95
        // gives 10, -0.5 gives -1, -95 gives -10, and 0 stays 0.
        assertEquals(0, game.calcScore(0));
        assertEquals(1, game.calcScore(10));
        assertEquals(2, game.calcScore(10.5f));
        assertEquals(10, game.calcScore(95));
        assertEquals(-1, game.calcScore(-0.5f));
        assertEquals(-10, game.calcScore(-95));
    }

    /** Lets the chart show its next bar, from which a trade may be made. */
    private static void nextBar() {
        // Only the main looper's fake clock moves, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }
}
