/*
 * Runs the first registration step: phone number, verification code, password and agreement
 * checkbox. Tapping getCode validates the phone and sends request 1005; its success sends 1046,
 * whose result switches the layout to code entry and starts a MyCount countdown of the
 * server-given seconds. Tapping next sends 1003 with the captured phone and the code; on success,
 * with a non-blank password, RegisterSecondFragment opens with "pass" and "phone". MyCount,
 * isFinish and onShow work together so the code button is reset even if the countdown ended while
 * the fragment was hidden.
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
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册界面第一步
 */
public class RegisterFirstFragment extends CollectionBaseFragment {
    private static final String CHINA_RULE = "^1(3|5|7|8|4)\\d{9}";
    private Button getCode;
    private Button next;
    private EditText phoneEdt, pswdEdt, codeEdt;
    private TextView targetPhone;
    private LinearLayout codeMessageLayout;
    private LinearLayout checkLayout, codeLayout;
    /**
     * Null until the 1046 result arrives.
     */
    private MyCount mc;
    private RelativeLayout phoneLayout;
    private CheckBox checkBox;
    /**
     * Captured when the code is requested; later requests send this value, not the current field
     * text.
     */
    private String phoneNum;
    /**
     * Set when the countdown ends; onShow consumes it.
     */
    private boolean isFinish = false;

    @Override
    protected void initView() {
        super.initView();
        findView();
        setOnClick();
    }

    private void setOnClick() {
        lefttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 返回、返回主页面
                fragemtnBack();
            }
        });
        getCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank number is checked first, then the format via PatternUtil.isMobileNO.
                if (phoneEdt.getText().toString().trim().equals("")) {
                    baseactivity.showToast(R.string.register_phone_hint);
                } else if (!PatternUtil.isMobileNO(phoneEdt.getText()
                        .toString())) {
                    baseactivity.showToast(R.string.register_phone_error);
                } else {
                    // Disabled to block repeat requests; errorResult or again() enables it again.
                    getCode.setEnabled(false);
                    phoneNum = phoneEdt.getText().toString().trim();
                    List<Object> objects = new ArrayList<Object>();
                    objects.add(1);
                    objects.add(phoneNum);
                    getData(1005, objects, false);
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkBox.isChecked()) {
                    baseactivity.showToast(R.string.register_error);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(phoneNum);
                    list.add(codeEdt.getText().toString().trim());
                    getData(1003, list, true);
                }
            }
        });
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        if (msg.what == 1046) {
            @SuppressWarnings("unchecked")
            Result<String> result = (Result<String>) msg.obj;
            codeMessageLayout.setVisibility(View.VISIBLE);
            targetPhone.setText(phoneEdt.getText().toString().trim());
            codeLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            // Falls back to 60000 ms when the result does not parse as an integer: "90" gives
            // 90000 ms, while "abc" or null keeps 60000.
            int time = 60000;
            try {
                time = Integer.valueOf(result.getResult()) * 1000;
            } catch (Exception e) {
            }

            // A 1000 ms interval makes onTick refresh the button label once per second.
            mc = new MyCount(time, 1000);
            mc.start();
        } else if (msg.what == 1005) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(phoneNum);
            getData(1046, list, true);
        } else if (msg.what == 1003) {
            // The countdown is stopped and the button reset before the password check; a blank
            // password shows a toast and stays on this step.
            mc.cancel();
            again();
            Bundle bundle = new Bundle();
            // The password is tested after PatternUtil.replaceBlank, but the raw text is what gets
            // passed on.
            if (PatternUtil.replaceBlank(pswdEdt.getText().toString()).equals("")
                    ) {
                baseactivity.showToast(R.string.login_psw_edit_hint);
            } else {
                bundle.putString("pass", pswdEdt.getText().toString());
                bundle.putString("phone", phoneNum);
                baseactivity.add(RegisterSecondFragment.class, bundle);
            }
        }
    }

    @Override
    public boolean errorResult(Message msg) {
        // A 1005 failure re-enables the button and falls through to the base handling; a 1046
        // failure re-enables it and returns false without the base call.
        if (msg.what == 1005) {
            getCode.setEnabled(true);
        } else if (msg.what == 1046) {
            getCode.setEnabled(true);
            return false;
        }
        return super.errorResult(msg);
    }

    @Override
    public boolean onKeyBack() {
        fragemtnBack();
        return true;
    }

    /**
     * 返回主页面
     */
    public void fragemtnBack() {
        // Hides the keyboard, then pops back to MainPageFragment along with the tagged register
        // and login screens.
        baseactivity.hideSoftInput();
        List<String> tags = new ArrayList<String>();
        tags.add(RegisterFirstFragment.class.getName());
        tags.add(RegisterSecondFragment.class.getName());
        tags.add(RegisterThirdFragment.class.getName());
        tags.add(LoginFragment.class.getName());
        baseactivity.popToPreWithList(MainPageFragment.class, tags);
    }

    @Override
    public void onShow() {
        super.onShow();
        if (isFinish) {
            // Replays onFinish so its reset runs now the fragment is shown; onFinish sets isFinish
            // to true again, which is why it is cleared after the call.
            mc.onFinish();
            isFinish = false;
        }
        baseactivity.setTarViewHidden(true);
    }

    private void findView() {
        targetPhone = (TextView) getView(R.id.target_phone);
        phoneEdt = (EditText) getView(R.id.phone_edt);
        pswdEdt = (EditText) getView(R.id.pswd_edt);
        codeEdt = (EditText) getView(R.id.code_edt);
        getCode = (Button) getView(R.id.getCode);
        next = (Button) getView(R.id.regist_next);
        codeMessageLayout = (LinearLayout) getView(R.id.code_message_layout);
        checkLayout = (LinearLayout) getView(R.id.check_layout);
        codeLayout = (LinearLayout) getView(R.id.code_layout);
        phoneLayout = (RelativeLayout) getView(R.id.phone_layout);
        checkBox = (CheckBox) getView(R.id.checkBox);

    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_register_first;
    }

    @Override
    public int getTitleId() {
        return R.string.register_title1;
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Views are only touched while shown; isFinish records an end missed while hidden.
            if (isOnShow) {
                again();
            }
            isFinish = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isOnShow) {
                // For example, 45500 ms remaining shows "(45)" after the label.
                getCode.setText(getResources().getString(
                        R.string.register_code_again)
                        + "("
                        + millisUntilFinished / 1000 + ")");
                getCode.setClickable(false);
            }
        }
    }

    public void again() {
        getCode.setText(getResources().getString(R.string.register_code_again));
        getCode.setTextColor(getResources().getColor(R.color.loginout_bg));
        getCode.setClickable(true);
        phoneEdt.setEnabled(true);
        getCode.setEnabled(true);
        getCode.setBackgroundResource(R.drawable.btn_loginout);
    }
}
