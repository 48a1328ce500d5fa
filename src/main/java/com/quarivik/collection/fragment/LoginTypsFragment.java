/*
 * Shows an entry screen whose single control pushes LoginFragment. When shown, it turns the title
 * bar back on, which LoginFragment's onShow hides, and hides the getImpl() view.
 */
package com.quarivik.collection.fragment;

import android.view.View;

import com.quarivik.collection.R;

public class LoginTypsFragment extends CollectionBaseFragment {

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_login_typs;
    }

    @Override
    protected void initView() {
        super.initView();
        getView(R.id.region_or_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseactivity.add(LoginFragment.class);
            }
        });
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(false);
        getImpl().setVisibility(View.GONE);
    }
}
