package tool.leiting.com.networkassisttool.contract;

import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseView;
import tool.leiting.com.networkassisttool.bean.GamesBean;

/**
 * View contract for the games list and the game test that runs on a chosen server.
 */
public interface GamesContract {
    interface GamesView extends BaseView {
        void showGames(List<GamesBean> beans);

        void showProgress(String message);

        void showMessage(String message);

        void onTraceFinished();

        void onPingFinished();

    }
}
