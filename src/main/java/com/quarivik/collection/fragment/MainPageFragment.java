/*
 * Shows the home feed: a paged waterfall product list whose header holds an ad banner carousel and
 * a login prompt. initView reads the category from the bundle and requests the first page (1009)
 * and city data (1048). getResult dispatches on the reply code: 1010 is the silent auto-login,
 * 1048 and 1050 are stored on the application, and every other code is a product page. A page-1
 * reply resets the list and rebuilds the banner, while later pages append. The page and typeid
 * fields drive getPrduct, and onRefresh, onLoadMore and showProductWithType adjust them before
 * calling it.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.WaterfallAdapter;
import com.quarivik.collection.data.AdData;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.ProductResult;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.TypeKeyData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.ui.MainActivity;
import com.quarivik.collection.view.BannerViewPager;
import com.eight.waterfall.lib.XListView;
import com.solrolin.framework.DpUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainPageFragment extends CollectionBaseFragment implements XListView.IXListViewListener {

    private XListView listView;
    private LinearLayout dot_lay;
    private List<ProductData> productDatas;
    /**
     * page counts from 1, and pagesize is always 20.
     */
    private int page = 1, pagesize = 20;
    /**
     * An empty typeid means no category filter is sent.
     */
    private String typeid = "";
    private View headView;
    /**
     * Banner page views; getPrduct clears them and initViewPager refills them when a page-1 reply
     * arrives.
     */
    private List<View> views;
    private View login_lay, ad_layout;
    private BannerViewPager bannerVp;
    private WaterfallAdapter mAdapter;
    private String typeName = "";
    /**
     * Position of the dot currently drawn as selected.
     */
    private int index = 1;
    /**
     * Time of the last title tap, used for double-tap detection.
     */
    private long time;

    @Override
    protected void initView() {
        super.initView();
        JPushInterface.init(baseactivity.getApplicationContext());
        setMainPage(true);
        setFirstMainPage(true);

        lefttv.setText(getResources().getString(R.string.main_type));
        righttv.setText(getResources().getString(R.string.menu_screen));
        final Drawable ldrawable = getResources()
                .getDrawable(R.drawable.title_left);
        // setCompoundDrawables draws a drawable within its bounds, so without setBounds the icon
        // would have zero size.
        ldrawable.setBounds(0, 0, ldrawable.getMinimumWidth(),
                ldrawable.getMinimumHeight());
        lefttv.setCompoundDrawables(ldrawable, null, null, null);
        Drawable drawable = getResources().getDrawable(R.drawable.home_right);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        righttv.setCompoundDrawables(drawable, null, null, null);
        righttv.setBackgroundDrawable(null);
        lefttv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().OpenMenu(false);
            }
        });
        righttv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().OpenMenu(true);
            }
        });

        headView = LayoutInflater.from(baseactivity).inflate(R.layout.view_home_head, null);
        views = new ArrayList<View>();
        bannerVp = (BannerViewPager) headView.findViewById(R.id.viewpager);
        dot_lay = (LinearLayout) headView.findViewById(R.id.dot_lay);
        login_lay = headView.findViewById(R.id.login_layout);
        ad_layout = headView.findViewById(R.id.ad_layout);
        // Every touch is consumed, and LoginFragment is pushed only on ACTION_UP, so one tap opens
        // it once.
        login_lay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    baseactivity.add(LoginFragment.class);
                }
                return true;
            }
        });
        // Both header areas start hidden until checkLogin, run from onShow, picks one.
        ad_layout.setVisibility(View.GONE);
        login_lay.setVisibility(View.GONE);

        productDatas = new ArrayList<ProductData>();
        listView = (XListView) getView(R.id.list);
        listView.addHeaderView(headView);
        listView.setXListViewListener(this);
        mAdapter = new WaterfallAdapter(productDatas, baseactivity);
        listView.setAdapter(mAdapter);
        // Pull-to-load stays off until a reply brings at least one product.
        listView.setPullLoadEnable(false);

        // initView requires a TypeData under "type". The key is then set to null, so the bundle
        // value is read only once.
        TypeData temp = (TypeData) getBundle().getSerializable("type");
        typeid = temp.getId();
        typeName = temp.getName();
        getBundle().putSerializable("type", null);
        getPrduct(true);
        getData(1048,null,false);

        // a second tap on the title within 500 ms scrolls back to the top
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, taps 300 ms apart scroll to the top. A tap 700 ms after the last
                // one only records the new time.
                long now = new Date().getTime();
                if (now - time >= 500) {
                    time = now;
                }else {
                    listView.setSelection(0);
                    listView.smoothScrollToPosition(0);
                }
            }
        });
    }

    @Override
    public void onShow(){
        super.onShow();
        // Login state is rechecked every time the page is shown, and the banner's messages
        // restart; hide stops them.
        checkLogin();
        ((MainActivity)baseactivity).reSetCurorIndex(0);
        if(bannerVp != null){
            bannerVp.startMessage();
        }
    }

    @Override
    public String getTitle() {
        return typeName;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_mainpage;
    }

    /**
     * Builds [page, pagesize, user id or shared user id or null, typeid if set]. For example, page
     * 2 with no login, no shared id and no type gives [2, 20, null].
     */
    public void getPrduct(boolean isShow) {
        List<Object> objects = new ArrayList<Object>();
        objects.add(page);
        objects.add(pagesize);
        if (isLogin()) {
            objects.add(getBaseApplication().getUserData().getId());
        } else if (getShareUserId() != null) {
            objects.add(getShareUserId());
        } else {
            objects.add(null);
        }
        if (!typeid.equals("")) {
            objects.add(typeid);
        }
        views.clear();
        getData(1009, objects, isShow);
    }

    /**
     * Switching category always restarts at page 1 and updates the title before reloading.
     */
    public void showProductWithType(TypeData data) {
        page = 1;
        typeid = data.getId();
        typeName = data.getName();
        setTitleTv();
        getPrduct(true);
    }

    /**
     * Leaves typeid "1001" untouched and reloads page 1 when no type is set. Otherwise it switches
     * to the first available type if the current one has disappeared.
     */
    public void changeMenu() {
        if (!typeid.equals("1001")) {
            if (typeid.equals("")) {
                page = 1;
                getPrduct(true);
            } else {
                List<TypeData> types = ((MainActivity) baseactivity).nowTypeList();
                TypeData data = new TypeData();
                data.setId(typeid);
                // The probe TypeData carries only the id, so whether it matches depends on how
                // TypeData.equals compares.
                if (types.indexOf(data) == -1) {
                    showProductWithType(types.get(0));
                }
            }
        }
    }

    public void checkLogin() {
        if (getBaseApplication().getUserData() == null) {
            // A user id saved in the package-named preferences triggers a silent 1010 login, whose
            // reply getResult handles. With no saved id, the login prompt is shown.
            String st = baseactivity.getSharedPreferences(baseactivity.getPackageName(), Context.MODE_PRIVATE).getString("userid", "");
            if (!st.equals("")) {
                List<Object> objects = new ArrayList<Object>();
                objects.add(st);
                getData(1010, objects, false);
            } else {
                if (ad_layout != null) {
                    ad_layout.setVisibility(View.GONE);
                }
                if (login_lay != null) {
                    login_lay.setVisibility(View.VISIBLE);
                    // The prompt spans the screen width at a quarter of that height; a 1080 px
                    // screen gives 1080×270.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            baseactivity.getWindowManager().getDefaultDisplay().getWidth(),
                            baseactivity.getWindowManager().getDefaultDisplay().getWidth() / 4);
                    login_lay.setLayoutParams(lp);
                }
            }
        } else {
            if (ad_layout != null) {
                ad_layout.setVisibility(View.VISIBLE);
            }
            if (login_lay != null) {
                login_lay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one banner page that opens the ad's URL with ACTION_VIEW unless the URL is empty. The
     * page joins views only when the ad has an image.
     */
    private void CreateImageView(final AdData adData){
        ImageView bannerView = new ImageView(baseactivity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                baseactivity.getWindowManager().getDefaultDisplay().getWidth(),
                baseactivity.getWindowManager().getDefaultDisplay().getWidth() / 4);
        bannerView.setLayoutParams(lp);
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adData.getUrl().equals("")) {
                    Uri uri = Uri.parse(adData.getUrl());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    baseactivity.startActivity(it);
                }
            }
        });
        if (adData.getImage() != null) {
            baseactivity.LoadImage(adData.getImage(), bannerView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap bitmap) {
                    // The bitmap is set once loading completes; a failed load leaves the page
                    // blank.
                    if (bitmap != null && view != null && bitmap.getWidth() >= 0
                            && bitmap.getHeight() >= 0) {
                        ImageView img = (ImageView) view;
                        img.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            views.add(bannerView);
        }
    }

    /**
     * Wraps the real ads with copies for looping: the last ad first, then all ads, then the first
     * again. For example, ads A, B and C give views [C, A, B, C, A] with three dots.
     */
    private void initViewPager(final List<AdData> lists) {
        dot_lay.removeAllViews();
        // Dot 0 starts as the selected one, matching the dot01 given to i == 0 below.
        index = 0;
        if(lists.size() > 1){
            AdData data = lists.get(lists.size() - 1);
            CreateImageView(data);
        }
        for (int i = 0; i < lists.size(); i++) {
            CreateImageView(lists.get(i));
            ImageView imageView = new ImageView(baseactivity);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    DpUtil.Dp2Px(baseactivity, 10), DpUtil.Dp2Px(baseactivity, 10));
            ilp.setMargins(0, DpUtil.Dp2Px(baseactivity, 5),
                    DpUtil.Dp2Px(baseactivity, 5), DpUtil.Dp2Px(baseactivity, 5));
            imageView.setLayoutParams(ilp);
            if (i == 0) {
                imageView.setImageResource(R.drawable.dot01);
            } else {
                imageView.setImageResource(R.drawable.dot02);
            }
            dot_lay.addView(imageView);
        }

        if (lists.size() > 0) {
            AdData data = lists.get(0);
            CreateImageView(data);
        }

        // The dot row shows only when there is more than one page view.
        if(views.size() > 1){
            dot_lay.setVisibility(View.VISIBLE);
        }else {
            dot_lay.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                baseactivity.getWindowManager().getDefaultDisplay().getWidth(),
                baseactivity.getWindowManager().getDefaultDisplay().getWidth() / 4);
        bannerVp.setLayoutParams(lp);
        bannerVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Positions at or past the dot count fall back to dot 0. The previously selected
                // dot is reset before the new one is marked.
                if(arg0 >= dot_lay.getChildCount()){
                    arg0 = 0;
                }
                ((ImageView) dot_lay.getChildAt(index))
                        .setImageResource(R.drawable.dot02);
                ((ImageView) dot_lay.getChildAt(arg0))
                        .setImageResource(R.drawable.dot01);
                index = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        bannerVp.setViews(views);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getResult(Message msg) {
        super.getResult(msg);
        if (msg.what == 1010) {
            Result<Object> msgResult = (Result<Object>) msg.obj;
            // A String payload means the saved id did not log in, so the login prompt replaces the
            // ads.
            if (msgResult.getRe() instanceof String) {
                ad_layout.setVisibility(View.GONE);
                login_lay.setVisibility(View.VISIBLE);
            } else {
                Result<UserData> result = (Result<UserData>) msg.obj;
                getBaseApplication().setUserData(result.getRe());
                ad_layout.setVisibility(View.VISIBLE);
                login_lay.setVisibility(View.GONE);
            }
        } else if (msg.what == 1048){
            Result<ChooseCityData> data = (Result<ChooseCityData>) msg.obj;
            getBaseApplication().setChooseCityData(data.getRe());
        } else if(msg.what == 1050){
            Result<List<TypeKeyData>> data = (Result<List<TypeKeyData>>)msg.obj;
            getBaseApplication().setTypeKeyDatas(data.getRe());
        } else {
            Result<ProductResult> result = (Result<ProductResult>) msg.obj;
            List<ProductData> temp = result.getRe().getProducts();
            // A page-1 reply (first load, refresh or category change) clears old products, stops
            // the refresh animation and rebuilds the banner. Later pages stop the load-more footer
            // and show a toast when nothing new comes back.
            if (page == 1) {
                productDatas.clear();
                listView.stopRefresh();
                initViewPager(result.getRe().getAds());
            } else {
                listView.stopLoadMore();
                if (temp == null || temp.size() == 0) {
                    baseactivity.showToast(R.string.no_more_content);
                }
            }
            if (temp != null && temp.size() > 0) {
                productDatas.addAll(temp);
            }

            // Load-more is enabled once any product is listed, and nothing here turns it off
            // again.
            if (productDatas.size() > 0) {
                listView.setPullLoadEnable(true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean errorResult(Message msg) {
        if (msg.what == 1010) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onLoadMore() {
        // page advances before the request. Refresh and load-more pass isShow false, unlike the
        // first load and category switches.
        page += 1;
        getPrduct(false);
    }

    @Override
    public void onRefresh() {
        page = 1;
        getPrduct(false);
    }

    @Override
    public void hide() {
        super.hide();
        // Stops the banner's messages, paired with startMessage in onShow.
        bannerVp.removeMessage();
    }

}
