/*
 * Shows one exhibit's detail screen: a pull-to-refresh list of comments under a scrolling header
 * with the image banner, price, stock, parameters, owner and action buttons. The product comes
 * either as a bundle object or by id through request 1035, and loadData fills the header and then
 * requests the first comment page (1012) and, when logged in, the collect and reaction state
 * (1022). Button handlers send requests through getData, and getResult dispatches each reply by
 * msg.what, updating the shared data object, the levels counts and the comment list, then calling
 * setTop to redraw the collect button. Fields such as reUid, page, click and level carry state
 * from a request to its reply, so handlers set them before calling getData.
 */
package com.quarivik.collection.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.BannerAdapter;
import com.quarivik.collection.adapter.DisAdapter;
import com.quarivik.collection.data.ConfigureData;
import com.quarivik.collection.data.DisData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.ProductState;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.view.CustomImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrolin.framework.DpUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnRefreshListener makes a pull-down on the list call onRefresh, which restarts at
 * page 1, and a pull-up call onLoadMore, which fetches the next page.
 */
public class TreasureDetailFragment extends CollectionBaseFragment implements OnRefreshListener{

	/************** view **************/
	private PullToRefreshListView listView;  //留言列表
	private TextView name,sumbit,price,num,content,parameter_content;    //展品名称,评论，价格，库存, 参数;
	private View parameter_layout;
	private ViewPager bannerVp;    //广告轮播控件
	private LinearLayout dot_lay;  //轮播标识
	private EditText disEdit;     //评论行
	private TextView detailMessage,detailCollect,complain,editProduct;
	private ImageView commomImg,likeImg,praiseImg;
	private TextView commomTV,likeTV,praiseTV;
	private CustomImageView userphoto;
	private TextView userName;

	private View product_user_connect_lay;
	private TextView product_user_connect,product_user_connect_num;

	
	/************* data **************/

	private ProductData data;
	/**
	 * The adapter renders lists directly, so code changes lists first and then calls
	 * notifyDataSetChanged.
	 */
	private DisAdapter adapter;
	private List<DisData> lists;
	private BannerAdapter viewPaperAdapter;  //广告轮播适配器
	private List<View> views;             //广告轮播的imageview
	/**
	 * An empty value means a plain comment. setDisHint sets it, the submit handler appends it as a
	 * fifth argument to request 1013, and the 1013 reply clears it.
	 */
	private String reUid="";               //记录上次回复的uid
	/**
	 * page is 1-based. The list reply clears lists only when page is 1, so later pages are
	 * appended.
	 */
	private int page = 1,pagesize=20;
	private View price_hint;
	/**
	 * Holds the position of the highlighted dot so onPageSelected can reset the previous dot
	 * before moving the highlight.
	 */
	private int index = 0; //当前位置
	/**
	 * Set to 1, 2 or 3 (common, like, praise) just before request 1014 so the reply knows which
	 * icon was tapped. onShow resets it to 0.
	 */
	private int click;  //点击的级数（评价）
	/**
	 * The user's current reaction, with 0 meaning none. The 1022 reply loads it and the 1014 reply
	 * updates it.
	 */
	private int level;  //评论等级（上次评论等级）
	
	/**
	 * Per-reaction counts taken from the product; entries 0, 1 and 2 belong to common, like and
	 * praise, and upDataLevel reads exactly those three.
	 */
	List<Integer> levels;
	@Override
	protected void initView() {
		super.initView();
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set first or
		// the share icon gets zero size.
		Drawable drawable = getResources().getDrawable(R.drawable.share);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); 		
		righttv.setText(getResources().getString(R.string.detail_title_right));
		righttv.setCompoundDrawables(drawable, null, null, null);
		righttv.setBackgroundDrawable(null);
		righttv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String url = "http://www.museum.example/share/share";
				// The product id goes into the query string, the title replaces the "xx"
				// placeholder in the resource with the owner name, and the first image is the
				// thumbnail, so a product with no images would fail here.
				url += "?id="+data.getId();
				String title = getResources().getString(R.string.shareWechatTitle).replace("xx", data.getuName());
				showShareDialog(data.getImages().get(0), title, url, data.getName());
			}
		});

		// Inflated without a parent and added as a list header, so it scrolls together with the
		// comments.
		View headView = LayoutInflater.from(baseactivity).inflate(R.layout.view_treasuredetail_head, null);

		parameter_layout = headView.findViewById(R.id.parameter_layout);
		parameter_content = (TextView)headView.findViewById(R.id.parameter_content);
		
		product_user_connect_lay = headView.findViewById(R.id.product_user_connect_lay);
		product_user_connect_num = (TextView)headView.findViewById(R.id.product_user_connect_num);
		// Stays hidden until loadData finds a contact value.
		product_user_connect_lay.setVisibility(View.GONE);
		
		detailMessage = (TextView)headView.findViewById(R.id.detail_message);
		detailCollect = (TextView)headView.findViewById(R.id.detail_collect);
		complain = (TextView)headView.findViewById(R.id.complain);
		editProduct = (TextView)headView.findViewById(R.id.edit_product);


		commomImg = (ImageView)headView.findViewById(R.id.commom_img);
		commomTV = (TextView)headView.findViewById(R.id.commom_tv);
		likeImg = (ImageView)headView.findViewById(R.id.like_img);
		likeTV = (TextView)headView.findViewById(R.id.like_tv);
		praiseImg = (ImageView)headView.findViewById(R.id.praise_img);
		praiseTV = (TextView)headView.findViewById(R.id.praise_tv);
		
		name = (TextView) headView.findViewById(R.id.name);
		userphoto = (CustomImageView)headView.findViewById(R.id.userphoto);
		userName = (TextView)headView.findViewById(R.id.username);

		price = (TextView) headView.findViewById(R.id.price);
		num = (TextView) headView.findViewById(R.id.num);
		content = (TextView) headView.findViewById(R.id.product_content);
		
		views = new ArrayList<View>();
		viewPaperAdapter = new BannerAdapter(views);
		
		price_hint = headView.findViewById(R.id.price_hint);
		bannerVp = (ViewPager) headView.findViewById(R.id.viewpager);
		dot_lay = (LinearLayout) headView.findViewById(R.id.dot_lay);
		
		// The submit button and comment box come from the fragment's own layout, not the header,
		// so they stay outside the scrolling list.
		sumbit = (TextView)getView(R.id.sumbit);
		disEdit = (EditText) getView(R.id.dis_edit);
		
		listView = (PullToRefreshListView) getView(R.id.disListView);
		
		lists = new ArrayList<DisData>();
		adapter = new DisAdapter(lists,baseactivity);
		// The header is added before setAdapter, which older ListView versions require.
		listView.getRefreshableView().addHeaderView(headView);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		
		
		complain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isLogin()){
					Bundle bundle = new Bundle();
					// A null product id blocks the action with a toast; the same check guards
					// every handler below that sends the id.
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						bundle.putString("pid", data.getId());
						baseactivity.add(ComplainFragment.class,bundle);
					}
				}
			}
		});
		
		editProduct.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the owner can open the editor, which receives the whole product object.
				if(data.getUserid().equals(getBaseApplication().getUserData().getId())){
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", data);
						baseactivity.add(AddTreasureStepFirstFragment.class,bundle);
					}
				}
			}
		});
		
		/*************************** 展品操作 *************************/
		
		
		detailCollect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!isLogin()){
					baseactivity.showToast(R.string.login_state_no);
					baseactivity.add(LoginFragment.class);
				}else{
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						List<Object> objects = new ArrayList<Object>();
						objects.add(data.getId());
						objects.add(getBaseApplication().getUserData().getId());
						
						// The third argument is "2" when already collected and "1" otherwise; the
						// 1021 reply then flips isCollect and redraws the button.
						if(data.isCollect()){
							objects.add("2");
						}else{
							objects.add("1");
						}
						getData(1021, objects, true);
					}
				}
			}
		});
		
		detailMessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogin()){
					baseactivity.showToast(R.string.login_state_no);
					baseactivity.add(LoginFragment.class);
				}else{
					// Tapping message on your own exhibit does nothing.
					if(!data.getUserid().equals(getBaseApplication().getUserData().getId())){
						Bundle bundle = new Bundle();
						bundle.putString("uid", data.getUserid());
						bundle.putString("name", data.getuName());
						baseactivity.add(SendLetterFragment.class,bundle);
					}
				}
			}
		});
		
		
		/*********************** 评论操作 （展品互动）*****************/
		
		commomImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogin()){
					baseactivity.showToast(R.string.dynamic_dis_login_no);
					baseactivity.hideSoftInput();
					baseactivity.add(LoginFragment.class);
				}else{
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						// The arguments are the product id, user id, a fixed "2" and the reaction
						// number, which matches the value stored in click.
						click=1;
						List<Object> objects = new ArrayList<Object>();
						objects.add(data.getId());
						objects.add(getBaseApplication().getUserData().getId());
						objects.add("2");
						objects.add("1");
						getData(1014, objects, true);
					}
				}
			}
		});
		

		likeImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogin()){
					baseactivity.showToast(R.string.dynamic_dis_login_no);
					baseactivity.hideSoftInput();
					baseactivity.add(LoginFragment.class);
				}else{
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						click=2;
						List<Object> objects = new ArrayList<Object>();
						objects.add(data.getId());
						objects.add(getBaseApplication().getUserData().getId());
						objects.add("2");
						objects.add("2");
						getData(1014, objects, true);
					}
				}
			}
		});
		
		praiseImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogin()){
					baseactivity.showToast(R.string.dynamic_dis_login_no);
					baseactivity.hideSoftInput();
					baseactivity.add(LoginFragment.class);
				}else{
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						click=3;
						List<Object> objects = new ArrayList<Object>();
						objects.add(data.getId());
						objects.add(getBaseApplication().getUserData().getId());
						objects.add("2");
						objects.add("3");
						getData(1014, objects, true);
					}
				}
			}
		});
		
		/************************** 整条评论的操作 *******************/
		
		disEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Gaining focus while logged out drops the focus again, hides the keyboard and
					// opens login, so the box can't be typed into.
					if(!isLogin()){
						v.clearFocus();
						baseactivity.showToast(R.string.dynamic_dis_login_no);
						baseactivity.hideSoftInput();
						baseactivity.add(LoginFragment.class);
					}
				}
			}
		});
		
		sumbit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an exactly empty text is rejected; whitespace-only text is still sent.
				if(disEdit.getText().toString().equals("")){
					baseactivity.showToast(R.string.dynamic_dis_hint);
				}else{
					if(data.getId()==null){
						baseactivity.showToast("展品发布中，请稍后");
					}else{
						
						baseactivity.hideSoftInput();
						List<Object> objects = new ArrayList<Object>();
						objects.add(data.getId());
						objects.add(disEdit.getText().toString());
						objects.add(getBaseApplication().getUserData().getId());
						objects.add("1");
						// With no reply target the request has four arguments; replying to someone
						// adds their uid as a fifth.
						if(!reUid.equals("")){
							objects.add(reUid);
						}
						getData(1013, objects, true);
					}
				}
			}
		});

		userphoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("uid", data.getUserid());
				// The owner goes to their own museum page, which also gets the current user data;
				// others see the read-only museum page.
				if(isOwn(data.getUserid())){
					bundle.putSerializable("data", getBaseApplication().getUserData());
					baseactivity.add(NewMuseumFragment.class, bundle);
				}else{
					baseactivity.add(OtherMuseumFragment.class, bundle);
				}
			}

		});
		userName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("uid", data.getUserid());
				if(isOwn(data.getUserid())){
					bundle.putSerializable("data", getBaseApplication().getUserData());
					baseactivity.add(NewMuseumFragment.class, bundle);
				}else{
					baseactivity.add(OtherMuseumFragment.class, bundle);
				}
			}

		});


	}
	
	@Override
	protected int getViewLayoutId() {
		return R.layout.fragment_treasuredetail;
	}
	@Override

	public void getResult(Message msg) {
		super.getResult(msg);
		if(msg.what == 1035){
			// The product fetched by getProductFromId goes through the same loadData path as a
			// bundled product.
			Result<ProductData> result = (Result<ProductData>) msg.obj;
			loadData(result.getRe());
		}else if(msg.what == 1014){
			
			// The drool_num counter moves with the link flag: with isLink true and drool_num 5, it
			// becomes 4 and isLink becomes false.
			if(data.isLink()){
				data.setDrool_num(data.getDrool_num()-1);
			}else{
				data.setDrool_num(data.getDrool_num()+1);
			}
			data.setLink(!data.isLink());
			
			setTop();
			
			// Tapping the current reaction again undoes it: with level 2 and levels [3,5,1],
			// tapping like gives [3,4,1], all icons unselected and level 0.
			if(click==level){
				commomImg.setImageResource(R.drawable.common);
				likeImg.setImageResource(R.drawable.like);
				praiseImg.setImageResource(R.drawable.praise);
				int i = levels.get(level-1)-1;
				levels.set(level-1, i);
				upDataLevel();
				level = 0;
			}else{
				commomImg.setImageResource(R.drawable.common);
				likeImg.setImageResource(R.drawable.like);
				praiseImg.setImageResource(R.drawable.praise);
				// Switching reactions: with level 1, click 3 and levels [3,5,1], the old count
				// drops and the new one rises, giving [2,5,2], the praise icon selected and level
				// 3.
				switch (click) {
				case 1:
					commomImg.setImageResource(R.drawable.common_select);
					break;
				case 2:
					likeImg.setImageResource(R.drawable.like_select);
					break;
				case 3:
					praiseImg.setImageResource(R.drawable.praise_select);
					break;

				default:
					break;
				}
				if(level!=0){
					int i = levels.get(level-1)-1;
					levels.set(level-1, i);
				}

				int j = levels.get(click-1)+1;
				levels.set(click-1, j);
				
				upDataLevel();
				level = click;
			}
			
		}else if(msg.what == 1022){
			// Syncs the collect flag, link flag and current reaction from the server; a level
			// other than 1 to 3 shows all three icons unselected.
			Result<ProductState> result = (Result<ProductState>) msg.obj;
			this.data.setCollect(result.getRe().isCollect());
			this.data.setLink(result.getRe().isLink());
			level = result.getRe().getLevel();
			switch (level) {
			case 1:
				commomImg.setImageResource(R.drawable.common_select);
				likeImg.setImageResource(R.drawable.like);
				praiseImg.setImageResource(R.drawable.praise);
				break;
			case 2:
				commomImg.setImageResource(R.drawable.common);
				likeImg.setImageResource(R.drawable.like_select);
				praiseImg.setImageResource(R.drawable.praise);
				break;
			case 3:
				commomImg.setImageResource(R.drawable.common);
				likeImg.setImageResource(R.drawable.like);
				praiseImg.setImageResource(R.drawable.praise_select);
				break;

			default:
				commomImg.setImageResource(R.drawable.common);
				likeImg.setImageResource(R.drawable.like);
				praiseImg.setImageResource(R.drawable.praise);
				break;
			}
			
			setTop();
		}else if(msg.what == 1021){
			// The user's collect total is adjusted before the flag flips: a collected exhibit
			// lowers it by one, an uncollected one raises it.
			if(isLogin()){
				int cnum = getBaseApplication().getUserData().getCollect_num();
				if(data.isCollect()){
					cnum--;		
				}else{
					cnum++;
				}
				getBaseApplication().getUserData().setCollect_num(cnum);
			}
			this.data.setCollect(!this.data.isCollect());
			setTop();
		}else if(msg.what == 1013){
			// Comments in the reply are inserted at the top, the reply target and hint are reset,
			// and the header's comment count goes up by one.
			Result<List<DisData>> result = (Result<List<DisData>>) msg.obj;
			List<DisData> diss = result.getRe();
			reUid="";
			disEdit.setHint(getResources().getString(R.string.dynamic_detail_dis_hint));
			disEdit.setText("");
			baseactivity.showToast(R.string.dynamic_dis_su);;
			if(diss!=null){
				lists.addAll(0,diss);
			}
			
			data.setDis_num(data.getDis_num()+1);
			setTop();
			
			adapter.notifyDataSetChanged();
			listView.setMode(Mode.BOTH);			
		}else{
			// Any other code is treated as a comment page reply.
			Result<List<DisData>> result = (Result<List<DisData>>) msg.obj;
			List<DisData> diss = result.getRe();
			if(page==1){
				lists.clear();
			}
			// Stops the pull-to-refresh spinner whichever way the request was started.
			listView.onRefreshComplete();
			if(diss!=null){
				lists.addAll(diss);
			}
			adapter.notifyDataSetChanged();
			// An empty list disables both pull gestures; any comment turns them back on.
			if(lists.size()==0){
				listView.setMode(Mode.MANUAL_REFRESH_ONLY);
			}else{
				listView.setMode(Mode.BOTH);
			}
		}
	}
	
	@Override
	public void onShow(){
		super.onShow();
		click=0;
		baseactivity.setTarViewHidden(true);
		listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		
		// Without a pid the bundle must hold the product object; otherwise the product is fetched
		// by id and loaded when reply 1035 arrives.
		if(getBundle().get("pid")==null){
			ProductData tdata = (ProductData) getBundle().get("data");
			loadData(tdata);
			reUid = "";
			disEdit.setText("");
		}else{
			reUid = "";
			disEdit.setText("");
		    getProductFromId((String) getBundle().get("pid"));
		}
	}
	
	public void getProductFromId(String id){
		List<Object> objects = new ArrayList<Object>();
		objects.add(id);
		getData(1035, objects, true);
	}

	public void loadData(ProductData tdata){
		// Reloads only for a non-null product that differs from the one shown: none shown yet, the
		// shown one has no id, the ids differ, or the hash codes differ. Showing the same object
		// again keeps the list and scroll position.
		if(tdata!=null&&(this.data==null||this.data.getId()==null||(!this.data.getId().equals(tdata.getId()))||(this.data!=null&&this.data.hashCode()!=tdata.hashCode()))){
			// Resets paging and empties the list before the new product's first page is requested.
			page = 1;
			lists.clear();
			adapter.notifyDataSetChanged();

			this.data = tdata;
			levels = data.getLevel();
			upDataLevel();

			// The owner sees edit instead of message and complain.
			if(isLogin()&&data.getUserid().equals(getBaseApplication().getUserData().getId())){
				detailMessage.setVisibility(View.GONE);
				editProduct.setVisibility(View.VISIBLE);
				complain.setVisibility(View.GONE);
			}else{
				detailMessage.setVisibility(View.VISIBLE);
				editProduct.setVisibility(View.GONE);
				complain.setVisibility(View.VISIBLE);
			}
			name.setText(data.getName());
			SpannableStringBuilder style =new SpannableStringBuilder(getResources().getString(R.string.detail_name)+data.getuName());
			userName.setText(style);
			// Shows the default avatar until the network image arrives.
			userphoto.setCustom(0, 0, R.drawable.user_img);

			
			if(data.getContact()==null){
				product_user_connect_lay.setVisibility(View.GONE);
			}else{
				product_user_connect_lay.setVisibility(View.VISIBLE);
				product_user_connect_num.setText(data.getContact());
			}

			String url = data.getUserUrl();
			// A relative avatar path gets the site prefix. An absolute URL starting with "http"
			// is used as is.
			if(!url.startsWith("http")){
				url = "http://www.museum.example/"+url;
			}
			baseactivity.LoadImage(url,userphoto, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					userphoto.setImageResource(R.drawable.user_img);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					
					// A missing bitmap or view falls back to the default avatar.
					if(loadedImage!=null&&view!=null&&loadedImage.getWidth()>=0&&loadedImage.getHeight()>=0){
						userphoto.setImageBitmap(loadedImage);
					}else{
						userphoto.setImageResource(R.drawable.user_img);
					}
					
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			
			// issale "0" hides the price hint and shows the no-price text, "2" shows the topic
			// price text, and any other value shows the price, for example the price label
			// followed by 120.
			if(!data.getIssale().equals("0")){
				price_hint.setVisibility(View.VISIBLE);
			}else{
				price_hint.setVisibility(View.GONE);
			}
			if(data.getIssale().equals("0")){
				price.setText(getResources().getString(R.string.detail_no_price));
			}else if(data.getIssale().equals("2")){				
				price.setText(getResources().getString(R.string.detail_topic_price));
			}else{
				price.setText(getResources().getString(R.string.detail_price)+data.getPrice());
			}
			// Stock and unit are joined with no separator.
			num.setText(data.getNum()+data.getUnit());
			content.setText(data.getContent());
			disEdit.setText("");
			
			// Each configure entry becomes a "name：value" line; with no entries the whole
			// parameter block is hidden.
			SpannableStringBuilder st = new SpannableStringBuilder();
			List<ConfigureData> co = data.getCon_configure();
			if(co!=null&&co.size()>0){
				for (int i = 0; i < co.size(); i++) {
					st.append(co.get(i).getName()+"：");
					st.append(co.get(i).getValue()+"\n");
				}
				parameter_content.setText(st);
				parameter_layout.setVisibility(View.VISIBLE);			
			}else{
				parameter_layout.setVisibility(View.GONE);				
			}
			
			// The header and banner are drawn first, then the first comment page and the collect
			// state are requested.
			setTop();
			initViewPager();
			getDis();
			getisCollect();
			
			// Scrolls back to the header so a newly loaded product starts at the top.
			listView.getRefreshableView().setSelection(0);
			
			
		}

	}
	
	private void upDataLevel(){
		
		// A null or non-positive count shows only the label; 4 shows the label followed by "( 4
		// )".
		if(levels.get(0)!=null&&levels.get(0)>0){
			commomTV.setText(getResources().getString(R.string.common)+"( "+String.valueOf(levels.get(0))+" )");
		}else{
			commomTV.setText(getResources().getString(R.string.common));
		}
		if(levels.get(1)!=null&&levels.get(1)>0){
			likeTV.setText(getResources().getString(R.string.like)+"( "+String.valueOf(levels.get(1))+" )");
		}else{
			likeTV.setText(getResources().getString(R.string.like));
		}
		if(levels.get(2)!=null&&levels.get(2)>0){
			praiseTV.setText(getResources().getString(R.string.praise_)+"( "+String.valueOf(levels.get(2))+" )");
		}else{
			praiseTV.setText(getResources().getString(R.string.praise_));
		}
	}
	
	/**
	 * Sends the product id, current page, page size and a fixed "1"; the reply lands in the last
	 * branch of getResult.
	 */
	public void getDis(){
		List<Object> objects = new ArrayList<Object>();
		objects.add(data.getId());
		objects.add(page);
		objects.add(pagesize);
		objects.add("1");
	    getData(1012, objects, false);
	} 
	
	/**
	 * When logged out no request is sent, and the collect and reaction state stay as the product
	 * object gave them.
	 */
	public void getisCollect(){
		if(isLogin()){
			List<Object> objects = new ArrayList<Object>();
			objects.add(data.getId());
			objects.add(getBaseApplication().getUserData().getId());
			getData(1022, objects, false);
		}
	}
	
	private void initViewPager() {
		// Old banner pages and dots are removed and the highlight index reset, so switching
		// products does not mix images.
		views.clear();
		dot_lay.removeAllViews();
		viewPaperAdapter.notifyDataSetChanged();
		bannerVp.invalidate();
		index = 0;
		
		for (int i = 0; i < data.getImages().size(); i++) {
			ImageView bannerView = new ImageView(baseactivity);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bannerView.setLayoutParams(lp);
			bannerView.setTag(data.getImages());

			bannerView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("data",
							(ArrayList<String>) data.getImages());
					// The tapped page's position in views tells the image viewer where to start in
					// the full image list.
					bundle.putInt("index", views.indexOf(v));
					baseactivity.add(ImageFragment.class, bundle);
				}
			});

			if (data.getImages().get(i) != null) {

				String turl = data.getImages().get(i);
				// Local "file" URIs and "http" URLs are kept; anything else is treated as a path
				// on the site.
				if(!turl.startsWith("file")&&!turl.startsWith("http")){
					turl = "http://www.museum.example/"+turl;
				}
				baseactivity.LoadImage(turl, bannerView, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						ImageView img = (ImageView)view;
						img.setImageResource(R.drawable.loading02);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						ImageView img = (ImageView)view;
						img.setImageBitmap(loadedImage);
						
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
				
				views.add(bannerView);
			}
			// Adds one 10dp dot per image with 5dp margins; the first uses dot01 as the
			// highlighted dot and the rest dot02.
			ImageView imageView = new ImageView(baseactivity);
			LayoutParams ilp = new LayoutParams(
					DpUtil.Dp2Px(baseactivity, 10), DpUtil.Dp2Px(baseactivity,
							10));
			ilp.setMargins(0, DpUtil.Dp2Px(baseactivity, 5),
					DpUtil.Dp2Px(baseactivity, 5),
					DpUtil.Dp2Px(baseactivity, 5));
			imageView.setLayoutParams(ilp);
			if (i == 0) {
				imageView.setImageResource(R.drawable.dot01);
			} else {
				imageView.setImageResource(R.drawable.dot02);
			}
			dot_lay.addView(imageView);
		}

		// The dots are shown only when there is more than one banner page.
		if (views.size() > 1) {
			dot_lay.setVisibility(View.VISIBLE);
		} else {
			dot_lay.setVisibility(View.GONE);
		}

		// The pager is made square, with width and height both equal to the screen width.
		LayoutParams lp = new LayoutParams(baseactivity
				.getWindowManager().getDefaultDisplay().getWidth(),
				baseactivity.getWindowManager().getDefaultDisplay()
						.getWidth());
		bannerVp.setLayoutParams(lp);
		bannerVp.setAdapter(viewPaperAdapter);
		bannerVp.setCurrentItem(0);
		bannerVp.setOnPageChangeListener(new OnPageChangeListener() {

			// Highlights the dot for the new page and resets the one stored in index.
			@Override
			public void onPageSelected(int position) {
				((ImageView) dot_lay.getChildAt(position))
						.setImageResource(R.drawable.dot01);
				((ImageView) dot_lay.getChildAt(index))
						.setImageResource(R.drawable.dot02);
				index = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Notifies the adapter again now that views holds the new pages.
		viewPaperAdapter.notifyDataSetChanged();
	}
	@Override
	public int getTitleId() {
		return R.string.detail_title;
	}

	@Override
	public void onRefresh() {
		// A pull-down starts over at page 1, so the reply replaces the list.
		page = 1;
		getDis();
	}

	@Override
	public void onLoadMore() {
		// A pull-up asks for the next page, which the reply appends.
		page++;
		getDis();
	}
	
	/**
	 * Picks the reply target for the next comment. Choosing the same commenter twice clears it,
	 * your own comments are ignored, and a logged-out user is sent to login.
	 */
	public void setDisHint(DisData data){
		if(getBaseApplication().getUserData()==null){
			baseactivity.showToast(R.string.dynamic_dis_login_no);
			baseactivity.hideSoftInput();
			baseactivity.add(LoginFragment.class);			
		}else if(!data.getUserId().equals(getBaseApplication().getUserData().getId())){
			if(reUid.equals(data.getUserId())){
				reUid = "";
				disEdit.setHint("");
			}else{
				disEdit.setHint(getResources().getString(R.string.dynamic_redis_hint)+data.getUserName());
				reUid = data.getUserId();
			}
		}
	}

	/**
	 * Redraws the collect button's text, color and background from isCollect; handlers call it
	 * after every change to that flag.
	 */
	public void setTop() {
		if (data.isCollect()) {
			detailCollect.setTextColor(getResources().getColor(R.color.munseum_attention_color));
			detailCollect.setText(getResources().getString(R.string.detail_collected));
			detailCollect.setBackgroundResource(R.drawable.btn_treasure_select);
		} else {
			detailCollect.setTextColor(getResources().getColor(R.color.menu_search_text_color));
			detailCollect.setText(getResources().getString(R.string.detail_collect));
			detailCollect.setBackgroundResource(R.drawable.btn_treasure);
		}
	}

}
