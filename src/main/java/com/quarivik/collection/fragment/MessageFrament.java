/*
 * Message hub screen: four rows open the letter, comment, praise and message-board screens, each
 * row carrying a BadgeView counter, and a list shows the application's failed messages. Each
 * onShow reloads that failed list and recomputes all four counters from the application's
 * per-index message lists. Badge indexes follow the ids array in findView (message, letter,
 * comment, praise), and the click handlers and checkBadgeViewNum rely on that order. Only the
 * message-board screen receives the uid in its bundle.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.MsgAdapter;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class MessageFrament extends CollectionBaseFragment
{
	private View letter, comment, messageBoard, praise;
	private List<BadgeView> badgeViews;
	String uid;
	ListView failMessageListView;
	/**
	 * Owned by the adapter; showFialMessage refills this same list in place so the adapter keeps
	 * its reference.
	 */
	List<MsgData> droolDatas;
	MsgAdapter adapter;
	LinearLayout failMessageLayout;

	@Override
	protected int getViewLayoutId()
	{
		return R.layout.fragment_message;
	}

	@Override
	protected void initView()
	{
		super.initView();
		// Views must be found before listeners are attached to them.
		findView();
		setOnClick();
		uid = getBundle().getString("uid");
		droolDatas = new ArrayList<MsgData>();
		adapter = new MsgAdapter(droolDatas, baseactivity);
		adapter.setCustomType(0);
		failMessageListView.setAdapter(adapter);
	}

	private void setOnClick()
	{

		letter.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				baseactivity.add(LetterFragment.class, new Bundle());
			}
		});
		comment.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Index 2 is comment_lay in the ids order set in findView.
				badgeViews.get(2).hide();
				baseactivity.add(CommentFragment.class, new Bundle());
			}
		});
		praise.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				badgeViews.get(3).hide();
				baseactivity.add(PraiseFragment.class, new Bundle());
			}
		});
		messageBoard.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Bundle tbundle = new Bundle();
				// The board screen compares this uid with its own to decide whether to reload.
				tbundle.putString("uid", uid);
				baseactivity.add(MessageBoardFragment.class, tbundle);
			}
		});
	}

	private void findView()
	{
		messageBoard = getView(R.id.message_board);
		letter = getView(R.id.letter);
		comment = getView(R.id.comment);
		praise = getView(R.id.praise);
		failMessageListView = (ListView) getView(R.id.fail_message_list_view);
		failMessageLayout = (LinearLayout) getView(R.id.fail_message_layout);
		badgeViews = new ArrayList<BadgeView>();

		// The position of each id here is the badge index used everywhere else.
		int[] ids =
		{
				R.id.message_lay, R.id.letter_lay, R.id.comment_lay,
				R.id.praise_lay
		};
		for (int i = 0; i < ids.length; i++)
		{
			BadgeView badgeView = new BadgeView(baseactivity,
					getView(ids[i]));
			badgeView.setTextSize(10);
			badgeView.setGravity(Gravity.CENTER);
			badgeView.setBackgroundResource(R.drawable.bottom_badgeview_bg);
			badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badgeView.setBadgeMargin(15, 15);
			badgeViews.add(badgeView);
		}
	}

	/**
	 * Zero hides the badge; above 99 shows "99+"; shorter numbers are padded so the badge stays
	 * wide: 7 becomes "  7  ", 42 becomes " 42 ", and "99+" is left as is. The index must be 0 to
	 * 3.
	 */
	public void setBadgeView(int num, int index)
	{
		BadgeView badgeView = badgeViews.get(index);
		if (num == 0)
		{
			badgeView.hide();
		} else
		{
			String st;
			if (num > 99)
			{
				st = "99+";
				badgeView.setText("99+");
			} else
			{
				st = num + "";
			}
			if (st.length() == 1)
			{
				st = "  " + st + "  ";
			} else if (st.length() == 2)
			{
				st = " " + st + " ";
			}
			badgeView.setText(st);
			badgeView.show(true);
		}

	}

	@Override
	public void onShow()
	{
		super.onShow();
		baseactivity.setTarViewHidden(true);
		showFialMessage();
		checkBadgeViewNum();
	}

	@Override
	public int getTitleId()
	{
		return R.string.message;
	}

	public void checkBadgeViewNum()
	{
		// Loops over the four badge indexes; getMsgList must return a list for each, since size is
		// read without a null check.
		for (int i = 0; i < 4; i++)
		{
			List<MsgData> msgs = getBaseApplication().getMsgList(i);
			int num = msgs.size();
			// The letter badge (index 1) also counts getUnReNum on top of its list size.
			if (i == 1)
			{
				num += getBaseApplication().getUnReNum();
			}
			setBadgeView(num, i);
		}
	}
	public void showFialMessage()
	{
		List<MsgData> temps = getBaseApplication().getFailList();
		// Null and empty are treated alike: the section is hidden.
		if (temps == null || temps.size() == 0)
		{
			failMessageLayout.setVisibility(View.GONE);
			droolDatas.clear();
		} else
		{
			failMessageLayout.setVisibility(View.VISIBLE);
			droolDatas.clear();
			droolDatas.addAll(temps);
			adapter.notifyDataSetChanged();
		}
	}
}
