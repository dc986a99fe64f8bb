package com.melberex.finance.network2;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.d_2;
import rx.j_2;
import rx.schedulers.Schedulers;

/**
 * RxJava　工具类
 */

public class RxUtils {

    /**
     * The work runs on the scheduler chosen by Schedulers.d() and results arrive on the Android
     * main thread. The caller must unsubscribe the returned Subscription to stop delivery.
     */
    public static <T> Subscription subscribeTo(d_2<T> observable, j_2<T> subscriber) {
        return observable
                .subscribeOn(Schedulers.d())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

}
