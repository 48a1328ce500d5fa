/*
 * Shows the user's comment messages in a pull-to-refresh list. Pages of 20 are loaded through
 * request 1031 with the user id, page, page size and "2". Pulling down resets to page 1 and the
 * reply replaces the list; pulling up loads the next page and appends it. Each show clears
 * notifications 2 and 21 and puts messages the application held for type 2 at the top.
 */
package com.quarivik.collection.fragment;

import android.os.Message;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DisMessageAdapter;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends CollectionBaseFragment {

	private int page = 1;
	private int pagesizes = 20;
	private List<MsgData> list;
	private DisMessageAdapter adapter;
	private PullToRefreshListView xListView;

	@Override
	protected void initView() {
		super.initView();
		findView();
		list = new ArrayList<>();
		adapter = new DisMessageAdapter(list, baseactivity);
		xListView.setAdapter(adapter);
		xListView.setOnRefreshListener(new MsgIXListener());
		xListView.setMode(PullToRefreshBase.Mode.BOTH);
		getCommentDate();
	}

	private void findView() {
		xListView = (PullToRefreshListView) view.findViewById(R.id.list);
	}

	private void getCommentDate() {
		List<Object> object = new ArrayList<>();
		object.add(getBaseApplication().getUserData().getId());
		object.add(page);
		object.add(pagesizes);
		object.add("2");
		getData(1031, object, true);
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		@SuppressWarnings("unchecked")
		Result<List<MsgData>> result = (Result<List<MsgData>>) msg.obj;
		// Page 1 is cleared before adding. A later page whose getRe is empty shows a
		// no-more-content toast, while the rows still come from getResult.
		if (msg.what == 1031) {
			if (page == 1) {
				list.clear();
			} else {

				List<MsgData> re = result.getRe();
				if (re == null || re.size() == 0) {
					baseactivity.showToast(R.string.no_more_content);
				}
			}
			xListView.onRefreshComplete();
			list.addAll(result.getResult());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		getBaseApplication().cleanNotification(2);
		getBaseApplication().cleanNotification(21);
		// Messages are removed from the application as they are taken, so each is added only once.
		List<MsgData> msgs = getBaseApplication().getMsgListWithReMove(2);
		for (int i = 0; i < msgs.size(); i++) {
			addData(msgs.get(i));
		}

	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.view_msg;
	}

	@Override
	public int getTitleId() {
		return R.string.comment;
	}

	/**
	 * Pushed messages go first, ahead of the loaded pages.
	 */
	public void addData(MsgData msg) {
		list.add(0, msg);
		adapter.notifyDataSetChanged();
	}

	class MsgIXListener implements PullToRefreshBase.OnRefreshListener {

		@Override
		public void onRefresh() {
			page = 1;
			getCommentDate();
		}

		@Override
		public void onLoadMore() {
			// page is incremented before the request and kept even when that page comes back
			// empty.
			page++;
			getCommentDate();
		}

	}

}
