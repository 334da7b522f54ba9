/*
 * Shows privacy permission entries in a RecyclerView and lets the user toggle each entry's chosen
 * flag by tapping its row. replacePermissions copies beans into a list the adapter owns.
 * RecyclerView then calls onCreateViewHolder and onBindViewHolder, which forward to
 * createPermissionViewHolder and bindViewHolder. Layout, view ids and drawables are all looked up
 * by name through ResourceUtils with the stored context. A tap flips the bean's flag in place,
 * swaps the row background and then notifies the Callback, so callers read the current choices
 * back through getPermissions.
 */
package tool.leiting.com.networkassisttool.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tool.leiting.com.networkassisttool.base.Callback;
import tool.leiting.com.networkassisttool.bean.PrivacyPermissionBean;
import tool.leiting.com.networkassisttool.util.ResourceUtils;

/**
 * 隐私权限列表适配器
 */
public class PrivacyPermissionAdapter extends RecyclerView.Adapter {
    
    /**
     * Used for every name-based resource lookup, including the view ids resolved inside the
     * ViewHolder.
     */
    private Context context;
    
    //权限列表
    private List<PrivacyPermissionBean> permissions;
    
    //回调
    private Callback permissionCallback;
    
    public PrivacyPermissionAdapter(Context ctx) {
        this.context = ctx;
        // The list is created once here and kept for the adapter's lifetime. replacePermissions
        // only changes its contents.
        permissions = new ArrayList<PrivacyPermissionBean>();
    }
    
    /**
     * A null argument is ignored and keeps the current entries, while an empty list clears them.
     * addAll copies the references, so later changes to the caller's list do not show here, but
     * the bean objects themselves are shared.
     */
    public void replacePermissions(List<PrivacyPermissionBean> permissionBeans) {
        if (null != permissionBeans) {
            permissions.clear();
            permissions.addAll(permissionBeans);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the internal list itself. Its beans are the ones row taps change.
     */
    public List<PrivacyPermissionBean> getPermissions() {
        return permissions;
    }
    
    public void setPermissionCallback(Callback callback) {
        this.permissionCallback = callback;
    }
    
    /**
     * 创建权限条目ViewHolder
     */
    public PrivacyPermissionViewHolder createPermissionViewHolder(ViewGroup parent, int viewType) {
        // The layout is resolved by name at run time, so this string must match the layout
        // resource's name.
        View item = LayoutInflater.from(parent.getContext()).inflate(ResourceUtils
                .getLayoutResource(context, "privacy_permission_adapter"), parent, false);
        return new PrivacyPermissionViewHolder(item);
    }
    
    /**
     * 绑定权限信息到ViewHolder
     */
    public void bindViewHolder(final PrivacyPermissionViewHolder holder, int index) {
        // The index comes from RecyclerView and is below getItemCount. A null bean skips all
        // binding, so a recycled holder keeps the previous entry's icon, texts and listener.
        final PrivacyPermissionBean bean = permissions.get(index);
        if (bean != null) {
            //图片
            holder.iconView.setImageResource(ResourceUtils.getResourceId(context, "drawable",
                    bean.getmIcon()));
            //权限名
            holder.nameView.setText(bean.getmPerName());
            //权限描述
            holder.descView.setText(bean.getmPerDesc());
            //是否是必要权限
            if (bean.isMust()) {
                // The label and its background are set on every bind in both branches, because a
                // recycled holder still shows the last entry's values.
                holder.flagView.setText("必须");
                holder.flagView.setBackgroundResource(ResourceUtils.
                        getResourceId(context, "drawable", "lt_btn_bg_red_shape"));
            } else {
                holder.flagView.setText("非必须");
                holder.flagView.setBackgroundResource(ResourceUtils
                        .getResourceId(context, "drawable", "lt_btn_bg_gray_shape_c9c9c9"));
            }
            
            //权限是否设置
            if (bean.isChoose()) {
                // The background reflects the bean's flag at bind time. Later taps change it
                // directly, without a rebind.
                holder.rootLayout.setBackgroundResource(ResourceUtils.getResourceId(context,
                        "drawable", "lt_privacy_permission_choose"));
            } else {
                //取消
                holder.rootLayout.setBackgroundResource(ResourceUtils.getResourceId(context,
                        "drawable", "lt_privacy_permission_cancle"));
            }
            
            // A new listener is created on each bind. It captures this bean and holder and
            // replaces any listener left from an earlier bind of the same holder.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                //切换权限选择状态
                @Override
                public void onClick(View view) {
                    // The flag and the background are changed together and notifyDataSetChanged is
                    // not called, so only this row's look changes.
                    if (bean.isChoose()) {
                        holder.rootLayout.setBackgroundResource(ResourceUtils.getResourceId(context,
                                "drawable", "lt_privacy_permission_cancle"));
                        bean.setChoose(false);
                    } else {//权限启用
                        holder.rootLayout.setBackgroundResource(ResourceUtils.getResourceId(context,
                                "drawable", "lt_privacy_permission_choose"));
                        bean.setChoose(true);
                    }
                    if (null != permissionCallback) {
                        // The callback always gets null. Receivers learn the new state by reading
                        // the beans in getPermissions.
                        permissionCallback.onResult(null);
                    }
                }
            });
        }
    }
    
    @Override
    public int getItemCount() {
        return null == permissions ? 0 : permissions.size();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPermissionViewHolder(parent, viewType);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder is created by createPermissionViewHolder through
        // onCreateViewHolder.
        bindViewHolder((PrivacyPermissionViewHolder) holder, position);
    }
    
    /**
     * 权限条目ViewHolder
     */
    class PrivacyPermissionViewHolder extends RecyclerView.ViewHolder {
        
        RelativeLayout rootLayout;
        
        ImageView iconView;
        
        TextView nameView;
        
        TextView flagView;
        
        TextView descView;
        
        /**
         * The class is an inner, non-static class so it can use the adapter's context for id
         * lookups. Each child view is found once per holder here rather than on every bind.
         */
        PrivacyPermissionViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(ResourceUtils
                    .getIdResource(context, "rl_layout"));
            iconView = itemView.findViewById(ResourceUtils.getIdResource(context,
                    "iv_per"));
            nameView = itemView.findViewById(ResourceUtils.getIdResource(context,
                    "tv_per_name"));
            flagView = itemView.findViewById(ResourceUtils
                    .getIdResource(context, "tv_per_flag"));
            descView = itemView.findViewById(ResourceUtils
                    .getIdResource(context, "tv_per_desc"));
        }
    }
}
