/*
 * Provides a base for the app's fragments that sets up the shared title bar and adds reusable
 * dialogs for sharing, confirming deletes and posting share notifications. initView binds the
 * title, back and right text views, and onShow fills the title and starts page analytics; hide
 * closes that analytics page again. The usual control path is ShareShow opening a bottom action
 * sheet, then EnterClickListener opening a confirmation dialog, then DelOnClickListener sending
 * the request through getData and navigating when the reply arrives. Sharing goes from
 * showShareDialog to share, then to a ShareThread that writes a JPEG to the cache directory and
 * hands it to ShareSDK. Results come back to handleMessage through UIHandler.
 */
package com.quarivik.collection.fragment;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.quarivik.collection.R;
import com.quarivik.collection.data.DynamicData;
import com.quarivik.collection.data.ProductData;
import com.quarivik.collection.data.UserData;
import com.quarivik.collection.ui.CollectionApplication;
import com.quarivik.collection.ui.CollectionBaseActivity;
import com.quarivik.collection.ui.MainActivity;
import com.quarivik.collection.util.HttpUrl;
import com.solrolin.framework.BaseFragment;
import com.solrolin.framework.DpUtil;
import com.solrolin.framework.ImageChooseUtil;
import com.solrolin.framework.Result;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener, used by the bottom sheet's share button, and as the
 * Handler.Callback that ShareSDK's UIHandler posts messages to.
 */
public abstract class CollectionBaseFragment extends BaseFragment implements HttpUrl, OnClickListener, Callback {
    /**
     * Set in initView, so they stay null until initView has run; setTitleTv checks tv for that
     * reason.
     */
    protected TextView tv;
    protected TextView lefttv;
    protected TextView righttv;
    /**
     * Attached to righttv so that its background and margin follow the length of its text.
     */
    protected TextWatcher watch;
    /**
     * Rebuilt on every ShareShow call, so it always refers to the sheet shown last; the button
     * listeners dismiss it through this field.
     */
    private Dialog customDialog;
    /**
     * Built once and then reused; each call to creteaEnterdialog binds its confirm button again
     * for the current flag and id.
     */
    private Dialog enterDialog;
    /**
     * View id given to the complain/suggest button that CreateView builds when called with no
     * text.
     */
    public final static int BOTTOM_SHARE_COMPLAIN = 0x110;
    public final static int SHARE_PRODUCT = 1;
    public final static int SHARE_APP = 2;
    /**
     * Built by whichever showShareDialog overload runs first and shared by both, since only its
     * click listeners are replaced on later calls.
     */
    private Dialog shareDialog;


    @Override
    public CollectionApplication getBaseApplication() {
        return (CollectionApplication) super.getBaseApplication();
    }

    @Override
    protected void initView() {
        // The title colour is passed as a resolved colour value, while the left and right colours
        // are passed as resource ids.
        getImpl().setTextViewColor(getResources().getColor(R.color.user_name_tv));
        getImpl().setLeftTextColor(R.color.tittle_text);
        getImpl().setRightTextColor(R.color.tittle_right_text);
        tv = (TextView) getView(R.id.title);
        lefttv = (TextView) getView(R.id.left);
        righttv = (TextView) getView(R.id.right);

        // Only afterTextChanged does anything, because the styling depends only on the final text.
        watch = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                RelativeLayout.LayoutParams lp = (LayoutParams) righttv.getLayoutParams();
                // Text of two or more characters gets the button background and a 10dp right
                // margin, so "OK" (length 2) looks like a button; empty or one-character text
                // loses the background and its margin goes back to 0.
                if (arg0.toString().length() > 1) {
                    righttv.setBackgroundResource(R.drawable.register_new_btn);
                    lp.rightMargin = DpUtil.Dp2Px(baseactivity, 10);
                } else {
                    lp.rightMargin = DpUtil.Dp2Px(baseactivity, 0);
                    righttv.setBackgroundDrawable(null);
                }
                // The layout params are changed in place and set again so that the new margin is
                // applied.
                righttv.setLayoutParams(lp);
            }

        };
        righttv.addTextChangedListener(watch);

        lefttv.setText(getResources().getString(R.string.setting_back));
        Drawable drawable = getResources().getDrawable(R.drawable.title_left_bg);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        lefttv.setCompoundDrawables(drawable, null, null, null);
        // The left view always acts as a back control and hands navigation to the host activity.
        lefttv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                baseactivity.back();
            }
        });
    }

    /**
     * Runs each time the fragment is shown: it starts the analytics page named after the concrete
     * subclass (hide ends it), initialises push, fills the title and calls setSlide on the host,
     * which must be a MainActivity or the cast fails.
     */
    public void onShow() {
        super.onShow();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        JPushInterface.init(baseactivity);
        setTitleTv();
        getMainActivity().setSlide();
    }


    public MainActivity getMainActivity() {
        return (MainActivity) baseactivity;
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 lowercase hex characters;
     * if MD5 is not available it returns the input unchanged.
     */
    public String getMd5(String pass) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pass.getBytes());
            byte[] m = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (byte tag : m) {
                int ti = tag;
                // The inner loop runs twice per byte, first on the high nibble and then on the low
                // one. For byte 0x3C, i1 is 3 and appends '3', then 12 and appends 87+12, which is
                // 'c'.
                int i1 = ti >>> 4 & 15;
                int i2 = 0;
                while ((i1 >= 0) && (i2 < 2)) {
                    // Values 0–9 map to the characters '0'–'9' and values 10–15 map to 'a'–'f'.
                    sb.append((char) (i1 < 10 ? 48 + i1 : 87 + i1));
                    i1 = ti & 15;
                    i2++;
                }

            }

            pass = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return pass;
    }

    /**
     * Reacts only to the bottom sheet's share button, which just closes the sheet; any other view
     * id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_share_button:
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getBackGroundId() {
        return R.color.add_fragment_bg;
    }

    @Override
    public int getTitleLayoutId() {
        return R.layout.view_title;
    }

    /**
     * A non-zero resource id from getTitleId takes priority, and getTitle() is used only when that
     * id is 0.
     */
    public void setTitleTv() {
        if (tv != null) {
            if (getTitleId() != 0) {
                tv.setText(baseactivity.getResources().getString(getTitleId()));
            } else {
                tv.setText(getTitle());
            }
        }
    }

    /**
     * False when no user is stored; otherwise true only when the stored user's id equals uid.
     */
    public boolean isOwn(String uid) {
        if (getBaseApplication().getUserData() == null) {
            return false;
        } else {
            return getBaseApplication().getUserData().getId().equals(uid);
        }
    }


    public boolean isLogin() {
        return ((CollectionBaseActivity) baseactivity).isLogin();
    }

    /**
     * Null whenever the host activity reports no login, so callers get a null user id in requests.
     */
    public String getUserid() {
        return (isLogin() ? getBaseApplication().getUserData().getId() : null);
    }

    /**
     * Same as the five-argument form with no product data, so the edit action would pass null.
     */
    public void ShareShow(final int flag, final String id, String content, boolean isOwn) {
        ShareShow(flag, id, content, isOwn, null);
    }

    /**
     * Builds a new bottom action sheet. It puts owner-only or visitor actions before the last
     * child of the inflated layout and wires the share button so that it closes the sheet.
     */
    public void ShareShow(final int flag, final String id, String content, boolean isOwn, final ProductData data) {

        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(baseactivity).inflate(R.layout.view_bottom_share, null);
        customDialog = new Dialog(baseactivity, android.R.style.Theme_Dialog);
        Window window = customDialog.getWindow();
        ColorDrawable colorDrawable = new ColorDrawable(android.R.color.transparent);
        window.setBackgroundDrawable(colorDrawable);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The sheet is pinned to the bottom through gravity, and the changed attributes are handed
        // back to the dialog.
        WindowManager.LayoutParams localLayoutParams = customDialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = -1000;
        localLayoutParams.gravity = Gravity.BOTTOM;
        dialogView.setMinimumWidth(10000);
        customDialog.onWindowAttributesChanged(localLayoutParams);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setCancelable(true);
        customDialog.setContentView(dialogView);
        ImageView view = (ImageView) customDialog.findViewById(R.id.weixin);
        ImageView view1 = (ImageView) customDialog.findViewById(R.id.friends);
        // With isOwn and flag 1037 the sheet gains an edit button and a delete button; with flag
        // 1042 it gains only the suggest button; any other flag gets a delete button with dynamic
        // wording.
        if (isOwn) {
            if (flag == 1037) {
                dialogView.addView(CreateView(getResources().getString(R.string.edit_product), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        Bundle bundle = new Bundle();
                        // The product data goes to the edit screen under the key "data", so data
                        // must not be null when flag is 1037.
                        bundle.putSerializable("data", data);
                        baseactivity.add(AddTreasureStepFirstFragment.class, bundle);
                    }
                }), dialogView.getChildCount() - 1);
                // Delete does not act right away: EnterClickListener first shows the confirmation
                // dialog.
                dialogView.addView(CreateView(getResources().getString(R.string.del_product), new EnterClickListener(flag, id)), dialogView.getChildCount() - 1);
            } else if (flag == 1042) {
                dialogView.addView(CreateView(null, null), dialogView.getChildCount() - 1);
            } else {
                dialogView.addView(CreateView(getResources().getString(R.string.del_dynamic), new EnterClickListener(flag, id)), dialogView.getChildCount() - 1);
            }
        } else {

            // For visitors CreateView gets null text with a listener, so the button shows the
            // complain text and only closes the sheet.
            dialogView.addView(CreateView(null, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();

                }
            }), dialogView.getChildCount() - 1);
        }

        Button bottom_share_button = (Button) customDialog.findViewById(R.id.bottom_share_button);
        bottom_share_button.setOnClickListener(this);
        customDialog.show();
    }

    /**
     * Shares an in-memory bitmap. The dialog is created only the first time, but both WeChat icons
     * are bound again on every call so that the latest arguments are captured.
     */
    public void showShareDialog(final Bitmap bitmap, final String title, final String url, final String content) {
        if (shareDialog == null) {
            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(baseactivity).inflate(R.layout.view_share_dialog, null);
            shareDialog = new Dialog(baseactivity, android.R.style.Theme_Dialog);
            Window window = shareDialog.getWindow();
            ColorDrawable colorDrawable = new ColorDrawable(android.R.color.transparent);
            window.setBackgroundDrawable(colorDrawable);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCancelable(true);
            shareDialog.setContentView(dialogView);
            WindowManager.LayoutParams localLayoutParams = shareDialog.getWindow().getAttributes();
            localLayoutParams.x = 0;
            localLayoutParams.gravity = Gravity.CENTER;
            dialogView.setMinimumWidth(800);
            dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();

                }
            });
        }

        // The target is chosen by passing Wechat.NAME or WechatMoments.NAME; the thread is started
        // before the dialog is closed.
        ImageView weixin = (ImageView) shareDialog.findViewById(R.id.weixin);
        weixin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                share(bitmap, title, url, Wechat.NAME, content);
                shareDialog.dismiss();
            }
        });
        ImageView friends = (ImageView) shareDialog.findViewById(R.id.friends);
        friends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                share(bitmap, title, url, WechatMoments.NAME, content);
                shareDialog.dismiss();
            }
        });
        shareDialog.show();

    }

    /**
     * Same dialog as the bitmap form, but the image is given as a path or URL. pName becomes the
     * share text that ShareThread wraps in quotes.
     */
    public void showShareDialog(final String path, final String title, final String url, final String pName) {
        if (shareDialog == null) {
            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(baseactivity).inflate(R.layout.view_share_dialog, null);
            shareDialog = new Dialog(baseactivity, android.R.style.Theme_Dialog);
            Window window = shareDialog.getWindow();
            ColorDrawable colorDrawable = new ColorDrawable(android.R.color.transparent);
            window.setBackgroundDrawable(colorDrawable);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            shareDialog.setCanceledOnTouchOutside(true);
            shareDialog.setCancelable(true);
            shareDialog.setContentView(dialogView);
            WindowManager.LayoutParams localLayoutParams = shareDialog.getWindow().getAttributes();
            localLayoutParams.x = 0;
            localLayoutParams.gravity = Gravity.CENTER;
            dialogView.setMinimumWidth(800);
            dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();

                }
            });
        }

        ImageView weixin = (ImageView) shareDialog.findViewById(R.id.weixin);
        weixin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                share(path, title, url, Wechat.NAME, pName);
                shareDialog.dismiss();
            }
        });
        ImageView friends = (ImageView) shareDialog.findViewById(R.id.friends);
        friends.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                share(path, title, url, WechatMoments.NAME, pName);
                shareDialog.dismiss();
            }
        });
        shareDialog.show();
    }

    /**
     * Content view of enterDialog, assigned only when that dialog is first built, and used
     * afterwards to rebind the confirm button and set the title.
     */
    private LinearLayout dialogView;

    /**
     * Shows the delete confirmation. Its title template has an "xx" placeholder that is filled by
     * flag: 1030 and 1038 get their own nouns, and every other flag uses the product noun.
     */
    public void creteaEnterdialog(final int flag, final String id) {
        if (enterDialog == null) {
            dialogView = (LinearLayout) LayoutInflater.from(baseactivity).inflate(R.layout.view_enter_dialog, null);
            enterDialog = new Dialog(baseactivity, android.R.style.Theme_Dialog);
            Window window = enterDialog.getWindow();
            ColorDrawable colorDrawable = new ColorDrawable(android.R.color.transparent);
            window.setBackgroundDrawable(colorDrawable);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            enterDialog.setCanceledOnTouchOutside(true);
            enterDialog.setCancelable(true);
            enterDialog.setContentView(dialogView);
            WindowManager.LayoutParams localLayoutParams = enterDialog.getWindow().getAttributes();
            localLayoutParams.x = 0;
            localLayoutParams.gravity = Gravity.CENTER;
            dialogView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterDialog.dismiss();

                }
            });


        }
        // Bound again on each call because the dialog is reused; without this, confirming would
        // delete the item from an earlier call.
        dialogView.findViewById(R.id.enter).setOnClickListener(new DelOnClickListener(flag, id));
        String st = getResources().getString(R.string.bottom_del_title);
        if (flag == 1030) {
            st = st.replace("xx", getResources().getString(R.string.bottom_del_room));
        } else if (flag == 1038) {
            st = st.replace("xx", getResources().getString(R.string.bottom_del_dynamic));
        } else {
            st = st.replace("xx", getResources().getString(R.string.bottom_del_product));
        }
        ((TextView) dialogView.findViewById(R.id.title)).setText(st);
        enterDialog.show();


    }

    /**
     * Inflates one full-width button with 20dp margins on the left, top and right. Non-null
     * content gives a plain button with that text and listener.
     */
    public View CreateView(String content, OnClickListener listener) {
        Button btn = (Button) LayoutInflater.from(baseactivity).inflate(R.layout.view_btn, null);
        int dp20 = DpUtil.Dp2Px(baseactivity, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp20, dp20, dp20, 0);
        btn.setLayoutParams(lp);
        // Null content marks the complain/suggest button and gives it the BOTTOM_SHARE_COMPLAIN
        // id.
        if (content == null) {
            btn.setId(BOTTOM_SHARE_COMPLAIN);
            btn.setText(getResources().getString(R.string.setting_suggest));
            // With no listener either, the button reads as the suggest action and opens
            // SuggestFragment after closing the sheet.
            if (listener == null) {
                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        baseactivity.add(SuggestFragment.class);

                    }
                });
            } else {
                // When a listener is supplied, the text is replaced with the complain wording and
                // the caller's listener is used.
                btn.setText(getResources().getString(R.string.bottom_share_complain));
                btn.setOnClickListener(listener);
            }
        } else {
            btn.setText(content);
            btn.setOnClickListener(listener);
        }

        return btn;
    }


    /**
     * Reads "userid" from the package-named preferences. Both a missing value and a stored empty
     * string give null.
     */
    public String getShareUserId() {
        String id = null;
        SharedPreferences sharedPre = baseactivity.getSharedPreferences(baseactivity.getPackageName(), Context.MODE_PRIVATE);
        String st = sharedPre.getString("userid", "");
        if (!st.equals("")) {
            id = st;
        }
        return id;
    }

    /**
     * Each call starts a new thread, so uploading and writing the file never block the UI thread.
     */
    public void share(String path, String title, String url, String sharename, String content) {
        ShareThread thread = new ShareThread(path, title, url, sharename, content);
        thread.start();
    }

    public void share(final Bitmap bitmap, final String title, final String url, final String sharename, final String content) {
        ShareThread thread = new ShareThread(bitmap, title, url, sharename, content);
        thread.start();
    }

    /**
     * What codes for messages posted back through UIHandler to handleMessage.
     */
    private static final int MSG_TOAST = 1;
    private static final int MSG_ACTION_CCALLBACK = 2;
    private static final int MSG_CANCEL_NOTIFY = 3;

    /**
     * For action callbacks, arg1 carries the outcome (1 complete, 2 error, 3 cancel) and obj
     * carries the Throwable or Platform. Every path ends by returning false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ACTION_CCALLBACK: {
                switch (msg.arg1) {
                    case 2: {
                        // 失败
                        String expName = msg.obj.getClass().getSimpleName();
                        // On errors the exception's simple class name is compared with names of
                        // the WeChat and QQ client exceptions.
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException".equals(expName)
                                || "WechatFavoriteNotSupportedException".equals(expName)) {
                            return false;
                        } else if ("QQClientNotExistException".equals(expName)) {
                            return false;
                        }
                    }
                    break;
                }
            }
            break;
            // Posted by showNotification after its delay: obj holds the NotificationManager and
            // arg1 the id to cancel.
            case MSG_CANCEL_NOTIFY: {
                NotificationManager nm = (NotificationManager) msg.obj;
                if (nm != null) {
                    nm.cancel(msg.arg1);
                }
            }
            break;
        }
        return false;
    }


    // 在状态栏提示分享操作
    private void showNotification(long cancelTime, String text) {
        // Posts a status-bar notification with the app name as its title and schedules its removal
        // when cancelTime is positive; any failure is printed and ignored.
        try {
            Context app = baseactivity.getApplicationContext();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id, so cancelling first and then notifying replaces any earlier share
            // notification instead of stacking them.
            final int id = 165191050;
            nm.cancel(id);

            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.logo, text, when);
            PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), 0);
            notification.setLatestEventInfo(app, baseactivity.getResources().getText(R.string.app_name), text, pi);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            nm.notify(id, notification);

            // For example, cancelTime 2000 removes the notification about two seconds later
            // through the MSG_CANCEL_NOTIFY branch.
            if (cancelTime > 0) {
                Message msg = new Message();
                msg.what = MSG_CANCEL_NOTIFY;
                msg.obj = nm;
                msg.arg1 = id;
                UIHandler.sendMessageDelayed(msg, cancelTime, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in the background: it turns either a bitmap or an image path into one cache file and
     * passes it to a ShareSDK platform with a share listener.
     */
    class ShareThread extends Thread {
        private Bitmap tbitmap;
        private String content;
        private String imagUrl;
        private String url;
        private String title;
        private String sharename;

        public ShareThread(final String imagUrl, final String title, final String url, final String sharename, final String content) {
            this.imagUrl = imagUrl;
            this.url = url;
            this.title = title;
            this.sharename = sharename;
            // Only the path constructor decorates the text, wrapping it in curly quotes and adding
            // a string resource; the bitmap constructor keeps the text as given.
            this.content = "“" + content + "”" + getResources().getString(R.string.first_fice2fice);

        }

        public ShareThread(Bitmap bitmap, String title, String url, String sharename, String content) {
            tbitmap = bitmap;
            this.content = content;
            this.url = url;
            this.title = title;
            this.sharename = sharename;
        }


        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                File cacheDir = StorageUtils.getCacheDirectory(baseactivity);
                // Every share writes to the same share.jpg, so two shares running at once can
                // overwrite each other's image.
                String path = cacheDir.getAbsolutePath() + File.separator + "share.jpg";
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }

                fos = new FileOutputStream(file);
                // only image paths need resolving through the disc cache
                if (tbitmap == null) {
                    String turl = imagUrl;
                    // A path that does not start with "http" is treated as relative and given the
                    // site's base address so it matches the image loader's cache key.
                    if (!turl.startsWith("http")) {
                        turl = "http://www.shop.example/" + imagUrl;
                    }
                    // Replaces imagUrl with the local file path of the cached image, which relies
                    // on the image loader having cached that URL already.
                    imagUrl = baseactivity.getImageLoader().getDiscCache().get(turl).getPath();
                }
                // A given bitmap is used as it is; otherwise the cached file is decoded through
                // revitionImageSize with a limit of 2560.
                Bitmap bitmap = tbitmap != null ? tbitmap : ImageChooseUtil.getInstance().revitionImageSize(imagUrl, 2560);
                // Stored as JPEG at quality 85, and the stream is closed before sharing so that
                // the file is complete when ShareSDK reads it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();


                Platform weibo = ShareSDK.getPlatform(sharename);
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setImagePath(path);


                sp.setTitle(title);
                sp.setText(content);
                sp.setUrl(url);
                // The share is sent as a webpage share: the cached image is the thumbnail, and
                // title, text and url describe the link.
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitleUrl("http://www.shop.example/");
                boolean isWechat = "WechatMoments".equals(sharename) || "Wechat".equals(sharename)
                        || "WechatFavorite".equals(sharename);
                // For WeChat platforms that report not valid, MSG_TOAST is posted, and the share
                // is still attempted afterwards.
                if (isWechat && !weibo.isValid()) {
                    Message msg = new Message();
                    msg.what = MSG_TOAST;
                    UIHandler.sendMessage(msg, CollectionBaseFragment.this);
                }
                // For Wechat and WechatMoments no message is posted in any callback; for other
                // platforms the outcome goes to handleMessage. Every callback clears the loading
                // indicator.
                weibo.setPlatformActionListener(new PlatformActionListener() {

                    public void onError(Platform platform, int action, Throwable t) {
                        if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {

                        } else {
                            Message msg = new Message();
                            msg.what = MSG_ACTION_CCALLBACK;
                            msg.arg1 = 2;
                            msg.arg2 = action;
                            msg.obj = t;
                            UIHandler.sendMessage(msg, CollectionBaseFragment.this);
                        }
                        baseactivity.dissLoding(-1);
                    }

                    public void onComplete(Platform platform, int action,
                                           HashMap<String, Object> res) {
                        if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {

                        } else {
                            Message msg = new Message();

                            msg.what = MSG_ACTION_CCALLBACK;
                            msg.arg1 = 1;
                            msg.arg2 = action;
                            msg.obj = platform;
                            UIHandler.sendMessage(msg, CollectionBaseFragment.this);
                        }
                        baseactivity.dissLoding(-1);
                    }

                    public void onCancel(Platform platform, int action) {
                        if (platform.getName().equals(Wechat.NAME) || platform.getName().equals(WechatMoments.NAME)) {}else{
                            Message msg = new Message();
                            msg.what = MSG_ACTION_CCALLBACK;
                            msg.arg1 = 3;
                            msg.arg2 = action;
                            msg.obj = platform;
                            UIHandler.sendMessage(msg, CollectionBaseFragment.this);
                        }
                        baseactivity.dissLoding(-1);
                    }
                });
                weibo.share(sp);
            } catch (Exception e) {
                // On any failure, including a missing cache entry or a failed decode, the stream
                // is closed quietly and nothing is shared.
                IoUtils.closeSilently(fos);

            }
        }

    }

    /**
     * Sends the delete request when the confirmation is accepted, then updates the stored user or
     * navigates back based on flag.
     */
    class DelOnClickListener implements OnClickListener {
        private int flag;
        private String id;

        public DelOnClickListener(int flag, String id) {
            this.flag = flag;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            enterDialog.dismiss();
            List<Object> objects = new ArrayList<Object>();
            // Flag 1021 sends item id, user id and "2" in that order; every other flag sends user
            // id and then item id.
            if (flag == 1021) {
                objects.add(id);
                objects.add(getUserid());
                objects.add("2");
            } else {
                objects.add(getUserid());
                objects.add(id);
            }
            // The third argument is passed as true. The handler runs on the thread that created it
            // and first clears the loading state for this flag.
            getData(flag, objects, true, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    baseactivity.dissLoding(flag);
                    // Flags 1030 and 1037 expect a Result holding the updated UserData, which
                    // replaces the stored user before going back.
                    if (flag == 1030) {
                        Result<UserData> result = (Result<UserData>) msg.obj;
                        getBaseApplication().setUserData(result.getRe());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", result.getRe());
                        baseactivity.pop(NewMuseumFragment.class, bundle);
                    } else if (flag == 1037) {
                        Result<UserData> tresult = (Result<UserData>) msg.obj;
                        getBaseApplication().setUserData(tresult.getRe());
                        List<ProductData> data = new ArrayList<ProductData>();
                        baseactivity.pop();
                    } else if (flag == 1021) {
                        if (baseactivity.getOldFragment() instanceof ProductFragment) {
                            ((ProductFragment) baseactivity.getOldFragment()).delCollect(id);
                        } else {
                            baseactivity.pop();
                        }
                    } else {
                        // Every other flag expects a Result<String> with the deleted id. The
                        // stored dynamic count drops by one, and DynamicFragment receives a
                        // DynamicData marked as deleted.
                        Result<String> tresult = (Result<String>) msg.obj;
                        getBaseApplication().getUserData().setDynamic_num(getBaseApplication().getUserData().getDynamic_num() - 1);
                        Bundle bundle1 = new Bundle();
                        DynamicData data = new DynamicData();
                        data.setDel(true);
                        data.setId(tresult.getRe());
                        bundle1.putSerializable("dynamic", data);
                        baseactivity.pop(DynamicFragment.class, bundle1);
                    }
                }
            });
        }
    }

    /**
     * Lies between the action sheet and the confirmation dialog: it closes the sheet and then
     * opens the confirmation for the same flag and id.
     */
    class EnterClickListener implements OnClickListener {
        private int flag;
        private String id;

        public EnterClickListener(int flag, String id) {
            this.flag = flag;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            customDialog.dismiss();
            creteaEnterdialog(flag, id);
        }
    }

    /**
     * Ends the analytics page that onShow started, using the same subclass name so the two calls
     * pair up.
     */
    @Override
    public void hide() {
        super.hide();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }
}
