package com.melberex.finance.network2;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * RxJava　工具类
 */

public class RxUtils {

    /**
     * The work runs on the scheduler chosen by Schedulers.io() and results arrive on the Android
     * main thread. The caller must unsubscribe the returned Subscription to stop delivery.
     */
    public static <T> Subscription subscribeTo(Observable<T> observable, Subscriber<T> subscriber) {
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

}
