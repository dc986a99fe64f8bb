/*
 * Drives a home-screen widget that lists quotes. loadPrices parses cached widget data from
 * ThemeUtil into the static priceList and, when counts line up, tags each entry with a key taken
 * from CustomPriceDao. buildViews connects the list to WidgetService and sets the click templates,
 * the refresh button, the update-time text and a per-widget repeating refresh alarm, then pushes
 * the views. onReceive routes the custom actions: a refresh starts AlertSyncManager, reloads
 * prices and rebuilds that widget; a row tap opens PriceFA for the entry at the tapped position;
 * the logo opens the app. priceList is static, is shared with callers of getPriceList, and is null
 * until loadPrices first runs.
 */
package com.melberex.finance.a1006.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.services.WidgetService;
import com.melberex.finance.alert.sync.AlertSyncManager;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class CustomAppWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so one list serves every provider instance in the process; row positions from the
     * widget index into it.
     */
    private static ArrayList<PriceData> priceList;

    /**
     * Synchronized on this provider instance only, not on the static list.
     */
    private synchronized void loadPrices(Context context) {
        String data = ThemeUtil.getWidgetData(context);
        // With empty cached data the list is created or emptied rather than left null, so it is
        // non-null after any call.
        if (!data.equals("")) {
            QuoteClient quoteClient = new QuoteClient();
            priceList = (ArrayList<PriceData>) quoteClient.parseQuotes(data);
            CustomPriceDao customPriceDao = new CustomPriceDao(context, "hq");
            // Each comma-separated entry must contain a "|"; the text before the first bar becomes
            // the custom key, so an entry "A|B" gives the key "A".
            String codes = customPriceDao.joinExAndCode();
            String[] prices = codes.split(",");
            // Keys are matched by position only, and only when the parsed quote count equals the
            // entry count; otherwise no entry gets a key.
            if (priceList.size() == prices.length) {
                for (int i = 0; i < prices.length; i++) {
                    String key = prices[i].substring(0, prices[i].indexOf("|"));
                    priceList.get(i).setCustomKey(key);
                }
            }
            customPriceDao.close();
        } else {
            if (priceList == null) {
                priceList = new ArrayList();
            } else {
                priceList.clear();
            }
        }
    }

    public static ArrayList<PriceData> getPriceList() {
        return priceList;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Prices are loaded once per update, and every requested widget is then rebuilt from the
        // same list.
        loadPrices(context);
        for (int appWidgetId : appWidgetIds) {
            buildViews(context, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    private RemoteViews buildViews(Context context, int appWidgetId) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.a1006_app_widget_layout);

        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so the widget id is also encoded into the data URI; this
        // keeps each widget's adapter intent distinct.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.listViewWidget, intent);//relate listview to custom widget

        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, buildRefreshIntent(context, appWidgetId, "com.melberex.financeautomaticWidgetSyncButtonClick"));
        remoteViews.setOnClickPendingIntent(R.id.img, buildOpenAppIntent(context, "com.melberex.financea1006.widget.open_app"));
        remoteViews.setTextViewText(R.id.widget_update_time, getUpdateTimeText(context));

        // The empty view is shown in place of the list whenever the remote adapter has no rows.
        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);
        Intent listclickintent = new Intent(context, CustomAppWidgetProvider.class);
        listclickintent.setAction("com.melberex.financea1006.widget.to_detail");
        listclickintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The same data-URI step keeps each widget's row-click template distinct; onReceive later
        // reads a "position" extra from the merged row intent.
        listclickintent.setData(Uri.parse(listclickintent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent listclickpendingintent = PendingIntent.getBroadcast(context, 0, listclickintent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, listclickpendingintent);

        Calendar calendar = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The stored interval is either "refresh_non_auto" (manual) or a number of seconds; "30"
        // shows "30秒自动刷新" and fires first 30000 ms from now, then every 30000 ms.
        if (!ThemeUtil.getRefreshInterval(context).equals("refresh_non_auto")) {
            // The alarm is cancelled with a PendingIntent equal to the one it was set with, so any
            // old schedule for this widget is dropped before a new one is set.
            alarmManager.cancel(buildRefreshIntent(context, appWidgetId, "com.melberex.financeautomaticWidgetSyncButtonClick"));
            int pos = Integer.parseInt(ThemeUtil.getRefreshInterval(context));
            remoteViews.setTextViewText(R.id.tv_refresh, pos + "秒自动刷新");
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (pos * 1000), (pos * 1000), buildRefreshIntent(context, appWidgetId, "com.melberex.financeautomaticWidgetSyncButtonClick"));
        } else {
            alarmManager.cancel(buildRefreshIntent(context, appWidgetId, "com.melberex.financeautomaticWidgetSyncButtonClick"));
            remoteViews.setTextViewText(R.id.tv_refresh, "手动刷新");
        }
        // Pushes the views and marks the list data as changed, so the remote adapter reloads its
        // rows.
        updateWidget(context, appWidgetId, remoteViews);
        return remoteViews;
    }

    public void updateWidget(Context context, int appWidgetId, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget broadcasts into calls such as onUpdate, so an
        // update broadcast rebuilds its widgets there and again in the loop below.
        super.onReceive(context, intent);
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The update broadcast carries its widgets under EXTRA_APPWIDGET_IDS.
            for (int appWidgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                buildViews(context, appWidgetId);
            }
        }
        // Sent by both the refresh button and the alarm; it starts a sync, reloads prices from the
        // cached data and rebuilds only the widget whose id is in the intent.
        if ("com.melberex.financeautomaticWidgetSyncButtonClick".equals(intent.getAction())) {
            new AlertSyncManager().start(context);
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            loadPrices(context);
            buildViews(context, appWidgetId);
        }
        if ("com.melberex.financea1006.widget.to_detail".equals(intent.getAction())) {
            // Without a position extra nothing happens; a position beyond the loaded list shows a
            // prompt to refresh first.
            int position = intent.getIntExtra("position", -1);
            if (position > -1) {
                if (priceList != null && priceList.size() > position) {
                    openPriceDetail(context, priceList.get(position));
                } else {
                    Toast.makeText(context, "请先刷新当前数据", Toast.LENGTH_SHORT).show();
                }
            }
        }
        if ("com.melberex.financea1006.widget.open_app".equals(intent.getAction())) {
            // If MainA is at the top, it is started directly by class name; otherwise the
            // package's launch intent is used. NEW_TASK is set because the start comes from a
            // receiver context.
            if (QuoteUtils.isTopActivity(context, "com.melberex.finance.core.ui.MainA")) {
                Intent intents = new Intent();
                intents.setClassName("com.melberex.finance", "com.melberex.finance.core.ui.MainA");
                intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intents);
            } else {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.melberex.finance");
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }
        }
    }

    /**
     * 刷新数据的intent
     */
    protected PendingIntent buildRefreshIntent(Context context, int appWidgetId,
                                               String action) {
        // Targets this provider's own class with the given action, so the broadcast comes back to
        // onReceive.
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code, so each widget gets its own refresh PendingIntent
        // and its own alarm.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
    }

    /**
     * 启动应用的intent
     */
    protected PendingIntent buildOpenAppIntent(Context context, String action) {
        // Request code 0 and no flags: every widget shares one open-app PendingIntent.
        Intent intent = new Intent(context, this.getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * NEW_TASK with CLEAR_TASK starts PriceFA in a cleared task; any exception while building or
     * starting the intent is caught and ignored, so nothing is shown.
     */
    protected void openPriceDetail(Context context, PriceData price) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.melberex.finance", "com.melberex.finance.a1006.ui.PriceFA");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("flag", "hq");
            intent.putExtra("code", price.getCode());
            intent.putExtra("name", price.getName());
            intent.putExtra("selected", price.getExchange());
            intent.putExtra("ex", price.getExchange());
            intent.putExtra("ex_name", QuoteUtils.exchangeName(price.getExchange()));
            intent.putExtra("decimal", price.getDecimal());
            intent.putExtra("last", price.getLast());
            intent.putExtra("open", price.getOpen());
            intent.putExtra("high", price.getHigh());
            intent.putExtra("low", price.getLow());
            intent.putExtra("lastclose", price.getLastClose());
            intent.putExtra("updown", price.getUpDown());
            intent.putExtra("updownrate", price.getUpDownRate());
            intent.putExtra("time", price.getTime());
            intent.putExtra("p_start", price.getPStart());
            intent.putExtra("p_middle", price.getPMiddle());
            intent.putExtra("p_end", price.getPEnd());
            intent.putExtra("p_draw", price.getPDraw());
            intent.putExtra("come4", "notification");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string while no prices are loaded; otherwise the time from RequestSigner is
     * formatted as "MM/dd HH:mm:ss".
     */
    private String getUpdateTimeText(Context context) {
        String text = "";
        if (priceList != null && priceList.size() > 0) {
            long time = RequestSigner.getCurrentTime(context);
            text = RequestSigner.formatWithPattern(String.valueOf(time), "MM/dd HH:mm:ss");// 月/日 时:分:秒
        }
        return text;
    }
}
