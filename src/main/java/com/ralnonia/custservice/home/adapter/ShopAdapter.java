package com.ralnonia.custservice.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnonia.custservice.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 侧滑栏店铺列表：商户名称 + 商户编号
 */
public class ShopAdapter extends BaseAdapter {

    private Context context;
    private JSONArray arrShops;

    public ShopAdapter(Context context, JSONArray arrShops) {
        this.context = context;
        this.arrShops = arrShops;
    }

    @Override
    public int getCount() {
        return arrShops == null ? 0 : arrShops.length();
    }

    @Override
    public Object getItem(int position) {
        return arrShops.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_shop, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_shop_name);
            holder.tvId = (TextView) convertView.findViewById(R.id.tv_shop_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JSONObject shop = arrShops.optJSONObject(position);
        holder.tvName.setText(shop == null ? "" : shop.optString("merch_name"));
        holder.tvId.setText(shop == null ? "" : shop.optString("merch_id"));
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvId;
    }
}
