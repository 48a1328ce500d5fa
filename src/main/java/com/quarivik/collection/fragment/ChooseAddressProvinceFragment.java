/*
 * Shows the provinces of one country in a list that grows in pages as the user pulls up from the
 * bottom. initView reads the nation ID, the nation name and the edit flag from the bundle. It
 * keeps in ps only the application's provinces whose nid equals that ID, and shows the first 10.
 * Each load-more copies the next slice of ps into the adapter's list, and now counts the rows
 * shown. Both the title-bar left view and the back key pop to the previous screen.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.ChooseAddressProvinceAdapter;
import com.quarivik.collection.data.ChooseCityData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressProvinceFragment extends CollectionBaseFragment {
    private TextView wasChoose;

    private List<ChooseCityData.Province> provinces;
    private List<ChooseCityData.Province> ps = new ArrayList<>();

    private List<ChooseCityData.Province> list = new ArrayList<>();
    private ChooseAddressProvinceAdapter adapter;
    private PullToRefreshListView listView;
    private boolean isAddAll = false;
    private String chooseCity;
    private int now = 10;
    private String nationID;
    private String nation;
    private boolean isEdit;

    @Override
    protected void initView() {
        super.initView();
        lefttv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    baseactivity.popToPre();
                }
            });
        listView = (PullToRefreshListView) getView(R.id.country_listview);

        Bundle bundle = getBundle();
        nationID = bundle.getString("nationID");
        nation = bundle.getString("nation");
        isEdit = bundle.getBoolean("isEdit");


        // The adapter gets the nation name along with the rows, and isEdit is false when the
        // bundle has no such key.
        adapter = new ChooseAddressProvinceAdapter(list, baseactivity, nation);
        adapter.setEdit(isEdit);
        listView.getRefreshableView().setAdapter(adapter);
        provinces = getBaseApplication().getChooseCityData().getProvince();

        // keep only the provinces of the chosen nation
        for (ChooseCityData.Province province : provinces) {
            if (province.getNid().equals(nationID)) {
                ps.add(province);
            }
        }


        // Loading is tied only to pulling from the end, so onRefresh stays empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    // append the next page of up to 40 entries
                    int end = now + 40;
                    // With 30 provinces and now at 10, end would be 50 but clamps to 30, and rows
                    // 10 to 29 are added. Later pulls add nothing.
                    if (end >= ps.size())
                        end = ps.size();
                    for (int i = now; i < end; i++)
                        list.add(ps.get(i));
                    now = end;
                    adapter.notifyDataSetChanged();
                    // The footer's loading state ends 200 ms after the new rows are added.
                    listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 200);
                }
            });


        // A nation with fewer than 10 provinces shows them all at once, and now is left at their
        // count.
        if (now >= ps.size())
            now = ps.size();
        for (int i = 0; i < now; i++)
            list.add(ps.get(i));
        adapter.notifyDataSetChanged();

    }


    @Override
    protected int getViewLayoutId() {
        return R.layout.fragemnt_choose_address;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
    }

    @Override
    public boolean onKeyBack() {
        baseactivity.popToPre();
        // Returning true marks the back key as handled after popping.
        return true;
    }

    @Override
    public int getTitleId() {
        return R.string.user_choose_address;
    }
}
