/*
 * Binds a phone number to the current user through three chained requests. Tapping the code button
 * checks the number and sends request 1046 for an SMS code. The reply switches the layout to code
 * entry and starts a countdown. The enter button sends 1003 with the phone number and the code; a
 * "200" reply triggers bind, which sends 1044. The 1044 reply updates the stored user and pops to
 * WasBindFragment. Request outcomes all arrive through getResult and are told apart by msg.what.
 */
package com.quarivik.collection.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.Result;
import com.quarivik.collection.data.UserData;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 绑定手机
 */
public class BindFragment extends CollectionBaseFragment {
    private EditText phoneEd, code_edt, passWord;
    /**
     * Matches 11 digits that begin with 1 followed by 3, 5, 7, 8 or 4.
     */
    private final static String CHINA_RULE = "^1(3|5|7|8|4)\\d{9}";
    private final static String APPKEY = "YOUR_APP_KEY";
    private final static String CHINA_CODE = "86";
    private Button getCodeView;
    private RelativeLayout phoneLayout;
    private LinearLayout codeMessageLayout;
    private LinearLayout codeLayout;
    private TextView targetPhone;
    private LinearLayout pswdEditLayout;
    private MyCount mc;
    /**
     * Set when the countdown ends, so that onShow can reset the code button if the timer finished
     * while the fragment was not shown.
     */
    private boolean isFinish = false;
    private HashMap<String, String> countryRules;
    private String phoneNum;
    private boolean isRe = false;
    boolean dontNeedPwd = false;
    private CheckBox checkBox;

    @Override
    protected void initView() {
        super.initView();
        lefttv.setText(getResources().getString(R.string.add_attribute_dialog_cancle));
        phoneEd = (EditText) this.getView(R.id.phone_edt);
        code_edt = (EditText) this.getView(R.id.code_edt);
        getCodeView = (Button) getView(R.id.getCode);
        pswdEditLayout = (LinearLayout) getView(R.id.pswd_edit_layout);
        passWord = (EditText) getView(R.id.pswd_edt);
        checkBox = (CheckBox) getView(R.id.checkBox);
        phoneLayout = (RelativeLayout) getView(R.id.phone_layout);
        targetPhone = (TextView) getView(R.id.target_phone);
        codeMessageLayout = (LinearLayout) getView(R.id.code_message_layout);
        codeLayout = (LinearLayout) getView(R.id.code_layout);
        righttv.setVisibility(View.GONE);
        righttv.setText(R.string.add_attribute_dialog_enter);
        righttv.setBackgroundResource(R.drawable.register_new_btn);
        // When the bundle sets dontNeedPwd, the password row is hidden and bind sends null instead
        // of a hash.
        dontNeedPwd = getBundle().getBoolean("dontNeedPwd");
        if (dontNeedPwd) {
            pswdEditLayout.setVisibility(View.GONE);
        } else {
            pswdEditLayout.setVisibility(View.VISIBLE);
        }

        getCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An all-blank number gets a toast here; any other number still has to pass the
                // regex in checkCode.
                if (PatternUtil.replaceBlank(phoneEd.getText().toString()).equals("")) {
                    baseactivity.showToast(R.string.register_phone_error);
                } else {
                    checkCode();
                }

            }
        });

        // The enter button stays hidden until a code has been sent.
        righttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (PatternUtil.replaceBlank(phoneEd.getText().toString()).equals("")) {
                    baseactivity.showToast(R.string.register_phone_error);
                } else if (PatternUtil.replaceBlank(code_edt.getText().toString()).equals("")) {
                    baseactivity.showToast(R.string.register_code_error);
                } else if (!dontNeedPwd && passWord.getText().toString().equals("")) {
                    baseactivity.showToast(R.string.login_psw_edit_hint);
                } else {
                    verfiycode();
                }
            }
        });
    }

    /**
     * Records phoneNum again at verification, so bind sends the number as it was when it was
     * verified.
     */
    public void verfiycode() {
        List<Object> objects = new ArrayList<>();
        objects.add(PatternUtil.replaceBlank(phoneEd.getText().toString()));
        phoneNum = PatternUtil.replaceBlank(phoneEd.getText().toString());
        objects.add(code_edt.getText().toString());
        getData(1003, objects, true);
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_bind;
    }

    @Override
    public void onShow() {
        super.onShow();
        baseactivity.setTarViewHidden(true);
        // Re-runs the finish handler so the code button is reset if the countdown ended while the
        // fragment was hidden, then clears the flag.
        if (isFinish) {
            mc.onFinish();
            isFinish = false;
        }
    }

    @Override
    public int getTitleId() {
        return R.string.setting_phone_binding;
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        Result<String> result = (Result<String>) msg.obj;
        if (msg.what == 1003) {
            // Only the exact result "200" counts as a valid code; any other result shows a
            // wrong-code toast.
            if (result.getResult().equals("200")) {
                bind();
            } else {
                baseactivity.showToast(R.string.register_code_error_f);
            }
        } else if (msg.what == 1046) {
            baseactivity.showToast(R.string.register_code_send);
            // Locks the phone field and the code button while the countdown runs.
            getCodeView.setEnabled(false);
            phoneEd.setEnabled(false);
            getCodeView.setBackgroundResource(R.drawable.btn_loginout);
            getCodeView.setTextColor(getResources().getColor(R.color.loginout_bg));
            phoneLayout.setVisibility(View.GONE);
            codeMessageLayout.setVisibility(View.VISIBLE);
            codeLayout.setVisibility(View.VISIBLE);
            targetPhone.setText("+" + CHINA_CODE + " " + phoneNum);
            righttv.setVisibility(View.VISIBLE);
            // The countdown length comes from the result in seconds, e.g. "90" gives 90000 ms. A
            // result that cannot be parsed keeps the 60 s default.
            int time = 60 * 1000;
            try {
                time = Integer.valueOf(result.getResult()) * 1000;
            } catch (Exception e) {

            }
            mc = new MyCount(time, 1000);
            mc.start();
        } else {
            // Any other msg.what is handled as the 1044 bind reply, whose result carries the
            // updated user.
            Result<UserData> userResult = (Result<UserData>) msg.obj;
            getBaseApplication().setUserData(userResult.getRe());
            Bundle bundle = new Bundle();
            bundle.putString("phone", phoneNum);
            baseactivity.pop(WasBindFragment.class, bundle);
        }
    }

    public void bind() {

        List<Object> objects = new ArrayList<>();
        objects.add(phoneNum);
        // The password is sent as an MD5 hash, or null when no password is needed.
        objects.add(dontNeedPwd ? null : getMd5(passWord.getText().toString()));
        objects.add(getUserid());
        getData(1044, objects, true);
    }

    public void checkCode() {
        String rule = CHINA_RULE;
        // The raw text is checked against the regex, while the blank-stripped text is what gets
        // sent.
        if (PatternUtil.isMobileNO(rule, phoneEd.getText().toString())) {
            List<Object> objects = new ArrayList<>();
            objects.add(PatternUtil.replaceBlank(phoneEd.getText().toString()));
            getData(1046, objects, true);
            phoneNum = PatternUtil.replaceBlank(phoneEd.getText().toString());
        } else {
            baseactivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    baseactivity.showToast(R.string.register_phone_error);
                }
            });
        }
    }

    @Override
    public boolean errorResult(Message msg) {
        // A failed code request re-enables the button without the base error handling, so the user
        // can retry.
        if (msg.what == 1046) {
            getCodeView.setEnabled(true);
            return false;
        } else {
            return super.errorResult(msg);
        }
    }

    /**
     * Drives the resend countdown in one-second ticks; the UI is touched only while isOnShow is
     * true.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {

            if (isOnShow) {
                getCodeView.setText(getResources().getString(R.string.register_code_again));
                getCodeView.setTextColor(getResources().getColor(R.color.loginout_bg));
                getCodeView.setClickable(true);
                phoneEd.setEnabled(true);
                getCodeView.setEnabled(true);
                getCodeView.setBackgroundResource(R.drawable.btn_loginout);
            }
            // Always set, so the onShow reset also runs when onFinish fired while the fragment was
            // hidden.
            isFinish = true;

        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isOnShow) {
                // Whole seconds remaining, by integer division: 59999 ms shows as 59.
                getCodeView.setText(getResources().getString(R.string.register_code_again) + "(" + millisUntilFinished / 1000 + ")");
                getCodeView.setClickable(false);
            }
        }
    }
}
