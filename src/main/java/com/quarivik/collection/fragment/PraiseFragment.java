/*
 * Shows the logged-in user's praise messages in a pull-to-refresh list that pages in both
 * directions. Each request 1028 sends [user id, page, 20, "1"]. On page 1 the reply replaces the
 * list; on later pages it is appended. When the fragment is shown, pending messages held by the
 * application are moved to the top of the list.
 */
package com.quarivik.collection.fragment;

import android.os.Message;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DroolMsgAdapter;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrolin.framework.AdapterImpl;

import java.util.ArrayList;
import java.util.List;

public class PraiseFragment extends CollectionBaseFragment {

	// 点赞
	PullToRefreshListView xListView;
	List<MsgData> list;
	AdapterImpl adapter;
	/**
	 * One-based page number: pull-down refresh resets it to 1 and load-more increments it before
	 * the request is sent.
	 */
	private int page = 1;
	private int pagesizes = 20;

	@Override
	protected void initView() {
		super.initView();
		findView();
		list = new ArrayList<MsgData>();
		adapter = new DroolMsgAdapter(list, baseactivity);
		xListView.setAdapter(adapter);
		xListView.setOnRefreshListener(new MsgIXListener());
		xListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The first page is requested once, when the view is built; onShow does not request it
		// again.
		getPraiseDate();
	}

	private void findView() {
		xListView = (PullToRefreshListView) view.findViewById(R.id.list);
	}

	private void getPraiseDate() {
		List<Object> object = new ArrayList<Object>();
		object.add(getBaseApplication().getUserData().getId());
		object.add(page);
		object.add(pagesizes);
		object.add("1");
		getData(1028, object, false);
	}

	class MsgIXListener implements PullToRefreshBase.OnRefreshListener {
		@Override
		public void onRefresh() {
			page = 1;
			getPraiseDate();
		}

		@Override
		public void onLoadMore() {
			page++;
			getPraiseDate();
		}
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		Result<List<MsgData>> result = (Result<List<MsgData>>) msg.obj;
		if (msg.what == 1028) {
			// Only page 1 clears the list; on a later page an empty getRe() shows a "no more
			// content" toast.
			if (page == 1) {
				list.clear();
			} else {
				List<MsgData> re = result.getRe();
				if (re == null || re.size() == 0) {
					baseactivity.showToast(R.string.no_more_content);
				}
			}
			xListView.onRefreshComplete();
			// Items are appended after the refresh indicator is stopped.
			list.addAll(result.getResult());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.view_msg;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		getBaseApplication().cleanNotification(1);
		getBaseApplication().cleanNotification(11);
		// Pending messages of type 3 are taken from the application and each is placed at the top,
		// so the last one ends first: for example [a, b] gives b, a, …
		List<MsgData> msgs = getBaseApplication().getMsgListWithReMove(3);
		for (int i = 0; i < msgs.size(); i++) {
			addData(msgs.get(i));
		}
	}

	@Override
	public int getTitleId() {
		return R.string.praise;
	}

	public void addData(MsgData msg) {
		// A message already in the list, matched by equals, is removed and reinserted at index 0
		// instead of being added twice.
		int index = list.indexOf(msg);
		if (index != -1) {
			list.set(index, msg);
			list.remove(index);
			list.add(0, msg);
		} else {
			list.add(0, msg);
		}
		adapter.notifyDataSetChanged();
	}

}
