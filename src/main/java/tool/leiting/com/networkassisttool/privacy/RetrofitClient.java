package tool.leiting.com.networkassisttool.privacy;

import b.aa;
import b.ac;
import b.u;
import b.x;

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
    private static volatile Retrofit retrofit;
    private static final Object lock = new Object();

    private static final u cacheInterceptor = new u() {
        @Override
        public ac a(u.a_2 chain) throws IOException {
            aa request = chain.a();
            if (!DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
                request = request.e()
                        .a(b.d.b_4)
                        .a();
            }
            ac response = chain.a(request);
            if (DeviceInfo.isNetworkAvailable(AssistApplication.appContext)) {
                // Online, the request's own Cache-Control is copied onto the response, so callers
                // choose the caching policy per request.
                String cacheControl = request.f()
                        .toString();

                response = response.i()
                        .a("Cache-Control", cacheControl)
                        .b("Pragma")
                        .a();
            } else {
                // 60*60*24*7 = 604800 seconds, which is 7 days.
                int maxStale = 60 * 60 * 24 * 7; // tolerate 1-week stale
                response = response.i()
                        .a("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .b("Pragma")
                        .a();
            }
            return response;

        }
    };


    public static Retrofit getRetrofit() {
        // The whole method is synchronized, so the volatile field is read under the lock on every
        // call.
        synchronized (lock) {
            if (retrofit == null) {
                //缓存地址 /应用目录/cache/HttpCache
                File cacheFile = new File(AssistApplication.appContext.getCacheDir(), "HttpCache");
                // The disk cache limit is 1024*1024*50 = 52428800 bytes (50 MiB).
                b.c_2 cache = new b.c_2(cacheFile, 1024 * 1024 * 50);
                PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(AssistApplication.appContext));
                x.a_2 builder = new x.a_2()
                        .a(cookieJar)
                        .a(cache)
                        .a(cacheInterceptor)
                        .a(10, TimeUnit.SECONDS)
                        .b(15, TimeUnit.SECONDS)
                        .c(15, TimeUnit.SECONDS)
                        .a(true);
                // Calls that pass an absolute URL, as ReportApi does, ignore this base URL.
                retrofit = new Retrofit.Builder().baseUrl("http://www.ip138.com/")
                        .client(builder.a())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
            }
            return retrofit;
        }

    }

}
