/*
 * Runs the app's main screen: a sliding left menu of collection types, a right menu of search
 * keys, a bottom tab bar that swaps fragments into the content frame, and a queue of background
 * uploads with progress notifications. onCreate wires the views and handlers, registers a
 * broadcast receiver and fires the type-list and search-key requests, whose replies come back
 * through getResult. Uploads queue in taskList and only the head task runs: startUpload prepares
 * its images, waits for a token from TokenHandler and sends each file, then uploadHandler or
 * CreateFailMsg finishes the head and starts the next. Progress reaches noHandler keyed by
 * notification id, and failed tasks are broadcast with action "push" and parked in the application
 * so reTry can send them again.
 */
package com.quarivik.collection.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quarivik.collection.R;
import com.quarivik.collection.adapter.MainSearchAdapter;
import com.quarivik.collection.adapter.MenuAdapter;
import com.quarivik.collection.data.AttData;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.PhotoInfo;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.TokenData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.UploadTaskData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.fragment.AddMenuFragment;
import com.quarivik.collection.fragment.AddTreasureStepFirstFragment;
import com.quarivik.collection.fragment.ChooseFragment;
import com.quarivik.collection.fragment.CommentFragment;
import com.quarivik.collection.fragment.DynamicFragment;
import com.quarivik.collection.fragment.LetterFragment;
import com.quarivik.collection.fragment.LoadingDataFragment;
import com.quarivik.collection.fragment.LoginFragment;
import com.quarivik.collection.fragment.LoginTypsFragment;
import com.quarivik.collection.fragment.MainPageFragment;
import com.quarivik.collection.fragment.MessageFrament;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.PraiseFragment;
import com.quarivik.collection.fragment.ProductFragment;
import com.quarivik.collection.fragment.SearchFragment;
import com.quarivik.collection.fragment.UpdateFragment;
import com.quarivik.collection.util.LogUtil;
import com.quarivik.collection.util.ToolUtil;
import com.quarivik.collection.view.BadgeView;
import com.google.gson.Gson;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.ImageChooseUtil;
import com.solrolin.framework.LoadingDataImpl;
import com.solrolin.framework.UpdateUtil;
import com.solrolin.framework.UploadListener;
import com.solrolin.framework.UploadThread;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CollectionBaseActivity{
	/**
	 * Id given to the "all" entry that initMenuView and initMenuFromAttData put first in the menu,
	 * and to the type handed to the first MainPageFragment.
	 */
	public static final String BOUTIQUE_TYPE_ID = "1001";
	private View searchLayout, rightSearchLayout;
	private TextView addKind, rankKind;
	private TextView view_num;
	private LinearLayout bottom_lay;
	private ImageView msg_status;
	private MenuAdapter adapter;
	private ListView listView, rightListView;
	/**
	 * Rows of the left MenuAdapter, rebuilt in place so the adapter keeps the same list: the "all"
	 * entry, the "new" entry with an empty id, then the types. nowTypeList returns this live list,
	 * not a copy.
	 */
	private List<TypeData> list;
	private MainSearchAdapter rightAdapter;
	/**
	 * notifyList redraws the menu only while this is set, then clears it.
	 */
	private boolean isRefresh = false;
	private BadgeView badgeView;
	private NotificationManager mgr;
	/**
	 * Time of the last posted progress notification, used by noHandler to throttle updates.
	 */
	private long time = 0;
	/**
	 * FIFO upload queue. Index 0 is the running task, and later tasks wait with a 0% notification.
	 * uploadHandler and CreateFailMsg both read index 0, then remove it.
	 */
	private List<UploadTaskData> taskList = new ArrayList<UploadTaskData>();

	/**
	 * Only the first show() of the update dialog checks whether this version needs an update.
	 */
	private boolean isFirstUpdate = true;
	private UpdateFragment fragment;
	/**
	 * Flags shared by TokenHandler, the file completion callbacks and the polling loops in
	 * onReday.
	 */
	private boolean isError, isSu;
	/**
	 * Upload token stored by TokenHandler and passed with every file put.
	 */
	private String token;
	/**
	 * Search keys shown in the right menu, refilled in place by getResult for request 1049.
	 */
	private List<String> keyList = new ArrayList<String>();
	private Handler uploadHandler;

	private ActionBroadcastReceiver broadcastReceiver;
	/**
	 * Remote names that come back with the token, matched to local files by index. Names that fail
	 * are removed before the list is sent on.
	 */
	private List<String> nameList = new ArrayList<String>();
	/**
	 * Indexes of files whose upload failed. CreateFailMsg lists them in the failure message, then
	 * clears them.
	 */
	private List<Integer> defeatNumList = new ArrayList<Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LoadingDataFragment loadfragment = new LoadingDataFragment(this);
		getBaseApplication().setImpl(loadfragment);
		super.onCreate(savedInstanceState);

		MobclickAgent.setCatchUncaughtExceptions(true);
		MobclickAgent.openActivityDurationTrack(false); //禁止默认的页面统计方式
		MobclickAgent.updateOnlineConfig(this);
		// ----- 进度条

		noHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				UploadTaskData temp = new UploadTaskData();
				temp.setNid(msg.what);
				int index = taskList.indexOf(temp);
				if (index != -1) {
					NotificationCompat.Builder mBuilder = taskList.get(index).getmBuilder();
					int pr = msg.arg1;
					// A full 100 is shown as 99, so the bar never reads complete before
					// uploadHandler sets the final title.
					if (pr == 100)
						pr = 99;
					mBuilder.setProgress(100, pr, false);
					// The flag picks the title text. A flag not listed here keeps whatever title
					// the builder already had.
					if (msg.arg2 == 1008) {
						mBuilder.setContentTitle(getResources().getString(R.string.add_hint_ing) + pr + "%");
					}

					else if (msg.arg2 == 1024) {
						mBuilder.setContentTitle(getResources().getString(R.string.user_add_hint_ing) + pr + "%");
					}else if (msg.arg2 == 1039) {
						mBuilder.setContentTitle(getResources().getString(R.string.edit_hint_ing) + pr + "%");
					}
					else if (msg.arg2 == 1020){
						mBuilder.setContentTitle(getResources().getString(R.string.dynamic_add_hint_ing) + pr + "%");
					}
					long currenttime = System.currentTimeMillis();
					// An update is posted only if 500 ms have passed since the last one, and a
					// skipped update is not replayed. For example, with a post at t=1000, updates
					// at 1300 and 1450 are dropped and one at 1600 is posted.
					if (currenttime - time > 500) {
						mgr.notify(msg.what, mBuilder.build());
						time = currenttime;
					}
				}
			}
		};

		// Gets the final result of the head task's upload request; msg.what holds that task's
		// flag.
		uploadHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// 上传结果
				super.handleMessage(msg);
				com.solrolin.framework.Result<String> result = (com.solrolin.framework.Result<String>) msg.obj;
				// Always the head task, because only index 0 is ever running.
				NotificationCompat.Builder mBuilder = taskList.get(0).getmBuilder();
				if (result.isSu()) {
					if (msg.what == 1039){
						showToast(R.string.edit_su_toast);
						mBuilder.setContentTitle(
								getResources().getString(R.string.edit_su_toast));
						// A ProductFragment already on top is refreshed in place; otherwise any
						// ProductFragment is removed.
						if (getOldFragment() instanceof ProductFragment) {
							((ProductFragment) getOldFragment()).reChange();
						} else {
							removeFragment(ProductFragment.class);
						}
					}
					else if (msg.what == 1008){
						showToast(R.string.add_su_toast);
						mBuilder.setContentTitle(
								getResources().getString(R.string.add_su_toast));
						// The local product count goes up by one, with no refetch.
						int pnum = getBaseApplication().getUserData().getProduct_num();
						getBaseApplication().getUserData().setProduct_num(pnum + 1);
						if (getOldFragment() instanceof ProductFragment) {
							((ProductFragment) getOldFragment()).reChange();
						} else {
							removeFragment(ProductFragment.class);
						}
					}
					else if (msg.what == 1024){
						// For 1024 the result carries the new UserData, which replaces the
						// application's copy and refreshes an open museum page.
						com.solrolin.framework.Result<UserData> tresult=(com.solrolin.framework.Result<UserData>)msg.obj;
						getBaseApplication().setUserData(tresult.getRe());
						if(getOldFragment() instanceof NewMuseumFragment){
							((NewMuseumFragment)getOldFragment()).reChange(tresult.getRe());
						}
						showToast(R.string.user_edit_su);
						mBuilder.setContentTitle(getResources().getString(R.string.user_edit_su));
					}
					else {
						mBuilder.setContentTitle(getResources().getString(R.string.dynamic_add_su));
						showToast(R.string.dynamic_add_su);
						if(getOldFragment() instanceof DynamicFragment){
							((DynamicFragment)getOldFragment()).getDynamic(false);
						}
						getBaseApplication().getUserData().setDynamic_num(getBaseApplication().getUserData().getDynamic_num()+1);
					}
				} else {
					// On failure a MsgData describing the task is broadcast as "push", and the
					// task is kept in the application's upload list so reTry can find it by id.
					MsgData msgData = new MsgData();
					if (msg.what == 1008 || msg.what == 1039) {
						showToast(result.getRe());
						if (msg.what == 1008){
							mBuilder.setContentTitle(getResources().getString(R.string.add_fail_toast));
							msgData.setType(MsgData.ADD_PRODUCT_TYPE);
							msgData.setuName(getResources().getString(R.string.msg_addProduct_fail_hint));
						}else{
							mBuilder.setContentTitle(getResources().getString(R.string.edit_fail_toast));
							msgData.setType(MsgData.EDIT_PRODUCT_TYPE);
							msgData.setuName(getResources().getString(R.string.msg_editProduct_fail_hint));
						}
					}else if(msg.what==1024){
						showToast(R.string.user_edit_fa);
						mBuilder.setContentTitle(getResources().getString(R.string.user_edit_fa));
					}
					else {
						showToast(R.string.dynamic_add_fail);
						mBuilder.setContentTitle(getResources().getString(R.string.dynamic_add_fail));
						msgData.setType(MsgData.ADD_DYNAMIC_TYPE);
						msgData.setuName(getResources().getString(R.string.msg_addDynamic_fail_hint));
					}
					// Objects index 1 is used as the message text, so it must hold a String.
					msgData.setContent((String)taskList.get(0).getObjects().get(1));
					// Edits (1039) take the stored first image; other flags take the first file's
					// url, so they need at least one file.
					if(msg.what==1039){
						msgData.setuPhoto(taskList.get(0).getImage());
					}
					else
						msgData.setuPhoto(taskList.get(0).getFilsList().get(0).getUrl());
					msgData.setpId(taskList.get(0).getNid());
					msgData.setAddtime(System.currentTimeMillis()/1000);
					getBaseApplication().addUploadList(taskList.get(0));
					Intent intent = new Intent();
					intent.setAction("push");
					intent.putExtra("data", msgData);
					sendBroadcast(intent);
				}
				// The finished head's notification is cancelled and the head dropped. A waiting
				// task's placeholder notification is cancelled too, because startUpload gives that
				// task a new id and posts again.
				mgr.cancel(taskList.get(0).getNid());
				taskList.remove(0);
				if (taskList.size() != 0) {
					mgr.cancel(taskList.get(0).getNid());
					startUpload(0);
				}
			}
		};
		// Both upload handlers use mgr, so it must be set before any upload can start.
		this.mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		getBaseApplication().setBaseActivity(this);

		InitSlidingmenu();
		bottom_lay = (LinearLayout) findViewById(R.id.bottom_lay);
		msg_status = (ImageView) findViewById(R.id.msg_status);
		view_num = (TextView) findViewById(R.id.view_num);
		searchLayout = findViewById(R.id.search_layout);
		rightSearchLayout = findViewById(R.id.right_search_layout);
		addKind = (TextView) findViewById(R.id.add_kind);
		rankKind = (TextView) findViewById(R.id.rank_kind);

		// Each bottom tab gets a listener carrying its position, and MyOnClickListener handles
		// positions 0 to 4.
		for (int i = 0; i < bottom_lay.getChildCount(); i++)
			bottom_lay.getChildAt(i).setOnClickListener(new MyOnClickListener(i));
		fragment = new UpdateFragment();
		getBaseApplication().setUpdateImpl(new LoadingDataImpl() {

			@Override
			public void show(String tag) {
				// On the first call the dialog is shown only if the update info says the current
				// version code needs an update. Later calls show it whenever it is not already
				// added.
				if (isFirstUpdate) {
					isFirstUpdate = !isFirstUpdate;
					if (!UpdateUtil.getInstance(
							getBaseApplication()).getUpdata().isUpdate(
									Util.getVersionCode(getApplicationContext())))
						return;
				}
				if (!fragment.isAdded()) {
					FragmentManager manager = getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.add(fragment, "up");
					ft.commitAllowingStateLoss();
				}
			}

			@Override
			public boolean isCanVisible() {
				return fragment.isVisible();
			}

			@Override
			public void dismissAllowingStateLoss() {
				fragment.dismissAllowingStateLoss();
			}

			@Override
			public void dismiss() {
				fragment.dismissAllowingStateLoss();
			}
		});

		setTitleBg(R.color.white);
		this.list = new ArrayList<TypeData>();
		adapter = new MenuAdapter(list, this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		rightAdapter = new MainSearchAdapter(keyList,this);
		rightListView = (ListView)findViewById(R.id.right_listView);
		rightListView.setAdapter(rightAdapter);
		// Starts the type-list and search-key requests; their replies are handled in getResult.
		this.setTarView(findViewById(R.id.bottom_layout));
		getTypeData();
		getSearchKeyData();
		// The update check gets the version code first and then the version name.
		List<Object> objects=new ArrayList<Object>();
		objects.add(Util.getVersionCode(this));
		objects.add(Util.getVierSionName(this));
		UpdateUtil.getInstance(getBaseApplication()).rulConnection(objects, true);
		searchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showContent();
				add(SearchFragment.class);

			}
		});

		rightSearchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showContent();
				add(SearchFragment.class);
			}
		});

		rankKind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a user this sends the person to the login choice screen. Otherwise the
				// known types are converted to AttData and passed to AddMenuFragment with
				// add=false.
				if (((CollectionApplication) getApplication()).getUserData() == null) {
					showToast(R.string.login_state_no);
					showContent();
					add(LoginTypsFragment.class);
				} else {
					Bundle bundle = new Bundle();
					List<TypeData> temps = getBaseApplication().getList();
					List<AttData> attList = new ArrayList<AttData>();
					for (int i = 0; i < temps.size(); i++) {
						attList.add(new AttData(temps.get(i)));
					}
					bundle.putSerializable("data", (Serializable) attList);
					bundle.putBoolean("add", false);
					add(AddMenuFragment.class, bundle);
					// OpenMenu(false) toggles the left menu, which closes it when it is open.
					OpenMenu(false);
				}

			}
		});

		addKind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as rankKind but uses isLogin and opens AddMenuFragment with add=true.
				if (!isLogin()) {
					showToast(R.string.login_state_no);
					showContent();
					add(LoginTypsFragment.class);
				} else {
					Bundle bundle = new Bundle();
					List<TypeData> temps = getBaseApplication().getList();
					List<AttData> attList = new ArrayList<AttData>();
					for (int i = 0; i < temps.size(); i++) {
						attList.add(new AttData(temps.get(i)));
					}
					bundle.putSerializable("data", (Serializable) attList);
					bundle.putBoolean("add", true);
					add(AddMenuFragment.class, bundle);
					OpenMenu(false);
				}

			}
		});

		setPost(false);

		// The first page is MainPageFragment showing the "all" type.
		Bundle bundle = new Bundle();
		TypeData type = new TypeData();
		type.setName(this.getResources().getString(R.string.menu_all));
		type.setId(BOUTIQUE_TYPE_ID);

		bundle.putSerializable("type", type);

		add(MainPageFragment.class, bundle);

		// The receiver opens message screens for "pushToActivity" broadcasts and is unregistered
		// in onDestroy.
		broadcastReceiver = new ActionBroadcastReceiver();
		registerReceiver(broadcastReceiver, new IntentFilter("pushToActivity"));
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// Back is handled by the base class first, then the tab highlight is matched to the
		// fragment now on top: main page to tab 0, first add step to tab 1. Other keys return
		// false and are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = super.onKeyDown(keyCode, event);
			if(getOldFragment() instanceof MainPageFragment){
				reSetCurorIndex(0);
			}
			else if(getOldFragment() instanceof AddTreasureStepFirstFragment){
				reSetCurorIndex(1);
			}
		}
		return flag;
	}
	private void getSearchKeyData() {
		getData(1049, null, false);
	}
	/**
	 * The request is keyed by the logged-in user's id. Without a user it uses the saved "userid"
	 * preference, which is empty if none was saved. Replies arrive in getResult.
	 */
	public void getTypeData(){
		List<Object> objects=new ArrayList<Object>();
		if (((CollectionApplication) getApplication()).getUserData() == null) {
			String st = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("userid", "");
			objects.add(st);
		} else {

			objects.add(((CollectionApplication) getApplication()).getUserData().getId());
		}
		getData(1001, objects, false);
	}
	@Override
	public int getLayoutId() {
		return R.layout.activity_main;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getResult(Message msg) {
		// Request 1049 replaces the search keys. Every other reply is treated as the type list,
		// and a null list there is ignored.
		if(msg.what == 1049){
			com.solrolin.framework.Result<List<String>> result=(com.solrolin.framework.Result<List<String>>)msg.obj;
			keyList.clear();
			keyList.addAll(result.getRe());
			rightAdapter.notifyDataSetChanged();
		}else{
			com.solrolin.framework.Result<List<TypeData>> result=(com.solrolin.framework.Result<List<TypeData>>)msg.obj;
			if(result.getRe()!=null){
				getBaseApplication().setList( result.getRe());
				initMenuView(result.getRe());
			}	
		}
	}

	@Override
	public int getParentId() {
		return R.id.content_frame;
	}

	/**
	 * Tabs 0 and 3 open for anyone. Other tabs need a user; without one the login choice screen
	 * opens and the highlight still moves.
	 */
	public class MyOnClickListener implements View.OnClickListener {

		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			if (index == 3 || index == 0 || getBaseApplication().getUserData()!=null) {
				reSetCurorIndex(index);
				switch (index) {
				case 0:
					add(MainPageFragment.class);
					break;
				case 1:
					showContent();
					if (getBaseApplication().getUserData() == null) {
						showToast(R.string.login_state_no);
						add(LoginFragment.class);
					} else {
						Bundle bundle = new Bundle();
						bundle.putSerializable("data", getBaseApplication().getUserData());
						add(NewMuseumFragment.class, bundle);
					}
					break;
				// Tab 2 opens ChooseFragment with isAddProduct set.
				case 2:
					Bundle _bundle = new Bundle();
					_bundle.putBoolean("isAddProduct", true);
					add(ChooseFragment.class,_bundle);
					break;
				case 3:
					showContent();
					add(SearchFragment.class,new Bundle());
					break;
				// Tab 4 opens the user's own dynamic list, with isMuseumDynamic false.
				case 4:
					showContent();
					if (getBaseApplication().getUserData() == null) {
						showToast(R.string.login_state_no);
						add(LoginFragment.class);
					} else {
						Bundle bundle1 = new Bundle();
						bundle1.putSerializable("data", getBaseApplication().getUserData());
						bundle1.putSerializable("isMuseumDynamic", false);
						add(DynamicFragment.class, bundle1);
					}
					break;
				}
			} else {
				add(LoginTypsFragment.class);
				reSetCurorIndex(index);
			}
		}
	}
	/**
	 * Only indexes 0 and 1 change the tab styling; other indexes only make sure the badge exists.
	 * The badge is created once on the house icon here, and setBadgeViewState relies on that
	 * having happened.
	 */
	public void reSetCurorIndex(int index) {
		View mainHouse = findViewById(R.id.main_house);
		View mainView = findViewById(R.id.main_view);
		ImageView cursor = (ImageView) findViewById(R.id.cursor_img);
		TextView houseIcon = (TextView) findViewById(R.id.houseIconTV);
		if (badgeView == null) {
			badgeView = new BadgeView(this, houseIcon);
			badgeView.setTextSize(10);
			badgeView.setGravity(Gravity.CENTER);
			badgeView.setBackgroundResource(R.drawable.bottom_badgeview_bg);
			badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badgeView.setBadgeMargin(10, 1);
		}
		TextView cursorTv = (TextView) findViewById(R.id.cursorTv);
		if (index == 0) {
			cursorTv.setTextColor(getResources().getColor(R.color.bottom_tv_color_p));
			houseIcon.setTextColor(getResources().getColor(R.color.munseum_cancel_attention_color));
			Drawable drawable = getResources().getDrawable(R.drawable.house_icon);
			// setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
			// its size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			houseIcon.setCompoundDrawables(null, drawable, null, null);
			mainHouse.setBackgroundColor(getResources().getColor(R.color.white));
			mainView.setBackgroundColor(getResources().getColor(R.color.register_yellow));
			cursor.setImageResource(R.drawable.main_icon_selected);
		} else if (index == 1) {
			houseIcon.setTextColor(getResources().getColor(R.color.bottom_tv_color_p));
			cursorTv.setTextColor(getResources().getColor(R.color.munseum_cancel_attention_color));
			mainView.setBackgroundColor(getResources().getColor(R.color.white));
			cursor.setImageResource(R.drawable.main_icon);
			mainHouse.setBackgroundColor(getResources().getColor(R.color.register_yellow));
			Drawable drawable = getResources().getDrawable(R.drawable.house_icon_select);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			houseIcon.setCompoundDrawables(null, drawable, null, null);
		}
	}
	/**
	 * Toggles the chosen menu: if it is showing, the content is shown instead; otherwise it opens.
	 */
	public void OpenMenu(boolean isRight) {
		if (isRight) {
			if (isSecondaryMenuShowing())
				showContent(true);
			else
				showSecondaryMenu(true);
		} else {
			if (isMenuShowing())
				showContent(true);
			else
				showMenu(true);
		}
	}

	/**
	 * Zero hides the badge and values over 99 show "99+". Shorter counts are padded so the badge
	 * keeps its width: 7 becomes "  7  " and 42 becomes " 42 ".
	 */
	public void setBadgeViewState(int num){
		if (num == 0) {
			badgeView.hide();
		} else {
			String st = "";
			if (num > 99) {
				st="99+";
				badgeView.setText("99+");
			} else {
				st = "" + num;
			}
			if(st.length()==1){
				st = "  " + st + "  ";
			}
			else if(st.length()==2){
				st = " " + st + " ";
			}
			badgeView.setText(st);
			badgeView.show(true);
		}
	}
	/**
	 * With a user, the rows after the two fixed entries come from ToolUtil.CreateTypeList; if that
	 * adds nothing, the full list is used. Without a user the full list is always used and
	 * adapter.index is left as it was. The given list is also stored in the application.
	 */
	public void initMenuView(List<TypeData> tlist) {
		this.list.clear();
		if (((CollectionApplication) getApplication()).getUserData() != null) {
			adapter.index = 0;
			TypeData type = new TypeData();
			type.setName(this.getResources().getString(R.string.menu_all));
			type.setId(BOUTIQUE_TYPE_ID);
			
			TypeData addtype = new TypeData();
			addtype.setName(this.getResources().getString(R.string.menu_new));
			addtype.setId("");
			
			this.list.add(type);
			this.list.add(addtype);
			this.list.addAll(ToolUtil.CreateTypeList(tlist));
			if(this.list.size()==2){
				this.list.addAll(tlist);
			}
		} else {
			
			TypeData type = new TypeData();
			type.setName(this.getResources().getString(R.string.menu_all));
			type.setId(BOUTIQUE_TYPE_ID);
			
			TypeData addtype = new TypeData();
			addtype.setName(this.getResources().getString(R.string.menu_new));
			addtype.setId("");
			
			this.list.add(type);
			this.list.add(addtype);
			this.list.addAll(tlist);
		}
		getBaseApplication().setList( tlist);
		adapter.notifyDataSetInvalidated();
	}
	/**
	 * Rebuilds the menu from the application's types, keeping only those marked own, or all of
	 * them when none are. A MainPageFragment just below the top is told to refresh its menu.
	 */
	public void initMenuFromAttData(){
		this.list.clear();
		adapter.index = 0;
		
		TypeData type = new TypeData();
		type.setName(this.getResources().getString(R.string.menu_all));
		type.setId(BOUTIQUE_TYPE_ID);
		
		TypeData addtype = new TypeData();
		addtype.setName(this.getResources().getString(R.string.menu_new));
		addtype.setId("");
		
		this.list.add(type);
		this.list.add(addtype);
		List<TypeData> temps = getBaseApplication().getList();
		for(int i=0 ;i<temps.size();i++){
			if(temps.get(i).isOwn()){
				this.list.add(temps.get(i));
			}
		}
		if(this.list.size()==2){
			this.list.addAll(temps);
		}
		if(getFramentPrevious() instanceof MainPageFragment){
			((MainPageFragment)getFramentPrevious()).changeMenu();
		}
		adapter.notifyDataSetInvalidated();
	}
	public List<TypeData> nowTypeList(){
		return this.list;
	}
	
	public void notifyList() {
		if (isRefresh) {
			adapter.notifyDataSetInvalidated();
			isRefresh = !isRefresh;
		}
	}
	/**
	 * A non-null user refetches types and shows the stored message count. Null means logout: every
	 * type loses its own mark, all notifications are cancelled, the menu is rebuilt and the badge
	 * hidden.
	 */
	public void setUserData(UserData data) {
		if (data != null) {
			getTypeData();
			setBadgeViewState(getBaseApplication().getMsgNum());
		} else {
			List<TypeData> temps = getBaseApplication().getList();
			for (int i = 0; i < temps.size(); i++) {
				temps.get(i).setOwn(false);
			}
			NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mgr.cancelAll();
			initMenuView(temps);
			setBadgeViewState(0);
		}

	}

	/**
	 * Sliding is allowed only when the top fragment reports itself as a main page; that fragment
	 * must be a BaseFragment.
	 */
	public void setSlide() {
		BaseFragment fragment = (BaseFragment) getOldFragment();
		setSlidingEnabled(fragment.isMainPage());
	}
	
	/**
	 * The first image is kept on the task because edit (1039) failures show it. If the queue was
	 * empty the task starts now; otherwise it waits behind a 0% notification.
	 */
	public void uploadPhoto(List<Object> objects, final int flag,List<PhotoInfo> filsList,String firstImage) {
		hideSoftInput();
		UploadTaskData taskData = new UploadTaskData(objects, flag, filsList);
		taskData.setImage(firstImage);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.logo);
		taskData.setmBuilder(mBuilder);
		taskList.add(taskData);
		if (taskList.size() == 1) {
			this.startUpload(0);
		} else {
			showNotification(taskData);
		}
	}
	/**
	 * Same as the overload above, but without a stored image.
	 */
	public void uploadPhoto(List<Object> objects, final int flag,List<PhotoInfo> filsList) {
		hideSoftInput();
		UploadTaskData taskData = new UploadTaskData(objects, flag, filsList);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.logo);
		taskData.setmBuilder(mBuilder);
		taskList.add(taskData);
		if (taskList.size() == 1) {
			this.startUpload(0);
		} else {
			showNotification(taskData);
		}
	}

	private Handler noHandler;
	/**
	 * upLoadFile returns the id used for this task's notification. onReday sleeps while it polls,
	 * so it must run off the main thread: TokenHandler and the completion callbacks need the main
	 * thread free to set the flags it waits for.
	 */
	public void startUpload(int index) {
		final UploadTaskData data = taskList.get(index);
		long nid = upLoadFile(data.getFlag(), uploadHandler, new UploadListener() {
			@Override
			public void progress(float progress) {
				Message msg = new Message();
				msg.what = data.getNid();
				// Overall percent = progress*100/uploadNum + nowuploadNum*100/uploadNum. With
				// uploadNum 4 (3 files plus 1) and the file at index 1 half done, this gives 12 +
				// 25 = 37.
				msg.arg1 = (int) (progress * 100 / data.getUploadNum())
						+ data.getNowuploadNum() * 100 / data.getUploadNum();
				Log.e("TAG", msg.arg1+"a+"+progress);
				msg.arg2 = data.getFlag();
				noHandler.sendMessage(msg);
			}
		}, new UploadThread.RedayListener() {

			@SuppressWarnings("deprecation")
			@Override
			public List<Object> onReday() {
				List<Object> temps = new ArrayList<Object>();
				Gson gson = new Gson();
				try {
					// 编辑时未重新选图则不上传图片
					if(data.getFlag()==1039&&!(Boolean)data.getObjects().get(11)){
						data.setUploadNum(1);
					}
					else{
						List<String> files = new ArrayList<String>();
						List<String> tempsList=new ArrayList<String>();
						for (int i = 0; i < data.getFilsList().size(); i++) {
							// Files with an empty reUrl are skipped, so files can hold fewer
							// entries than filsList.
							if(data.getFilsList().get(i).getReUrl().equals("")){
								continue;
							}
							File cacheDir = StorageUtils.getCacheDirectory(
									MainActivity.this);
							String url = data.getFilsList().get(i).getReUrl();
							// Remote urls are read from the image loader's disc cache, so the
							// image must already be cached.
							if(url.startsWith("http")){
								url = getImageLoader().getDiscCache().get(url).getPath();
							}
							// The local name is the hash of path plus current time, plus ".jpg".
							// The hash may be negative, and the same name goes into the token
							// request.
							String temp=url+System.currentTimeMillis() + ".jpg";
							
							temp=temp.hashCode() + ".jpg";
							tempsList.add(temp);
							File file = new File(cacheDir.getAbsolutePath() + File.separator + temp);
							if (!file.exists())
								file.createNewFile();
							FileOutputStream fos = new FileOutputStream(file);
							try {
								// The image is decoded with a 2560 size limit, rotated if it has a
								// rotation, written as JPEG at quality 85, and the stream is
								// closed even if encoding throws.
								Bitmap bitmap =ImageChooseUtil.getInstance().revitionImageSize(url,
										2560);
								if (data.getFilsList().get(i).getRotion() != 0) {
									Matrix matrix = new Matrix();
									matrix.setRotate(data.getFilsList().get(i).getRotion());
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
											.getWidth(), bitmap.getHeight(), matrix, true);
								}
								bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
								fos.flush();
							} finally {
								fos.close();
							}
							files.add(file.getAbsolutePath());
						}
						List<Object> list = new ArrayList<Object>();
						// The first element of the token request is a code chosen by flag, and the
						// second is the JSON array of local names.
						if(data.getFlag()==1008||data.getFlag()==1039){
							list.add("1000");
						}else if (data.getFlag()==1020){
							list.add("3000");
						}else if(data.getFlag()==1042){
							list.add("5000");
						}
						else{
							list.add("2000");
						}
						list.add(gson.toJson(tempsList));
						isSu = false;
						isError = false;
						// isSu and isError are cleared first. TokenHandler sets isSu after storing the
						// token and names (isError on a refusal), and the loop below polls them every
						// 100 ms.
						getDataWithHandler(1051, list, false, TokenHandler);
						// 等待上传令牌返回
						while (true) {
							if (isSu) {
								// One more step than the file count is counted, so the final
								// request keeps a share of the bar. With 3 files each file takes
								// 25%.
								data.setUploadNum(files.size() + 1);
								final List<Map<String, Integer>> jsonList = new ArrayList<Map<String, Integer>>();		
								final List<String> defeatNameList=new ArrayList<String>();
								LogUtil.e("要上传文件数量" + "files.size()为+" + files.size());
								// Files go up one at a time, each under the remote name with the
								// same index, and the loop waits until the callback sets isSu
								// before moving on.
								for (int i = 0; i < files.size(); i++) {
									isSu = false;
									LogUtil.e("现在跑第" + i + "次");
									data.setNowuploadNum(i);
									getBaseApplication().getUploadManager().put(files.get(i), nameList.get(i), token, new UpCompletionHandler() {
										@Override
										public void complete(String key, ResponseInfo info, JSONObject json) {
											// On success the server's w and h are recorded for the
											// file. On failure its index and key are recorded, and
											// isSu is still set so the loop moves on to the next
											// file.
											if (info != null && info.isOK()) {
												LogUtil.e("上传成功");
												try {
													Map<String, Integer> map = new HashMap<String, Integer>();
													map.put("width", json.getInt("w"));
													map.put("height", json.getInt("h"));
													LogUtil.e("width" + json.getInt("w"));
													LogUtil.e("height" + json.getInt("h"));
													jsonList.add(map);
												} catch (JSONException e) {
													e.printStackTrace();
													LogUtil.e("JSONException");
												}
												isSu = true;
											} else {					
												isSu = true;
												{
													defeatNumList.add(data.getNowuploadNum());
													defeatNameList.add(key);
													List<Integer> defeat = data.getDefeatList();
													defeat.add(data.getNowuploadNum());
													LogUtil.e(data.getNowuploadNum()+"----上传失败："+key);
													// The whole upload is abandoned only once the number
													// of failures equals the number of names.
													if(nameList.size() == defeat.size()){
														isError = true;
													}
												}		
											}
										}
									}, new UploadOptions(null, null, false, new UpProgressHandler() {
										@Override
										public void progress(String key, double percent) {
											Message msg = new Message();
											msg.what = data.getNid();
											msg.arg1 = (int) (percent * 100 / data.getUploadNum())
													+ data.getNowuploadNum() * 100 / data.getUploadNum();
											Log.e("TAG", msg.arg1+"+"+percent);
											msg.arg2 = data.getFlag();
											noHandler.sendMessage(msg);
										}
									}, null));
									while (!isSu) {
										LogUtil.i("---");
										if (isError) {
											CreateFailMsg(data.getFlag());
											return null;
										}
										Thread.sleep(100);
									}

									// After each file the base is left at files.size(), and the
									// next pass overwrites it with its own index. After the last
									// file, progress starts at files/(files+1), for example 75%
									// with 3 files.
									data.setNowuploadNum(files.size());
								}

								// The compressed local copies are deleted once every file has been
								// tried.
								for (int i = 0; i < files.size(); i++) {
									new File(files.get(i)).delete();
								}
								// Failed names are dropped, then the names and sizes are appended
								// to the task's objects as two JSON strings for the final request.
								nameList.removeAll(defeatNameList);
								LogUtil.e("nameList.size=" + nameList.size());
								data.getObjects().add(gson.toJson(nameList));
								data.getObjects().add(gson.toJson(jsonList));
								break;
							} else {							
								if (isError) {
									CreateFailMsg(data.getFlag());
									return null;
								}
								Thread.sleep(100);
							}
						}
					}
					// The ready result is an empty list followed by the objects; returning null
					// signals failure after CreateFailMsg has run.
					temps.add(new ArrayList<String>());
					temps.add(data.getObjects());
				} catch (Exception e) {
					e.printStackTrace();
					CreateFailMsg(data.getFlag());
					return null;
				}
				return temps;
			}

		});
		// The id from upLoadFile becomes the notification id, and the notification is posted at
		// 0%.
		data.setNid((int) nid);
		taskList.set(index, data);
		showNotification(data);
	}
	/**
	 * Reports a failure during preparation in the same way as uploadHandler's failure branch: it
	 * toasts, sets the head's notification title, broadcasts a "push" MsgData and parks the head
	 * task in the application.
	 */
	public void CreateFailMsg(int flag){
		MsgData msgData = new MsgData();
		NotificationCompat.Builder mBuilder = taskList.get(0).getmBuilder();
		if (flag == 1008 || flag == 1039) {
			if (flag == 1008){
				showToast(R.string.add_fail_toast);
			}
			else {
				showToast(R.string.edit_fail_toast);
			}
			if (flag == 1008){
				mBuilder.setContentTitle( getResources().getString(R.string.add_fail_toast));
				msgData.setType(MsgData.ADD_PRODUCT_TYPE);
				msgData.setuName(getResources().getString(R.string.msg_addProduct_fail_hint));
			}
			else{
				mBuilder.setContentTitle( getResources().getString(R.string.edit_fail_toast));
				msgData.setType(MsgData.EDIT_PRODUCT_TYPE);
				msgData.setuName(getResources().getString(R.string.msg_editProduct_fail_hint));
			}
			if(defeatNumList.size()>0){
				// When some files failed but not all, the message lists their 0-based indexes
				// between msg_fail1 and msg_fail2. For example, failures 0 and 2 give msg_fail1 +
				// "、0、2" + msg_fail2, because the buffer already holds msg_fail1.
				if(nameList.size()!=defeatNumList.size()){
					StringBuffer sb=new StringBuffer();
					sb.append(getResources().getString(R.string.msg_fail1));
					for(int i=0;i<defeatNumList.size();i++){
						if(sb.length()>0){
							sb.append("、");
						}
						sb.append(defeatNumList.get(i));
					}
					sb.append(getResources().getString(R.string.msg_fail2));
					msgData.setuName(sb.toString());
					defeatNumList.clear();
				}
			}
			
		} 
		else if(flag==1024){
			showToast(R.string.user_edit_fa);
			mBuilder.setContentTitle( getResources().getString(R.string.user_edit_fa));
		}
		else {
			showToast(R.string.dynamic_add_fail);
			mBuilder.setContentTitle( getResources().getString(R.string.dynamic_add_fail));
			msgData.setType(MsgData.ADD_DYNAMIC_TYPE);
			msgData.setuName(getResources().getString(R.string.msg_addDynamic_fail_hint));
		}
		msgData.setContent((String)taskList.get(0).getObjects().get(1));
		if(flag==1039){
			msgData.setuPhoto(taskList.get(0).getImage());
		}
		else
			msgData.setuPhoto(taskList.get(0).getFilsList().get(0).getUrl());
		msgData.setpId(taskList.get(0).getNid());
		msgData.setAddtime(System.currentTimeMillis()/1000);
		getBaseApplication().addUploadList(taskList.get(0));
		Intent intent = new Intent();
		intent.setAction("push");
		intent.putExtra("data", msgData);
		sendBroadcast(intent);
		// No result follows a failure here, so the task leaves the queue as it does in
		// uploadHandler, and the next one (or a retry) can start.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread, the same thread that uploadHandler uses for its queue
				// changes.
				mgr.cancel(taskList.get(0).getNid());
				taskList.remove(0);
				if (taskList.size() != 0) {
					mgr.cancel(taskList.get(0).getNid());
					startUpload(0);
				}
			}
		});
	}
	/**
	 * Created with the activity's main looper. isSu is set only after the token and names are
	 * stored, so the polling loop never sees isSu with stale names.
	 */
	private Handler TokenHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Result<TokenData> result = (Result<TokenData>) msg.obj;
			if (!result.isSu()) {
				isError = true;
			} else {
				token = result.getRe().getToken();
				nameList.clear();
				nameList.addAll(result.getRe().getNames());
				isSu = true;
			}
		}
	};

	/**
	 * Posts a task's starting notification: the title comes from the flag, with any unlisted flag
	 * using the dynamic text, progress starts at 0 and a tap dismisses it.
	 */
	private void showNotification(UploadTaskData data) {
		int flag = data.getFlag();
		NotificationCompat.Builder mBuilder = data.getmBuilder();
		String st;
		if (flag == 1008)
			st = getResources().getString(R.string.add_hint_ing);
		else if(flag==1024)
			st = getResources().getString(R.string.user_add_hint_ing);
		else if(flag==1039)
			st = getResources().getString(R.string.edit_hint_ing);
		else
			st = getResources().getString(R.string.dynamic_add_hint_ing);
		mBuilder.setContentTitle(st);
		mBuilder.setProgress(100, 0, false);
		mBuilder.setAutoCancel(true);
		mgr.notify(data.getNid(), mBuilder.build());
	}
	@SuppressWarnings("deprecation")
	public void updatePushInfo(boolean isAdd){
		if(getBaseApplication().getUserData()!=null){
			if(isAdd){
				StringBuffer sb = new StringBuffer();
				sb.append( getBaseApplication().getUserData().getId());
				JPushInterface.setAlias(MainActivity.this, sb.toString(), new TagAliasCallback() {
					
					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {
						Log.e("TAG", arg0+"'");
					}
				});
			}
		}
		else{			
			JPushInterface.setAlias(MainActivity.this, "", new TagAliasCallback() {
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2) {
	
				}
			});
		}
	}
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	@Override
	public void finish() {
		// Leaving the activity also cancels every notification, including those of running
		// uploads.
		super.finish();
		mgr.cancelAll();
	}
	/**
	 * Finds a failed task by notification id, queues it again with the same objects and files
	 * (plus the stored image for edits), then removes it from the failed list.
	 */
	public void reTry(int nid) {
		UploadTaskData data = new UploadTaskData();
		data.setNid(nid);
		int index = getBaseApplication().getUploadList().indexOf(data);
		if (index != -1) {
			UploadTaskData udata = getBaseApplication().getUploadList().get(index);
			if(udata.getFlag() == 1039){
				uploadPhoto(udata.getObjects(), udata.getFlag(), udata
						.getFilsList(), udata.getImage());
			}
			else{
				uploadPhoto(udata.getObjects(), udata.getFlag(), udata
						.getFilsList());
			}
			getBaseApplication().removeUploadList(data);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		addMsgFragment(intent);
	}
	/**
	 * The "index" extra picks the screen: 1 letters, 2 comments, 3 praise, 4 message board. Index
	 * 4 expects a logged-in user. A missing or 0 index opens nothing, but the badge is refreshed
	 * either way.
	 */
	public void addMsgFragment(Intent intent){
		int index = intent.getIntExtra("index", 0);
		if(index!=0){
			if(index==1){
				add(LetterFragment.class);
			}
			else if(index==2){
				add(CommentFragment.class);
			}
			else if(index==3){
				add(PraiseFragment.class);
			}
			else if(index==4){
				// MessageFrament hands "uid" on to the message board.
				Bundle bundle = new Bundle();
				bundle.putString("uid", getBaseApplication().getUserData().getId());
				add(MessageFrament.class, bundle);
			}
		}
		setBadgeViewState(getBaseApplication().getMsgNum());
	}
	/**
	 * Handles "pushToActivity" broadcasts the same way onNewIntent handles a new intent.
	 */
	class ActionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			addMsgFragment(intent);
		}
	}
}
