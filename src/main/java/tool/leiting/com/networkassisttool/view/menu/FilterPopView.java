/*
 * Builds a three-column cascading picker of games, then the chosen game's channels, then that
 * channel's servers. The game list comes from the caller. Picking a game fetches that game's URL
 * on an IO thread, decrypts the body and parses it into channels that each hold their servers,
 * then hands the result to the channel and server adapters on the main thread. The three index
 * fields hold the current pick, and a change in one column resets the columns below it. Picking a
 * server reports the game, channel and server together to the listener set through
 * setCascadingMenuViewOnSelectListener.
 */
package tool.leiting.com.networkassisttool.view.menu;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Response;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.bean.ChannelBean;
import tool.leiting.com.networkassisttool.bean.GamesBean;
import tool.leiting.com.networkassisttool.bean.ServerBean;
import tool.leiting.com.networkassisttool.privacy.ReportApi;
import tool.leiting.com.networkassisttool.privacy.RetrofitClient;
import tool.leiting.com.networkassisttool.rx.ApiException;
import tool.leiting.com.networkassisttool.util.DesCipher;
import tool.leiting.com.networkassisttool.util.ToastUtils;
import tool.leiting.com.networkassisttool.view.adapter.ChannelListAdapter;
import tool.leiting.com.networkassisttool.view.adapter.GameListAdapter;
import tool.leiting.com.networkassisttool.view.adapter.ServerListAdapter;

public class FilterPopView extends LinearLayout {
    private static final String TAG = FilterPopView.class.getSimpleName();
    private ListView channelList;
    private ListView gameList;
    private ListView serverList;
    private ChannelListAdapter channelAdapter;
    private GameListAdapter gameAdapter;
    private ServerListAdapter serverAdapter;
    private List<ServerBean> servers = new ArrayList<>();
    private List<ChannelBean> channels = new ArrayList<>();
    /**
     * Holds the caller's list itself, and the game column's positions index straight into it.
     */
    private List<GamesBean> games;
    private OnFilterSelectListener selectListener;
    private Context context;
    /**
     * Current position in each column. A click resets only the columns below it, so a new game
     * starts at channel 0, server 0.
     */
    private int gameIndex = 0;
    private int channelIndex = 0;
    private int serverIndex = 0;
    private ProgressDialog progressDialog;

    public FilterPopView(Context context, List<GamesBean> list) {
        super(context);
        games = list;
        this.context = context;
        // Created before initViews, because initViews calls loadChannels, which shows this dialog.
        progressDialog = new ProgressDialog(context);
        initViews(context);
    }

    /**
     * position is a game index. The request runs off the main thread, and its result replaces
     * channels and the server column only if that game is still the selected one.
     */
    public void loadChannels(final int position) {
        progressDialog.setMessage(context.getString(R.string.downloading_patch));
        if (context != null) {
            progressDialog.show();
            // Emits one body string or one error. A non-success HTTP status becomes a bare
            // Throwable, so it reaches the same error consumer as a thrown exception.
            Observable.create((ObservableOnSubscribe<String>) e -> {
                try {
                    Response<ResponseBody> channelResponse = RetrofitClient.getRetrofit().create(ReportApi.class)
                            .fetchUrl(games.get(position).getUrl()).execute();
                    if (channelResponse.isSuccessful()) {
                        e.onNext(new String(channelResponse.body().bytes()));
                    } else {
                        e.onError(new Throwable());
                    }
                } catch (Exception ex) {
                    e.onError(ex);
                }
            }).subscribeOn(Schedulers.io()).map(s -> {
                // Decrypted payload: {channel name: {server name: server ip}}
                String result = DesCipher.decryptSafely(s.trim(), "YOUR_DECRYPT_KEY");
                List<ChannelBean> channelBeanList = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(result);
                Iterator<String> channels = jsonObject.keys();
                while (channels.hasNext()) {
                    ChannelBean channelBean = new ChannelBean();
                    String channel = channels.next();
                    channelBean.setChannelName(channel);
                    List<ServerBean> serverBeans = new ArrayList<>();
                    JSONObject servers = jsonObject.getJSONObject(channel);
                    Iterator<String> keys = servers.keys();
                    while (keys.hasNext()) {
                        ServerBean serverBean = new ServerBean();
                        String server = keys.next();
                        String ip = servers.getString(server);
                        serverBean.setServerName(server);
                        serverBean.setServerIp(ip);
                        serverBeans.add(serverBean);
                    }
                    channelBean.setServerlist(serverBeans);
                    channelBeanList.add(channelBean);
                }
                return channelBeanList;
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ChannelBean>>() {
                @Override
                public void accept(List<ChannelBean> channelBeanList) throws Exception {
                    // The answer for a game tapped earlier comes too late: only the latest counts.
                    if (position != gameIndex)
                        return;
                    // The whole channel list is swapped in. channelIndex is reused, and it is 0
                    // after a game click, so the server column then shows the first channel's
                    // servers.
                    progressDialog.dismiss();
                    channels = channelBeanList;
                    channelAdapter.setChannelsAndSelect(channelIndex, channels);
                    setThirdList(channelIndex);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    progressDialog.dismiss();
                    // Request failures, bad status codes and parse errors all end here, and the
                    // dialog is dismissed for each of them.
                    ToastUtils.showText(ApiException.handle(throwable).getMessage());
                }
            });
        }
    }

    /**
     * position is a channel index. The empty check covers the time before the first load finishes,
     * when channels is still the initial empty list. serverIndex is applied as callers left it.
     */
    public void setThirdList(int position) {
        if (channels.isEmpty())
            return;
        servers = channels.get(position).getServerlist();
        serverAdapter.setServersAndSelect(serverIndex, servers);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this LinearLayout makes the inflated views its children, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.filter_pop_view, this, true);
        gameList = findViewById(R.id.game_list);
        channelList = findViewById(R.id.channel_list);
        serverList = findViewById(R.id.server_list);

        gameAdapter = new GameListAdapter(context, R.drawable.choose_item_selected,
                R.drawable.choose_pop_item_selector);
        channelAdapter = new ChannelListAdapter(context, R.drawable.choose_item_selected,
                R.drawable.choose_pop_item_selector);
        serverAdapter = new ServerListAdapter(context, R.drawable.choose_item_selected,
                R.drawable.choose_pop_item_selector);

        gameAdapter.setGames(games);
        gameAdapter.setTextSize(17F);
        gameAdapter.setGamesAndSelect(gameIndex, games);
        gameList.setAdapter(gameAdapter);
        // Only starts the request. The channel and server columns below begin from the empty lists
        // and fill in when the result arrives.
        loadChannels(gameIndex);

        channelAdapter.setTextSize(15F);
        channelAdapter.setChannelsAndSelect(channelIndex, channels);
        channelList.setAdapter(channelAdapter);

        serverAdapter.setTextSize(13F);
        serverAdapter.setServersAndSelect(serverIndex, servers);
        serverList.setAdapter(serverAdapter);

        gameAdapter.setItemClickListener(new GameListAdapter.GameListItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // Lower columns go back to 0 because the old channel and server positions belong
                // to the previous game's data.
                gameIndex = position;
                channelIndex = 0;
                serverIndex = 0;
                loadChannels(gameIndex);
            }
        });

        channelAdapter.setItemClickListener(new ChannelListAdapter.ChannelItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Changing the channel needs no network call, since each channel already carries
                // its parsed server list.
                channelIndex = position;
                serverIndex = 0;
                setThirdList(channelIndex);
            }
        });

        serverAdapter.setItemClickListener(new ServerListAdapter.ServerItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                serverIndex = position;
                // servers is the list of the current channel, so the three lookups together
                // describe one consistent path through the columns.
                ServerBean server = servers.get(serverIndex);
                GamesBean gamesBean = games.get(gameIndex);
                ChannelBean channelBean = channels.get(channelIndex);
                if (null != selectListener) {
                    selectListener.onSelected(gamesBean, channelBean, server);
                }
            }
        });
        restoreSelection();
    }

    /**
     * Scrolls each ListView to its stored position.
     */
    public void restoreSelection() {
        gameList.setSelection(gameIndex);
        channelList.setSelection(channelIndex);
        serverList.setSelection(serverIndex);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setCascadingMenuViewOnSelectListener(OnFilterSelectListener listener) {
        selectListener = listener;
    }
}
