/*
 * Holds the app-wide state for a collection app and routes incoming push messages to the screen
 * that can show them. A "push" broadcast is sorted by message type into one of four in-memory
 * lists or a failure list; the receiver then either hands it to the visible fragment or posts a
 * system notification, and refreshes the badge count on the main activity. Failed posts and
 * pending upload tasks are saved to shared preferences as JSON and loaded again on a background
 * thread at startup. It also sets up a Qiniu upload manager and a Baidu location client, which
 * keeps the current city updated. Most methods use `baseActivtiy`, so `setBaseActivity` must be
 * called before pushes, user changes or badge updates arrive.
 */
package com.quarivik.collection.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import cn.sharesdk.framework.ShareSDK;

import com.quarivik.collection.R;
import com.quarivik.collection.data.ChooseCityData;
import com.quarivik.collection.data.CityData;
import com.quarivik.collection.data.MsgData;
import com.quarivik.collection.data.TagData;
import com.quarivik.collection.data.TypeData;
import com.quarivik.collection.data.TypeKeyData;
import com.quarivik.collection.data.UploadTaskData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.fragment.CommentFragment;
import com.quarivik.collection.fragment.LetterFragment;
import com.quarivik.collection.fragment.MessageBoardFragment;
import com.quarivik.collection.fragment.MessageFrament;
import com.quarivik.collection.fragment.NewMuseumFragment;
import com.quarivik.collection.fragment.PraiseFragment;
import com.quarivik.collection.fragment.SendLetterFragment;
import com.quarivik.collection.util.ParseUitl;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrolin.framework.FrameworkApplication;
import com.solrolin.framework.HttpUtil;
import com.solrolin.framework.ParseImpl;
import com.solrolin.framework.UpdateUtil;
import com.solrolin.framework.Util;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.qiniu.android.http.UrlConverter;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.Zone;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionApplication extends FrameworkApplication<CollectionApplication> {

	private ParseUitl parseUitl;

	public UserData getUserData() {
		return userData;
	}

	@Override
	public ParseImpl getParseImpl() {
		// Created lazily on first request, then the same parser is reused for the life of the
		// application.
		if (parseUitl == null)
			parseUitl = new ParseUitl(this);
		return parseUitl;
	}

	@Override
	public String getCacheName() {
		return "collection/Cache";
	}

	private UserData userData;

	private UploadManager uploadManager;

	/**
	 * Builds the single upload manager; `onCreate` calls this, so `getUploadManager` returns null
	 * before then.
	 */
	public void initQiniu() {
		String dirPath = StorageUtils.getCacheDirectory(this).getAbsolutePath();
		// If the recorder cannot be created it stays null, and the manager is still built with a
		// null recorder.
		Recorder recorder = null;
		try {
			recorder = new FileRecorder(dirPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		KeyGenerator keyGen = new KeyGenerator() {
			public String gen(String key, File file) {
				// The record key is the upload key, "_._" and the reversed absolute path, so for
				// key "k" and file "/a/b" it is "k_._b/a/"; the same file under the same key
				// always maps to the same record.
				return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
			}
		};
		int connectTimeout = 10;
		int responseTimeout = 60;
		// With these sizes, a 1 MiB file is above the 512 KiB threshold and is sent as four 256
		// KiB chunks, while a 400 KiB file goes in one request.
		Configuration config = new Configuration.Builder().chunkSize(256 * 1024)  //分片上传时，每片的大小
				.putThreshhold(512 * 1024)  // 启用分片上传阀值
				.connectTimeout(connectTimeout) // 链接超时（秒）
				.responseTimeout(responseTimeout) // 服务器响应超时（秒）
				.recorder(recorder)  // recorder分片上传时，已上传片记录器
				.recorder(recorder, keyGen)  // keyGen 分片上传时，生成标识符，用于片记录器区分是那个文件的上传记录
				.zone(Zone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP。
				.urlConverter(new UrlConverter() { // 上传主机可由系统属性 collection.upload_host 指定
					public String convert(String url) {
						// With the property unset, the replacement "$0" puts the matched scheme
						// and host back, so the URL is unchanged; when set, its value replaces
						// everything up to the first slash after the host, and any "$" or
						// backslash in it is read as replacement syntax.
						return url.replaceFirst("^https?://[^/]+", System.getProperty("collection.upload_host", "$0"));
					}
				})
				.build();
		// 重用uploadManager。一般地，只需要创建一个uploadManager对象
		uploadManager = new UploadManager(config);
	}

	public UploadManager getUploadManager() {
		return uploadManager;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
		// Push info is updated only on login; a null user just clears the activity's user and the
		// stored id.
		if (userData != null) {
			baseActivtiy.updatePushInfo(true);
		}
		baseActivtiy.setUserData(userData);
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE)
				.edit();
		// Logout stores an empty string rather than removing the key, so readers must treat "" as
		// "no user".
		editor.putString("userid", userData == null ? "" : userData.getId());
		editor.commit();
	}

	private CollectionReceiver receiver;
	/**
	 * Four buckets indexed by message kind: 0 message board, 1 letters, 2 comments, 3 drool and
	 * link messages.
	 */
	private List<List<MsgData>> msgLists;
	private MainActivity baseActivtiy;
	/**
	 * Pushed failures of add-dynamic, add-product and edit-product; saved under "fail" and counted
	 * in every badge total.
	 */
	private List<MsgData> failList;
	/**
	 * Pending upload tasks, persisted under "upload" whenever the list changes through the add or
	 * remove methods.
	 */
	private List<UploadTaskData> failtaskList;
	private MyLocationListenner myLocationListenner;
	private List<TagData> tagDatas;
	private CityData nowCity = new CityData();

	public CityData getNowCity() {
		return nowCity;
	}

	private List<String> selectPhotoList;

	@Override
	public void onCreate() {
		super.onCreate();
		List<Object> objects = new ArrayList<Object>();
		objects.add(Util.getVersionCode(this));
		objects.add(Util.getVierSionName(this));
		HttpUtil.getInstance().addHeader("value", "android");
		UpdateUtil.getInstance(this).rulConnection(objects, false);
		receiver = new CollectionReceiver();
		// Exactly four buckets are created because the receiver and `getMsgList` index 0 to 3
		// directly.
		msgLists = new ArrayList<List<MsgData>>();
		for (int i = 0; i < 4; i++) {
			List<MsgData> temp = new ArrayList<MsgData>();
			msgLists.add(temp);
		}
		failList = new ArrayList<MsgData>();
		failtaskList = new ArrayList<UploadTaskData>();
		// Both lists must exist before this thread starts, since it appends the saved entries to
		// them.
		new Thread() {
			public void run() {
				getFailListFromLocal();
			}
		}.start();
		registerReceiver(receiver, new IntentFilter("push"));
		myLocationListenner = new MyLocationListenner();
		tagDatas = new ArrayList<TagData>();
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myLocationListenner);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for a fix every 1000 ms in bd09ll coordinates with full address data, so the
		// listener can read city and province.
		option.setScanSpan(1000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
		ShareSDK.initSDK(this);
		initQiniu();
	}

	public void setBaseActivity(MainActivity baseActivity) {
		this.baseActivtiy = baseActivity;
	}

	public List<TypeData> getList() {
		return list;
	}

	public void setList(List<TypeData> list) {
		this.list = list;
	}

	private List<TypeData> list;
	private ChooseCityData chooseCityData;
	private List<TypeKeyData> typeKeyDatas;// 分类标签缓存

	class CollectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Pushes that arrive before the main activity is registered are dropped without being
			// stored.
			MsgData msg = (MsgData) intent.getSerializableExtra("data");
			if (baseActivtiy == null)
				return;
			if (msg.getType() == MsgData.DROOL_TYPE || msg.getType() == MsgData.LINK_TYPE) {
				msgLists.get(3).add(msg);
			} else if (msg.getType() == MsgData.DISMESSAGE_TYPE || msg.getType() == MsgData.DYNAMIC_DISMESSAGE_TYPE) {
				msgLists.get(2).add(msg);
			} else if (msg.getType() == MsgData.LETTER_TYPE) {
				msgLists.get(1).add(msg);
			} else if (msg.getType() == MsgData.MESSAGE_TYPE) {
				msgLists.get(0).add(msg);
			} else if (msg.getType() == MsgData.ADD_DYNAMIC_TYPE || msg.getType() == MsgData.ADD_PRODUCT_TYPE || msg.getType() == MsgData.EDIT_PRODUCT_TYPE) {
				// Locked on the application, the same monitor `getFailListFromLocal` holds, so a
				// push cannot interleave with the startup load.
				synchronized (CollectionApplication.this) {
					failList.add(msg);
				}
			}
			boolean isShowNotification = true;

			// Only while the activity is in the foreground can a fragment consume the message;
			// consumed messages are taken back out of their bucket and produce no notification.
			if (!baseActivtiy.isPause) {
				if (baseActivtiy.getOldFragment() instanceof SendLetterFragment) {
					boolean isSu = ((SendLetterFragment) baseActivtiy
							.getOldFragment()).addLetterData(msg);
					if (isSu) {
						msgLists.get(1).remove(msg);
						isShowNotification = false;
					}

				} else if (baseActivtiy.getOldFragment() instanceof PraiseFragment) {
					if (msg.getType() == MsgData.DROOL_TYPE || msg.getType() == MsgData.LINK_TYPE) {
						((PraiseFragment) baseActivtiy.getOldFragment())
								.addData(msg);
						msgLists.get(3).remove(msg);
						isShowNotification = false;
					}
				} else if (baseActivtiy.getOldFragment() instanceof CommentFragment) {
					if (msg.getType() == MsgData.DISMESSAGE_TYPE || msg.getType() == MsgData.DYNAMIC_DISMESSAGE_TYPE) {
						((CommentFragment) baseActivtiy.getOldFragment())
								.addData(msg);
						msgLists.get(2).remove(msg);
						isShowNotification = false;
					}
				} else if (baseActivtiy.getOldFragment() instanceof MessageBoardFragment) {
					// 留言板页面不做处理
				} else if (baseActivtiy.getOldFragment() instanceof LetterFragment) {
					if (msg.getType() == MsgData.LETTER_TYPE) {
						((LetterFragment) baseActivtiy.getOldFragment())
								.addData(msg);
						msgLists.get(1).remove(msg);
						isShowNotification = false;
					}
				} else if (baseActivtiy.getOldFragment() instanceof MessageFrament) {
					// Message-board and failure types keep index 0 here, so the badge for bucket 0
					// is refreshed for them.
					int index = 0;
					if (msg.getType() == MsgData.DROOL_TYPE || msg.getType() == MsgData.LINK_TYPE) {
						index = 3;
					} else if (msg.getType() == MsgData.DISMESSAGE_TYPE || msg.getType() == MsgData.DYNAMIC_DISMESSAGE_TYPE) {
						index = 2;
					} else if (msg.getType() == MsgData.LETTER_TYPE) {
						index = 1;
					}
					((MessageFrament) baseActivtiy.getOldFragment())
							.setBadgeView(msgLists.get(index).size(), index);
					((MessageFrament) baseActivtiy.getOldFragment()).showFialMessage();
				} else if (baseActivtiy.getOldFragment() instanceof NewMuseumFragment) {
					((NewMuseumFragment) baseActivtiy.getOldFragment()).setBadgeView(getMsgNum());
				}
			}
			// This total is failures plus all four buckets; unlike `getMsgNum`, it leaves out
			// `unReNum`.
			int num = 0;
			for (int i = 0; i < msgLists.size(); i++) {
				num += msgLists.get(i).size();
			}
			baseActivtiy.setBadgeViewState(failList.size() + num);
			if (isShowNotification) {
				showNotification(msg);
			}

		}
	}

	public void setSelectPhotoList(List<String> selectPhotoList) {
		this.selectPhotoList = selectPhotoList;
	}

	public List<String> getSelectPhotoList() {
		return selectPhotoList;
	}

	public void setTagDatas(List<TagData> tagDatas) {
		this.tagDatas = tagDatas;
	}

	public void setPushTag() {
		List<String> tags = new ArrayList<String>();
		for (int i = 0; i < tagDatas.size(); i++) {
			tags.add(tagDatas.get(i).getTid());
		}
	}

	public void exitApp() {
		mLocClient.unRegisterLocationListener(myLocationListenner);
		mLocClient.stop();
		unregisterReceiver(receiver);
		ShareSDK.stopSDK();
		baseActivtiy.finish();
		// Runs after the receiver is unregistered, so no new failure can be added between this
		// save and process exit.
		writeFailList();
		MobclickAgent.onKillProcess(this);
		super.exitApp();
	}

	public void writeFailList() {
		Gson gson = new Gson();
		// The whole list is written each time as one JSON string, replacing what was stored.
		String st = gson.toJson(failList);
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
		editor.putString("fail", st);
		editor.commit();
	}

	/**
	 * Synchronized so the load holds the same lock as the receiver's failure append and the
	 * upload-save thread.
	 */
	public synchronized void getFailListFromLocal() {
		Gson gson = new Gson();
		String st = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("fail", "");
		// An empty string means nothing was saved, and parsing is skipped.
		if (!st.equals("")) {
			List<MsgData> msgDatas = gson.fromJson(st, new TypeToken<List<MsgData>>() {
			}.getType());
			failList.addAll(msgDatas);
		}
		String st1 = getSharedPreferences(getPackageName(), MODE_PRIVATE).getString("upload", "");
		if (!st1.equals("")) {
			List<UploadTaskData> uploads = gson.fromJson(st1, new TypeToken<List<UploadTaskData>>() {
			}.getType());
			failtaskList.addAll(uploads);
		}
	}

	private NotificationManager mgr;

	/**
	 * The id is a message type, matching the id `showNotification` passes to `notify`; nothing is
	 * cancelled before the first notification has been shown.
	 */
	public void cleanNotification(int data) {
		if (mgr != null)
			mgr.cancel(data);
	}

	private void showNotification(MsgData data) {
		String st = "";
		int index = 0;
		// An unlisted type leaves the title empty and index 0.
		switch (data.getType()) {
			case MsgData.DROOL_TYPE:
				// Level 2 takes one hint string and every other level takes the other.
				if (data.getLevel() == 2) {
					st = getResources().getString(R.string.somebody) + getResources().getString(R.string.msg_drool_adapter_level1_hint);
				} else {
					st = getResources().getString(R.string.somebody) + getResources().getString(R.string.msg_drool_adapter_level2_hint);
				}
				index = 3;

				break;
			case MsgData.DISMESSAGE_TYPE:
				st = getResources().getString(R.string.msg_dis_toast);
				index = 2;
				break;
			case MsgData.LETTER_TYPE:
				st = getResources().getString(R.string.msg_letter_toast);
				index = 1;
				break;
			case MsgData.LINK_TYPE:
				st = getResources().getString(R.string.msg_link_toast);
				index = 3;
				break;
			case MsgData.DYNAMIC_DISMESSAGE_TYPE:
				st = getResources().getString(R.string.msg_dynamic_dis_toast);
				index = 2;
				break;
			case MsgData.MESSAGE_TYPE:
				st = getResources().getString(R.string.msg_board_toast);
				// Index 4 is beyond the four buckets; it is only passed on to the activity through
				// the intent extra.
				index = 4;
				break;
			case MsgData.ADD_DYNAMIC_TYPE:
				index = 4;
				st = getResources().getString(R.string.msg_addDynamic_fail_hint);
				break;
			case MsgData.EDIT_PRODUCT_TYPE:
				index = 4;
				st = getResources().getString(R.string.msg_editProduct_fail_hint);
				break;
			case MsgData.ADD_PRODUCT_TYPE:
				index = 4;
				st = getResources().getString(R.string.msg_addProduct_fail_hint);
				break;
		}
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.logo);
		mBuilder.setContentTitle(st);

		if (userData != null && userData.isHaveSound()) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}
		mBuilder.setAutoCancel(true);
		mBuilder.setTicker(getResources().getString(R.string.msg_ticker_toast));
		if (mgr == null)
			mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// In the background the tap opens `MainActivity` with the tab index; in the foreground it
		// sends a "pushToActivity" broadcast carrying the same index.
		if (baseActivtiy.isPause) {//为true 需要跳转
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			i.putExtra("index", index);
			// The request code is the message type and `FLAG_CANCEL_CURRENT` replaces any earlier
			// intent of that type, so the newest message decides where the tap leads.
			PendingIntent contentIntent = PendingIntent.getActivity(
					baseActivtiy,
					data.getType(),
					i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		} else {
			Intent i = new Intent("pushToActivity");
			i.putExtra("index", index);
			PendingIntent contentIntent = PendingIntent.getBroadcast(
					this,
					data.getType(),
					i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(contentIntent);
		}
		// The message type is the notification id, so a second letter replaces the first letter's
		// notification instead of adding another.
		mgr.notify(data.getType(), mBuilder.build());
	}

	public List<MsgData> getMsgList(int index) {
		return msgLists.get(index);
	}

	public int getMsgNum() {
		int num = 0;
		for (int i = 0; i < msgLists.size(); i++) {
			num += msgLists.get(i).size();
		}
		// E.g. bucket sizes 1, 2, 0, 0, one failure and `unReNum` 3 give 7.
		return failList.size() + num + unReNum;
	}

	public List<MsgData> getMsgListWithReMove(int index) {
		// The snapshot is copied before the bucket is cleared, so the caller keeps the messages
		// while the badge drops to the remaining count.
		List<MsgData> temp = new ArrayList<MsgData>(msgLists.get(index));
		msgLists.get(index).clear();
		int num = 0;
		for (int i = 0; i < msgLists.size(); i++) {
			num += msgLists.get(i).size();
		}
		baseActivtiy.setBadgeViewState(failList.size() + num);
		return temp;
	}

	public List<MsgData> getFailList() {
		List<MsgData> temps = new ArrayList<MsgData>();
		// A copy is returned, so callers can iterate while pushes add to the live list; removals
		// go through `removeFail`.
		temps.addAll(failList);
		return temps;

	}

	public void removeFail(MsgData data) {
		failList.remove(data);
		baseActivtiy.setBadgeViewState(getMsgNum());
	}

	private LocationClient mLocClient;

	private int unReNum = 0;

	public List<UploadTaskData> getUploadList() {
		// The live list is returned, not a copy; changes made through it are not saved until the
		// next add or remove.
		return failtaskList;
	}

	public synchronized void addUploadList(UploadTaskData task) {
		failtaskList.add(task);
		addTaskToLocal();
	}

	public synchronized void removeUploadList(UploadTaskData task) {
		failtaskList.remove(task);
		addTaskToLocal();
	}

	public synchronized void addTaskToLocal() {
		// The thread takes the same lock as the calling synchronized method, so it waits until the
		// caller returns and then writes the whole list as it stands.
		new Thread() {
			public void run() {
				synchronized (CollectionApplication.this) {
					Gson gson = new Gson();
					String st1 = gson.toJson(failtaskList);
					SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					editor.putString("upload", st1);
					editor.commit();
				}
			}
		}.start();
	}

	public ChooseCityData getChooseCityData() {
		return chooseCityData;
	}

	public void setChooseCityData(ChooseCityData chooseCityData) {
		this.chooseCityData = chooseCityData;
	}

	/**
	 * 获取分类标签
	 */
	public List<TypeKeyData> getTypeKeyDatas() {
		return typeKeyDatas;
	}

	/**
	 * 设置分类标签
	 */
	public void setTypeKeyDatas(List<TypeKeyData> typeKeyDatas) {
		this.typeKeyDatas = typeKeyDatas;
	}

	//百度定位监听
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Recreates the city object if it was null, so `getNowCity` never returns null after a
			// fix.
			if (nowCity == null) {
				nowCity = new CityData();
			}
			// Missing city or province is stored as "", so readers see a string and never null.
			if (location.getCity() == null) {
				nowCity.setCity("");
			} else {
				nowCity.setCity(location.getCity());
			}
			if (location.getProvince() == null) {
				nowCity.setProvince("");
			} else {
				nowCity.setProvince(location.getProvince());
			}
			nowCity.setCountry("中国");
		}


		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 获取未读的留言数量
	 */
	public int getUnReNum() {
		return unReNum;
	}

	/**
	 * 设置未读的留言数量
	 */
	public void setUnReNum(int unReNum) {
		// Negative counts are clamped, e.g. -3 becomes 0, so `getMsgNum` is never lowered by this
		// value.
		this.unReNum = unReNum <= 0 ? 0 : unReNum;
	}

}
