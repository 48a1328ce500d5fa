/*
 * Lets the user pick one attribute from the list passed in the bundle under "data". The bundle's
 * "type" (0, 1 or 2) picks the title and how the list is filtered before display. Leaving by the
 * back key or the left title button hands the type and the adapter's selection to the previous
 * AddTreasureStepSecondFragment.
 */
package com.quarivik.collection.fragment;

import android.view.View;
import android.widget.ListView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.AttAdapter;
import com.quarivik.collection.data.AttData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectAttDataFragment extends CollectionBaseFragment {

	private AttAdapter adapter;
	private ListView listView;
	private List<AttData> list;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_select;
	}

	@Override
	protected void initView() {
		super.initView();
		list = new ArrayList<AttData>();
		adapter = new AttAdapter(list, baseactivity);
		listView = (ListView) getView(R.id.listView);
		listView.setAdapter(adapter);
		lefttv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentBack();
			}
		});
	}

	@Override
	public boolean onKeyBack() {
		fragmentBack();
		return true;
	}

	public void fragmentBack() {
		// When the previous fragment is of any other class, neither enter nor back is called, yet
		// onKeyBack still returns true.
		if (baseactivity.getFramentPrevious() instanceof AddTreasureStepSecondFragment) {
			((AddTreasureStepSecondFragment) baseactivity.getFramentPrevious()).enter(getBundle().getInt("type"), adapter.getAttdata());
			baseactivity.back();
		}
	}

	@Override
	public int getTitleId() {
		// Types 0 and 1 have their own titles; any other type uses add_att_hint.
		return getBundle().getInt("type") == 0 ? R.string.add_first_attribute : (getBundle().getInt("type") == 1 ? R.string.add_second_attribute : R.string.add_att_hint);
	}

	@Override
	public void onShow() {
		super.onShow();
		list.clear();
		list.addAll((Collection<AttData>) getBundle().getSerializable("data"));
		// Type 2 drops every already-selected item except the one passed as "select", then appends
		// an editable entry with a null id. For A (selected), B, C (selected) with "select" = C,
		// the list becomes B, C and the extra entry.
		if (getBundle().getInt("type") == 2) {
			AttData attData = (AttData) getBundle().getSerializable("select");
			// Matches are gathered first and removed after the loop, so no removal shifts the
			// indexes the loop is walking.
			List<AttData> attDatas = new ArrayList<AttData>();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isSelect()) {
					if (attData == null || !attData.getId().equals(list.get(i).getId())) {
						attDatas.add(list.get(i));
					}
				}
			}
			list.removeAll(attDatas);
			AttData attData2 = new AttData();
			attData2.setId(null);
			attData2.setEdit(true);
			attData2.setName(getResources().getString(R.string.other_selest));
			list.add(attData2);
		} else {
			AttData attData = (AttData) getBundle().getSerializable("select");
			if(attData!=null){
				for (int i = 0; i < list.size(); i++) {
					// If the adapter has no selection with an id, the matching item stays in the
					// list. Otherwise it is removed, and setAttdata() runs only when that item
					// matches the adapter's selection.
					if (list.get(i).getId().equals(attData.getId())) {
						if (adapter.getAttdata() == null || adapter.getAttdata().getId() == null) {
							adapter.setAttdata();
							break;
						} else {
							if (adapter.getAttdata().getId().equals(list.get(i).getId())) {
								adapter.setAttdata();
							}
							list.remove(i);
							break;
						}
					}
				}
			}
		}
		adapter.setType(getBundle().getInt("type"));
		adapter.notifyDataSetChanged();
		baseactivity.setTarViewHidden(true);
	}

}
