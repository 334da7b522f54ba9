package tool.leiting.com.networkassisttool.presenter;

import android.content.Context;

import java.util.List;

import tool.leiting.com.networkassisttool.base.BasePresenter;
import tool.leiting.com.networkassisttool.base.Listener;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.contract.GamesContract;
import tool.leiting.com.networkassisttool.diagnose.DiagnosisRepository;
import tool.leiting.com.networkassisttool.rx.BaseRxObserver;

public class GamePresenter extends BasePresenter<GamesContract.GamesView, DiagnosisRepository> {

    public GamePresenter(Context context, GamesContract.GamesView view) {
        super(context, view, new DiagnosisRepository());
    }

    public void pingServer(String url, final boolean isFileUrl) {
        view.showLoading();
        // Each string from pingServer is shown as it arrives through showProgress. The isFileUrl
        // flag decides at completion whether onPingFinished or hideLoading runs.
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
                if (isFileUrl) {
                    view.onPingFinished();
                } else
                    view.hideLoading();
            }
        });
    }

    public void traceServers(List<ServerBean> servers) {
        view.showLoading();

        // traceRoute reports through a Listener rather than a BaseRxObserver. Every result string
        // goes to showMessage, and completion calls hideLoading then onTraceFinished.
        model.traceRoute(servers, new Listener<String>() {
            @Override
            public void onSuccess(String s) {
                publishProgress(s);
            }

            /**
             * Deliver progress to call-back
             */
            public void publishProgress(String detail) {
                view.showMessage(detail);
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }

            @Override
            public void onComplete() {
                view.hideLoading();
                view.onTraceFinished();
            }
        });
    }

    public void loadGames() {
        view.showLoading();

        // Loading state is paired: showLoading before the request, hideLoading in both success and
        // error.
        model.loadGames(new BaseRxObserver<List<GamesBean>>() {
            @Override
            public void onSuccess(List<GamesBean> data) {
                view.hideLoading();
                view.showGames(data);
            }

            @Override
            public void onFailure(String message) {
                view.hideLoading();
                view.showError(message);
            }
        });
    }
}
