/*
 * Base for models: each instance owns a CompositeDisposable for its RxJava subscriptions plus info
 * helpers built on the application context, which AssistApplication.onCreate must already have
 * set.
 */
package tool.leiting.com.networkassisttool.base;

import io.reactivex.disposables.CompositeDisposable;

import tool.leiting.com.networkassisttool.AssistApplication;
import tool.leiting.com.networkassisttool.util.DeviceInfo;
import tool.leiting.com.networkassisttool.util.InfoListBuilder;

public abstract class BaseModel {
    public CompositeDisposable disposables;
    public InfoListBuilder infoListBuilder;
    public DeviceInfo deviceInfo;

    public BaseModel() {
        disposables = new CompositeDisposable();
        infoListBuilder = new InfoListBuilder(AssistApplication.appContext);
        deviceInfo = new DeviceInfo(AssistApplication.appContext);
    }

    /**
     * 统一释放RxJava2资源
     */
    public void dispose() {
        if (disposables != null) {
            // Once disposed, the composite disposes anything added later, so a model is not
            // reusable after this.
            disposables.dispose();
            disposables.clear();
        }
    }
}
