package com.melberex.finance.network2;

import android.content.Context;

import retrofit2.Retrofit;

/**
 * An enum singleton, which gives one shared instance without hand-written locking.
 */
public enum ApiClient {
    instance;

    private Retrofit retrofit;
    private ApiService apiService;
    /**
     * This field is never read. The builder below uses its own literal base URL instead.
     */
    private String baseUrl = "http://192.168.0.132:190";

    public static ApiClient getInstance() {
        return instance;
    }

    public ApiService getApiService(final Context context) {
        // The service is built lazily on first use and then reused. Access is unguarded, so
        // concurrent first calls may each build one.
        if (retrofit == null || apiService == null) {
            retrofit = new Retrofit.Builder()
                    .client(OkHttpProvider.getInstance().getClient(context))
                    .baseUrl("https://data.quotes.example")
                    .a(retrofit2.b.a.a_2.a())
                    // 可选项
                    .a(retrofit2.b.b.c.a())
                    .a(retrofit2.a.a.e.a())
                    .build();
            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }


    public ApiService getApiService(final Context context, String nHost) {
        return createService(context, nHost, ApiService.class);
    }

    /**
     * Each call builds a new Retrofit, but it shares the single OkHttp client and cache.
     */
    public <T> T createService(final Context context, String nHost, Class<T> aClass) {
        return new Retrofit.Builder()
                .client(OkHttpProvider.getInstance().getClient(context))
                .baseUrl(nHost)
                .a(retrofit2.b.a.a_2.a())
                // 可选项
                .a(retrofit2.b.b.c.a())
                .a(retrofit2.a.a.e.a())
                .build()
                .create(aClass);
    }

}
