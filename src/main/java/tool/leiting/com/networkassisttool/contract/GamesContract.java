package tool.leiting.com.networkassisttool.contract;

import java.util.List;

import tool.leiting.com.networkassisttool.base.BaseView;
import tool.leiting.com.networkassisttool.bean.GamesBean;

/**
 * View contract for the games list, including its empty state.
 */
public interface GamesContract {
    interface GamesView extends BaseView {
        void showGames(List<GamesBean> beans);

        void showError2(String message);

        void showMessage(String message);

        void showEmpty();

        void hideEmpty();

    }
}
