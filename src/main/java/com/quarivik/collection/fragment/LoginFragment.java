/*
 * Provides phone-and-password login and QQ/WeChat login through ShareSDK. The login button checks
 * the phone number and sends request 1002. The QQ and WeChat tiles clear any cached authorization
 * and start ShareSDK authorization with this fragment as the listener. onComplete records the
 * platform's PlatformDb and calls login, which sends request 1006. For 1006, getResult reads the
 * same db and type fields, so that reply relies on login having run first.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.quarivik.collection.R;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.solrolin.framework.PatternUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginFragment extends CollectionBaseFragment implements PlatformActionListener {

    private EditText phone;
    private EditText psw;
    private View login_btn;
    private View register_btn;
    private View wechat_lay;
    private View qq_lay;
    private boolean isRegister;
    /**
     * PlatformDb of the platform last authorized; set in authorize or onComplete and read by login
     * and by getResult for reply 1006.
     */
    private PlatformDb db;
    /**
     * "1" for QQ and "2" for any other platform; set in login and reused in getResult to choose
     * unionid over user id.
     */
    private String type = "";

    @Override
    protected void initView() {
        super.initView();
        phone = (EditText) getView(R.id.phone_edt);
        psw = (EditText) getView(R.id.pass_edt);
        login_btn = getView(R.id.login_btn);
        register_btn = getView(R.id.register_btn);
        wechat_lay = getView(R.id.wechat_lay);
        qq_lay = getView(R.id.qq_lay);
        // All four controls share this fragment's onClick, which dispatches on view id.
        login_btn.setOnClickListener(this);
        register_btn.setOnClickListener(this);
        wechat_lay.setOnClickListener(this);
        qq_lay.setOnClickListener(this);
        isRegister = false;
        getView(R.id.forgetPassword).setOnClickListener(this);
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public int getTitleId() {
        return R.string.login_btn;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // The keyboard is hidden before any branch runs. The final else catches every id not
        // tested first, which among the registered controls is only wechat_lay.
        baseactivity.hideSoftInput();
        if (id == R.id.forgetPassword) {
            baseactivity.add(ForgetPassWordFragment.class);
        } else if (id == R.id.login_btn) {
            loginSumbit();
        } else if (id == R.id.register_btn) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isRe", true);
            baseactivity.add(RegisterFirstFragment.class,bundle);
        } else if (id == R.id.qq_lay) {
            // The loading indicator uses key 1006, the same key that onCancel and onError dismiss.
            baseactivity.showLoding(1006, true);
            // Passing true drops any valid cached QQ authorization, so the user always goes
            // through fresh authorization.
            authorize(ShareSDK.getPlatform(baseactivity, QQ.NAME), true);
        } else {
            baseactivity.showLoding(1006, true);
            authorize(ShareSDK.getPlatform(baseactivity, Wechat.NAME), true);
        }
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        // Each branch handles the reply to one request code. The final else treats any other code
        // like a 1002 login.
        if (msg.what == 1002) {
            Result<UserData> resutl = (Result<UserData>) msg.obj;
            getBaseApplication().setUserData(resutl.getRe());
            baseactivity.pop(MainPageFragment.class);
        } else if (msg.what == 1006) {
            Result<Object> result = (Result<Object>) msg.obj;
            // A String payload sends the user to registration with [id, type, name, icon, gender].
            // For example, a WeChat profile with gender "f" gives [unionid, "2", name, icon, "1"].
            if (result.getRe() instanceof String) {
                Bundle bundle = new Bundle();
                List<Object> objects = new ArrayList<Object>();
                if(type.equals("2")){
                    objects.add(db.get("unionid"));
                }else {
                    objects.add(db.getUserId());
                }
                objects.add(type);
                objects.add(db.getUserName());
                objects.add(db.getUserIcon());
                if(db != null && db.getUserGender() != null) {
                    objects.add(db.getUserGender().equals("m") ? "0" : "1");
                }else {
                    objects.add("0");
                }
                bundle.putSerializable("open_register", (Serializable) objects);
                baseactivity.add(RegisterSecondFragment.class, bundle);
            } else {
                Result<UserData> tresult = (Result<UserData>) msg.obj;
                getBaseApplication().setUserData(tresult.getRe());
                baseactivity.pop(MainPageFragment.class);
            }
        } else {
            Result<UserData> result = (Result<UserData>) msg.obj;
            getBaseApplication().setUserData(result.getRe());
            baseactivity.pop(MainPageFragment.class);
        }
    }

    public void loginSumbit() {
        // replaceBlank strips blanks before validation and again before sending, so spaces typed
        // in the number never reach the request.
        if (!PatternUtil.isMobileNO(PatternUtil.replaceBlank(phone.getText().toString()))) {
            baseactivity.showToast("请输入正确的手机号码");
            return;
        } else {
            List<Object> objects = new ArrayList<Object>();
            objects.add(PatternUtil.replaceBlank(phone.getText().toString()));
            // Only the getMd5 result of the password goes into the request list.
            objects.add(getMd5(psw.getText().toString()));
            getData(1002, objects, true);
        }
    }

    /**
     * 调用微信、QQ客户端授权
     */
    private void authorize(Platform plat, boolean isRemove) {
        if (plat == null) {
            return;
        }
        // Without removal, a valid stored session with a user id logs in at once. Otherwise, and
        // always after removeAccount, control falls through to a new authorization.
        if (plat.isValid()) {
            if (isRemove) {
                plat.removeAccount();
            } else {
                db = plat.getDb();
                String userId = plat.getDb().getUserId();
                if (userId != null) {
                    login(plat.getName(), db);
                    return;
                }
            }
        }
        plat.setPlatformActionListener(this);
        plat.SSOSetting(false);
        plat.authorize();
    }

    /**
     * 携带参数去登录
     *
     */
    private void login(String plat, PlatformDb pdb) {
        // QQ sends [userId, "1", icon], while WeChat sends [unionid, "2", icon, userId]. Ids come
        // from the db field, which both callers set to pdb just before the call.
        if (plat.equals(QQ.NAME)) {
            type = "1";
        }else {
            type = "2";
        }
        List<Object> list = new ArrayList<Object>();
        if(type.equals("2")){
            list.add(db.get("unionid"));
        }else {
            list.add(db.getUserId());
        }
        list.add(type);
        list.add(pdb.getUserIcon());
        if(type.equals("2")) {
            list.add(db.getUserId());
        }
        getData(1006, list, true);
    }

    @Override
    public void onCancel(Platform arg0, int arg1) {
        baseactivity.dissLoding(1006);
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> arg2) {
        db = plat.getDb();
        login(plat.getName(), db);
    }

    @Override
    public void onError(Platform arg0, int arg1, Throwable arg2) {
        // The failed platform's account is removed so the next attempt starts fresh, and the 1006
        // loader is closed.
        arg0.removeAccount();
        baseactivity.dissLoding(1006);
    }

}
