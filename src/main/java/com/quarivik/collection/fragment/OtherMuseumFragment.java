/*
 * Shows another user's museum page: a square cover photo, an avatar, the owner's counters, a
 * follow button, and an expandable list of that user's exhibit rooms. Each time the fragment is
 * shown, onShow calls getUserDate, which sends request 1010 with the uid from the bundle, but only
 * when that uid differs from the one already loaded. The 1010 reply in getResult fills the header
 * views, loads both images and rebuilds the list. The follow button sends request 1016. The flags
 * isAdd and collect carry the follow state between the click, getResult and errorResult.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.ExAdapter;
import com.quarivik.collection.data.MuseumData;
import com.quarivik.collection.data.Product_roomData;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.view.CustomImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OtherMuseumFragment extends CollectionBaseFragment {

	private CustomImageView headImg;
	// 展柜照片
	private ImageView museumPhoto;
	// 展柜名称
	private TextView museumName;
	// 炉主名称
	private TextView masterName;
	// 关注炉主
	private TextView attentionMaster;
	// 展柜详情
	private TextView museumDetails;
	// 关注人数
	private TextView attentionNum;
	// 访客人数
	private TextView visitorNum;
	// 粉丝人数
	private TextView fansNum;
	// 记录数量
	private TextView recordNum;
	// 所有藏品数量
	private TextView allExhibitNum;
	// 关注
	private LinearLayout attention;
	// 访客
	private LinearLayout visitor;
	// 粉丝
	private LinearLayout fans;
	// 所有藏品
	private RelativeLayout allExhibitLayout;
	// 留言板
	private RelativeLayout messageLayout;
	/**
	 * Profile of the shown user, taken from the 1010 reply; it stays null until the first reply
	 * arrives, and the click listeners read it.
	 */
	private UserData data;
	// 关于展柜主
	private RelativeLayout contactMeLayout;
	// 动态
	private RelativeLayout dynamicLayout;

	// 藏品列表
	private ExpandableListView listView;
	/**
	 * Built once, from the same group and child list objects that are later filled in place, so
	 * the adapter sees their changes.
	 */
	private ExAdapter adapter;
	List<MuseumData> child1 = new ArrayList<MuseumData>();
	List<List<MuseumData>> child = new ArrayList<List<MuseumData>>();
	List<String> group = new ArrayList<String>();
	/**
	 * Uid of the museum currently shown; getUserDate compares it with the bundle value to decide
	 * whether to reload.
	 */
	private String uid;
	/**
	 * Follow state that the next follow request sends as its third parameter; it is inverted after
	 * each successful 1016 reply.
	 */
	private boolean collect;
	/**
	 * Default background with the gradient layered on top, shown while the cover photo loads or
	 * when it fails.
	 */
	LayerDrawable layerDrawable;

	@Override
	protected void initView() {
		super.initView();
		findView();
		if (adapter == null) {
			adapter = new ExAdapter(group, child, baseactivity, false);
		}
		// The photo becomes a square as wide as the screen. The follow button's top margin is set
		// 8 pixels past that width so it sits just below the photo; for example, width 1080 gives
		// a 1080x1080 photo and a margin of 1088.
		int width = baseactivity.getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams layoutParams = museumPhoto.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = width;
		museumPhoto.setLayoutParams(layoutParams);
		FrameLayout.LayoutParams uLp = (FrameLayout.LayoutParams) attentionMaster.getLayoutParams();
		uLp.topMargin = width + 8;
		attentionMaster.setLayoutParams(uLp);
		museumPhoto.setLayoutParams(layoutParams);
		headImg.setCustom(0, 0, R.drawable.user_img);
		setOnclick();
		listView.setDivider(null);
		// Layer order matters: the gradient is drawn over the default background.
		Drawable[] layers = { getResources().getDrawable(R.drawable.defaultmuseumbg),
				getResources().getDrawable(R.drawable.museum_gradient_bg) };
		layerDrawable = new LayerDrawable(layers);
	}

	private void createListDate() {
		// Only group and child are cleared here. child1 is cleared in getUserDate when the uid
		// changes, so this method appends rooms to whatever child1 already holds.
		group.clear();
		child.clear();
		group.add("TA的展厅");
		// Each room becomes a MuseumData carrying its name, count and id, all placed under the
		// single group; if there are no rooms the group has an empty child list.
		if (data.getProduct_room() != null) {
			for (int i = 0; i < data.getProduct_room().size(); i++) {
				MuseumData tmuseumData = new MuseumData();
				tmuseumData.setName(((Product_roomData) data.getProduct_room().get(i)).getName());
				tmuseumData.setNum(((Product_roomData) data.getProduct_room().get(i)).getNum());
				tmuseumData.setId(((Product_roomData) data.getProduct_room().get(i)).getId());
				child1.add(tmuseumData);
			}
		}
		child.add(child1);

		// The adapter is attached again on every reply, which refreshes the list from the lists it
		// shares.
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
	}

	/**
	 * Arrow direction for the group row; it flips on every group click and is shared by all
	 * groups.
	 */
	boolean flage;

	private void setOnclick() {
		/**
		 * 关于展柜主
		 */
		contactMeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bbundle = new Bundle();
				bbundle.putSerializable("data", data);
				baseactivity.add(AboutMuseumMainAdultFragment.class, bbundle);
			}
		});
		/**
		 * 炉火
		 */
		dynamicLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", data);
				bundle.putSerializable("isMuseumDynamic", true);
				baseactivity.add(DynamicFragment.class, bundle);
			}
		});
		// Logged-out users are sent to the login page. Otherwise the request list is [viewer id,
		// owner id, collect], and addFollow reads index 2 of it.
		attentionMaster.setOnClickListener(new View.OnClickListener() {// 关注或取消关注

			@Override
			public void onClick(View v) {
				if (!isLogin()) {// 用户未登录
					baseactivity.add(LoginTypsFragment.class);
				} else {
					List<Object> list = new ArrayList<Object>();
					list.add(getBaseApplication().getUserData().getId());// 用户Id
					list.add(data.getId());// 对方id
					list.add(collect);// 关注或取消关注
					addFollow(list);
				}
			}
		});
		/**
		 * 全部藏品
		 */
		allExhibitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("id", uid);
				bundle.putString("num", allExhibitNum.getText().toString());
				baseactivity.add(ProductFragment.class,bundle);
			}
		});
		/**
		 * 留言板
		 */
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle tbundle = new Bundle();
				tbundle.putString("uid", uid);
				baseactivity.add(MessageBoardFragment.class, tbundle);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Bundle bundle = new Bundle();
				bundle.putString("id", uid);// 展柜ID
				// adapter.getChild() returns the nested child lists; the tapped MuseumData is sent
				// as "data" together with the museum uid.
				bundle.putSerializable("data",
						(Serializable) ((List) adapter.getChild().get(groupPosition)).get(childPosition));
				baseactivity.add(ProductFragment.class,bundle);
				// Returning false leaves the default child-click handling in place.
				return false;
			}
		});
		/**
		 * 访客数
		 */
		visitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("num", visitorNum.getText().toString().trim());
				bundle.putString("uid", data.getId());
				baseactivity.add(HistoryAudienceFragment.class, bundle);
			}
		});
		/**
		 * 粉丝
		 */
		fans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("uid", data.getId());
				baseactivity.add(FansFragment.class, bundle);
			}
		});
		/**
		 * 关注
		 */
		attention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("uid", data.getId());
				baseactivity.add(FocusFragment.class, bundle);
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Reads the adapter's Holder from the row tag so the arrow icon can be swapped
				// without redrawing the row.
				ExAdapter.Holder tag = (ExAdapter.Holder) v.getTag();
				if (flage) {
					tag.arrows.setImageResource(R.drawable.arrows_down);
					flage = false;
				} else {
					tag.arrows.setImageResource(R.drawable.arrows_up);
					flage = true;
				}
				// Returning false lets the list expand or collapse the group as usual.
				return false;
			}
		});

		headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bbundle = new Bundle();
				bbundle.putSerializable("data", data);
				baseactivity.add(AboutMuseumMainAdultFragment.class, bbundle);
			}
		});

	}

	private void findView() {
		// The header and footer are inflated without a parent and attached to the list, so every
		// widget except the list itself is looked up in them rather than in the fragment layout.
		// Call this before setOnclick.
		View headView = baseactivity.getLayoutInflater().inflate(R.layout.other_museum_head_view, null);
		View footView = baseactivity.getLayoutInflater().inflate(R.layout.other_museum_foot_view, null);
		headImg = (CustomImageView) headView.findViewById(R.id.head_img);
		museumPhoto = (ImageView) headView.findViewById(R.id.museum_photo);
		museumName = (TextView) headView.findViewById(R.id.museum_name);
		masterName = (TextView) headView.findViewById(R.id.master_name);
		attentionMaster = (TextView) headView.findViewById(R.id.attention_master);
		museumDetails = (TextView) headView.findViewById(R.id.museum_details);
		attentionNum = (TextView) headView.findViewById(R.id.attention_num);
		visitorNum = (TextView) headView.findViewById(R.id.visitor_num);
		fansNum = (TextView) headView.findViewById(R.id.fans_num);
		recordNum = (TextView) headView.findViewById(R.id.record_num);
		allExhibitNum = (TextView) headView.findViewById(R.id.all_exhibit_num);
		attention = (LinearLayout) headView.findViewById(R.id.attention);
		visitor = (LinearLayout) headView.findViewById(R.id.visitor);
		fans = (LinearLayout) headView.findViewById(R.id.fans);
		allExhibitLayout = (RelativeLayout) headView.findViewById(R.id.all_exhibit_layout);
		messageLayout = (RelativeLayout) footView.findViewById(R.id.message_layout);
		dynamicLayout = (RelativeLayout) footView.findViewById(R.id.dynamic_layout);
		contactMeLayout = (RelativeLayout) headView.findViewById(R.id.contact_me_layout);
		listView = (ExpandableListView) getView(R.id.list_view);
		listView.addHeaderView(headView);
		listView.addFooterView(footView);
	}

	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_other_museum;
	}

	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(true);
		setTitleTv();
		getUserDate();
	}

	private String tv = null;

	private void getUserDate() {
		String tuid = getBundle().getString("uid");
		// A reload happens only on the first show or when the bundle uid changes; showing the same
		// museum again keeps the loaded data.
		if (uid == null || !uid.equals(tuid)) {
			tv = null;
			child1.clear();
			// The old rooms are removed and the cover is reset right away, so the previous museum
			// does not stay visible while the request runs.
			adapter.notifyDataSetChanged();
			uid = tuid;
			museumPhoto.setImageResource(R.drawable.defaultmuseumbg);
			List<Object> list = new ArrayList<Object>();
			list.add(uid);// 对方id
			// The viewer id is added as a second parameter only when a user is logged in and isOwn
			// reports false for this uid.
			if (getBaseApplication().getUserData() != null && !isOwn(uid)) {
				list.add(getBaseApplication().getUserData().getId());// 用户id
			}
			getData(1010, list, true);
		}
	}

	private void setMuseumPhoto(String url) {
		baseactivity.LoadImage(url, museumPhoto, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Callbacks may run after the view has been reused, so each one writes to
				// museumPhoto directly.
				museumPhoto.setImageDrawable(layerDrawable);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				museumPhoto.setImageDrawable(layerDrawable);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView img = (ImageView) view;
				if (loadedImage == null) {
					museumPhoto.setImageDrawable(layerDrawable);
				} else {
					Matrix matrix = new Matrix();// 创建操作图片用的矩阵对象
					img.getLayoutParams();
					// 计算伸缩量
					float va = (float) baseactivity.getWindowManager().getDefaultDisplay().getWidth()
							/ loadedImage.getWidth();
					float vc = (float) baseactivity.getWindowManager().getDefaultDisplay().getWidth()
							/ loadedImage.getHeight();
					matrix.postScale(va, vc);
					Bitmap resizeBmp = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(),
							loadedImage.getHeight(), matrix, true);
					// Uses a fresh layer with the loaded bitmap under the gradient; the shared
					// placeholder field is left unchanged.
					Drawable[] layers = { new BitmapDrawable(resizeBmp),
							getResources().getDrawable(R.drawable.museum_gradient_bg) };
					LayerDrawable layerDrawable = new LayerDrawable(layers);
					img.setImageDrawable(layerDrawable);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Builds the same two-layer placeholder anew instead of reusing the field.
				Drawable[] layers = { getResources().getDrawable(R.drawable.defaultmuseumbg),
						getResources().getDrawable(R.drawable.museum_gradient_bg) };
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				museumPhoto.setImageDrawable(layerDrawable);
			}
		});
	}

	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		if (msg.what == 1010) {
			// Only request 1010 is read as a profile reply; any other successful result goes to
			// the follow branch below.
			Result<UserData> result = (Result<UserData>) msg.obj;
			data = result.getRe();
			// When the museum name is an empty string, the owner's name plus a hint string is
			// shown instead.
			museumName.setText(data.getMuseum().equals("") ? data.getName() + getResources().getString(R.string.museum_museum_name_hint) : data.getMuseum());
			visitorNum.setText("" + data.getView_num());
			attentionNum.setText("" + data.getFollow_num());
			allExhibitNum.setText(getResources().getString(R.string.in_all) + data.getProduct_num() + getResources().getString(R.string.piece));
			fansNum.setText("" + data.getFans_num());
			museumDetails.setText(data.getSign());
			masterName.setText(data.getName());
			setMuseumPhoto(data.getMuseum_photo());
			// Sets the button appearance from the server flag; collect is then aligned with that
			// same flag for the next click.
			isCollect(data);
			createListDate();
			collect = data.isCollect();

			setHeadImg();
		} else {
			// isAdd still holds the collect value that was sent: true means the request was an
			// unfollow, so the button returns to its not-followed look.
			if (isAdd) {
				baseactivity.showToast(R.string.museum_cancel_follow_museum_su);
				data.setCollect(false);
				showAttention();
			} else {
				baseactivity.showToast(R.string.museum_follow_museum_su);
				data.setCollect(true);
				showCancelAttention();
			}
			// After both flips, isAdd and collect equal the new follow state. The counters then
			// move by one: unfollowing lowers the owner's fans and the viewer's follow count, and
			// following raises both.
			isAdd = !isAdd;
			collect = collect ? false : true;
			if (isLogin()) {
				int funm = getBaseApplication().getUserData().getFollow_num();
				if (!isAdd) {
					funm--;
					data.setFans_num(data.getFans_num() - 1);
					fansNum.setText("" + data.getFans_num());
				} else {
					funm++;
					data.setFans_num(data.getFans_num() + 1);
					fansNum.setText("" + data.getFans_num());
				}
				getBaseApplication().getUserData().setFollow_num(funm);
			}
		}
	}

	@Override
	public boolean errorResult(Message msg) {
		boolean b = false;
		// A failed 1016 picks its toast from the same isAdd value, without changing any state, and
		// returns true. Other codes return whatever the base class returns.
		if (msg.what == 1016) {
			if (isAdd) {
				baseactivity.showToast(R.string.museum_cancel_follow_museum_faild);
			} else {
				baseactivity.showToast(R.string.museum_follow_museum_faild);
			}
			b = true;
		} else {
			b = super.errorResult(msg);
		}
		return b;
	}

	/**
	 * Chooses one of the two button looks; showCancelAttention is used when the user is already
	 * followed.
	 */
	private void isCollect(UserData data) {
		if (data.isCollect()) {
			showCancelAttention();
		} else {
			showAttention();
		}
	}

	private void showAttention() {
		attentionMaster.setText(getResources().getString(R.string.museum_not_follow));
		attentionMaster.setTextColor(getResources().getColor(R.color.munseum_attention_color));
		attentionMaster.setBackgroundResource(R.drawable.museum_text_border);
	}

	private void showCancelAttention() {
		attentionMaster.setText(getResources().getString(R.string.museum_follow));
		attentionMaster.setTextColor(getResources().getColor(R.color.munseum_cancel_attention_color));
		attentionMaster.setBackgroundResource(R.drawable.museum_text_border_cancel_attention);
	}

	private boolean isAdd = false;

	public void addFollow(List<Object> list) {
		// isAdd is saved before the request because the reply handlers use it to tell a follow
		// from an unfollow.
		isAdd = (Boolean) list.get(2);
		getData(1016, list, true);
	}

	private void setHeadImg() {
		// Shows the default avatar while loading; a failed or cancelled load keeps whatever is
		// already shown.
		baseactivity.LoadImage(data.getImage(), headImg, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((CustomImageView) view).setImageResource(R.drawable.user_img);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				CustomImageView img = (CustomImageView) view;
				// A missing bitmap or view falls back to the default avatar.
				if (loadedImage == null || view == null || loadedImage.getWidth() < 0 || loadedImage.getHeight() < 0) {
					img.setImageResource(R.drawable.user_img);
				} else {
					img.setImageBitmap(loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
