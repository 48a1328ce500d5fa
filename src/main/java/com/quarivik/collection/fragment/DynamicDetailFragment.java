/*
 * Shows one dynamic entry as a list header above its paged comment list, and lets the viewer like
 * it, reply to a commenter and post comments. onShow takes the entry either from a bundled object
 * or by fetching it by id, and loadData then fills the header, the counters and the first comment
 * page. Every server call goes through getData with a numeric code, and getResult branches on
 * msg.what using those same codes to update the shared data, lists, page and reUid fields. reUid
 * holds the user being replied to; setDisHint sets it, the next comment sends it, and a successful
 * post clears it.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.DisAdapter;
import com.quarivik.collection.adapter.DynamicPhotoAdpater;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.view.CustomImageView;
import com.eight.waterfall.lib.XListView;
import com.solrolin.framework.DpUtil;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DynamicDetailFragment extends CollectionBaseFragment implements XListView.IXListViewListener{
	
	private View headView;
	private View linklay,dislay;
	private CustomImageView userImage;
	private TextView name,time,content,link,dis;
	private GridView photo;
	private EditText disEdit;
	private TextView sumbit;
	private XListView listView;
	private DisAdapter adapter;
	private List<DisData> lists;
	private DynamicData data;
	/**
	 * Empty means a plain comment; otherwise it is the user id of the commenter being replied to,
	 * appended as the fifth value when posting.
	 */
	private String reUid = "";
	/**
	 * Comment page to request next; reset to 1 when a new entry is shown and on refresh, and
	 * incremented by onLoadMore.
	 */
	private int page = 1;
	private int pagesize = 20;
	/**
	 * Id of the entry whose comments were last requested; it starts empty, so the first
	 * getDis(true) always fetches.
	 */
	private String id = "";
	
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_dynamic_detail;
	}

	@Override
	protected void initView() {
		super.initView();		
		righttv.setText(getResources().getString(R.string.museum_del_room));
		righttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Passes code 1038 and the entry id to creteaEnterdialog; data is set by loadData,
				// so this only works once an entry has been shown.
				creteaEnterdialog(1038,data.getId());
				
			}
		});
		lefttv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Returning to one of these three screens is a plain back step; otherwise the
				// entry is handed to DynamicFragment under the "dynamic" key with del cleared, so
				// that list replaces its copy instead of removing it.
				if((baseactivity.getFramentPrevious() instanceof CommentFragment)
						|| (baseactivity.getFramentPrevious() instanceof PraiseFragment)
						|| (baseactivity.getFramentPrevious() instanceof SearchFragment)){
					baseactivity.back();
				}else{
					Bundle bundle = new Bundle();
					data.setDel(false);
					bundle.putSerializable("dynamic", data);
					baseactivity.pop(DynamicFragment.class,bundle);
				}
			}
		});
		// The entry is inflated from the list-row layout and added as the list header, so it
		// scrolls with the comments; initHeadView must run after this so that dislay exists before
		// it gets its listener.
		headView = LayoutInflater.from(baseactivity).inflate(R.layout.adapter_dynamic, null);
		disEdit = (EditText) getView(R.id.dis_edit);
		sumbit = (TextView) getView(R.id.sumbit);
		listView = (XListView) getView(R.id.list);
		lists = new ArrayList<DisData>();
		adapter = new DisAdapter(lists,baseactivity);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		
		
		initHeadView();
		dislay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				disEdit.requestFocus();
			}
		});
		disEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Focusing the comment box while logged out is undone at once: focus and keyboard
				// are dropped and the login screen is opened.
				if(arg1){
					if(!isLogin()){
						arg0.clearFocus();
						baseactivity.showToast(R.string.dynamic_dis_login_no);
						baseactivity.hideSoftInput();
						baseactivity.add(LoginFragment.class);
					}
				}
			}
		});
		
		sumbit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only an exactly empty box is rejected; text made only of spaces is still sent.
				if(disEdit.getText().toString().equals("")){
					baseactivity.showToast(R.string.dynamic_dis_hint);
				}else{
					baseactivity.hideSoftInput();
					// Values go in a fixed order: entry id, comment text, current user id, the
					// constant "4", then the reply target only when one is set.
					List<Object> objects = new ArrayList<Object>();
					objects.add(data.getId());
					objects.add(disEdit.getText().toString());
					objects.add(getBaseApplication().getUserData().getId());
					objects.add("4");	
					if(!reUid.equals("")){
						objects.add(reUid);
					}
					getData(1013, objects,true);	
				}
			}
		});
		
	}
	
	
	@Override
	public void onShow(){
		super.onShow();
		// A "did" value means only the id is known, so the entry is fetched and loadData runs
		// later from getResult; otherwise the whole entry comes in the bundle under "data".
		if(getBundle().get("did") != null){
			getDyDetailData((String)getBundle().get("did"));
		}
		else{
			loadData((DynamicData)getBundle().get("data"));
		}
		baseactivity.setTarViewHidden(true);
	}
	
	/**
	 * Stores the entry first because setHeadView, setTop and getDis all read the data field; the
	 * delete button shows only for the logged-in owner.
	 */
	public void loadData(DynamicData tdata){
		data = tdata;
		setHeadView();
		setTop();
		getDis(true);
		if(isLogin() && isOwn(data.getUid())){
			righttv.setVisibility(View.VISIBLE);
		}else{
			righttv.setVisibility(View.GONE);
		}
	}
	
	public void getDyDetailData(String did){
		List<Object> objects = new ArrayList<Object>();
		objects.add(did);
		objects.add(getUserid());
		getData(1036,objects,true);
	}
	
	public void initHeadView(){
		userImage = (CustomImageView) headView.findViewById(R.id.userImage);
		name = (TextView) headView.findViewById(R.id.name);
		time = (TextView) headView.findViewById(R.id.time);
		content = (TextView) headView.findViewById(R.id.content);
		photo = (GridView) headView.findViewById(R.id.photo);
		linklay = headView.findViewById(R.id.linklay);
		link = (TextView) headView.findViewById(R.id.link);
		dislay = headView.findViewById(R.id.dislay);
		dis = (TextView) headView.findViewById(R.id.dis);
		
	}
	
	public void setHeadView(){
		String url = data.getUrl();
		// Relative avatar paths get a fixed host prefix; anything already starting with "http" is
		// used as is.
		if (!url.startsWith("http")) {
			url = "http://www.museum.example/" + url;
		}
		baseactivity.LoadImage(url, userImage,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// The default avatar shows while loading and again whenever the loaded
						// bitmap is null.
						userImage.setImageResource(R.drawable.user_img);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (loadedImage != null
								&& loadedImage.getWidth() >= 0
								&& loadedImage.getHeight() >= 0) {
							userImage.setImageBitmap(loadedImage);
						} else {
							userImage.setImageResource(R.drawable.user_img);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		name.setText(data.getName());
		content.setText(data.getContent());
		time.setText(Util.timeToString(data.getTime(),baseactivity));
		List<String> images = data.getImages();
		if(images != null && images.size() > 0){
			photo.setVisibility(View.VISIBLE);
			DynamicPhotoAdpater adpater = new DynamicPhotoAdpater(images, baseactivity);
			// Three columns with four 10dp gaps across the screen: on a 1080px screen where 10dp
			// is 30px, width = (1080 - 120) / 3 = 320px.
			int width = (baseactivity.getWindowManager().getDefaultDisplay().getWidth()-DpUtil.Dp2Px(baseactivity,10)*4)/3;
			adpater.width = width;
			photo.setAdapter(adpater);
			// number of grid rows, three images per row
			int num = (images.size()%3 == 0 ? 0:1) + images.size()/3;
			// Rows round up, e.g. 7 images give 1 + 2 = 3 rows, and the height is the rows plus
			// the gaps between them, 3*320 + 2*30 = 1020px, so the whole grid is sized to fit
			// inside the header.
			int h = num*width+(num-1)*DpUtil.Dp2Px(baseactivity,10);
			ViewGroup.LayoutParams lp =  photo.getLayoutParams();
			lp.height = h;
			photo.setLayoutParams(lp);
		}else{
			photo.setVisibility(View.GONE);
		}
		Drawable drawable;
		if(data.isLink()){
			drawable= baseactivity.getResources().getDrawable(R.drawable.link_p);
		}else{
			drawable= baseactivity.getResources().getDrawable(R.drawable.link);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
	linklay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				addLink();
			}
		});
		link.setCompoundDrawables(drawable, null, null, null);		
	}
	
	@Override
	public int getTitleId() {
		return R.string.dynamic_detail;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void getResult(Message msg) {
		super.getResult(msg);
		// 1036 carries the fetched entry and its first element is shown; 1014 flips the like state
		// locally and moves the count by one; any other code is read as a list of comments.
		if(msg.what == 1036){
			Result<List<DynamicData>> result = (Result<List<DynamicData>>) msg.obj;
			loadData(result.getRe().get(0));
		}else if(msg.what == 1014){
			if(data.isLink()){
				data.setLink(false);
				data.setLink_num(data.getLink_num()-1);
				baseactivity.showToast(R.string.dynamic_cancelLink_su);
				
			}else{
				data.setLink(true);
				data.setLink_num(data.getLink_num()+1);
				baseactivity.showToast(R.string.dynamic_addLink_su);
			}
			setTop();
		}else{
			Result<List<DisData>> result = (Result<List<DisData>>) msg.obj;
			List<DisData> diss = result.getRe();
			if(msg.what == 1013){
				// A posted comment clears the reply target and input, goes to the top of the list,
				// and raises the comment count by one without refetching.
				reUid = "";
				disEdit.setHint(getResources().getString(R.string.dynamic_detail_dis_hint));
				disEdit.setText("");
				baseactivity.showToast(getResources().getString(R.string.dynamic_dis_su));
				if(diss != null){
					lists.addAll(0,diss);
				}
				data.setDis_num(data.getDis_num()+1);
				setTop();
				adapter.notifyDataSetChanged();
			}else{
				// For page loads, page 1 replaces the list and ends pull-to-refresh; later pages
				// append and end the load-more spinner.
				if(page == 1){
					lists.clear();
					listView.stopRefresh();
				}else{
					listView.stopLoadMore();
				}
				if(diss != null){
					lists.addAll(diss);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Counts show the bare label at 0, label(42) for 42, and label(999999+) from 999999 up; the
	 * like icon and text colour follow isLink.
	 */
	public void setTop(){
		if(data.getLink_num() == 0){
			link.setText(baseactivity.getResources().getString(R.string.detail_link));
		}else if(data.getLink_num() < 999999){
			link.setText(baseactivity.getResources().getString(R.string.detail_link)+"("+data.getLink_num()+")");
		}else{
			link.setText(baseactivity.getResources().getString(R.string.detail_link)+"(999999+)");
		}
		if(data.getDis_num() == 0){
			dis.setText(baseactivity.getResources().getString(R.string.detail_dis));
		}else if(data.getDis_num() < 999999){
			dis.setText(baseactivity.getResources().getString(R.string.detail_dis)+"("+data.getDis_num()+")");
		}else{
			dis.setText(baseactivity.getResources().getString(R.string.detail_dis)+"(999999+)");
		}
		Drawable drawable;
		if(data.isLink()){
			drawable= baseactivity.getResources().getDrawable(R.drawable.link_p);
			link.setTextColor(baseactivity.getResources().getColor(R.color.loginout_bg));
		}else{
			drawable= baseactivity.getResources().getDrawable(R.drawable.link);
			link.setTextColor(baseactivity.getResources().getColor(R.color.black));
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		link.setCompoundDrawables(drawable, null, null, null);
	}

	

	/**
	 * Code 1014 serves both liking and unliking; getResult decides which happened from the current
	 * isLink value.
	 */
	public void addLink(){
		if(!isLogin()){
			baseactivity.showToast(R.string.login_state_no);
		}else{
			List<Object> objects = new ArrayList<Object>();
			objects.add(data.getId());
			objects.add(getBaseApplication().getUserData().getId());
			objects.add("5");
			getData(1014, objects,true);
		}
	}
	

	public void getDis(boolean isShow){
		// On show, comments load only when the entry changed, from page 1. Refresh and load-more
		// pass false and always fetch.
		if(!id.equals(data.getId()) || !isShow){
			if(isShow){
				page = 1;
			}
			List<Object> objects = new ArrayList<Object>();
			objects.add(data.getId());
			// id is recorded before the response arrives, so showing the same entry again skips
			// the request even while the first one is pending.
			id = data.getId();
			objects.add(page);
			objects.add(pagesize);
			objects.add("4");
			getData(1012, objects,isShow);			
		}
	}
	/**
	 * Called with a tapped comment: own comments are ignored, tapping the current reply target
	 * again cancels the reply, and any other commenter becomes the target named in the hint. The
	 * parameter shadows the data field, and logged-out users are sent to login instead.
	 */
	public void setDisHint(DisData data){
		if(getBaseApplication().getUserData() == null){
			baseactivity.showToast(R.string.dynamic_dis_login_no);
			baseactivity.hideSoftInput();
			baseactivity.add(LoginFragment.class);
		}else{
			if(!data.getUserId().equals(getBaseApplication().getUserData().getId())){
				if(reUid.equals(data.getUserId())){
					reUid = "";
					disEdit.setHint(getResources().getString(R.string.dynamic_detail_dis_hint));
				}else{
					disEdit.setHint(getResources().getString(R.string.dynamic_redis_hint)+data.getUserName());
					reUid = data.getUserId();				
				}
			}
		}
		
	}

	
	

	@Override
	public void onLoadMore() {
		page++;
		getDis(false);					

	}

	@Override
	public void onRefresh() {
		page = 1;
		getDis(false);	
	}
	
	
}
