/*
 * Status view adding a finish signal and progress text to the base loading callbacks.
 */
package tool.leiting.com.networkassisttool.contract;

import tool.leiting.com.networkassisttool.base.BaseView;

public interface StatusContract {
    interface StatusView extends BaseView {
        void onFinish();

        void showProgress(String message);
    }

}
