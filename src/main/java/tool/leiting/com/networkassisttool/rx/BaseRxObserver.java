/*
 * Adapts an RxJava Observer to the Listener callbacks. Each emitted value goes straight to
 * onSuccess. An error is converted with ApiException.handle, and onFailure receives only that
 * exception's message string. Each subscription is reported through Reporter, and completion is
 * ignored.
 */
package tool.leiting.com.networkassisttool.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import tool.leiting.com.networkassisttool.base.Listener;
import tool.leiting.com.networkassisttool.util.Reporter;

/**
 * Description 基本的RxObserver.
 */
public abstract class BaseRxObserver<T> implements Observer<T>, Listener<T> {

    @Override
    public void onSubscribe(Disposable disposable) {
        Reporter.report("RxObserver", disposable+"");
    }

    @Override
    public void onError(Throwable throwable) {
        final ApiException exception = ApiException.handle(throwable);
        onFailure(exception.getMessage());
    }

    @Override
    public void onNext(T value) {
        onSuccess(value);
    }

    @Override
    public void onComplete() {
    }
}
