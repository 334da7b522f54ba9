/*
 * Shows a FilterPopView in a popup that fills its parent, and relays the view's
 * game/channel/server pick to one outside listener. The popup closes after the pick is passed on.
 * The content is built once in the constructor, so the game list is fixed when the popup is
 * created.
 */
package tool.leiting.com.networkassisttool.view.menu;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;

public class GameFilterPopup extends PopupWindow {
    private Context context;
    private List<GamesBean> games = null;
    private OnFilterSelectListener listener;

    public GameFilterPopup(Context context, List<GamesBean> list) {
        super(context);
        this.context = context;
        this.games = list;
        setupContent();
    }

    public void setSelectListener(OnFilterSelectListener listener) {
        this.listener = listener;
    }

    class SelectForwarder implements OnFilterSelectListener {
        @Override
        public void onSelected(GamesBean game, ChannelBean channel, ServerBean server) {
            // With no listener set, a server tap neither forwards anything nor dismisses the
            // popup.
            if (null != listener) {
                listener.onSelected(game, channel, server);
                dismiss();
            }
        }
    }

    /**
     * Each call builds a new FilterPopView, and that view starts a new channel request for the
     * first game.
     */
    public void setupContent() {
        FilterPopView filterView = new FilterPopView(context, games);
        setContentView(filterView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        filterView.setCascadingMenuViewOnSelectListener(new SelectForwarder());
    }
}
