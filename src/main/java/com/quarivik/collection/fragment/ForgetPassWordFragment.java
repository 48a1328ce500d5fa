/*
 * Runs a three-step password reset on one screen: the user enters a phone number, then the code
 * they received, then a new password twice. Requesting a code validates the phone and sends
 * request 1005. When that succeeds, request 1046 fetches the countdown length, which drives
 * MyCount on the resend button. The right title button first sends 1003 with the phone and code;
 * its success reveals the password layout. After that, the same button sends 1040 with the phone
 * and getMd5 of the password, and success pops back to LoginFragment. phoneNum is fixed when the
 * code is requested and is reused by every later request.
 */
package com.quarivik.collection.fragment;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarivik.collection.R;
import com.quarivik.collection.data.Result;
import com.solrolin.framework.PatternUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Failures of 1005 or 1046 restore the resend button through again().
 */
public class ForgetPassWordFragment extends CollectionBaseFragment {

    private RelativeLayout phoneLayout;
    private EditText phoneEdt;
    private EditText codeEdt;
    private Button getCode;
    private EditText pswdEdt;
    private EditText rePswdEdt;
    private LinearLayout codeMessageLayout;
    private LinearLayout codeLayout;
    private LinearLayout bottomLayout;
    private LinearLayout pswdLayout;
    private String phoneNum;
    private TextView targetPhone;

    /**
     * Replaced by a new timer on every successful 1046 result.
     */
    MyCount mc;

    @Override
    protected void initView() {
        super.initView();
        findView();
        setOnClick();
        // The right button stays hidden until a code request has succeeded.
        righttv.setText(R.string.next);
        righttv.setVisibility(View.GONE);
    }

    private void setOnClick() {
        lefttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                baseactivity.hideSoftInput();
                baseactivity.popToPre();
            }
        });

        getCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Empty input and input failing PatternUtil.isMobileNO stop here, so the button
                // stays enabled and nothing is sent.
                if (phoneEdt.getText().toString().trim().equals("")) {
                    baseactivity.showToast(R.string.register_phone_hint);
                    return;
                } else if (!PatternUtil.isMobileNO(phoneEdt.getText().toString().trim())) {
                    baseactivity.showToast(R.string.register_phone_error);
                    return;
                }
                // Disabled before the request so repeated taps cannot send it twice; only again()
                // enables it again, after the countdown ends or a 1005/1046 failure.
                getCode.setEnabled(false);
                phoneNum = phoneEdt.getText().toString().trim();
                ArrayList<Object> list = new ArrayList<Object>();
                // The request list holds the number 2 followed by the trimmed phone number, in
                // that order.
                list.add(2);
                list.add(phoneNum);
                getData(1005, list, true);
            }
        });

        righttv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Which step this button performs depends on whether pswdLayout is visible, and it
                // becomes visible only after 1003 succeeds.
                if (pswdLayout.getVisibility() != View.VISIBLE) {
                    List<Object> list = new ArrayList<Object>();
                    list.add(phoneNum);
                    list.add(codeEdt.getText().toString().trim());
                    // The list is built first, but an empty code returns before getData, so a
                    // blank code is never sent.
                    if("".equals(codeEdt.getText().toString().trim())){
                        baseactivity.showToast(R.string.register_code_error_f);
                        return;
                    }
                    getData(1003, list, true);
                } else {
                    // Passwords are not trimmed, unlike the phone and code, so leading or trailing
                    // spaces are compared and sent as typed.
                    String pwd1 = pswdEdt.getText().toString();
                    String pwd2;
                    if ("".equals(pwd1)) {
                        baseactivity.showToast(R.string.setting_modify_pswd_newpass_none);
                        return;
                    } else {
                        pwd2 = rePswdEdt.getText().toString();
                        if ("".equals(pwd2)) {
                            baseactivity.showToast(R.string.setting_modify_pswd_renewpass_none);
                            return;
                        } else if (!pwd1.equals(pwd2)) {
                            baseactivity.showToast(R.string.setting_modify_pswd_newpass_error);
                            return;
                        }
                        List<Object> objects = new ArrayList<Object>();
                        objects.add(phoneNum);
                        // Only the getMd5 value goes into the request; pwd1 itself is never sent.
                        objects.add(getMd5(pwd1));
                        getData(1040, objects, true);
                    }
                }
            }
        });
    }

    @Override
    public void getResult(Message msg) {
        super.getResult(msg);
        // 1005 does not change the UI by itself; its success only triggers 1046 for the same
        // phoneNum.
        if (msg.what == 1005) {
            ArrayList<Object> list = new ArrayList<Object>();
            list.add(phoneNum);
            getData(1046, list, true);
        } else if (msg.what == 1046) {
            Result obj = (Result) msg.obj;
            // countdown length comes back in seconds; 60 seconds if it can't be read
            int time = 60 * 1000;
            try {
                // For example, a result of "90" gives 90000 ms, and the first tick shows about
                // (90) and then counts down once per second. A non-numeric or null result keeps
                // the default.
                time = Integer.valueOf((String) obj.getResult()) * 1000;
            } catch (Exception e) {
            }
             mc = new MyCount(time, 1000);
             mc.start();
            codeMessageLayout.setVisibility(View.VISIBLE);
            targetPhone.setText(phoneNum);
            codeLayout.setVisibility(View.VISIBLE);
            // The phone layout is hidden here, so phoneNum cannot change for the 1003 and 1040
            // requests that follow.
            phoneLayout.setVisibility(View.GONE);
            righttv.setText(R.string.next);
            righttv.setVisibility(View.VISIBLE);
        } else if (msg.what == 1003) {
            pswdLayout.setVisibility(View.VISIBLE);
            codeMessageLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            righttv.setText(R.string.finish);
            // Switches the title and the right button to the final password step.
            tv.setText(R.string.forget_pass_title2);
        } else if (msg.what == 1040) {
            baseactivity.showToast(R.string.setting_modify_pswd_su);
            // Returns to LoginFragment once the new password is accepted.
            baseactivity.pop(LoginFragment.class,null);
        }
    }

    private void findView() {
        targetPhone = (TextView) getView(R.id.target_phone);
        phoneEdt = (EditText) getView(R.id.phone_edt);
        codeEdt = (EditText) getView(R.id.code_edt);
        getCode = (Button) getView(R.id.getCode);
        pswdEdt = (EditText) getView(R.id.pswd_edt);
        rePswdEdt = (EditText) getView(R.id.re_pswd_edt);
        codeMessageLayout = (LinearLayout) getView(R.id.code_message_layout);
        codeLayout = (LinearLayout) getView(R.id.code_layout);
        bottomLayout = (LinearLayout) getView(R.id.bottom_layout);
        pswdLayout = (LinearLayout) getView(R.id.pswd_layout);
        phoneLayout = (RelativeLayout) getView(R.id.phone_layout);
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_forgetpassword;
    }

    /**
     * Set when the countdown ends; onShow uses it to replay the finish while the fragment is
     * visible.
     */
    private boolean isFinish = false;

    @Override
    public void onShow() {
        super.onShow();
        if (isFinish) {
            // mc.onFinish() sets isFinish back to true, so the reset on the next line must come
            // after this call.
            mc.onFinish();
            isFinish = false;
        }
        baseactivity.setTarViewHidden(true);
        phoneEdt.setFocusable(true);
        phoneEdt.setFocusableInTouchMode(true);
        phoneEdt.requestFocus();
        phoneEdt.requestFocusFromTouch();
        baseactivity.setTarViewHidden(true);
        // Shows the keyboard for phoneEdt 100 ms after focus is requested. The task cancels its
        // own Timer, so it runs only once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                InputMethodManager inputManager = (InputMethodManager) phoneEdt
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(phoneEdt, 0);
            }

        }, 100);

    }

    @Override
    public int getTitleId() {
        return R.string.forget_pass_title1;
    }

    /**
     * Ticks update the button label only while isOnShow is true. A finish that happens while
     * hidden is still recorded in isFinish.
     */
    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (isOnShow) {
                again();
            }
            isFinish = true;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isOnShow) {
                // millisUntilFinished / 1000 truncates, so 89400 ms shows (89).
                getCode.setText(getResources().getString(
                        R.string.register_code_again)
                        + "(" + millisUntilFinished / 1000 + ")");
                getCode.setClickable(false);
            }
        }
    }

    @Override
    public boolean onKeyBack() {
        baseactivity.popToPre();
        return true;
    }

    /**
     * Puts the resend button back into its tappable state and re-enables phoneEdt.
     */
    public void again() {
        getCode.setText(getResources().getString(R.string.register_code_again));
        getCode.setTextColor(getResources().getColor(R.color.loginout_bg));
        getCode.setClickable(true);
        phoneEdt.setEnabled(true);
        getCode.setEnabled(true);
        getCode.setBackgroundResource(R.drawable.btn_loginout);
    }
    
    @Override
    public boolean errorResult(Message msg) {
        // Only failures of the code requests reset the button; 1003 and 1040 failures leave the
        // current step unchanged.
        if (msg.what == 1005 || msg.what == 1046) {
            again();
        }
        return super.errorResult(msg);
    }
}
