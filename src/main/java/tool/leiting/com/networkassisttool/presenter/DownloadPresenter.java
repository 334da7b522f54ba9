/*
 * Connects a StatusView to a new DiagnosisRepository and runs a server ping, passing each string
 * the model emits to the view as progress.
 */
package tool.leiting.com.networkassisttool.presenter;

import android.content.Context;

import tool.leiting.com.networkassisttool.base.BasePresenter;
import tool.leiting.com.networkassisttool.contract.StatusContract;
import tool.leiting.com.networkassisttool.diagnose.DiagnosisRepository;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;

public class DownloadPresenter extends BasePresenter<StatusContract.StatusView, DiagnosisRepository> {
    public DownloadPresenter(Context context, StatusContract.StatusView view) {
        super(context, view, new DiagnosisRepository());
    }

    /**
     * Same flow as GamePresenter.pingServer, but a refresh ends with onFinish instead of
     * onPingFinished.
     */
    public void pingServer(String url, final boolean refresh) {
        // When refresh is true, hideLoading is not called here, and onFinish is the only end
        // signal the view gets.
        view.showLoading();
        model.pingServer(url, new BaseRxObserver<String>() {
            @Override
            public void onSuccess(String s) {
                publishProgress(s);
            }

            /**
             * Deliver progress to call-back
             */
            public void publishProgress(String detail) {
                view.showProgress(detail);
            }

            @Override
            public void onFailure(String message) {
                view.showError(message);
            }


            @Override
            public void onComplete() {
                // refresh is fixed when pingServer is called, so each call ends one way: true
                // gives onFinish and false gives hideLoading.
                if (refresh) {
                    view.onFinish();
                } else
                    view.hideLoading();
            }
        });
    }
}
