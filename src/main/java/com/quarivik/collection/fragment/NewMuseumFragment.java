/*
 * Shows the signed-in user's museum page as one ExpandableListView: a header with the museum
 * photo, avatar, counters and profile text, one expandable group of exhibit rooms, and a footer
 * with message, dynamic and setting rows. initView builds the views once through findView and
 * wires every click through setOnclick, which must run after findView because the listeners use
 * the fields it sets. Each onShow reloads the UserData from the fragment bundle, refreshes the
 * message badge and rebuilds the room list. reChange updates the same fields and writes the new
 * UserData back into the bundle. Every click opens another fragment through baseactivity.add with
 * a Bundle of arguments.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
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
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.ui.MainActivity;
import com.quarivik.collection.view.BadgeView;
import com.quarivik.collection.view.CustomImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewMuseumFragment extends CollectionBaseFragment{
	private CustomImageView headImg;
	private ImageView museumPhoto;
	private TextView museumName,masterName,update,museumDetails,attentionNum,
			visitorNum, fansNum, recordNum, allExhibitNum;
	private LinearLayout attention,visitor,fans,record;
	private ExpandableListView listView;
	private RelativeLayout allExhibitLayout;
	private ExAdapter adapter;
	private View messageLayout;
	private RelativeLayout dynamicLayout,settingLayout;
	private BadgeView badgeView;
	private UserData data;
	private String uid;
	/**
	 * Remembers which arrow the room group header shows; it starts false and is flipped on every
	 * group click, without reading the list's real expanded state.
	 */
	boolean flage;
	// Default museum background with the gradient overlay
	LayerDrawable layerDrawable;
	@Override
	protected void initView() {
		super.initView();
		findView();
		// Index 0 is drawn first, so the gradient in index 1 sits on top of the default
		// background; setMuseumPhoto reuses this pair while no photo is loaded.
		Drawable[] layers=new Drawable[2];
		BitmapDrawable bd1= new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.defaultmuseumbg));
		BitmapDrawable bd2= new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.museum_gradient_bg));
		layers[0]=bd1;
		layers[1]=bd2;
		layerDrawable=new LayerDrawable(layers);
		// The photo is made a square as wide as the display, and the update label is moved 8
		// pixels below the photo's bottom edge so it never overlaps it.
		int width=baseactivity.getWindowManager().getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams layoutParams=museumPhoto.getLayoutParams();
		layoutParams.width=width;
		layoutParams.height=width;
		FrameLayout.LayoutParams uLp= (FrameLayout.LayoutParams) update.getLayoutParams();
		uLp.topMargin=width+8;
		update.setLayoutParams(uLp);
		museumPhoto.setLayoutParams(layoutParams);
		headImg.setCustom(0, 0, R.drawable.user_img);
		setOnclick();
		listView.setDivider(null);
		getImpl().setVisibility(View.GONE);
	}

	/**
	 * Builds one group with one child list: a placeholder whose id is empty comes first, then one
	 * MuseumData per product room, copying its name, num and id. For example, two rooms give three
	 * children, and a room sits at child position index+1. It reads data, so it needs getUserDate
	 * or reChange to have set it first. A new adapter is created on every call.
	 */
	private void createListDate() {
		List<String> group = new ArrayList<String>();
		group.add(getResources().getString(R.string.museum_my_room));
		List<List<MuseumData>> child = new ArrayList<List<MuseumData>>();
		List<MuseumData> child1 = new ArrayList<MuseumData>();
		MuseumData t=new MuseumData();
		t.setName(getResources().getString(R.string.museum_new_room));
		t.setId("");
		child1.add(t);
		// With no product room list, only the placeholder entry is shown.
		if (data.getProduct_room()!=null){
			for (int i = 0; i < data.getProduct_room().size(); i++) {
				MuseumData tmuseumData=new MuseumData();
				tmuseumData.setName(((Product_roomData) data.getProduct_room().get(i)).getName());
				tmuseumData.setNum(((Product_roomData) data.getProduct_room().get(i)).getNum());
				tmuseumData.setId(((Product_roomData) data.getProduct_room().get(i)).getId());
				child1.add(tmuseumData);
			}
		}
		child.add(child1);
		adapter = new ExAdapter(group, child, baseactivity, true);
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);

	}
	private void setOnclick() {
		visitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The visitor count is passed on as the text currently shown, not as a number.
				bundle.putString("num",visitorNum.getText().toString().trim());
				baseactivity.add(HistoryAudienceFragment.class,bundle);
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle dataBundle=new Bundle();
				// This passes the application's stored user data, not the data field of this
				// fragment.
				dataBundle.putSerializable("data",getBaseApplication().getUserData());
				baseactivity.add(EditUserInfoFragment.class,dataBundle);
			}
		});
		allExhibitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle6 = new Bundle();
				bundle6.putString("id",uid);
				baseactivity.add(ProductFragment.class, bundle6);
			}
		});
		messageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putString("uid",uid);
				baseactivity.add(MessageFrament.class,bundle);
			}
		});
		dynamicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putSerializable("data", data);
				bundle.putSerializable("isMuseumDynamic",true);
				baseactivity.add(DynamicFragment.class, bundle);
			}
		});
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseactivity.add(SettingFragment.class);
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				// The first child of the first group is the "new room" entry
				if (groupPosition == 0 && childPosition == 0) {
					baseactivity.add(NewRoomFirstFragment.class, new Bundle());
				} else {
					Bundle bundle7 = new Bundle();
					bundle7.putString("id",uid);
					// The child is taken from the adapter at the clicked positions; because
					// createListDate put the placeholder at 0, any other position is a real room.
					bundle7.putSerializable("data", (Serializable) ((List) adapter.getChild().get(groupPosition)).get(childPosition));
					baseactivity.add(ProductFragment.class, bundle7);
				}
				// Returning false leaves the click unconsumed, so the list's own handling still
				// runs.
				return false;
			}
		});
		fans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseactivity.add(FansFragment.class, new Bundle());
			}
		});
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putString("id",uid);
				bundle.putSerializable("isCollect",true);
				bundle.putString("num",recordNum.getText().toString());
				baseactivity.add(ProductFragment.class,bundle);
			}
		});
		attention.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseactivity.add(FocusFragment.class, new Bundle());
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// The group row's tag is expected to be the adapter's Holder, which owns the arrow
				// image.
				ExAdapter.Holder tag = (ExAdapter.Holder) v.getTag();
				if (flage) {
					tag.arrows.setImageResource(R.drawable.arrows_down);
					flage = false;
				} else {
					tag.arrows.setImageResource(R.drawable.arrows_up);
					flage = true;
				}
				// Returning false lets ExpandableListView expand or collapse the group as usual.
				return false;
			}
		});
		headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bbundle=new Bundle();
				bbundle.putSerializable("data",data);
				baseactivity.add(AboutMuseumMainAdultFragment.class,bbundle);
			}
		});
	}
	/**
	 * Inflates the header and footer layouts and finds all their views. The header and footer are
	 * added to the list only at the end, after the badge is set up.
	 */
	private void findView() {
		View headView = baseactivity.getLayoutInflater().inflate(R.layout.new_museum_head_view, null);
		View footView = baseactivity.getLayoutInflater().inflate(R.layout.new_museum_foot_view, null);
		headImg = (CustomImageView) headView.findViewById(R.id.head_img);
		museumPhoto= (ImageView) headView.findViewById(R.id.museum_photo);
		museumName = (TextView) headView.findViewById(R.id.museum_name);
		masterName= (TextView) headView.findViewById(R.id.master_name);
		update= (TextView) headView.findViewById(R.id.update);
		museumDetails = (TextView) headView.findViewById(R.id.museum_details);
		attentionNum= (TextView) headView.findViewById(R.id.attention_num);
		visitorNum = (TextView) headView.findViewById(R.id.visitor_num);
		fansNum= (TextView) headView.findViewById(R.id.fans_num);
		recordNum= (TextView) headView.findViewById(R.id.record_num);
		allExhibitNum= (TextView) headView.findViewById(R.id.all_exhibit_num);
		attention = (LinearLayout) headView.findViewById(R.id.attention);
		visitor = (LinearLayout) headView.findViewById(R.id.visitor);
		fans = (LinearLayout) headView.findViewById(R.id.fans);
		record= (LinearLayout) headView.findViewById(R.id.record);
		allExhibitLayout= (RelativeLayout) headView.findViewById(R.id.all_exhibit_layout);
		messageLayout=footView.findViewById(R.id.message_layout);
		dynamicLayout=(RelativeLayout) footView.findViewById(R.id.dynamic_layout);
		settingLayout=(RelativeLayout) footView.findViewById(R.id.setting_layout);
		listView = (ExpandableListView) getView(R.id.list_view);
		// The badge is attached to the message row in the footer.
		badgeView = new BadgeView(baseactivity, footView.findViewById(R.id.message_lay));
		badgeView.setTextSize(10);
		badgeView.setGravity(Gravity.CENTER);
		badgeView.setBackgroundResource(R.drawable.bottom_badgeview_bg);
		badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badgeView.setBadgeMargin(15,15);
		listView.addHeaderView(headView);
		listView.addFooterView(footView);
	}
	/**
	 * Hides the badge for zero; otherwise it shows the count, capped at "99+". Short counts are
	 * padded: 5 becomes "  5  ", 42 becomes " 42 ", and "99+" has three characters, so it is left
	 * as it is.
	 */
	public void setBadgeView(int num){
			if (num == 0) {
					badgeView.hide();
				} else {
				String st="";
					if(num>99) {
						st="99+";
						badgeView.setText("99+");
					}
					else {st=""+num;
					}
				// Pad short counts so the badge keeps a round shape
				if(st.length()==1){
					st="  "+st+"  ";
				}else if(st.length()==2){
					st=" "+st+" ";
				}
					badgeView.setText(st);
					badgeView.show(true);
				}
			}
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_new_museum;
	}
	
	/**
	 * getUserDate must run before createListDate, because the list is built from the data it
	 * loads.
	 */
	@Override
	public void onShow() {
		super.onShow();
		baseactivity.setTarViewHidden(false);
		getUserDate();
		setBadgeView(getBaseApplication().getMsgNum());
		createListDate();
		((MainActivity)baseactivity).reSetCurorIndex(1);
	}
	/**
	 * Fills the header only when the bundle holds a UserData. An empty museum name falls back to
	 * the user's name followed by the hint string.
	 */
	private void getUserDate() {
		if(getBundle().getSerializable("data")!=null){
			data= (UserData) getBundle().getSerializable("data");
			uid=data.getId();
			museumName.setText(data.getMuseum().equals("")?(data.getName()+getResources().getString(R.string.museum_museum_name_hint)):data.getMuseum());
			visitorNum.setText(data.getView_num() + "");
			museumDetails.setText(data.getSign());
			masterName.setText(data.getName());
			setMuseumPhoto(data.getMuseum_photo());
			recordNum.setText(data.getCollect_num() + "");
			attentionNum.setText(data.getFollow_num() + "");
			fansNum.setText(data.getFans_num() + "");
			visitorNum.setText(data.getView_num() + "");
			allExhibitNum.setText(getResources().getString(R.string.in_all) + data.getProduct_num() + getResources().getString(R.string.piece));
			setHeadImg();
		}
	}
	public void reChange(UserData tdata){
		// Storing the new data in the bundle makes the next onShow reload this object through
		// getUserDate, not the earlier one.
		getBundle().putSerializable("data", tdata);
		data=tdata;
		uid=data.getId();
		museumName.setText(data.getMuseum().equals("") ? (data.getName() + getResources().getString(R.string.museum_museum_name_hint)) : data.getMuseum());
		visitorNum.setText(data.getView_num() + "");
		museumDetails.setText(data.getMuseum_sign());
		masterName.setText(data.getName());
		setMuseumPhoto(data.getMuseum_photo());
        recordNum.setText(data.getCollect_num()+"");
        attentionNum.setText(data.getFollow_num()+"");
        fansNum.setText(data.getFans_num()+"");
        visitorNum.setText(data.getView_num()+"");
        allExhibitNum.setText(getResources().getString(R.string.in_all)+data.getProduct_num()+getResources().getString(R.string.piece));
		setHeadImg();
	}
	/**
	 * Shows the default user image while loading and again when the result has no bitmap; a failed
	 * load leaves the view unchanged.
	 */
	private void setHeadImg(){
		baseactivity.LoadImage(data.getImage(), headImg,new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				((CustomImageView) view).setImageResource(R.drawable.user_img);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View arg1, Bitmap arg2) {
				CustomImageView img = (CustomImageView) arg1;
				if (arg2 != null && arg1 != null && arg2.getWidth()>=0 && arg2.getHeight()>=0){
					img.setImageBitmap(arg2);
				}else{
					img.setImageResource(R.drawable.user_img);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	/**
	 * The default layered background is shown while loading, on failure and on a null bitmap. A
	 * loaded bitmap gets a fresh LayerDrawable with the same gradient on top.
	 */
	private void setMuseumPhoto(String url) {
		baseactivity.LoadImage(url, museumPhoto, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				museumPhoto.setImageDrawable(layerDrawable);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				museumPhoto.setImageDrawable(layerDrawable);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				ImageView img = (ImageView) view;
				if (bitmap==null){
					museumPhoto.setImageDrawable(layerDrawable);
				}else{
					Drawable[] layers=new Drawable[2];
					BitmapDrawable bd1= new BitmapDrawable(bitmap);
					BitmapDrawable bd2= new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.museum_gradient_bg));
					layers[0]=bd1;
					layers[1]=bd2;
					// This local variable shadows the field, so the default background kept in the
					// field is never replaced.
					LayerDrawable layerDrawable=new LayerDrawable(layers);
					img.setImageDrawable(layerDrawable);
				}
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
	}
	@Override
	public boolean errorResult(Message msg) {
		return super.errorResult(msg);
	}
}
