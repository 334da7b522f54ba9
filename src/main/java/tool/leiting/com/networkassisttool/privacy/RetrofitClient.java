/*
 * Builds one shared Retrofit instance on first request, backed by an OkHttp client with a 50 MB
 * disk cache, persisted cookies, fixed timeouts and an interceptor that switches to cached
 * responses when the device is offline. Gson converts bodies and the RxJava2 adapter allows
 * Observable return types, as ReportApi uses.
 */
package tool.leiting.com.networkassisttool.privacy;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.util.DeviceInfo;

public class RetrofitClient {
    /**
     * Volatile so the instance set under the lock is seen fully built by other threads.
     */
    private static volatile Retrofit retrofit;
    private static final Object lock = new Object();

    private static final Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Offline, the request may only be answered from cache; OkHttp yields a 504 response
            // when nothing is cached.
            if (!DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
            }
            Response response = chain.proceed(request);
            // Connectivity is read again because it may change while the request runs.
            if (DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
                String cacheControl = request.cacheControl()
                        .toString();

                response = response.newBuilder()
                        .header("Cache-Control", cacheControl)
                        .removeHeader("Pragma")
                        .build();
            } else {
                // 60 * 60 * 24 * 7 = 604800 seconds.
                int maxStale = 60 * 60 * 24 * 7; // tolerate 1-week stale
                response = response.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .removeHeader("Pragma")
                        .build();
            }
            return response;

        }
    };


    public static Retrofit getRetrofit() {
        // Every call takes the lock, so the null check and the build never race.
        synchronized (lock) {
            if (retrofit == null) {
                //缓存地址 /应用目录/cache/HttpCache
                File cacheFile = new File(AssistApplication.appContext.getCacheDir(), "HttpCache");
                // 1024 * 1024 * 50 = 52428800 bytes, 50 MiB.
                Cache cache = new Cache(cacheFile, 1024 * 1024 * 50);
                // Cookies are saved to SharedPreferences and survive restarts.
                PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(AssistApplication.appContext));
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .cookieJar(cookieJar)
                        .cache(cache)
                        .addInterceptor(cacheInterceptor)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true);
                // The base URL only resolves relative paths; ReportApi's methods use absolute or
                // per-call URLs.
                retrofit = new Retrofit.Builder().baseUrl("http://www.ip138.com/")
                        .client(builder.build())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
            }
            return retrofit;
        }

    }

}
