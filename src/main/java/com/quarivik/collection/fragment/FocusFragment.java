package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.FouseAdapter;
import com.quarivik.collection.data.FouseData;
import com.quarivik.collection.data.Result;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注列表: the museums a user follows, paged. Opened with "uid" (another user's museum) or
 * without it (the signed-in user). A row opens that museum (FouseAdapter).
 */
public class FocusFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
    public XListView listView;
    public FouseAdapter adapter;
    public List<FouseData> list = new ArrayList<FouseData>();
    public int pagesize = 20;
    private int page = 1;
    // The bundle the list was loaded for: add() hands over a new bundle on each opening, while
    // back() from a followed museum re-shows this screen with the same one.
    private Bundle shownBundle;

    @Override
    protected void initView() {
        super.initView();
        listView = (XListView) getView(R.id.list);
        adapter = new FouseAdapter(list, baseactivity);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        Result<List<FouseData>> result = (Result<List<FouseData>>) msg.obj;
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
        return R.string.focus_title;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        if (getBundle() != shownBundle) {
            shownBundle = getBundle();
            page = 1;
            getFocus();
        }
    }

    @Override
    public void onLoadMore() {
        page++;
        getFocus();
    }

    @Override
    public void onRefresh() {
        page = 1;
        getFocus();
    }

    // 获取关注列表
    public void getFocus() {
        List<Object> objects = new ArrayList<Object>();
        String uid = getBundle().getString("uid");
        if (uid == null || "".equals(uid)) {
            objects.add(getBaseApplication().getUserData().getId());
        } else {
            objects.add(uid);
        }
        objects.add(page);
        objects.add(pagesize);
        getData(1019, objects, true);
    }

}
