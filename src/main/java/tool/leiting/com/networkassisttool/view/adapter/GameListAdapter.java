/*
 * Backs a list of game names shown as TextView rows and keeps one game highlighted by name. The
 * list arrives through setGames or setGamesAndSelect. getView tags each row with its position and
 * compares its text with the stored selected name to choose between the selected drawable and the
 * normal background. A row tap reads the tag, runs selectPosition to update the highlight and
 * refresh, and then reports the view and position to the GameListItemClickListener if one is set.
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
import tool.leiting.com.networkassisttool.bean.GamesBean;

/**
 * 游戏列表 加载数据
 * GameListAdapter extends BaseAdapter
 */
public class GameListAdapter extends BaseAdapter {
    
    //存储当前所有的游戏
    private List<GamesBean> games;
    
    /**
     * Row text size in sp. It is 0 until setTextSize is called.
     */
    private float textSize;
    
    //行点击事件
    private View.OnClickListener rowClickListener;
    
    //行点击回调
    private GameListItemClickListener itemClickListener;
    
    //当前选中项位置，初始为-1，未选中任何项
    private int selectedPosition = -1;
    
    //当前选中的游戏
    private String selectedName = "";
    
    /**
     * Used to inflate rows and to look up the normal background on each draw.
     */
    private Context context;
    
    //所选择的游戏选中背景图片
    private Drawable selectedDrawable;
    
    //普通背景
    private int normalBackgroundId;
    
    /**
     * The selected drawable is loaded once and that same instance is set on every highlighted row.
     */
    public GameListAdapter(Context ctx, int selectedDrawableId, int normalBackgroundId) {
        this.context = ctx;
        //背景
        this.selectedDrawable = context.getResources().getDrawable(selectedDrawableId);
        this.normalBackgroundId = normalBackgroundId;
        //行点击事件
        initRowClickListener();
    }
    
    public List<GamesBean> getGames() {
        return games;
    }
    
    /**
     * Replaces the list without changing the selection or requesting a redraw. The old
     * selectedName still highlights any new row with the same name.
     */
    public void setGames(List<GamesBean> games) {
        this.games = games;
    }
    
    /**
     * 初始化条目点击监听事件
     */
    private void initRowClickListener() {
        // One listener is shared by all rows. It depends on the Integer position tag that getView
        // sets on each row.
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                //重新获取游戏
                GameListAdapter.this.games = getGames();
                selectedPosition = (Integer) vw.getTag();
                //选择到指定项
                selectPosition(selectedPosition);
                // Runs after selectPosition, so the adapter's highlight is already updated. It
                // receives the tapped position even if selectPosition rejected it.
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(vw, selectedPosition);
                }
            }
        };
    }
    
    /**
     * 选择指定位置项
     *
     * @param index 索引
     */
    public void selectPosition(int index) {
        // A negative index, one at or past the end, or a null list is ignored and leaves
        // the selection unchanged.
        if (null != games && index >= 0 && index < games.size()) {
            selectedPosition = index;
            // Selection is stored as a name. With games A, B, A, choosing index 0 highlights rows
            // 0 and 2.
            selectedName = games.get(index).getName();
            notifyDataSetChanged();
        }
    }
    
    /**
     * Unlike selectPosition, this never calls notifyDataSetChanged, so the caller must refresh the
     * view to show the new list or selection. An out-of-range index is still stored in
     * selectedPosition, while selectedName keeps its old value.
     */
    public void setGamesAndSelect(int index, List<GamesBean> games) {
        selectedPosition = index;
        this.games = games;
        if (null != this.games && index >= 0 && index < this.games.size()) {
            selectedName = this.games.get(index).getName();
        }
    }
    
    public void setTextSize(float size) {
        textSize = size;
    }
    
    /**
     * 获取行视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView contentView;
        if (null == convertView) {
            // A reused view keeps its previous text, tag and background, so each is set again
            // below.
            contentView = (TextView) LayoutInflater.from(this.context).inflate(R.layout.choose_item, parent, false);
            
        } else {
            contentView = (TextView) convertView;
        }
        
        contentView.setTag(position);
        String content = "";
        //设置显示界面
        if (null != games && position < games.size()) {
            content = games.get(position).getName();
        }
        
        contentView.setText(content);
        //字体大小
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        //背景色
        if (null != selectedName && selectedName.equals(content)) {
            contentView.setBackgroundDrawable(selectedDrawable);
        } else {
            contentView.setBackgroundDrawable(context.getResources()
                    .getDrawable(normalBackgroundId));
        }
        
        contentView.setPadding(20, 0, 0, 0);
        //设置点击事件
        contentView.setOnClickListener(rowClickListener);
        return contentView;
    }
    
    public void setItemClickListener(GameListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    
    //游戏个数
    @Override
    public int getCount() {
        // A null list reports zero rows.
        return null == games ? 0 : games.size();
    }
    
    @Override
    public Object getItem(int position) {
        // No null check here. The position must fall within a list that has been set.
        return games.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter to make the list view redraw.
        super.notifyDataSetChanged();
    }
    
    /**
     * Called with the tapped row view and position after the adapter has updated its highlight.
     */
    public interface GameListItemClickListener {
        void onItemClick(View v, int position);
    }
}
