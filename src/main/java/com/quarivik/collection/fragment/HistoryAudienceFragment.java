/*
 * Shows a paged, refreshable list of FansData for a user. The user is taken from the bundle's
 * "uid", or from the logged-in user when it is absent. page is reset to 1 on show and on refresh
 * and incremented on load-more, and every change sends request 1047. getResult uses page to decide
 * between replacing the list and appending to it. The title adds the count taken from the bundle's
 * "num".
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.view.View;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.HistoryAudienceAdapter;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.data.Result;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

public class HistoryAudienceFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
    public XListView listView;
    public HistoryAudienceAdapter adapter;
    public List<FansData> list = new ArrayList<FansData>();
    /**
     * Number of entries requested per page.
     */
    public int pagesize = 20;
    private String num;
    /**
     * 1-based; page 1 always means the list is replaced.
     */
    private int page = 1;

    @Override
    protected void initView() {
        super.initView();
        listView = (XListView) getView(R.id.list);
        adapter = new HistoryAudienceAdapter(list, baseactivity);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        getHistoryUser();
    };

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        Result<List<FansData>> result = (Result<List<FansData>>) msg.obj;
        // Page 1 clears the list and ends the pull-to-refresh; later pages append and end the
        // load-more.
        if (page == 1) {
            list.clear();
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
        }
        list.addAll(result.getRe());
        adapter.notifyDataSetChanged();
        // Refreshes the title after the data arrives.
        setTitleTv();
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_history_audience;
    }

    @Override
    public String getTitle() {
        // For example, num "12" gives the history_audience text followed by " (12)", while null or
        // "0" gives the text alone.
        if (num == null || "0".equals(num.trim())) {
            return getString(R.string.history_audience);
        } else {
            return getString(R.string.history_audience) + " (" + num + ")";
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        num = getBundle().getString("num");
        if (num == null || num.equals("")) {
            // An empty count becomes "0", so the title then leaves out the count.
            num = "0";
        }
        page = 1;
        getHistoryUser();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request, so the result arrives with page above 1 and is appended.
        page++;
        getHistoryUser();
    }

    @Override
    public void onRefresh() {
        page = 1;
        getHistoryUser();
    }

    // 获取历史观众列表
    public void getHistoryUser() {
        List<Object> objects = new ArrayList<Object>();
        String uid = getBundle().getString("uid");
        // A missing or empty uid falls back to the logged-in user's id.
        if (uid == null || "".equals(uid)) {
            objects.add(getBaseApplication().getUserData().getId());
        } else {
            objects.add(uid);
        }
        objects.add(page);
        objects.add(pagesize);
        getData(1047, objects, true);
    }

}
