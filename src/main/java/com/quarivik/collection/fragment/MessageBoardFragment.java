/*
 * Shows a paged message board for the uid passed in the fragment bundle and lets a logged-in user
 * post to it, optionally as a reply to another user. getDis sends request 1012 with uid, page,
 * pagesize and "3"; onRefresh and onLoadMore set page before calling getDis(false), and getResult
 * reads page again to choose between replacing and appending rows. A result with any other code is
 * treated as a finished post. The reply target reUid is set by setDisHint, sent by the submit
 * button, and cleared once a post result arrives.
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DisAdapter;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.data.Result;
import com.eight.waterfall.lib.XListView;

import java.util.ArrayList;
import java.util.List;

public class MessageBoardFragment extends CollectionBaseFragment implements
		XListView.IXListViewListener
{

	private EditText disEdit;
	private TextView sumbit;
	private XListView listView;
	private List<DisData> lists;
	private DisAdapter adapter;
	/**
	 * Empty means a plain post; otherwise it holds the user id chosen in setDisHint and is sent as
	 * a fifth request argument.
	 */
	private String reUid = "";
	/**
	 * One-based page index: set to 1 by a fresh show or a refresh, raised by load more, and
	 * checked in getResult to decide whether old rows are dropped.
	 */
	private int page = 1;
	private int pagesize = 20;
	private String uid = "";
	private int addNum = 0;

	@Override
	protected int getViewLayoutId()
	{
		return R.layout.fragment_dynamic_detail;
	}

	@Override
	protected void initView()
	{
		super.initView();
		disEdit = (EditText) getView(R.id.dis_edit);
		sumbit = (TextView) getView(R.id.sumbit);
		listView = (XListView) getView(R.id.list);
		lists = new ArrayList<DisData>();
		adapter = new DisAdapter(lists, baseactivity);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		disEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Guests cannot type here; focus is dropped and the login screen is pushed
				// instead.
				if (hasFocus && !isLogin())
				{
					v.clearFocus();
					baseactivity.showToast(R.string.dynamic_dis_login_no);
					baseactivity.hideSoftInput();
					baseactivity.add(LoginFragment.class);
				}
			}
		});
		sumbit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Only the exact empty string is rejected, so text made only of spaces is still
				// sent.
				if (disEdit.getText().toString().equals(""))
				{
					baseactivity.showToast(R.string.dynamic_dis_hint);
				} else
				{
					baseactivity.hideSoftInput();
					// Argument order is board uid, text, current user id, "3", then reUid only
					// when set, so the list holds four or five items.
					List<Object> objects = new ArrayList<Object>();
					objects.add(uid);
					objects.add(disEdit.getText().toString());
					objects.add(getBaseApplication().getUserData().getId());
					objects.add("3");
					if (!reUid.equals(""))
					{
						objects.add(reUid);
					}
					// The reply comes back through getResult's non-1012 branch.
					getData(1013, objects, true);
				}
			}
		});
	}

	@Override
	public void onShow()
	{
		super.onShow();

		getDis(true);
		addNum = 0;
		baseactivity.setTarViewHidden(true);
	}

	public void getDis(boolean isShow)
	{
		// On a show the request is skipped when the stored uid already matches the bundle, so
		// returning to the same board keeps its rows; refresh and load more pass false and always
		// request.
		if (uid == null || !uid.equals(getBundle().getString("uid"))
				|| !isShow)
		{
			uid = getBundle().getString("uid");
			List<Object> objects = new ArrayList<Object>();
			// only a fresh show starts over; refresh/load more keep the page set by the caller
			if (isShow)
			{
				page = 1;
				lists.clear();
				adapter.notifyDataSetChanged();
			}
			objects.add(uid);
			objects.add(page);
			objects.add(pagesize);
			objects.add("3");
			getData(1012, objects, isShow);
		}
	}

	@Override
	public void getResult(Message msg)
	{
		super.getResult(msg);
		@SuppressWarnings("unchecked")
		Result<List<DisData>> result = (Result<List<DisData>>) msg.obj;
		List<DisData> diss = result.getRe();
		if (msg.what == 1012)
		{
			// Page 1 is a first load or a refresh, so rows are replaced; after two load-mores page
			// is 3 and rows are appended.
			if (page == 1)
			{
				lists.clear();
				listView.stopRefresh();
			} else
			{
				listView.stopLoadMore();
				List<DisData> re = result.getRe();
				if (re == null || re.size() == 0)
				{
					baseactivity.showToast(R.string.no_more_content);
				}
			}
			if (diss != null)
			{
				lists.addAll(diss);
			}
			adapter.notifyDataSetChanged();
		} else
		{
			reUid = "";
			disEdit.setHint(getResources().getString(
					R.string.dynamic_detail_dis_hint));
			disEdit.setText("");
			baseactivity
					.showToast(getResources().getString(R.string.dynamic_dis_su));
			if (diss != null)
			{
				lists.addAll(0, diss);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles the reply target: tapping user A sets reUid to A and the hint to the reply text plus
	 * A's name, and tapping A again clears both; tapping one's own entry changes nothing.
	 */
	public void setDisHint(DisData data)
	{
		if (getBaseApplication().getUserData() == null)
		{
			baseactivity.showToast(R.string.dynamic_dis_login_no);
			baseactivity.hideSoftInput();
			baseactivity.add(LoginFragment.class);
		} else if (!data.getUserId().equals(getBaseApplication().getUserData().getId()))
		{
			if (reUid.equals(data.getUserId()))
			{
				reUid = "";
				disEdit.setHint("");
			} else
			{
				disEdit.setHint(getResources().getString(
						R.string.dynamic_redis_hint)
						+ data.getUserName());
				reUid = data.getUserId();
			}
		}
	}

	@Override
	public void onLoadMore()
	{
		// The page is raised before the request so getResult sees a page above 1 and appends.
		page++;
		getDis(false);
	}

	@Override
	public void onRefresh()
	{
		page = 1;
		getDis(false);
	}

	@Override
	public int getTitleId()
	{
		return R.string.museum_message;
	}
}
