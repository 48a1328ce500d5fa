/*
 * Shows the letter thread between the logged-in user and the user whose id comes in the bundle
 * under "uid". A sent letter is added to the list at once, tagged with a local id taken from the
 * clock. Request 1033 carries that id, so its reply can fill in the server id and time. Pulling to
 * refresh requests the next page with code 1034 and inserts it at the top, and addLetterData
 * appends letters that arrive as messages. onShow resets the thread only when the target user
 * changes or the bundle sets "isChange".
 */
package com.quarivik.collection.fragment;

import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.SendLetterAdapter;
import com.quarivik.collection.data.LetterData;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.Result;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendLetterFragment extends CollectionBaseFragment implements PullToRefreshBase.OnRefreshListener {

	private PullToRefreshListView xListView;
	private SendLetterAdapter adapter;
	private List<LetterData> list;
	private EditText content;
	private View send;
	private String uid, uname, uphoto, touid;
	private int page = 1, pagesize = 20;

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_sendletter;
	}

	@Override
	protected void initView() {
		super.initView();
		list = new ArrayList<LetterData>();
		xListView = (PullToRefreshListView) getView(R.id.list);
		adapter = new SendLetterAdapter(list, baseactivity);
		xListView.setAdapter(adapter);
		xListView.setOnRefreshListener(this);
		send = getView(R.id.sumbit);
		content = (EditText) getView(R.id.content);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLetter();
			}
		});
	}

	public void sendLetter() {
		// Text that is empty after PatternUtil.replaceBlank is refused with a toast; otherwise the
		// text is sent exactly as typed.
		if (PatternUtil.replaceBlank(content.getText().toString()).equals("")) {
			baseactivity.showToast(R.string.dynamic_dis_hint);
			return;
		} else {
			LetterData data = new LetterData();
			data.setUid(uid);
			data.setUname(uname);
			data.setContent(content.getText().toString());
			data.setuPhoto(uphoto);
			// The local id is the current time in milliseconds, and it goes out as the fourth
			// request argument.
			data.setLocalId(System.currentTimeMillis());
			list.add(data);
			adapter.notifyDataSetChanged();
			List<Object> objects = new ArrayList<Object>();
			objects.add(uid);
			objects.add(content.getText().toString());
			objects.add(touid);
			objects.add(data.getLocalId());
			getData(1033, objects, false);
			content.setText("");
		}
	}

	public void getLetterData(boolean isShow) {
		List<Object> objects = new ArrayList<Object>();
		objects.add(uid);
		objects.add(touid);
		objects.add(page);
		objects.add(pagesize);
		getData(1034, objects, isShow);
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		if (msg.what == 1033) {
			@SuppressWarnings("unchecked")
			Result<LetterData> result = (Result<LetterData>) msg.obj;
			LetterData data = result.getRe();
			if (data.getId() != null) {
				// The reply is matched to the pending entry with indexOf, which compares by
				// LetterData.equals; with no match nothing is copied, but the list still redraws.
				int index = list.indexOf(data);
				if (index != -1) {
					list.get(index).setId(data.getId());
					list.get(index).setTime(data.getTime());
				}
				adapter.notifyDataSetChanged();
				xListView.getRefreshableView().setSelection(list.size());
			}
		} else {
			@SuppressWarnings("unchecked")
			Result<List<LetterData>> result = (Result<List<LetterData>>) msg.obj;
			// Every message other than 1033 is read as a page of letters. The refresh spinner
			// stops before the null check, so it also stops when no page came back.
			xListView.onRefreshComplete();
			if (result.getRe() != null) {
				// The page is reversed in place and then inserted ahead of the rows already shown,
				// after which the list scrolls to its end.
				Collections.reverse(result.getRe());
				list.addAll(0, result.getRe());
				adapter.notifyDataSetChanged();
				xListView.getRefreshableView().setSelection(list.size());
			}
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		this.baseactivity.setTarViewHidden(true);
		// touid is null on the first show, which forces a load.
		if (touid == null || !touid.equals(getBundle().getString("uid")) || getBundle().getBoolean("isChange")) {
			uid = getBaseApplication().getUserData().getId();
			uname = getBaseApplication().getUserData().getName();
			uphoto = getBaseApplication().getUserData().getImage();
			touid = getBundle().getString("uid");
			list.clear();
			// Paging starts over at 1, and each onRefresh then asks for 2, 3 and so on.
			page = 1;
			adapter.notifyDataSetChanged();
			xListView.getRefreshableView().setSelection(list.size());
			getLetterData(true);
		}

	}

	@Override
	public void onRefresh() {
		page = page + 1;
		getLetterData(false);

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public String getTitle() {
		return getBundle().getString("name");
	}

	public boolean addLetterData(MsgData data) {
		// Integer.parseInt throws when touid is null or not a number, so this only works after
		// onShow has set it. Returns true only when the letter was added here.
		if (data.getType() == MsgData.LETTER_TYPE && data.getUid() == Integer.parseInt(this.touid)) {
			LetterData letterData = new LetterData(data);
			list.add(letterData);
			adapter.notifyDataSetChanged();
			xListView.getRefreshableView().setSelection(list.size());
			return true;
		}
		return false;

	}

}
