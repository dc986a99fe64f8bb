/*
 * Supplies the rows of a collection app widget from the price list held by
 * CustomAppWidgetProvider. getCount and getViewAt read that list on every call, so the widget
 * shows whichever list is current when it is drawn. Each row shows the name, last price, change
 * and rate, colored through an index into a three-entry color table. Each row also carries a
 * fill-in intent with its position for click handling.
 */
package com.melberex.finance.a1006.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melberex.finance.R;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.a1006.receiver.CustomAppWidgetProvider;

public class PriceWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context;
	private Intent intent;
	private int appWidgetId;
	/**
	 * Indexed 0 up, 1 down, 2 even, so the price index that selects a color must be 0, 1 or 2.
	 */
	private int[] colors;

	public PriceWidgetFactory(Context context, Intent intent) {

		this.context = context;
		// Falls back to INVALID_APPWIDGET_ID when the extra is missing.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		colors = new int[] { context.getResources().getColor(R.color.up_color),
				context.getResources().getColor(R.color.down_color),
				context.getResources().getColor(R.color.even_color) };
		this.intent = intent;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// Reports 0 rows while the provider's list is null.
		return CustomAppWidgetProvider.getPriceList() != null ? CustomAppWidgetProvider
				.getPriceList().size() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews remoteViews;
		if (CustomAppWidgetProvider.getPriceList() == null)
			return null;
		else {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.a1006_appwidget_price_item);
			PriceData price = CustomAppWidgetProvider.getPriceList().get(
					position);
			remoteViews.setTextViewText(R.id.price_name, price.getName());
			remoteViews.setTextViewText(R.id.price_last, price.getLast());
			remoteViews.setTextViewText(R.id.price_other, price.getUpdown());
			// The rate gets a percent sign appended; for example, 1.25 is shown as "1.25%".
			remoteViews.setTextViewText(R.id.price_rate, price.getUpdownRate()
					+ "%");
			// isFlag chooses whether getPriceInt5 or getPriceInt1 selects the color. The same
			// color is applied to both the change and the rate.
			if (price.isFlag()) {
				remoteViews.setTextColor(R.id.price_other,
						colors[price.getPriceInt5()]);
				remoteViews.setTextColor(R.id.price_rate,
						colors[price.getPriceInt5()]);

			} else {
				remoteViews.setTextColor(R.id.price_other,
						colors[price.getPriceInt1()]);
				remoteViews.setTextColor(R.id.price_rate,
						colors[price.getPriceInt1()]);
			}

			// The fill-in intent carries only the row position. Android merges it into the
			// pending-intent template set for the collection, so a click on any of the four texts
			// reports the same position.
			Intent it = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			it.putExtras(bundle);
			remoteViews.setOnClickFillInIntent(R.id.price_name, it);
			remoteViews.setOnClickFillInIntent(R.id.price_last, it);
			remoteViews.setOnClickFillInIntent(R.id.price_other, it);
			remoteViews.setOnClickFillInIntent(R.id.price_rate, it);

		}
		return remoteViews;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the positions themselves.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
