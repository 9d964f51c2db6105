/*
 * First step of password recovery: the user enters a phone number or e-mail address, asks for a
 * verification code, types it in and has it checked before moving on to ForgetPwdSecondActivity.
 * sendPin classifies the account text, records it in nameSend and isPhone, and calls the matching
 * AccountCallback send method. codeCheckStep refuses to run until a code has been sent for the
 * text currently in the field; it then posts the code, with the stored session id as a cookie, to
 * the phone or e-mail check URL. Every reply reaches SendHandler, which dismisses the loading
 * dialog and then shows the message, reveals the wrong-code tip, or opens the next screen and
 * finishes this one.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPwdFristActivity extends BaseActivity implements View.OnClickListener{

    private Context mContext;

    @ViewInject(R.id.forget_frist_back_btn)
    ImageView back_btn;

    @ViewInject(R.id.forget_frist_sent_pin)
    TextView sent_pin;

    @ViewInject(R.id.forget_frist_next_btn)
    Button next_btn;

    @ViewInject(R.id.forget_frist_pin_et)
    EditText pin_et;

    @ViewInject(R.id.forget_frist_username_et)
    EditText userName_et;

    @ViewInject(R.id.forget_frist_wrong_pin_tips)
    TextView wrong_pin_tips;

    /**
     * The latest field texts, refreshed by the two text watchers.
     */
    private String pin, userName;

    /**
     * Each flag is true while its field is non-empty; together they decide through isNextEnable
     * whether the next button is enabled.
     */
    private boolean isUserName, isPin;

    /**
     * Read from UserSharedPrefs just before the code check and sent as the JSESSIONID cookie.
     */
    private String sessionid;

    private SendHandler mHandler;

    private Dialog progressDialog;

    private Intent intent;

    /**
     * The account text the last code was requested for; it stays null until sendPin recognises a
     * phone number or e-mail address.
     */
    private String nameSend;

    /**
     * The channel of the last code request; it selects the check URL and is passed on to the
     * second step.
     */
    private boolean isPhone;

    private UserSharedPrefs userSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        userSP = new UserSharedPrefs(mContext);
        isUserName = false;
        isPin= false;
        isPhone = false;
        mHandler = new SendHandler();

        setEditTextListener();
        setClickListener();
        // Both flags start false, so this first call leaves the next button disabled until both
        // fields hold text.
        isNextEnable(isPin, isUserName);
    }

    private void setClickListener() {
        back_btn.setOnClickListener(this);
        sent_pin.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_frist_back_btn:
                finish();
                break;
            case R.id.forget_frist_sent_pin:
                sendPin();
                break;
            case R.id.forget_frist_next_btn:
                codeCheckStep();
                break;

            default:
                break;
        }
    }

    private void setEditTextListener(){
        pin_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This mirrors the user-name watcher: both callbacks recompute the flag and
                // refresh the button, so the state matches the text after each edit.
                pin = pin_et.getText().toString();
                if (pin.equals("")) {
                    isPin =false;
                } else {
                    isPin=true;
                }
                isNextEnable(isPin,isUserName);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                pin = pin_et.getText().toString();
                if (pin.equals("")) {
                    isPin =false;
                } else {
                    isPin=true;
                }
                isNextEnable(isPin,isUserName);
            }
        });

        userName_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userName = userName_et.getText().toString();
                if (userName.equals("")) {
                    isUserName =false;
                } else {
                    isUserName=true;
                }
                isNextEnable(isPin,isUserName);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userName = userName_et.getText().toString();
                if (userName.equals("")) {
                    isUserName =false;
                } else {
                    isUserName=true;
                }
                isNextEnable(isPin,isUserName);
            }
        });
    }

    /**
     * For example, a pin of "1234" with an empty user name gives (true, false), and the button
     * stays disabled.
     */
    private void isNextEnable(boolean pin, boolean userName) {
        if (pin&&userName) {
            next_btn.setEnabled(true);
        } else {
            next_btn.setEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password_frist;
    }

    private void sendPin() {
        // The field is read directly here, so the value checked is what is on screen at the moment
        // of the click.
        userName = userName_et.getText().toString();
        if (userName.equals("")) {
            toast("帐号不能为空");
        } else {
            RequestParams params = new RequestParams();
            // The phone test runs first, so the e-mail branch is reached only for text that fails
            // it.
            if (isMobileNO(userName)) {
                isPhone = true;
                nameSend = userName;
                params.addQueryStringParameter("phone", userName);
                // isOE is sent as "2" on both the phone and the e-mail request.
                params.addQueryStringParameter("isOE", String.valueOf(2));
                progressDialog = PublishProgressDialog.createLoadingDialog(mContext, "正在发送验证码");
                progressDialog.show();
                new AccountCallback(mContext).forgotPsdSendPhone(params,mHandler);
            } else if (isEmail(userName)) {
                isPhone = false;
                nameSend = userName;
                params.addQueryStringParameter("email", userName);
                params.addQueryStringParameter("isOE", String.valueOf(2));
                progressDialog = PublishProgressDialog.createLoadingDialog(mContext, "正在发送验证码");
                progressDialog.show();
                new AccountCallback(mContext).forgotPsdSendEmail(params,mHandler);
            } else {
                // When neither format matches, no request is sent and nameSend keeps its earlier
                // value.
                toast("请输入正确的手机号码/邮箱");
            }
        }
    }

    private void codeCheckStep(){
        // A code can be checked only for the account it was sent to, so editing the user name
        // after sending forces a new request.
        if (nameSend == null) {
            toast("请先发送验证码");
        } else if (!userName_et.getText().toString().equals(nameSend)) {
            toast("用户名已改变，请重新发送验证码");
        }else{
            String scode = pin_et.getText().toString();
            progressDialog = PublishProgressDialog.createLoadingDialog(mContext, "正在检验证码");
            progressDialog.show();
            RequestParams params = new RequestParams();
            // The session id is read between openEditor and closeEditor on UserSharedPrefs.
            userSP.openEditor();
            sessionid = userSP.getSessionId();
            userSP.closeEditor();
            params.addQueryStringParameter("scode", scode);
            params.addHeader("Cookie", "JSESSIONID="+sessionid);
            // isPhone, set by the last successful classification in sendPin, picks which check URL
            // receives the same parameters and cookie.
            if (isPhone) {
                String url = "https://www.shop-service.example/usercenter/forgetLoginPassword_checkCode?";
                new AccountCallback(mContext).codeCheck(params,url,mHandler);
            } else {
                String url = "https://www.shop-service.example/usercenter/forgetLoginPassword_checkCode_email.htm?";
                new AccountCallback(mContext).codeCheck(params,url,mHandler);
            }
        }
    }

    /**
     * Checks only that the length is 11 and the first character is '1'; the other characters are
     * not inspected, so "13800000000" passes.
     */
    private static boolean isMobileNO(String mobiles) {
        return mobiles.length() == 11&&mobiles.startsWith("1");
    }

    private static boolean isEmail(String strEmail) {
        // matches() requires the whole string to fit: word characters, optionally joined by '-',
        // '+' or '.', then '@', then a domain with at least one '.' part. For example,
        // "a.b@c-d.com" matches, while "a@b" fails because it has no dot part.
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    @SuppressLint("HandlerLeak")
    class SendHandler extends Handler{
        public SendHandler(){
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // The dialog is dismissed before the switch, so any reply closes whichever dialog was
            // shown last.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                // code sent by phone
                case AccountCallback.WHAT_SEND_PHONE:
                    // Codes 1, 0 and 2 each show the server's message; any other code shows
                    // nothing.
                    if (data.getInt("code") == 1) {
                        toast(data.getString("message"));
                    } else if(data.getInt("code") == 0){
                        toast(data.getString("message"));
                    } else if(data.getInt("code") == 2){
                        toast(data.getString("message"));
                    }
                    break;
                // code sent by e-mail
                case AccountCallback.WHAT_SEND_EMAIL:
                    if (data.getInt("code") == 1) {
                        // On e-mail success a hint to check the mailbox is appended to the
                        // server's message.
                        toast(data.getString("message")+"请到邮箱查收");
                    } else if(data.getInt("code") == 0){
                        toast(data.getString("message"));
                    } else if(data.getInt("code") == 2){
                        toast(data.getString("message"));
                    }
                    break;
                // result of the code check
                case AccountCallback.WHAT_CODE_CHECK:
                    if (data.getInt("code") == 1) {
                        // Only isPhone is passed to the second step.
                        intent = new Intent(ForgetPwdFristActivity.this,ForgetPwdSecondActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isPhone", isPhone);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing removes this screen, so backing out of the second step does
                        // not return here.
                        finish();
                    } else if(data.getInt("code") == 0){
                        // A wrong code shows the inline tip instead of a toast; nothing in this
                        // class hides the tip again.
                        wrong_pin_tips.setVisibility(View.VISIBLE);
                    } else if(data.getInt("code") == 2){
                        toast(data.getString("message"));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
