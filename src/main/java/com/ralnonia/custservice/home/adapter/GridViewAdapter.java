package com.ralnonia.custservice.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonia.custservice.R;
import com.ralnonia.custservice.utils.MapUtil;

import java.util.List;
import java.util.Map;

/**
 * 首页功能表格：图标(resId) + 名称(funName)
 */
public class GridViewAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> list;

    public GridViewAdapter(Context context, List<Map<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_home, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_fun_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_fun_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = list.get(position);
        holder.ivIcon.setImageResource(MapUtil.getInt(item, "resId"));
        holder.tvName.setText(MapUtil.getString(item, "funName"));
        return convertView;
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
    }
}
