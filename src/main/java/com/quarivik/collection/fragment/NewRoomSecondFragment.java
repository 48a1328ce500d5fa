/*
 * Lets the user pick products for a room being created or edited, and submits the picks. initView
 * loads the first page of products (request 1011); a search key switches to request 1045, and
 * XListView pull-to-refresh and load-more call the same two requesters with a shared 1-based page
 * counter. getResult merges each page into productDatas, which backs NewRoomAdapter. On page 1,
 * the picks snapshotted in choose are pinned at the top. The finish button sends the adapter's
 * chosen ids as request 1017, and any other reply is read as the updated UserData before returning
 * to NewMuseumFragment.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.NewRoomAdapter;
import com.quarivik.collection.data.MuseumData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.UserData;
import com.eight.waterfall.lib.XListView;
import com.google.gson.Gson;
import com.solrolin.framework.Result;

import java.util.ArrayList;
import java.util.List;

public class NewRoomSecondFragment extends CollectionBaseFragment implements XListView.IXListViewListener {

	private XListView listView;
	private RelativeLayout noExhibitTyps;
	private EditText searchEditText;
	private TextView search,exhibitionName;
	private NewRoomAdapter mAdapter;

	private List<ProductData>productDatas;
	/**
	 * page is 1-based and sent with every request; page 1 tells getResult to rebuild the list
	 * rather than append.
	 */
	private int page = 1, pagesize = 20;
	/**
	 * A snapshot of the adapter's chooseList taken at each search, so the picks survive a reload
	 * and are pinned above new results.
	 */
	List<ProductData> choose = new ArrayList<ProductData>();

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_new_room_second;
	}

	@Override
	public int getTitleId() {
		// Returns the edit title when the bundle carries a MuseumData under "data", otherwise the
		// new-room title.
		if(((MuseumData)getBundle().getSerializable("data"))!=null)
			return R.string.museum_edit_room_title2;
		else 
			return R.string.museum_new_room_title2;
	}

	@Override
	protected void initView() {
		super.initView();
		productDatas = new ArrayList<ProductData>();
		listView = (XListView) getView(R.id.list);
		noExhibitTyps = (RelativeLayout) getView(R.id.no_exhibit_typs);
		searchEditText = (EditText) getView(R.id.search_edit_text);
		search = (TextView) getView(R.id.search);
		exhibitionName = (TextView) getView(R.id.exhibition_name);
		mAdapter = new NewRoomAdapter(productDatas,baseactivity);
		righttv.setBackgroundResource(R.drawable.register_new_btn);
		righttv.setText(getResources().getString(R.string.finish));
		// Load-more stays off until a reply holds at least one row.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setAdapter(mAdapter);
		getPrduct(true);
		String name = getBundle().getString("name");
		exhibitionName.setText(getResources().getString(R.string.exhibition_name)+name);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = searchEditText.getText().toString();
				// Snapshots the current picks and resets to page 1 before reloading, so getResult
				// clears the list and re-pins them. A blank or whitespace-only key falls back to
				// the unfiltered list.
				choose.clear();
				choose.addAll(mAdapter.chooseList);
				page = 1;
				if (key != null&&!"".equals(key.trim()))
					getPrductByKey(false, key);
				else
					getPrduct(false);
			}
		});
		getView(R.id.right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Request 1017 takes the user id, the room name, the chosen ids as a JSON array
				// string (ids "7" and "9" give ["7","9"]), and the museum id only when editing.
				List<Object> objects = new ArrayList<Object>();
				objects.add(getBaseApplication().getUserData().getId());
				objects.add(getBundle().getString("name"));
				Gson gson = new Gson();
				List<String>tempList = new ArrayList<String>();
				for(ProductData productData:mAdapter.chooseList){
					tempList.add(productData.getId());
				}
				String st = gson.toJson(tempList);
				objects.add(st);
				if(((MuseumData)getBundle().getSerializable("data"))!=null)
					objects.add(((MuseumData)getBundle().getSerializable("data")).getId());
				getData(1017, objects, true);
			}
		});
		lefttv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				baseactivity.popToPre();
			}
		});

	}
	@Override
	public boolean onKeyBack() {
		baseactivity.popToPre();
		return true;
	}
	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
	}

	@SuppressWarnings("unchecked")
	public void getResult(Message msg) {
		super.getResult(msg);
		if (msg.what == 1011) {
			Result<List<ProductData>> result = (Result<List<ProductData>>) msg.obj;
			List<ProductData>temp = result.getRe();
			// Page 1 replaces the rows with the pinned picks followed by the new page; later pages
			// only append.
			if(page==1){
				productDatas.clear();
				listView.stopRefresh();
				productDatas.addAll(0,choose);
			}else{
				listView.stopLoadMore();
			}
			// Drops rows equal to a pinned pick so no product is listed twice.
			temp.removeAll(choose);
			productDatas.addAll(temp);
			if (productDatas.size() > 0)
				listView.setPullLoadEnable(true);
			// Only the unfiltered list swaps in the no-exhibits view when nothing is left.
			if (productDatas == null|| productDatas.size() == 0) {
				listView.setVisibility(View.GONE);
				noExhibitTyps.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				noExhibitTyps.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		} else if (msg.what == 1045) {
			Result<List<ProductData>> result = (Result<List<ProductData>>) msg.obj;
			List<ProductData>temp = result.getRe();
			if(page==1){
				productDatas.clear();
				listView.stopRefresh();
				productDatas.addAll(choose);
			}else{
				listView.stopLoadMore();
			}
			temp.removeAll(choose);
			productDatas.addAll(temp);
			if (productDatas.size() > 0)
				listView.setPullLoadEnable(true);
			// On the first page, skips past the pinned chosen rows so the first visible row is the
			// first search result; a further page leaves the list where it was.
			if (page == 1)
				listView.setSelectionFromTop(choose.size(), 0);
			mAdapter.notifyDataSetChanged();
		}else{
			// Any reply other than 1011 and 1045 is handled here as the UserData result of the
			// finish request, which is stored app-wide and handed back to NewMuseumFragment.
			Result<UserData>result = (Result<UserData>) msg.obj;
			getBaseApplication().setUserData(result.getRe());
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", result.getRe());
			baseactivity.pop(NewMuseumFragment.class,bundle);
		}
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the request; errorResult steps it back if the load fails.
		page++;
		String key = searchEditText.getText().toString();
		if (key != null&&!"".equals(key.trim()))
			getPrductByKey(false, key);
		else
			getPrduct(false);
	
	}

	
	@Override
	public void onRefresh() {
		// Refresh keeps the current search text and reuses the last choose snapshot rather than
		// taking a new one.
		page = 1;
		String key = searchEditText.getText().toString();
		if (key != null&&!"".equals(key.trim()))
			getPrductByKey(false, key);
		else
			getPrduct(false);
	
	}

	@Override
	public boolean errorResult(Message msg) {
		// A page that failed to load is asked for again by the next load more.
		if (msg.what != 1017 && page > 1)
			page--;
		// Both indicators are stopped, because the failed request could have come from either
		// gesture.
		listView.stopLoadMore();
		listView.stopRefresh();
		return true;
	}
	public void getPrduct(boolean isShow) {
		// Request 1011 takes page, page size, user id, a false flag and, when editing, the museum
		// id, in that order.
		List<Object> objects = new ArrayList<Object>();
		objects.add(page);
		objects.add(pagesize);
		objects.add(getBaseApplication().getUserData().getId());
		objects.add(false);
		if(((MuseumData)getBundle().getSerializable("data"))!=null)
			objects.add(((MuseumData)getBundle().getSerializable("data")).getId());
		getData(1011, objects, isShow);
	}
	public void getPrductByKey(boolean isShow,String key){
		// Request 1045 takes page, page size, the key and user id, plus the museum id when
		// editing.
		List<Object> objects = new ArrayList<Object>();
		objects.add(page);
		objects.add(pagesize);
		objects.add(key);
		objects.add(getBaseApplication().getUserData().getId());
		if(((MuseumData)getBundle().getSerializable("data"))!=null)
			objects.add(((MuseumData)getBundle().getSerializable("data")).getId());
		getData(1045, objects, isShow);
	}
}
