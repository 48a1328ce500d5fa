/*
 * Shows a pull-to-refresh list of MsgData, loaded page by page with request 1032 (user id, page,
 * page size, "3"). Without a logged-in user it opens LoginFragment instead of sending the request.
 * On each show it clears notification 3 and merges the messages returned by
 * getMsgListWithReMove(1) into the top of the list. If any were merged, it adds every item's
 * unread count onto the application's stored total.
 */
package com.quarivik.collection.fragment;

import android.os.Message;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.MsgAdapter;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrolin.framework.AdapterImpl;

import java.util.ArrayList;
import java.util.List;

public class LetterFragment extends CollectionBaseFragment {
	private List<MsgData> list;
	private PullToRefreshListView xListView;
	private int page = 1;
	private int pagesizes = 20;
	private AdapterImpl adapter;

	/**
	 * Refresh resets to page 1 and load-more moves to the next page; both then call getLetterDate.
	 */
	class MsgIXListener implements PullToRefreshBase.OnRefreshListener {

		@Override
		public void onRefresh() {
			page = 1;
			getLetterDate();
		}

		@Override
		public void onLoadMore() {
			page++;
			getLetterDate();
		}

	}

	@Override
	protected void initView() {
		super.initView();
		findView();
		list = new ArrayList<MsgData>();
		adapter = new MsgAdapter(list, baseactivity);
		xListView.setAdapter(adapter);
		xListView.setOnRefreshListener(new MsgIXListener());
		// BOTH enables pulling at both ends of the list.
		xListView.setMode(PullToRefreshBase.Mode.BOTH);
		getLetterDate();
	}

	private void findView() {
		xListView=(PullToRefreshListView) view.findViewById(R.id.list);
	}
	
	private void getLetterDate() {
		List<Object> object = new ArrayList<Object>();
		if (getBaseApplication() == null
				|| getBaseApplication().getUserData() == null) {
			// No request is sent in this case.
			baseactivity.add(LoginFragment.class);
		} else if (getBaseApplication() != null
				&& getBaseApplication().getUserData() != null) {
			object.add(getBaseApplication().getUserData().getId());
			object.add(page);
			object.add(pagesizes);
			object.add("3");
			getData(1032, object, true);
		}
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		Result<List<MsgData>> result = (Result<List<MsgData>>) msg.obj;
		if (msg.what == 1032) {
			// Page 1 replaces the list and later pages append; onRefreshComplete ends whichever
			// animation is running.
			if (page == 1) {
				list.clear();
			}
			xListView.onRefreshComplete();
			list.addAll(result.getResult());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.view_msg;
	}

	@Override
	public int getTitleId() {
		return R.string.letter;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		getBaseApplication().cleanNotification(3);
		List<MsgData> msgs = getBaseApplication().getMsgListWithReMove(1);
		boolean isHaveChange = false;
		for (int i = 0; i < msgs.size(); i++) {
			isHaveChange = true;
			addData(msgs.get(i));
		}
		if (isHaveChange) {
			// For example, a stored total of 2 with items holding 1 and 3 unread gives 6.
			int num = getBaseApplication().getUnReNum();
			for (int i = 0; i < list.size(); i++) {
				num += list.get(i).getUnReadNum();
			}
			getBaseApplication().setUnReNum(num);
			adapter.notifyDataSetChanged();
		}
	}

	public void addData(MsgData msg) {
		// Matching relies on MsgData.equals.
		int index = list.indexOf(msg);
		if (index != -1) {
			// For a known message, the new msg takes the old unread count plus one and moves to
			// index 0. For example, an entry at index 4 with 2 unread becomes the first entry with
			// 3 unread.
			int i = list.get(index).getUnReadNum();
			list.set(index, msg);
			msg.setUnReadNum(i + 1);
			list.remove(index);
			list.add(0, msg);
		} else {
			// A new message goes to the top with its own unread count.
			list.add(0, msg);
		}
		adapter.notifyDataSetChanged();
	}

}
