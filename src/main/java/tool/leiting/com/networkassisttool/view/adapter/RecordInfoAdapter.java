/*
 * Lists recording entries as rows with two texts, an id and a time, each row backed by one string
 * map in the supplied list. getView inflates a row only when there is no view to reuse and stores
 * a RecordInfoViewHolder in the view's tag. On reuse it reads that holder back instead of
 * searching the children again. setRecords swaps the list and redraws.
 */
package tool.leiting.com.networkassisttool.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tool.leiting.com.networkassisttool.R;

/**
 * 录制信息列表
 * RecordInfoAdapter extends BaseAdapter
 */
public class RecordInfoAdapter extends BaseAdapter {
    
    private Context context;
    //存储信息实体
    private List<HashMap<String,String>> records;
    
    /**
     * The list is kept as given, not copied. It must be non-null, because getCount reads its size
     * without a check.
     */
    public RecordInfoAdapter(Context ctx,List<HashMap<String,String>> record) {
        this.context = ctx;
        this.records = record;
    }
    
    @Override
    public int getCount() {
        return records.size();
        
    }
    /**
     * 获取记录
     * @return 返回记录
     */
    public List<HashMap<String, String>> getRecords() {
        return records;
    }
    /**
     * 设置记录
     *
     * @param records 记录
     */
    public void setRecords(List<HashMap<String, String>> records) {
        // The new list must also be non-null, since the redraw calls getCount at once.
        this.records = records;
        notifyDataSetChanged();
    }
    
    @Override
    public Object getItem(int position) {
        return records.get(position);
    }
    
    /**
     * 获取条目ID
     * @param position  条目位置
     * @return  条目位置
     */
    @Override
    public long getItemId(int position) {
        
        // Unlike the other list adapters here, this one returns the row position itself as the id.
        return position;
    }
    
    /**
     * @param position 条目的位置
     * @param view  view of position item
     * @param viewGroup group of view
     * @return view
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RecordInfoViewHolder viewHolder;
        /*检查正在重用的视图是否为空。如果是，则通过膨胀XML并使用findViewById来查找每个子视图来实例化视图。*/
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.record_info_item_layout,
                    viewGroup, false);
            viewHolder = new RecordInfoViewHolder(view);
            view.setTag(viewHolder);
        } else {
            // The tag holds a RecordInfoViewHolder only because this adapter set it when
            // inflating, so reused views must come from this adapter.
            viewHolder = (RecordInfoViewHolder) view.getTag();
        }
        //此方法返回指定position的数据集位置的数据
        HashMap<String, String> record = (HashMap<String, String>) getItem(position);
        // Each map is read by the keys "Id" and "time". A map without one of these keys gives null
        // for that field.
        String IdText = record.get("Id");
        String timeText = record.get("time");
        viewHolder.idText.setText(IdText);
        viewHolder.timeText.setText(timeText);
        return view;
    }
    
    private class RecordInfoViewHolder {
        
        TextView idText;  //内容——展示Id
        
        TextView timeText; //时间
        
        public RecordInfoViewHolder(View itemView) {
            idText = itemView.findViewById(R.id.text_value);
            timeText = itemView.findViewById(R.id.record_time_text);
        }
    }
}
