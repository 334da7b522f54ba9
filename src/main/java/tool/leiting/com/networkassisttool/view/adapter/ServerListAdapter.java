/*
 * Backs a list of server names shown as TextView rows, with one server highlighted by name.
 * setServersAndSelect supplies the servers and the first selection, then refreshes when the index
 * is valid. getView tags each row with its position and picks the selected or normal background by
 * comparing the row text with the stored name. A row tap reads the tag, runs selectPosition to
 * move the highlight and redraw, and then forwards the view and position to the
 * ServerItemClickListener.
 */
package tool.leiting.com.networkassisttool.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tool.leiting.com.networkassisttool.R;
import tool.leiting.com.networkassisttool.bean.ServerBean;

/**
 * 服务器列表适器配器
 */
public class ServerListAdapter extends BaseAdapter {
    
    /**
     * Used to inflate rows and to look up the normal background on each draw.
     */
    private Context context;
    
    /**
     * 服务器列表
     */
    private List<ServerBean> servers;
    
    /**
     * 列表点节监听器
     */
    private View.OnClickListener rowClickListener;
    
    /**
     * 列表点击回调
     */
    private ServerItemClickListener itemClickListener;
    
    /**
     * 当前选中项位置，初始为-1，未选中任何项的情况
     */
    private int selectedPosition = -1;
    
    /**
     * 当前选中的项
     */
    private String selectedName = "";
    
    /**
     * 文本大小
     */
    private float textSize;
    
    /**
     * 选中项背景图片
     */
    private Drawable selectedDrawable;
    
    /**
     * 普通背景
     */
    private int normalBackgroundId;
    
    /**
     * The selected drawable is resolved once and that one instance is shared by every highlighted
     * row. initRowClickListener must run before any row is drawn, because getView attaches the
     * listener it creates.
     */
    public ServerListAdapter(Context applicationContext, int selectedDrawableId,
                             int normalBackgroundId) {
        this.context = applicationContext;
        this.selectedDrawable = this.context.getResources().getDrawable(selectedDrawableId);
        this.normalBackgroundId = normalBackgroundId;
        initRowClickListener();
    }
    
    /**
     * 初始化列表点击监听
     */
    private void initRowClickListener() {
        // The shared listener casts the Integer position tag that getView stores on each row.
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = (Integer) v.getTag();
                //选中当前项
                selectPosition(selectedPosition);
                // Called after selectPosition, with the tapped position even if selectPosition
                // rejected it.
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(v, selectedPosition);
                }
            }
        };
    }
    
    /**
     * 选择指定位置项
     *
     * @param index 选择的位置
     */
    public void selectPosition(int index) {
        // A negative index, one at or past the end, or a null list is ignored and leaves
        // the selection unchanged.
        if (null != servers && index >= 0 && index < servers.size()) {
            selectedPosition = index;
            // Selection is kept as a name. With servers S1, S2, S1, selecting index 2 highlights
            // rows 0 and 2.
            selectedName = servers.get(index).getServerName();
            notifyDataSetChanged();
        }
    }
    
    /**
     * 设置服务器列表并选中
     *
     * @param index   选择的位置
     * @param servers 服务器列表
     */
    public void setServersAndSelect(int index, List<ServerBean> servers) {
        // The index is stored before validation. An out-of-range index leaves selectedPosition at
        // that value, keeps the previous selectedName and skips the refresh.
        this.selectedPosition = index;
        this.servers = servers;
        if (null != this.servers && index >= 0 && index < this.servers.size()) {
            selectedName = this.servers.get(index).getServerName();
            notifyDataSetChanged();
        }
    }
    
    /**
     * 设置文本大小
     *
     * @param size 文本大小
     */
    public void setTextSize(float size) {
        // textSize is 0 until this is called. getView applies it in sp.
        this.textSize = size;
    }
    
    /**
     * 绘制列表
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (null == convertView) {
            // A reused row carries its old text, tag and background, so all of them are set again
            // below.
            tv = (TextView) LayoutInflater.from(this.context).inflate(R.layout.choose_item, parent, false);
        } else {
            tv = (TextView) convertView;
        }
        tv.setTag(position);
        String content = "";
        // A missing list or a position past its end gives empty text. That text matches the
        // initial empty selectedName and so shows the selected background.
        if (null != servers && position < servers.size()) {
            content = servers.get(position).getServerName();
        }
        tv.setText(content);
        // 字体大小
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // 背景色
        if (null != selectedName && selectedName.equals(content)) {
            tv.setBackgroundDrawable(selectedDrawable);
        } else {
            tv.setBackgroundDrawable(context.getResources()
                    .getDrawable(normalBackgroundId));
        }
        // Padding is in pixels: 20 on the left and none on the other sides.
        tv.setPadding(20, 0, 0, 0);
        tv.setOnClickListener(rowClickListener);
        return tv;
    }
    
    /**
     * 设置列表点击监听器
     *
     * @param listener 监听器对象
     */
    public void setItemClickListener(ServerItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    @Override
    public int getCount() {
        // A null list reports zero rows, so nothing is drawn before servers are set.
        return null == servers ? 0 : servers.size();
    }
    
    @Override
    public Object getItem(int position) {
        // No null check. The position must fall within a list that has been set.
        return servers.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter so the list view redraws its rows.
        super.notifyDataSetChanged();
    }
    
    /**
     * 列表点击事件回调接口
     */
    public interface ServerItemClickListener {
        /**
         * Receives the tapped row view and its position once the adapter has updated its
         * highlight.
         */
        void onItemClick(View v, int position);
    }
}
