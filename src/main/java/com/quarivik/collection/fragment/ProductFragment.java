/*
 * Shows a user's products as a paged waterfall list, in one of two modes: the user's collection
 * (request 1026, optionally filtered by a search key) or their products, optionally limited to one
 * room (request 1011). onShow reads the bundle keys "id", "num", "data" and "isCollect", and
 * clears the list and refetches from page 1 when the user, the mode or the room changed. getResult
 * merges each response into productDatas, the list the adapter also holds. Search, refresh and
 * load-more each set page before calling getPrduct, because getResult decides from page whether to
 * replace the list or append to it.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.WaterfallAdapter;
import com.quarivik.collection.data.MuseumData;
import com.quarivik.collection.data.ProductData;
import com.eight.waterfall.lib.XListView;
import com.solrolin.framework.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * 作品列表
 */
public class ProductFragment extends CollectionBaseFragment implements
        XListView.IXListViewListener {

    private XListView listView;
    /**
     * page is 1-based; getResult replaces the list when page is 1 and appends for any other value,
     * so every caller sets page before requesting.
     */
    private int page = 1, pagesize = 20;
    private WaterfallAdapter mAdapter;
    /**
     * The adapter is given this same instance in initView; it is only changed in place and then
     * notifyDataSetChanged runs, never reassigned.
     */
    private List<ProductData> productDatas;
    /**
     * isCollect is the bundle flag as of the last full reload; isAdd marks that a locally created
     * item sits at index 0 and must survive the next page-1 result.
     */
    private boolean isCollect = false, isAdd = false;
    private String id, num;
    /**
     * Null means all of the user's products rather than a single room.
     */
    private MuseumData muData;
    private String key;
    private LinearLayout searchEditLayout;
    private EditText searchEditText;
    private TextView search;

    @Override
    protected void initView() {
        super.initView();
        searchEditText = (EditText) getView(R.id.search_edit_text);
        searchEditLayout = (LinearLayout) getView(R.id.search_edit_layout);
        search = (TextView) getView(R.id.search);
        righttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 新建标签分类
                Bundle bundle = new Bundle();
                // muData may be null here; the button reads edit or new depending on it, but both
                // open NewRoomFirstFragment with the same bundle key.
                bundle.putSerializable("data", muData);
                baseactivity.add(NewRoomFirstFragment.class, bundle);
            }
        });
        productDatas = new ArrayList<ProductData>();
        listView = (XListView) getView(R.id.list);
        mAdapter = new WaterfallAdapter(productDatas, baseactivity);
        // Load-more stays off until getResult has seen at least one item, so an empty screen
        // cannot trigger onLoadMore.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setAdapter(mAdapter);
        isCollect = getBundle().getBoolean("isCollect");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 搜索
                key = searchEditText.getText().toString();
                // Resetting to page 1 makes the search result replace the list instead of
                // appending to it.
                page = 1;
                getPrduct(true);
            }
        });
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_user;
    }

    /**
     * 获取作品列表
     */
    public void getPrduct(boolean isShowDaill) {
        // Arguments are positional: page, pagesize, id, then the mode-specific extras.
        List<Object> objects = new ArrayList<Object>();
        objects.add(page);
        objects.add(pagesize);
        objects.add(id);
        // Reads the bundle flag directly, not the isCollect field.
        if (getBundle().getBoolean("isCollect")) {
            // A null or empty key is left out, so clearing the box fetches the unfiltered
            // collection.
            if (key != null && !key.equals("")) {
                objects.add(key);
            }
            getData(1026, objects, isShowDaill);
        } else {
            if (muData != null) {
                // A true flag followed by the room id, or a lone false, so the list length differs
                // by case.
                objects.add(true);
                objects.add(muData.getId());
            } else {
                objects.add(false);
            }

            getData(1011, objects, isShowDaill);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        String uid = getBundle().getString("id");
        num = getBundle().getString("num");
        MuseumData data = (MuseumData) getBundle().getSerializable("data");

        // A full reload happens on first show (id still null), on a different user, or when the
        // mode flips; clearing and notifying first keeps stale items off screen while the request
        // runs.
        if (null == id || !id.equals(uid)
                || isCollect != getBundle().getBoolean("isCollect")) {
            muData = data;
            id = uid;
            productDatas.clear();
            isCollect = getBundle().getBoolean("isCollect");
            page = 1;
            mAdapter.notifyDataSetChanged();
            getPrduct(true);
        } else {

            // Same user and mode: reload only when the room changed, including to or from null.
            // For example, room id "5" against a held "3" reloads; both null does nothing.
            if ((data == null && null != muData)
                    || (null != data && null == muData)
                    || (null != muData && null != data && !data.getId().equals(
                    muData.getId()))) {
                muData = data;
                productDatas.clear();
                page = 1;
                mAdapter.notifyDataSetChanged();
                getPrduct(true);
            }
        }

        // 是本人且不是汇总页的话显示右上
        if (isLogin() && isOwn(id) && !isCollect) {
            righttv.setVisibility(View.VISIBLE);
            if (null != muData) {
                righttv.setText(getResources().getString(
                        R.string.museum_edit_room_right));
            } else {
                righttv.setText(getResources().getString(
                        R.string.museum_new_room_right));
            }
        } else {
            righttv.setVisibility(View.GONE);
        }

        baseactivity.setTarViewHidden(true);

        // A product with a null id is prepended as not yet saved; the entry is then nulled so a
        // later onShow does not add it twice.
        if (getBundle().getSerializable("isAdd") != null) {
            ProductData tdata = ((ProductData) getBundle().getSerializable(
                    "isAdd"));
            // 是新建的
            if (tdata.getId() == null) {
                productDatas.add(0, ((ProductData) getBundle().getSerializable(
                        "isAdd")));
                isAdd = true;
            }
            getBundle().putSerializable("isAdd", null);
            mAdapter.notifyDataSetChanged();
        }

        setTitleTv();
    }

    /**
     * 设置标题
     */
    @Override
    public String getTitle() {
        // Room name when a room is set; otherwise the collection or all-products label (own or
        // someone else's), with " (num)" when num is non-blank, e.g. num "12" gives "label (12)".
        if (null == muData) {
            if (isCollect) {
                if (null != num && num.trim().length() > 0) {
                    return getResources().getString(R.string.museum_collect)
                            + " (" + num + ")";
                } else {
                    return getResources().getString(R.string.museum_collect);
                }
            } else {
                if (null != num && num.trim().length() > 0) {
                    if (isOwn(id)) {
                        return getResources().getString(
                                R.string.museum_all_product)
                                + " ("
                                + num + ")";
                    } else {
                        return getResources().getString(
                                R.string.museum_ohter_all_product)
                                + " ("
                                + num + ")";
                    }
                } else {
                    if (isOwn(id)) {
                        return getResources().getString(
                                R.string.museum_all_product);
                    } else {
                        return getResources().getString(
                                R.string.museum_ohter_all_product);
                    }
                }
            }
        } else {
            return muData.getName();
        }
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);

        // Unchecked cast: every result reaching this fragment is assumed to carry a
        // List<ProductData>.
        Result<List<ProductData>> result = (Result<List<ProductData>>) msg.obj;

        List<ProductData> temp = result.getRe();

        if (page == 1) {

            // 刷新
            if (isAdd) {
                // Keeps the prepended item at index 0 while the server page replaces the rest;
                // isAdd is cleared below, so only the first refresh keeps it.
                ProductData data = productDatas.get(0);
                productDatas.clear();
                productDatas.add(data);
            } else {
                productDatas.clear();
            }
            listView.stopRefresh();
        } else {

            listView.stopLoadMore();
            List<ProductData> re = result.getRe();
            if (re == null || re.size() == 0) {
                baseactivity.showToast(R.string.no_more_content);
            }
        }

        isAdd = false;
        if (temp != null) {
            productDatas.addAll(temp);
        }
        // Once enabled, load-more is never switched off again in this class.
        if (productDatas.size() > 0) {
            listView.setPullLoadEnable(true);
        }
        mAdapter.notifyDataSetChanged();

        setTitleTv();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request, so getResult sees a value above 1 and appends.
        page++;
        getPrduct(false);
    }

    @Override
    public void onRefresh() {
        page = 1;
        getPrduct(false);
    }

    @Override
    public boolean errorResult(Message msg) {
        // Both indicators are stopped because the failed request could have been either kind.
        listView.stopLoadMore();
        listView.stopRefresh();
        return true;
    }

    /**
     * Dropping isAdd makes the coming page-1 result replace the whole list, including any
     * prepended item.
     */
    public void reChange() {
        page = 1;
        isAdd = false;
        getPrduct(false);
    }

    /**
     * 删除收藏
     */
    public void delCollect(String id) {
        // Removes only the first item whose id matches and notifies once; the parameter hides the
        // id field.
        for (int i = 0; i < productDatas.size(); i++) {
            if (productDatas.get(i).getId().equals(id)) {
                productDatas.remove(i);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
