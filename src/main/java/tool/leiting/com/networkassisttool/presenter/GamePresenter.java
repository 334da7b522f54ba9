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

    public void downloadGame(String url, final boolean refresh) {
        view.hideLoading();
        // Each string from pingServer is shown as it arrives through showError2. The refresh flag
        // decides at completion whether hideEmpty or showLoading runs.
        model.pingServer(url, new BaseRxObserver<String>() {
            @Override
            public void onSuccess(String s) {
                publishProgress(s);
            }

            /**
             * Deliver progress to call-back
             */
            public void publishProgress(String detail) {
                view.showError2(detail);
            }

            @Override
            public void onError2(String message) {
                view.showError(message);
            }


            @Override
            public void onComplete() {
                if (refresh) {
                    view.hideEmpty();
                } else
                    view.showLoading();
            }
        });
    }

    public void testServers(List<ServerBean> servers) {
        view.hideLoading();

        // traceRoute reports through a Listener rather than a BaseRxObserver. Every result string
        // goes to showMessage, and completion calls showLoading then showEmpty.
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
            public void onError2(String message) {
                view.showLoading();
                view.showError(message);
            }

            @Override
            public void onComplete() {
                view.showLoading();
                view.showEmpty();
            }
        });
    }

    public void loadGames() {
        view.hideLoading();

        // Loading state is paired: hideLoading before the request, showLoading in both success and
        // error.
        model.loadGames(new BaseRxObserver<List<GamesBean>>() {
            @Override
            public void onSuccess(List<GamesBean> data) {
                view.showLoading();
                view.showGames(data);
            }

            @Override
            public void onError2(String message) {
                view.showLoading();
                view.showError(message);
            }
        });
    }
}
