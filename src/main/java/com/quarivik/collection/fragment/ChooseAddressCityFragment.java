/*
 * Shows the cities of one province in a list that grows in pages as the user pulls up from the
 * bottom. initView reads the province ID, the province and nation names and the edit flag from the
 * bundle. It then filters the application's shared city data down to that province in cs and shows
 * the first 10 entries. Each load-more copies the next slice of cs into the adapter's list, and
 * now counts how many rows are shown. Both the title-bar left view and the back key pop to the
 * previous screen.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.ChooseAddressCityAdapter;
import com.quarivik.collection.data.ChooseCityData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressCityFragment extends CollectionBaseFragment {
    private TextView wasChoose;

    private List<ChooseCityData.City> citys;
    private List<ChooseCityData.City> cs = new ArrayList<>();

    private List<ChooseCityData.City> list = new ArrayList<>();
    private ChooseAddressCityAdapter adapter;
    private PullToRefreshListView listView;
    private boolean isAddAll = false;
    private String chooseCity;
    private int now = 10;
    private String provinceID;
    private String nation;
    private String province;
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
        provinceID = bundle.getString("provinceID");
        province = bundle.getString("province");
        nation = bundle.getString("nation");
        isEdit = bundle.getBoolean("isEdit");


        // The adapter gets the nation and province names along with the rows, and isEdit is false
        // when the bundle has no such key.
        adapter = new ChooseAddressCityAdapter(list, baseactivity, nation, province);
        adapter.setEdit(isEdit);
        listView.getRefreshableView().setAdapter(adapter);
        citys = getBaseApplication().getChooseCityData().getCity();

        // keep only the cities of the chosen province
        for (ChooseCityData.City city : citys) {
            if (city.getPid().equals(provinceID)) {
                cs.add(city);
            }
        }


        // Only the pull-from-end gesture is enabled, which is why onRefresh has no work.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    // append the next page of up to 40 entries
                    int end = now + 40;
                    // With 55 cities and now at 10, end becomes 50 and rows 10 to 49 are added.
                    // The next pull clamps end to 55 and adds 5 more, and after that the loop adds
                    // nothing.
                    if (end >= cs.size())
                        end = cs.size();
                    for (int i = now; i < end; i++)
                        list.add(cs.get(i));
                    now = end;
                    adapter.notifyDataSetChanged();
                    // The loading footer is closed 200 ms after the rows are added, not at once.
                    listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 200);
                }
            });


        // Clamping keeps the first page inside cs: a province with 6 cities shows all 6 and leaves
        // now at 6, so later pulls add nothing.
        if (now >= cs.size())
            now = cs.size();
        for (int i = 0; i < now; i++)
            list.add(cs.get(i));
        adapter.notifyDataSetChanged();

    }


    @Override
    public boolean onKeyBack() {
        baseactivity.popToPre();
        // Returning true marks the back key as handled once the screen has been popped.
        return true;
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
    public int getTitleId() {
        return R.string.user_choose_address;
    }
}
