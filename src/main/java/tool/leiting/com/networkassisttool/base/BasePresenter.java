/*
 * Generic presenter holding its view, model and context; detach is the single teardown hook,
 * passing disposal on to the model when one is set.
 */
package tool.leiting.com.networkassisttool.base;

import android.content.Context;

public class BasePresenter<V extends BaseView, M extends BaseModel> {
    protected V view;
    protected M model;
    protected Context context;
    public BasePresenter(Context context,V view, M model) {
        this.view = view;
        this.model = model;
        this.context = context;
    }

    public void detach() {
        if (model != null) {
            model.dispose();
        }
    }
}
