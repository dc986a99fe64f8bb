/*
 * Robolectric tests of MXXXXSettingA: the dialog shown when notifications are off, night mode, the
 * refresh-interval switches, the live-news switches and the ringtone picker. setUp reaches the
 * screen the way a user would. It builds MainA, switches to tab 6, clicks the settings row, and
 * builds the screen from the intent that click started. It keeps the screen's controller so tests
 * can pause and resume it and see it recreated. Every switch change goes through click, which
 * idles the looper afterwards, and the tests read the results back through ThemeUtil.
 */
package com.melberex.finance.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.MainA;
import com.melberex.finance.m1005.model.M1005LiveS;
import com.melberex.finance.mxxxx.ui.MXXXXListA;
import com.melberex.finance.mxxxx.ui.MXXXXSettingA;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/** The settings screen, opened from the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * screen.get() is read again after each action, because recreation swaps in a new activity.
     */
    private ActivityController<MXXXXSettingA> screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.shared();
        ActivityController<MainA> main = Robolectric.buildActivity(MainA.class).setup();
        main.get().getTabHost().setCurrentTab(6);
        shadowOf(getMainLooper()).idle();
        MXXXXListA hub = (MXXXXListA) main.get().getCurrentActivity();
        hub.findViewById(R.id.layout_setting).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(MXXXXSettingA.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(MXXXXSettingA.class, intent).setup();
    }

    @Test
    public void withNotificationsOffADialogLeadsToTheAppSettings() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marks notification posting as ignored for this app. The pause and resume that follow
        // bring up the dialog.
        shadowOf(ops).setMode(11 /* OP_POST_NOTIFICATION */, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        screen.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent details = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.melberex.finance", details.getDataString());
    }

    @Test
    public void nightModeIsStoredAndTheScreenRecreated() {
        Activity before = screen.get();
        click(find(R.id.switch_night));
        assertTrue(ThemeUtil.isNightMode(app));
        // Turning night mode on recreates the activity, so the controller now holds another
        // instance, and find reads that instance's switch.
        assertNotSame(before, screen.get());
        assertTrue(((SwitchCompat) find(R.id.switch_night)).isChecked());
    }

    @Test
    public void refreshIntervalSwitchesExcludeEachOther() {
        SwitchCompat ten = find(R.id.switch_refresh_10s);
        SwitchCompat five = find(R.id.switch_refresh_5s);
        click(ten);
        assertEquals("10", ThemeUtil.getRefreshInterval(app));
        // Choosing 5s unticks 10s. A second click on 5s turns it off, and the stored interval
        // becomes refresh_non_auto.
        click(five);
        assertFalse(ten.isChecked());
        assertEquals("5", ThemeUtil.getRefreshInterval(app));
        click(five);
        assertEquals("refresh_non_auto", ThemeUtil.getRefreshInterval(app));
    }

    @Test
    public void liveNewsSwitchStartsTheServiceAndTheLastLevelOffStopsIt() {
        SwitchCompat live = find(R.id.switch_live_selffresh);
        SwitchCompat high = find(R.id.switch_live_statehigh);
        click(live);
        assertEquals(M1005LiveS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(high.isChecked());
        // Discards the stops recorded so far, so the next stopped service read is the one caused
        // by unticking high.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stop before the start
        }

        // High is checked after live is turned on. Unticking it also turns live off, clears the
        // stored flag and stops M1005LiveS.
        click(high);
        assertFalse(live.isChecked());
        assertFalse(ThemeUtil.isLiveSelfFresh(app));
        assertEquals(M1005LiveS.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theChosenRingtoneIsSaved() {
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the Uri with ShadowMediaPlayer as 1000 ms long; Robolectric needs this before
        // a MediaPlayer can use that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen.get().findViewById(R.id.chooseringtone).performClick();
        IntentForResult picker = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker must be started with request code 123, and the result below is returned for
        // that same intent.
        assertEquals(123, picker.requestCode);

        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ThemeUtil.getSoundUri(app));
        String title = ((TextView) find(R.id.tv_chooselivenotifysounds)).getText().toString();
        // The title shown on the screen must equal the one ThemeUtil stored.
        assertEquals(title, ThemeUtil.getRingtoneTitle(app));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // The unchecked cast lets callers assign the result to any View subtype; a wrong type
        // fails with a ClassCastException at the assignment.
        return (T) screen.get().findViewById(id);
    }

    private static void click(View view) {
        // Idles after every click, so the posted work has run before anything is checked.
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }
}
