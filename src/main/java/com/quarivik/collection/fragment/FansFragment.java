package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.FansAdapter;
import com.quarivik.collection.data.FansData;
import com.quarivik.collection.data.Result;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 粉丝列表: the fans of a museum, paged. Opened with "uid" (another user's museum) or without it
 * (the signed-in user's own museum). A row opens that user's museum (FansAdapter).
 */
public class FansFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
    public XListView listView;
    public FansAdapter adapter;
    public List<FansData> list = new ArrayList<FansData>();
    public int pagesize = 20;
    private int page = 1;
    // The bundle the list was loaded for: add() hands over a new bundle on each opening, while
    // back() from a fan's museum re-shows this screen with the same one.
    private Bundle shownBundle;

    @Override
    protected void initView() {
        super.initView();
        listView = (XListView) getView(R.id.list);
        adapter = new FansAdapter(list, baseactivity);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        Result<List<FansData>> result = (Result<List<FansData>>) msg.obj;
        if (page == 1) {
            list.clear();
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
        }
        list.addAll(result.getRe());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_history_audience;
    }

    @Override
    public int getTitleId() {
        return R.string.fans_title;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        if (getBundle() != shownBundle) {
            shownBundle = getBundle();
            page = 1;
            getFans();
        }
    }

    @Override
    public void onLoadMore() {
        page++;
        getFans();
    }

    @Override
    public void onRefresh() {
        page = 1;
        getFans();
    }

    // 获取粉丝列表
    public void getFans() {
        List<Object> objects = new ArrayList<Object>();
        String uid = getBundle().getString("uid");
        if (uid == null || "".equals(uid)) {
            objects.add(getBaseApplication().getUserData().getId());
        } else {
            objects.add(uid);
        }
        objects.add(page);
        objects.add(pagesize);
        getData(1018, objects, true);
    }

}
