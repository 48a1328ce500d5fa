/*
 * Stand-in for ShareSDK (cn.sharesdk), which is not served by any registry.
 * A sign-in and share service. There is no QQ or WeChat client here, so authorize() finds no
 * signed-in user and reports onCancel, unless a test has given the platform an identity with
 * setTestIdentity(); then it fills getDb() with that identity and reports onComplete. Both arrive
 * later on the main thread, as a sign-in coming back from another app would. share() remembers
 * its params (getLastShareParams()) and reports onComplete on the calling thread.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;

	static final int ACTION_AUTHORIZING = 1;
	static final int ACTION_SHARE = 9;

	private static final HashMap<String, PlatformDb> testIdentities = new HashMap<String, PlatformDb>();

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private ShareParams lastShareParams;

	public abstract String getName();

	/**
	 * For tests only: the user who signs in on the next authorize() of the named platform. A null
	 * userId takes the identity away again, so sign-in finds no user.
	 */
	public static void setTestIdentity(String platformName, String userId, String unionId, String userName,
			String icon, String gender) {
		synchronized (testIdentities) {
			if (userId == null) {
				testIdentities.remove(platformName);
				return;
			}
			PlatformDb identity = new PlatformDb();
			identity.put("userID", userId);
			identity.put("unionid", unionId);
			identity.put("nickname", userName);
			identity.put("icon", icon);
			identity.put("gender", gender);
			testIdentities.put(platformName, identity);
		}
	}

	public PlatformDb getDb() {
		return db;
	}

	/** True while a user is signed in. */
	public boolean isValid() {
		return db.getUserId() != null;
	}

	public void removeAccount() {
		db.clear();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The flag is ignored in this stub, whereas in ShareSDK true makes sign-in go through a web
	 * page instead of the QQ or WeChat client.
	 */
	public void SSOSetting(boolean disable) {
	}

	public void authorize() {
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PlatformDb identity;
				synchronized (testIdentities) {
					identity = testIdentities.get(getName());
				}
				if (identity == null) {
					l.onCancel(Platform.this, ACTION_AUTHORIZING);
				} else {
					db.copyFrom(identity);
					l.onComplete(Platform.this, ACTION_AUTHORIZING, null);
				}
			}
		});
	}

	/**
	 * onError is never called here, whereas a share that fails in ShareSDK is reported through
	 * onError.
	 */
	public void share(ShareParams params) {
		lastShareParams = params;
		listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}

	/** For tests: the params of the last share() on this platform, or null. */
	public ShareParams getLastShareParams() {
		return lastShareParams;
	}

	public static class ShareParams {
		private String imagePath;
		private String title;
		private String text;
		private String url;

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Dropped in this stub, as is the share type below, whereas ShareSDK's ShareParams keeps
		 * both for the share.
		 */
		public void setTitleUrl(String titleUrl) {
		}

		public void setShareType(int shareType) {
		}
	}
}
