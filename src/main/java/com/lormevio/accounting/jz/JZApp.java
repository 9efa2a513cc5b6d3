/*
 * Sets up process-wide state once in onCreate and serves it through static getters: the context,
 * an event bus, a main-thread handler, a Gson, a Retrofit API client that signs each request, the
 * database and the current user. The Rx transformers run upstream work on computation or IO
 * threads and deliver results on the main thread through a handler-backed scheduler. The getters
 * return null before onCreate has run.
 */
package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.EBus;
import com.lormevio.accounting.net.JzNetApi;
import com.lormevio.accounting.service.DataProvider;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.utils.PrefsUtils;

import java.util.UUID;
import java.util.concurrent.Executor;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import org.reactivestreams.Publisher;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: database, current user, event bus, UI handler, thread changes and API client.
 */
public class JZApp extends Application {

    private static Context appContext;
    private static User currentUser;
    private static EBus eBus;
    private static Handler uiHandler;
    private static JzNetApi jzNetApi;
    private static Gson gson;
    private static Uri pendingUri;
    /**
     * The executor posts each task to uiHandler and reads the field when the task runs, so this
     * scheduler only works once onCreate has set the handler.
     */
    private static final Scheduler mainScheduler = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            uiHandler.post(command);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        eBus = new EBus();
        uiHandler = new Handler(Looper.getMainLooper());
        // Every Date that passes through this Gson, including those handled by the Retrofit
        // converter, uses this pattern with milliseconds.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
        // The base URL comes from a string resource and the signature interceptor runs on each
        // call. The converter reuses the same Gson, and the call adapter lets methods return
        // Single.
        jzNetApi = new Retrofit.Builder()
                .baseUrl(getString(R.string.api_base_url))
                .client(new OkHttpClient.Builder().addInterceptor(new SignatureService()).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(JzNetApi.class);
        // The helper is set up before the user is loaded, because loading reads and writes the
        // user table.
        DBHelper.getInstance(this);
        currentUser = loadStartUser();
        GenerateDefaultUserData.upgradeV12FundAccountData(this);
    }

    /** The last logged-in user, else a local guest that is not registered. */
    private User loadStartUser() {
        // If no id is saved, or the saved id no longer loads, a fresh guest is made. A random UUID
        // becomes its id, a row with only that id and register state 0 is created, the id is saved
        // for the next start, and the user is read back.
        try {
            String userId = PrefsUtils.getString(this, "userId");
            User user = userId == null ? null : DataProvider.getInstance().getUserService().loadUser(this, userId);
            if (user == null) {
                userId = UUID.randomUUID().toString();
                DBHelper.getInstance(this).getUserDao().create(new User(userId));
                PrefsUtils.putString(this, "userId", userId);
                user = DataProvider.getInstance().getUserService().loadUser(this, userId);
            }
            return user;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * A current user must be set, as onCreate does.
     */
    public static String getCurrentUserId() {
        return currentUser.getUserId();
    }

    public static EBus getEBus() {
        return eBus;
    }

    public static Handler getDefaultUIHandler() {
        return uiHandler;
    }

    public static JzNetApi getJzNetApi() {
        return jzNetApi;
    }

    public static Gson getGson() {
        return gson;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /** Work on a background thread, the result on the main thread. */
    public static <T> SingleTransformer<T, T> workerSThreadChange() {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> upstream) {
                // subscribeOn picks where the subscription and its work start; observeOn moves
                // each result and error to the main looper.
                return upstream.subscribeOn(Schedulers.computation()).observeOn(mainScheduler);
            }
        };
    }

    /** Network or disk work on the IO threads, the result on the main thread. */
    public static <T> SingleTransformer<T, T> workerSIOThreadChange() {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> upstream) {
                return upstream.subscribeOn(Schedulers.io()).observeOn(mainScheduler);
            }
        };
    }

    /**
     * The same thread change as the Single versions, for Flowable.
     */
    public static <T> FlowableTransformer<T, T> workerFThreadChange() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> upstream) {
                return upstream.subscribeOn(Schedulers.computation()).observeOn(mainScheduler);
            }
        };
    }

    public static <T> ObservableTransformer<T, T> workerThreadChange() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.computation()).observeOn(mainScheduler);
            }
        };
    }
}
