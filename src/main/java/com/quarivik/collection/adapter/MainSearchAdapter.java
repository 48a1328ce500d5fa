/*
 * Shows a list of search keywords in the menu; tapping one closes the menu through MainActivity
 * and opens SearchFragment with the keyword under "key". The activity must be a MainActivity for
 * that cast to hold.
 */
package com.quarivik.collection.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.fragment.SearchFragment;
import com.quarivik.collection.ui.MainActivity;
import com.solrolin.framework.AdapterImpl;

import java.util.List;

/**
 * 首页搜索适配器
 *
 */
public class MainSearchAdapter extends AdapterImpl<String> {

    public MainSearchAdapter(List<String> list, Context context) {
        super(list, context);
    }

    @Override
    public int getViewId(int position) {
        return R.layout.item_main_right;
    }

    @Override
    public Object getHold() {
        return new Hold();
    }

    @Override
    public void initView(View convertView, final int position) {
        Hold hold = (Hold) convertView.getTag();
        hold.key.setText(list.get(position));
        hold.key_layout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The keyword is read from the list at tap time by the captured position.
                String key = list.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("key", key);
                // 调用menu关闭函数
                ((MainActivity) baseActivity).OpenMenu(false);
                baseActivity.add(SearchFragment.class, bundle);
            }
        });
    }

    /**
     * Returns the adapter's own backing list, not a copy, so callers that change it change what
     * the rows show once the adapter refreshes.
     */
    public List<String> getList() {
        return list;
    }

    class Hold {
        TextView key;
        LinearLayout key_layout;
    }

}
