/*
 * Supplies the view factory for collection widgets: each onGetViewFactory call builds a new
 * PriceWidgetFactory from the application context and the requesting intent, and binding is left
 * to RemoteViewsService.
 */
package com.melberex.finance.a1006.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.RemoteViewsService;

import com.melberex.finance.a1006.widget.PriceWidgetFactory;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new PriceWidgetFactory(getApplicationContext(), intent);
    }
    @NonNull
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
