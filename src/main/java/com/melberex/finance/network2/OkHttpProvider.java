/*
 * Builds and holds one OkHttpClient for the Retrofit services from ApiClient. It has a 100 MB disk
 * cache under the app cache directory, a logging interceptor set to log nothing and a 30-second
 * connect timeout. One interceptor forces cache-only requests when NetworkUtil reports no network
 * and rewrites the Cache-Control of responses. The Context passed to the first getClient call
 * fixes both the cache directory and the Context used for connectivity checks.
 */
package com.melberex.finance.network2;

import android.content.Context;

import com.melberex.finance.a0000.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpProvider {

    private OkHttpClient client;

    private String cacheTag = "htOkHttp";

    private static OkHttpProvider sharedInstance = null;

    public static OkHttpProvider getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new OkHttpProvider();
        }
        return sharedInstance;
    }

    public OkHttpClient getClient(final Context context) {
        if (client == null) {
            synchronized (OkHttpProvider.class) {
                if (client == null) {
                    // 指定缓存路径,缓存大小100Mb
                    Cache cache = new Cache(new File(context.getCacheDir(), "HttpCache"), 1024 * 1024 * 100);
                    // 设置网络拦截器
                    Interceptor networkInterceptor = new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            // 没有网络则从缓存中读取
                            if (!NetworkUtil.isNetworkAvailable(context)) {
                                // FORCE_CACHE makes OkHttp answer only from its cache. With
                                // nothing stored it returns a 504 response instead of going to the
                                // network.
                                request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
                            }
                            Response response = chain.proceed(request);
                            if (NetworkUtil.isNetworkAvailable(context)) {
                                String cacheControl = request.cacheControl().toString();
                                return response.newBuilder().header("Cache-Control", cacheControl).removeHeader("Pragma").build();
                            } else {
                                // 172800 seconds is 48 hours: offline, a cached copy may be served
                                // up to two days past its freshness.
                                return response.newBuilder()
                                        .header("Cache-Control", "public, only-if-cached, max-stale=172800")
                                        .removeHeader("Pragma")
                                        .build();
                            }
                        }
                    };
                    // The interceptor is added to both chains because network interceptors do not
                    // run for cache hits. Only the application chain can force FORCE_CACHE before
                    // the cache is consulted.
                    client = new OkHttpClient.Builder()
                            .addInterceptor(createLogger())
                            .cache(cache)
                            .addNetworkInterceptor(networkInterceptor)
                            .addInterceptor(networkInterceptor)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    private HttpLoggingInterceptor createLogger() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level.NONE lets every request pass through unchanged and writes no log output.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return loggingInterceptor;
    }
}
