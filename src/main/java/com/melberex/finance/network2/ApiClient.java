/*
 * Hands out Retrofit implementations of ApiService, or of any other interface passed in, on the
 * single OkHttp client from OkHttpProvider. Each one gets a Gson converter, a scalars converter
 * and an RxJava call adapter, so the endpoints return Observables. The one-argument getApiService
 * builds one service on first use and keeps it in the enum's only instance. The host-taking
 * methods build a new Retrofit on every call.
 */
package com.melberex.finance.network2;

import android.content.Context;

import com.melberex.finance.alert.data.MarketConfig;

import retrofit2.Retrofit;

public enum ApiClient {
    instance;

    private Retrofit retrofit;
    private ApiService apiService;
    private String baseUrl = "http://192.168.0.132:190";

    public static ApiClient getInstance() {
        return instance;
    }

    public ApiService getApiService(final Context context) {
        // Built only when either field is still null, and reused after that, so the Context and
        // the host from MarketConfig.resolve count only on the first call.
        if (retrofit == null || apiService == null) {
            retrofit = new Retrofit.Builder()
                    .client(OkHttpProvider.getInstance().getClient(context))
                    .baseUrl(MarketConfig.resolve("https://data.quotes.example"))
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    // 可选项
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create())
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }


    /**
     * Goes through createService, so nothing is cached: each call builds a separate Retrofit and a
     * separate service object for the given host.
     */
    public ApiService getApiService(final Context context, String nHost) {
        return createService(context, nHost, ApiService.class);
    }

    /**
     * Retrofit asks converter factories in the order they were added, so Gson is tried before
     * scalars for each body. Only the shared OkHttp client is reused between calls.
     */
    public <T> T createService(final Context context, String nHost, Class<T> aClass) {
        return new Retrofit.Builder()
                .client(OkHttpProvider.getInstance().getClient(context))
                .baseUrl(MarketConfig.resolve(nHost))
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                // 可选项
                .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create())
                .build()
                .create(aClass);
    }

}
