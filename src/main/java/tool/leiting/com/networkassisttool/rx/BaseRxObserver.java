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
    public void onSubscribe(Disposable paramDisposable) {
        // Only reports the disposable; it is not kept here for later disposal.
        Reporter.report("RxObserver", paramDisposable+"");
    }

    @Override
    public void onError(Throwable paramThrowable) {
        // Converts any throwable into an ApiException so subclasses only get a message string.
        final ApiException exception = ApiException.handle(paramThrowable);
        onFailure(exception.getMessage());
    }

    @Override
    public void onNext(T paramResponseState) {
        onSuccess(paramResponseState);
    }

    @Override
    public void onComplete() {
    }
}
