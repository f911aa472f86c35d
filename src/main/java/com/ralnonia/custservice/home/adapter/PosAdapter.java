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
 * 终端列表：终端编号
 */
public class PosAdapter extends BaseAdapter {

    private Context context;
    private JSONArray arrPos;

    public PosAdapter(Context context, JSONArray arrPos) {
        this.context = context;
        this.arrPos = arrPos;
    }

    @Override
    public int getCount() {
        return arrPos == null ? 0 : arrPos.length();
    }

    @Override
    public Object getItem(int position) {
        return arrPos.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pos, parent, false);
        }
        JSONObject pos = arrPos.optJSONObject(position);
        ((TextView) convertView.findViewById(R.id.tv_term_id)).setText(pos == null ? "" : pos.optString("term_id"));
        return convertView;
    }
}
