/*
 * Backs a list of channel names shown as single TextView rows and tracks one selected channel.
 * setChannelsAndSelect supplies the list and the first selection. getView inflates or reuses a
 * row, tags it with its position, and paints the selected background on every row whose text
 * equals the stored selected name. A tap on a row reads that tag and runs selectPosition to move
 * the highlight and refresh. It then passes the view and position to the registered
 * ChannelItemClickListener.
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
import tool.leiting.com.networkassisttool.bean.ChannelBean;

/**
 * 频道列表适配器
 */
public class ChannelListAdapter extends BaseAdapter {
    
    /**
     * Used to inflate rows and to look up the normal background each time a row is drawn.
     */
    private Context context; //上下文
    
    private List<ChannelBean> channels;  //数据源
    
    //行点击事件
    private View.OnClickListener rowClickListener;
    
    //行点击回调
    private ChannelItemClickListener itemClickListener;
    
    //字体大小 size of text
    private float textSize;
    
    //当前选中项位置，初始为-1，未选中任何项的情况
    private int selectedPosition = -1;
    
    //当前选中的项
    private String selectedName = "";
    
    //选中项背景图片
    private Drawable selectedDrawable;
    
    //普通背景
    private int normalBackgroundId;
    
    /**
     * @param ctx                   context
     * @param selectedDrawableId    selectedDrawableId
     * @param normalBackgroundId     normalBackgroudId
     */
    public ChannelListAdapter(Context ctx, int selectedDrawableId, int normalBackgroundId) {
        // The selected drawable is resolved once here, and that single instance is set on every
        // highlighted row. The normal background is looked up again for each row in getView.
        this.context = ctx;
        //背景
        this.selectedDrawable = this.context.getResources().getDrawable(selectedDrawableId);
        //普通背景
        this.normalBackgroundId = normalBackgroundId;
        //初始化行单击事件
        initRowClickListener();
    }
    /** 获取列表的频道
     * @return init channels info
     */
    public List<ChannelBean> getChannels() {
        return channels;
    }
    
    /**
     * Builds one listener that all rows share. It relies on getView having stored each row's
     * position as an Integer tag, because the click handler casts that tag.
     */
    private void initRowClickListener() {
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取并展示频道列表
                ChannelListAdapter.this.channels = getChannels();
                //设置选中的位置
                selectedPosition = (Integer) v.getTag();
                // selectedPosition has already been set to the tag even when the range check in
                // selectPosition rejects it. The listener is still told the tapped position.
                selectPosition(selectedPosition);
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(v, selectedPosition);
                }
            }
        };
    }
    
    /** 选中的位置
     * @param index position's index
     */
    public void selectPosition(int index) {
        // A negative index, one at or past the end, or a null list is ignored and leaves
        // the selection unchanged.
        if (null != channels && index >= 0 && index < channels.size()) {
            selectedPosition = index;
            // Highlighting follows the name, not the position. With names A, B, A, selecting index
            // 2 stores "A", and getView then highlights rows 0 and 2.
            selectedName = channels.get(index).getChannelName();
            notifyDataSetChanged();
        }
    }
    
    /**
     * @param index    position index
     * @param channels channels's info
     */
    public void setChannelsAndSelect(int index, List<ChannelBean> channels) {
        // The index is stored before it is checked. An out-of-range index therefore leaves
        // selectedPosition at that value, while selectedName keeps the previous channel and no
        // refresh is requested.
        this.selectedPosition = index;
        this.channels = channels;
        if (null != this.channels && index >= 0 && index < this.channels.size()) {
            selectedName = this.channels.get(index).getChannelName();
            notifyDataSetChanged();
        }
    }
    
    /**
     * 设置字体大小
     */
    public void setTextSize(float sizeText) {
        // textSize stays 0 until this is called. getView applies it in sp units on every draw.
        this.textSize = sizeText;
    }
    
    /**
     * 获取View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (null == convertView) {
            // A recycled row comes back with its old text, tag and background, so each of these is
            // set again below on every call.
            textView = (TextView) LayoutInflater.from(this.context).inflate(R.layout.choose_item,
                    parent, false);
        } else {
            textView = (TextView) convertView;
        }
        
        textView.setTag(position);
        String content = "";
        // A missing list or a position past its end gives an empty row. That empty text equals the
        // initial empty selectedName, so such a row gets the selected background until a real
        // selection is made.
        if (null != channels && position < channels.size()) {
            content = channels.get(position).getChannelName();
        }
        textView.setText(content);
        //字体大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        //背景色
        if (selectedName != null && selectedName.equals(content)) {
            textView.setBackgroundDrawable(selectedDrawable);
        } else {
            textView.setBackgroundDrawable(context.getResources().
                    getDrawable(normalBackgroundId));
        }
        //设置视图 4个padding
        textView.setPadding(20, 0, 0, 0);
        textView.setOnClickListener(rowClickListener);
        return textView;
    }
    
    /**
     * 设置点击监听接口
     */
    public void setItemClickListener(ChannelItemClickListener listener) {
        this.itemClickListener = listener;
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero rows, so nothing is drawn before a list is supplied.
        return channels == null ? 0 : channels.size();
    }
    
    /**
     * 获取指定位置的频道
     */
    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null check. The position must lie within a list that has
        // already been set.
        return channels.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    /**
     * 刷新
     */
    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter, which makes the attached list view call getView again for
        // its rows.
        super.notifyDataSetChanged();
    }
    
    /**
     * Receives the tapped row view and its position after the adapter has already updated its own
     * highlight.
     */
    public interface ChannelItemClickListener {
        void onItemClick(View v, int position);
    }
}
