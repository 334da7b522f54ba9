package tool.leiting.com.networkassisttool.rx;

import a.a.b.b_2;
import a.a.d.f;
import a.a.k;
import a.a.o;
import a.a.p;

import tool.leiting.com.networkassisttool.base.BaseModel;

/**
 * Description  Rx工具类.
 */
public class RxSchedulers {

    public static <T> p<T,T> applySchedulers(final BaseModel model) {
        return new p<T,T>() {
            @Override
            public o<T> a(k<T> paramUpstream) {
                // Only the first subscribeOn decides the upstream thread; the later one affects
                // just the doOnSubscribe step.
                return paramUpstream.subscribeOn(a.a.i.a_2.b())
                        .unsubscribeOn(a.a.i.a_2.b())
                        .doOnSubscribe(new f<b_2>() {
                            @Override
                            public void a(b_2 paramDisposable) throws Exception {
                                // Each subscription is added to the model's container so that
                                // container can dispose of pending requests together.
                                model.disposables.a(paramDisposable);
                            }
                        })
                        .subscribeOn(a.a.a.b.a_2.a())
                        .observeOn(a.a.a.b.a_2.a());
            }
        };
    }
}
