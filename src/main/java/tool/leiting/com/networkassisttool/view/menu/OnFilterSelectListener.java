/*
 * Callback that receives the game, channel and server chosen together when a server is picked.
 */
package tool.leiting.com.networkassisttool.view.menu;

import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;

public interface OnFilterSelectListener {
    void onSelected(GamesBean game, ChannelBean channel, ServerBean server);
}
