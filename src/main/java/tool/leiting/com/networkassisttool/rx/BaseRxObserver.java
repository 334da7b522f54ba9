package tool.leiting.com.networkassisttool.rx;

import a.a.b.b_2;
import a.a.q;

import tool.leiting.com.networkassisttool.base.Listener;
import tool.leiting.com.networkassisttool.util.Reporter;

/**
 * Description 基本的RxObserver.
 */
public abstract class BaseRxObserver<T> implements q<T>, Listener<T> {

    @Override
    public void onSubscribe(b_2 paramDisposable) {
        // Only reports the disposable; it is not kept here for later disposal.
        Reporter.report("RxObserver", paramDisposable+"");
    }

    @Override
    public void onError(Throwable paramThrowable) {
        // Converts any throwable into an ApiException so subclasses only get a message string.
        final ApiException exception = ApiException.handle(paramThrowable);
        onError2(exception.getMessage());
    }

    @Override
    public void onNext(T paramResponseState) {
        onSuccess(paramResponseState);
    }

    /**
     * This calls itself, so completion recurses until the stack overflows unless a subclass
     * overrides it.
     */
    @Override
    public void onComplete() {
        onComplete();
    }
}
