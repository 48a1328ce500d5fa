/*
 * Reuses the paging, list and request flow inherited from FansFragment and changes only three
 * hooks: the title string, the adapter built over the shared list, and the flag number getFlag
 * returns.
 */
package com.quarivik.collection.fragment;

import android.widget.BaseAdapter;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.FouseAdapter;

import java.util.List;

/**
 * 关注列表: the museums a user follows, paged like the fans (FansFragment). Opened with "uid"
 * (another user's museum) or without it (the signed-in user). A row opens that museum (FouseAdapter).
 */
public class FocusFragment extends FansFragment {

    @Override
    public int getTitleId() {
        return R.string.focus_title;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected BaseAdapter createAdapter() {
        // The raw casts let the inherited list feed FouseAdapter without checking its element
        // type.
        return new FouseAdapter((List) list, baseactivity);
    }

    // 1019: 获取关注列表
    @Override
    protected int getFlag() {
        return 1019;
    }
}
