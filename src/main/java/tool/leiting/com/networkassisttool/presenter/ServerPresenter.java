/*
 * Connects a TraceView to a new DiagnosisRepository and runs a route trace over a list of servers,
 * forwarding each result string to the view as it arrives.
 */
package tool.leiting.com.networkassisttool.presenter;

import android.content.Context;

import java.util.List;

import tool.leiting.com.networkassisttool.base.BasePresenter;
import tool.leiting.com.networkassisttool.base.Listener;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.contract.TraceContract;
import tool.leiting.com.networkassisttool.diagnose.DiagnosisRepository;

public class ServerPresenter extends BasePresenter<TraceContract.TraceView, DiagnosisRepository> {

    public ServerPresenter(Context context, TraceContract.TraceView view) {
        super(context, view, new DiagnosisRepository());
    }

    /**
     * Each trace string is passed to showTraceResult as it arrives. onTraceFinished runs only on
     * completion, after hideLoading, and not on error.
     */
    public void traceServers(List<ServerBean> servers) {
        view.showLoading();
        model.traceRoute(servers, new Listener<String>() {
            @Override
            public void onSuccess(String traceDetail) {
                publishProgress(traceDetail);
            }

            /**
             * Deliver progress to call-back
             */
            public void publishProgress(String detail) {
                // showTraceResult receives each string unchanged, and the presenter keeps no copy
                // of the results.
                view.showTraceResult(detail);
            }

            @Override
            public void onFailure(String message) {
                // Loading is hidden before the error is shown, so the view is not left in its
                // loading state when the trace fails.
                view.hideLoading();
                view.showError(message);
            }

            @Override
            public void onComplete() {
                // hideLoading comes first, so onTraceFinished runs with loading already cleared.
                view.hideLoading();
                view.onTraceFinished();
            }
        });
    }

}
