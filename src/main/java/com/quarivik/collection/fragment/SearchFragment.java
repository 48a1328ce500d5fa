/*
 * Search screen with two pages in a ViewPager: products in a waterfall list on page 0 and dynamics
 * in a second list on page 1. One request with code 1023, built by getSearch from the key, the
 * user id, two "1"/"0" switches and a page number, fills both lists. getResult updates the counts
 * on both tabs, clears or appends to each list depending on whether its page counter is 1, and
 * shows the pager only when either list has items. type selects which lists a refresh or load-more
 * touches; it starts at 0 and the search button resets it to 0. Replies with code 1014 flip the
 * like state of the dynamic whose index addLink stored.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DynamicAdapter;
import com.quarivik.collection.adapter.WaterfallAdapter;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.SearchData;
import com.quarivik.collection.data.TypeKeyData;
import com.eight.waterfall.lib.XListView;
import com.solrolin.framework.Util;

import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

/**
 * Both lists share this listener, so onRefresh and onLoadMore cannot tell which list fired and
 * branch on type instead.
 */
public class SearchFragment extends CollectionBaseFragment implements XListView.IXListViewListener {
    private ViewPager bannerVp;
    private TextView product;
    private TextView dynamic;
    protected LinearLayout topLayout;
    protected LinearLayout tagviewLayout;
    protected TagView tagview;

    private List<View> views;
    private BannerAdapter viewPaperAdapter;
    private WaterfallAdapter pAdapter;
    private DynamicAdapter dAdapter;
    private List<ProductData> pList;
    private List<DynamicData> dList;
    private XListView pListView;
    private XListView dListView;

    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private int bmpW = 0;// 动画图片宽度
    private String key;
    private int type = 0;// 0 查询所有 1 查询产品 2 查询动态

    protected EditText tv;

    protected TextView lefttv;
    protected TextView righttv;

    /**
     * page counts product pages and page1 counts dynamic pages. In getResult, a counter of 1 means
     * the list is replaced rather than extended.
     */
    private int page = 1;
    private int pagesize = 20;
    private int page1 = 1;
    private int pagesize1 = 20;
    /**
     * Position in dList of the dynamic last sent by addLink; -1 until addLink is first called.
     */
    private int index = -1;

    @Override
    protected void initView() {
        product = (TextView) getView(R.id.product);
        dynamic = (TextView) getView(R.id.dynamic);
        bannerVp = (ViewPager) getView(R.id.vPager);
        topLayout = (LinearLayout) getView(R.id.top_lay);
        tagviewLayout = (LinearLayout) getView(R.id.tagview_layout);
        tagview = (TagView) getView(R.id.tagview);

        views = new ArrayList<View>();
        viewPaperAdapter = new BannerAdapter();

        InitImageView();
        bannerVp.setOnPageChangeListener(new MyOnPageChangeListener());
        bannerVp.setCurrentItem(0);

        View v = LayoutInflater.from(baseactivity).inflate(
                R.layout.fragment_mainpage, null);
        // The product list comes from fragment_mainpage and is added to views first. That order
        // fixes page 0 as products and page 1 as dynamics, which onClick and onPageSelected rely
        // on.
        pListView = (XListView) v.findViewById(R.id.list);
        pListView.setXListViewListener(this);
        pList = new ArrayList<ProductData>();
        pAdapter = new WaterfallAdapter(pList, baseactivity);
        pListView.setAdapter(pAdapter);
        views.add(v);

        View v1 = LayoutInflater.from(baseactivity).inflate(
                R.layout.fragment_search_dynamic, null);
        dListView = (XListView) v1.findViewById(R.id.list);
        dListView.setXListViewListener(this);
        dList = new ArrayList<DynamicData>();
        dAdapter = new DynamicAdapter(dList, baseactivity);
        dListView.setAdapter(dAdapter);
        views.add(v1);

        // The key comes from the bundle before the first search. If it is null, getSearch sends
        // nothing.
        key = getBundle().getString("key");
        
        getSearch();

        bannerVp.setAdapter(viewPaperAdapter);

        tv = (EditText) getView(R.id.search);
        lefttv = (TextView) getView(R.id.left);
        righttv = (TextView) getView(R.id.right);

        lefttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                baseactivity.hideSoftInput();
                baseactivity.popToPre();
            }
        });
        righttv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A new typed key restarts both lists from the first page with type 0.
                key = tv.getText().toString();
                type=0;
                page=1;
                page1=1;
                getSearch();
            }
        });
        product.setOnClickListener(this);
        dynamic.setOnClickListener(this);
        Util.setEditTextNoEnter(tv);
        topLayout.setBackgroundResource(R.drawable.yellow_white);
    }

    /**
     * Adds one tag per application type key. Clicking a tag shows a toast with its position and
     * the matching entry.
     */
    private void addData() {
        final List<TypeKeyData> typeKeyDatas = getBaseApplication().getTypeKeyDatas();
        for (TypeKeyData typeKeyData : typeKeyDatas) {
            Tag tag = new Tag(typeKeyData.getName());
            tagview.add(tag);
        }

        tagview.setOnTagClickListener(new OnTagClickListener() {

            @Override
            public void onTagClick(Tag arg0, int arg1) {
                baseactivity.showToast("你点击的是第" + arg1 + "个,他的type是"
                        + typeKeyDatas.get(arg1));
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        super.onClick(arg0);
        if (arg0.getId() == R.id.product) {
            bannerVp.setCurrentItem(0, true);
        } else if (arg0.getId() == R.id.dynamic) {
            bannerVp.setCurrentItem(1, true);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);

        dynamic.setText(getResources().getString(R.string.dynamic_hint));
        product.setText(getResources().getString(R.string.product_hint));

        String tkey = getBundle().getString("key");
        if (tkey != null) {
            tv.setText(tkey);
            tv.setSelection(tkey.length());

            // Searches again, from the first page, only when a key was already set and the new one
            // differs; an equal key keeps the current results.
            if (key != null && !tkey.equals(key)) {
                key = tkey;
                page = 1;
                page1 = 1;
                getSearch();
            }
        }
        // Re-checks pager visibility on every show, using whatever results the lists already hold.
        refushTagView();

        baseactivity.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                tv.requestFocus();
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);

                InputMethodManager inputManager = (InputMethodManager) tv
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(tv, 0);
            }
        }, 200);
    }

    private void refushTagView() {
        // tagviewLayout is hidden in both branches. Only the pager's visibility depends on whether
        // either list has items.
        if ((pList != null && pList.size() > 0) || (dList != null && dList.size() > 0)) {
            tagviewLayout.setVisibility(View.GONE);
            bannerVp.setVisibility(View.VISIBLE);
        } else {
            tagviewLayout.setVisibility(View.GONE);
            bannerVp.setVisibility(View.GONE);
        }
    }

    /**
     * 计算指示条宽度与偏移量，并设置标签颜色
     */
    private void InitImageView() {
        Bitmap tbitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.viewpager_line);

        DisplayMetrics dm = new DisplayMetrics();
        baseactivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        Bitmap bitmap = Bitmap.createScaledBitmap(tbitmap, screenW / 2
                - 40, tbitmap.getHeight(), true);
        bmpW = bitmap.getWidth();// 获取图片宽度
        offset = (screenW / 2 - bmpW + 60) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        new ColorDrawable(getResources().getColor(R.color.bottom_layout_bg));
        product.setTextColor(getResources().getColor(R.color.add_photo_bg));
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageSelected(int arg0) {
            // Page 0 uses the same background that initView sets, so the header agrees with the
            // page shown at start.
            switch (arg0) {
            case 0:
                topLayout.setBackgroundResource(R.drawable.yellow_white);
                break;
            case 1:
                topLayout.setBackgroundResource(R.drawable.white_yellow);
                break;
            }

        }

    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    public void onRefresh() {
        // With type 0 one request reloads both lists, so both counters go back to 1.
        if (type == 0) {
            page = 1;
            page1 = 1;
            getSearch();
        } else if (type == 1) {
            page = 1;
            getSearch();
        } else {
            page1 = 1;
            getSearch();
        }
    }

    @Override
    public void onLoadMore() {
        // With type 0 both counters advance together, even if only one list was pulled.
        if (type == 0) {
            page++;
            page1++;
            getSearch();
        } else if (type == 1) {
            page++;
            getSearch();
        } else {
            page1++;
            getSearch();
        }
    }

    /**
     * 搜索数据
     */
    public void getSearch() {
        // Parameters in order: key, user id (or "" when not logged in), product switch, dynamic
        // switch, page number, page size. Example: type 0 on its second page sends key, id, "1",
        // "1", 2, 20. With type 0, page is sent and page1 is not.
        List<Object> Objects = new ArrayList<Object>();
        Objects.add(key);
        // With a null key no request is made, and the lists and their refresh state stay as they
        // are.
        if (key != null) {
            if (isLogin()) {
                Objects.add(getBaseApplication().getUserData().getId());
            } else {
                Objects.add("");
            }
            if (type == 0) {
                Objects.add("1");
                Objects.add("1");
                Objects.add(page);// 产品页数
                Objects.add(pagesize1);// 产品每页数量
            } else if (type == 1) {
                Objects.add("1");
                Objects.add("0");
                Objects.add(page);// 产品页数
                Objects.add(pagesize);// 产品每页数量
            } else {
                Objects.add("0");
                Objects.add("1");
                Objects.add(page1);// 动态页数
                Objects.add(pagesize1);// 动态每页数量
            }

            baseactivity.setPost(true);
            getData(1023, Objects, true);
        }
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        // 1014 is the like toggle sent by addLink.
        if (msg.what == 1014) {
            if (index != -1) {
                // Flips the local like state and changes the count by one according to the state
                // before the tap; the reply's content is not read here.
                boolean isLink = dList.get(index).isLink();
                if (isLink) {
                    dList.get(index).setLink(false);
                    dList.get(index).setLink_num(
                            dList.get(index).getLink_num() - 1);
                    baseactivity.showToast(R.string.dynamic_cancelLink_su);
                } else {
                    dList.get(index).setLink(true);
                    dList.get(index).setLink_num(
                            dList.get(index).getLink_num() + 1);
                    baseactivity.showToast(R.string.dynamic_addLink_su);
                }
            }
            dAdapter.notifyDataSetChanged();
        } else {
            @SuppressWarnings("unchecked")
            Result<SearchData> result = (Result<SearchData>) msg.obj;
            // Every search reply rewrites both tab labels with the counts it carries, for example
            // the dynamic hint followed by "(12)".
            dynamic.setText(getResources().getString(R.string.dynamic_hint) + "("+result.getRe().getDnum()+")");
            product.setText(getResources().getString(R.string.product_hint) + "("+result.getRe().getPnum()+")");
            if (type == 0) {
                // The first page replaces the product list and later pages append to it. With type
                // 0, the "no more content" toast appears only when both lists in the reply are
                // empty.
                if (page == 1) {
                    pListView.stopRefresh();
                    pList.clear();
                } else {
                    pListView.stopLoadMore();
                    if (result == null
                            || ((result.getRe().getDynamic() == null || result.getRe().getDynamic().size() == 0)
                                    && (result.getRe().getProduct() == null || result
                                    .getRe().getProduct().size() == 0)))
                        baseactivity.showToast(R.string.no_more_content);
                }

                if (result.getRe().getProduct() != null)
                    pList.addAll(result.getRe().getProduct());

                // With type 0, the dynamic list follows page1 for clearing, even though the
                // request carried page; onLoadMore and onRefresh keep the two counters equal in
                // that mode.
                if (page1 == 1) {
                    dListView.stopRefresh();
                    dList.clear();
                } else {
                    dListView.stopLoadMore();
                }
                if (result.getRe().getDynamic() != null)
                    dList.addAll(result.getRe().getDynamic());

                pAdapter.notifyDataSetChanged();
                dAdapter.notifyDataSetChanged();
            } else if (type == 1) {
                if (page == 1) {
                    pListView.stopRefresh();
                    pList.clear();
                } else {
                    pListView.stopLoadMore();
                }
                if (result.getRe().getProduct() != null)
                    pList.addAll(result.getRe().getProduct());
                pAdapter.notifyDataSetChanged();
            } else {
                if (page1 == 1) {
                    dListView.stopRefresh();
                    dList.clear();
                } else {
                    dListView.stopLoadMore();
                }
                if (result.getRe().getDynamic() != null)
                    dList.addAll(result.getRe().getDynamic());
                dAdapter.notifyDataSetChanged();

            }

            // Load-more is enabled on both lists after every search reply.
            pListView.setPullLoadEnable(true);
            dListView.setPullLoadEnable(true);

            refushTagView();

        }

    }

    /**
     * Serves the views built in initView. instantiateItem returns the view itself, so
     * isViewFromObject compares by identity.
     */
    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View iv = views.get(position);
            ((ViewPager) container).addView(iv);

            return views.get(position);
        }
    }

    @Override
    public int getTitleLayoutId() {
        return R.layout.view_search_title;
    }

    @Override
    public boolean onKeyBack() {
        baseactivity.popToPre();
        return true;
    }

    /**
     * 切换动态的点赞状态
     */
    public void addLink(String id, int index) {
        this.index = index;
        if (!isLogin()) {
            baseactivity.showToast(R.string.login_state_no);
        } else {
            List<Object> objects = new ArrayList<Object>();
            objects.add(id);
            objects.add(getBaseApplication().getUserData().getId());
            objects.add("5");
            getData(1014, objects, true);
        }
    }

}
