/*
 * Builds a reusable transformer for an Observable. It runs the subscription work on the io
 * scheduler, delivers results on the Android main thread, and records each subscription's
 * Disposable in the given model's disposables collection.
 */
package tool.leiting.com.networkassisttool.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tool.leiting.com.networkassisttool.base.BaseModel;

/**
 * Description  Rx工具类.
 */
public class RxSchedulers {

    public static <T> ObservableTransformer<T,T> applySchedulers(final BaseModel model) {
        return new ObservableTransformer<T,T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // The source is subscribed on io because that subscribeOn sits nearest to it. The
                // later mainThread subscribeOn governs only the stages below it, so the
                // doOnSubscribe callback that adds to model.disposables runs on the main thread.
                return upstream.subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                model.disposables.add(disposable);
                            }
                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
