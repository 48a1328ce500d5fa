/*
 * Loads the fans list one page at a time through request getFlag, for the uid in the bundle or for
 * the signed-in user. onShow starts a fresh load only when the bundle has changed, pull-to-refresh
 * reloads page 1, and load-more asks for the next page. getResult then either replaces the list or
 * appends to it and stops the matching XListView indicator. The request flag and the adapter come
 * from overridable methods, so a subclass can change the request and the rows while keeping the
 * paging.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.widget.BaseAdapter;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.FansAdapter;
import com.quarivik.collection.data.Result;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 粉丝列表: the fans of a museum, paged. Opened with "uid" (another user's museum) or without it
 * (the signed-in user's own museum). A row opens that user's museum (FansAdapter). FocusFragment
 * lists the followed museums the same way with its own request and rows.
 */
public class FansFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
    public XListView listView;
    public BaseAdapter adapter;
    /**
     * Shared with the adapter by reference; rows change by clearing or adding here and then
     * calling notifyDataSetChanged.
     */
    public List<Object> list = new ArrayList<Object>();
    public int pagesize = 20;
    /**
     * Counts from 1, and page 1 means the reply replaces the list.
     */
    private int page = 1;
    // The bundle the list was loaded for: add() hands over a new bundle on each opening, while
    // back() from a listed museum re-shows this screen with the same one.
    private Bundle shownBundle;

    @Override
    protected void initView() {
        super.initView();
        listView = (XListView) getView(R.id.list);
        adapter = createAdapter();
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        Result<List<Object>> result = (Result<List<Object>>) msg.obj;
        // page is read when the reply arrives, so each reply is taken to belong to the page
        // requested last.
        if (page == 1) {
            list.clear();
            listView.stopRefresh();
        } else {
            listView.stopLoadMore();
        }
        // getRe must not be null, or addAll throws.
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
        // Compares references, not contents: the same bundle, on return from a listed museum,
        // keeps the loaded list, while a new bundle reloads from page 1.
        if (getBundle() != shownBundle) {
            shownBundle = getBundle();
            page = 1;
            getMuseums();
        }
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request, so getMuseums sends the next page number and getResult
        // appends the rows.
        page++;
        getMuseums();
    }

    @Override
    public void onRefresh() {
        page = 1;
        getMuseums();
    }

    public void getMuseums() {
        List<Object> objects = new ArrayList<Object>();
        String uid = getBundle().getString("uid");
        // A missing or empty uid means the signed-in user's own fans.
        if (uid == null || "".equals(uid)) {
            objects.add(getBaseApplication().getUserData().getId());
        } else {
            objects.add(uid);
        }
        // Arguments are positional: user id, then page, then pagesize.
        objects.add(page);
        objects.add(pagesize);
        getData(getFlag(), objects, true);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected BaseAdapter createAdapter() {
        // The raw List cast hands the same Object list to FansAdapter, so its elements must be the
        // row type FansAdapter reads.
        return new FansAdapter((List) list, baseactivity);
    }

    // 1018: 获取粉丝列表
    protected int getFlag() {
        return 1018;
    }

}
