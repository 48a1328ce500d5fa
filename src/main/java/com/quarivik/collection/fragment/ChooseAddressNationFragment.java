/*
 * Lets the user pick a country from the application's shared list, or take the current location as
 * the whole address. A header above the list shows the current location, and onShow refreshes it.
 * Tapping it writes nation, province and city into the previous fragment's arguments and goes
 * back. The list starts with the first 40 nations and grows by 40 per pull from the bottom, and
 * now counts the rows shown. When getResult receives message 1048, it replaces the shared city
 * data and moves the nation named by the bundle's chooseCity to the top.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.ChooseAddressAdapter;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.data.CityData;
import com.quarivik.collection.data.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseAddressNationFragment extends CollectionBaseFragment {
    private TextView wasChoose;

    private List<ChooseCityData.Nation> nations;
    private List<ChooseCityData.Nation> list = new ArrayList<>();
    private ChooseAddressAdapter adapter;
    private TextView location;
    private PullToRefreshListView listView;
    private boolean isAddAll = false;
    private String chooseCity;
    private int now = 40;

    @Override
    protected void initView() {
        super.initView();
        // The header holds the current-location text and sits above the nation rows as a list
        // header.
        View header = baseactivity.getLayoutInflater().inflate(R.layout.header_choose_address, null);
        listView = (PullToRefreshListView) getView(R.id.country_listview);
        wasChoose = (TextView) header.findViewById(R.id.was_choose);
        location = (TextView) header.findViewById(R.id.location);
        listView.getRefreshableView().addHeaderView(header);
        adapter = new ChooseAddressAdapter(list, baseactivity, false);
        listView.getRefreshableView().setAdapter(adapter);
        nations = getBaseApplication().getChooseCityData().getNation();

        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    // append the next page of up to 40 entries
                    int end = now + 40;
                    // With 100 nations, the first pull adds rows 40 to 79. The second pull clamps
                    // end to 100 and adds the last 20.
                    if (end >= nations.size())
                        end = nations.size();
                    for (int i = now; i < end; i++)
                        list.add(nations.get(i));
                    now = end;
                    adapter.notifyDataSetChanged();
                    listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                            }
                        }, 200);
                }
            });

        // When there are fewer than 40 nations they all show at once, and now then equals their
        // count.
        if (now >= nations.size())
            now = nations.size();
        for (int i = 0; i < now; i++)
            list.add(nations.get(i));
        adapter.notifyDataSetChanged();

        // use the current location as the chosen address and return it to the previous screen
        location.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A missing country, province or city becomes an empty string, so the bundle
                    // never carries a null.
                    CityData nowCity = getBaseApplication().getNowCity();
                    String nation = nowCity.getCountry();
                    nation = (nation == null) ? "" : nation;
                    String province = nowCity.getProvince();
                    province = (province == null) ? "" : province;
                    String city = nowCity.getCity();
                    city = (city == null) ? "" : city;
                    Bundle bundle = new Bundle();
                    bundle.putString("nation", nation);
                    bundle.putString("province", province);
                    bundle.putString("city", city);
                    // Only two callers are handled: an EditUserInfoFragment, or else the previous
                    // fragment is cast to RegisterSecondFragment, so it must be one. Either one
                    // receives the address through replaced arguments before back() returns to it.
                    if(baseactivity.getFramentPrevious() instanceof  EditUserInfoFragment){
                        EditUserInfoFragment fragment = (EditUserInfoFragment) baseactivity.getFramentPrevious();
                        fragment.setArguments(bundle);
                        baseactivity.back();
                    }else {
                        RegisterSecondFragment fragment = (RegisterSecondFragment) baseactivity.getFramentPrevious();
                        fragment.setArguments(bundle);
                        baseactivity.back();
                    }
                }
            });
    }


    @Override
    protected int getViewLayoutId() {
        return R.layout.fragemnt_choose_address;
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        switch (msg.what) {
        case 1048:
            // The Result's getRe() is stored as the shared city data before the list is reordered.
            Result<ChooseCityData> result = (Result<ChooseCityData>) msg.obj;
            getBaseApplication().setChooseCityData(result.getRe());
            refushCityData(result.getResult().getNation());
            break;

        default:
            break;
        }

    }

    private void refushCityData(List<ChooseCityData.Nation> nation) {
        // chooseCity falls back to an empty string when the bundle has no such key.
        chooseCity = getBundle().getString("chooseCity", "");
        List<ChooseCityData.Nation> countrys = getBaseApplication().getChooseCityData().getNation();
        // Only the first nation whose name is a prefix of chooseCity moves to the top, if it is
        // among the loaded rows. The adapter then marks row 0 as checked.
        for (int i = 0; i < countrys.size(); i++) {
            // The index i comes from the shared nation list but is used as a position in list,
            // which was filled in the same order starting at index 0.
            if (chooseCity.startsWith(countrys.get(i).getName())) {
                if (i != 0 && i < list.size()) { // 不在第一个进行移动
                    // With 40 rows loaded and a match at i = 5, row 5 moves to the top and rows 0
                    // to 4 shift down by one. A match at i = 45 moves nothing.
                    list.add(0, list.remove(i));
                }
                break;
            }
        }


        adapter.setCheckFirst(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        // The current city is read again each time the fragment is shown, so the header follows
        // location changes.
        CityData nowCity = getBaseApplication().getNowCity();
        String nation = nowCity.getCountry();
        nation = (nation == null) ? "" : nation;
        String province = nowCity.getProvince();
        province = (province == null) ? "" : province;
        String city = nowCity.getCity();
        city = (city == null) ? "" : city;
        // Missing parts keep their separating spaces, so country A with no province and city C
        // shows "A  C".
        location.setText(nation + " " + province + " " + city);
    }

    @Override
    public int getTitleId() {
        return R.string.user_choose_address;
    }
}
