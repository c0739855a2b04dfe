/*
 * Runs SMS-code login. Phone input is grouped into 3-4-4 digits as it is typed and validated to
 * enable the get-code button; sendSmsCode posts the number to sms/send and starts a 60-second
 * countdown, and login posts number and code to user/login, caches the user as JSON, sets the
 * result and finishes. The phone field holds the number without spaces; isValidPhone, the focus
 * listener and the get-code click each rewrite it, and both requests read it. countingDown is
 * shared between the timer and the phone watcher so the watcher leaves the get-code button's look
 * alone while a countdown runs.
 */
package com.ellano.wecharge.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ellano.wecharge.Entity.GSUserInfoEntity;
import com.ellano.wecharge.R;
import com.ellano.wecharge.base.BaseActivity;
import com.ellano.wecharge.network.ApiClient;
import com.ellano.wecharge.network.callback.JsonCallback;
import com.ellano.wecharge.network.callback.ResponseParser;
import com.ellano.wecharge.network.request.RequestParams;
import com.ellano.wecharge.utils.LogUtils;
import com.ellano.wecharge.utils.ToastUtils;
import com.ellano.wecharge.view.ActionBar;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Request;

public class GSLoginActivity extends BaseActivity {

    private EditText phoneEdit;
    private TextView getCodeButton;
    private EditText codeEdit;
    private TextView loginButton;
    private TextView errorText;
    private ActionBar actionBar;

    /**
     * From the "backHome" extra; when true, the back key opens GSMapActivity instead of just
     * closing this screen.
     */
    private boolean backHome;
    /**
     * True from the first timer tick until onFinish; the phone watcher checks it before restyling
     * the get-code button.
     */
    private boolean countingDown;
    /**
     * Space-free phone number sent by sendSmsCode and login.
     */
    private String phone;
    /**
     * Counts 60000 ms in 1000 ms ticks; the timer is only started after sms/send succeeds.
     */
    private GSLoginActivity.SmsCountDownTimer countDownTimer = new GSLoginActivity.SmsCountDownTimer(60000, 1000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        backHome = intent.getBooleanExtra("backHome", false);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        getCodeButton = (TextView) findViewById(R.id.get_code);
        codeEdit = (EditText) findViewById(R.id.code_edit);
        loginButton = (TextView) findViewById(R.id.login_btn);
        errorText = (TextView) findViewById(R.id.wrong_code_tv);
        actionBar = (ActionBar) findViewById(R.id.login_actionBar);
        // Get-code stays disabled until a valid number is entered.
        countingDown = false;
        getCodeButton.setEnabled(false);
        String referPageId = getIntent().getStringExtra("refer_page_id");
        pageTracker.setReferPageId(referPageId);
        String referPageName = getIntent().getStringExtra("refer_page_name");
        pageTracker.setReferPageName(referPageName);
        reportPageView("1002","login");
        bindListeners();
    }

    private void bindListeners() {
        actionBar.setOnClickHomeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick("1070", "register_index");
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields lose focusability here; their click listeners restore it.
                codeEdit.setFocusable(false);
                phoneEdit.setFocusable(false);
                String phone = phoneEdit.getText().toString();
                String code = codeEdit.getText().toString();
                //获取输入框中的验证码
                if (isValidPhone(phone)) {
                    if (!TextUtils.isEmpty(code)) {
                        reportClick("1069", "register_login");
                        hideKeyboard();
                        //如果验证码不为空的情况下
                        login(GSLoginActivity.this.phone, code);

                    }
                }

            }
        });
        // The same listener is shared by both fields so Enter hides the keyboard in either.
        phoneEdit.setOnKeyListener(enterKeyListener);
        codeEdit.setOnKeyListener(enterKeyListener);
        // On gaining focus, any shown error is hidden. On losing focus, whitespace is stripped
        // into the phone field; empty text disables get-code, an invalid number shows the error,
        // and a valid one enables get-code.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (errorText.getVisibility() == View.VISIBLE) {
                        errorText.setVisibility(View.GONE);
                    }
                } else {
                    String rawPhone = phoneEdit.getText().toString();
                    phone = rawPhone.replaceAll("\\s*", "");
                    if (TextUtils.isEmpty(rawPhone)) {
                        getCodeButton.setEnabled(false);
                    } else {
                        if (!isValidPhone(phone)) {
                            errorText.setVisibility(View.VISIBLE);
                            errorText.setText("不是正确的手机号码");
                        } else {
                            errorText.setVisibility(View.GONE);
                            getCodeButton.setEnabled(true);
                        }
                    }
                }
            }
        });
        // Restores the focusability removed by the login click and pulls focus back into the
        // field.
        phoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneEdit.setFocusable(true);
                phoneEdit.setFocusableInTouchMode(true);
                phoneEdit.requestFocus();
                phoneEdit.requestFocusFromTouch();
            }
        });
        codeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeEdit.setFocusable(true);
                codeEdit.setFocusableInTouchMode(true);
                codeEdit.requestFocus();
                codeEdit.requestFocusFromTouch();
            }
        });
        codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (errorText.getVisibility() == View.VISIBLE) {
                        errorText.setVisibility(View.GONE);
                    }
                }
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                errorText.setVisibility(View.GONE);
                String phone = phoneEdit.getText().toString();
                // Insert spaces after the 3rd and 7th digit while typing
                if (count == 1) {
                    // count of 1 means one character was typed. For example, typing the third
                    // digit gives "138", length 3, which becomes "138 ", and "138 1234", length 8,
                    // becomes "138 1234 ". The setText call fires this callback again with count
                    // equal to the whole new length, so no second space is added, and the caret is
                    // moved to the end.
                    int len = s.toString().length();
                    if (len == 3 || len == 8) {
                        phoneEdit.setText(s + " ");
                        phoneEdit.setSelection(phoneEdit.getText().toString().length());
                    }
                }


                // 13 characters is 11 digits plus the two inserted spaces; shorter text greys both
                // buttons and disables them.
                if (phone.length() >= 13) {
                    if (isValidPhone(phone)) {
                        getCodeButton.setEnabled(true);
                        errorText.setVisibility(View.GONE);
                        // While a countdown runs, the timer controls the get-code button's look.
                        if (!countingDown) {
                            getCodeButton.setBackgroundResource(R.drawable.bg_green_selector);
                            getCodeButton.setTextColor(getResources().getColor(R.color.white_color));
                        }
                        // A 4-character code already entered enables login as soon as the number
                        // becomes valid.
                        if (codeEdit.getText().toString().length() == 4) {
                            loginButton.setEnabled(true);
                            loginButton.setBackgroundResource(R.drawable.bg_green_selector);
                            loginButton.setTextColor(getResources().getColor(R.color.white_color));
                        }
                    } else {
                        getCodeButton.setEnabled(false);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText("不是正确的手机号码");
                        if (!countingDown) {
                            getCodeButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
                            getCodeButton.setTextColor(getResources().getColor(R.color.login_error_text));
                        }

                    }
                } else {
                    showErrorStyle();
                    getCodeButton.setEnabled(false);
                    loginButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String code = codeEdit.getText().toString();
                String phone = phoneEdit.getText().toString();
                // Login is enabled only when the code is exactly 4 characters and the phone text
                // is valid; any other combination disables it and greys it.
                if (code.length() == 4 && isValidPhone(phone)) {
                    loginButton.setEnabled(true);
                    loginButton.setBackgroundResource(R.drawable.bg_green_selector);
                    loginButton.setTextColor(getResources().getColor(R.color.white_color));

                } else {
                    loginButton.setEnabled(false);
                    loginButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
                    loginButton.setTextColor(getResources().getColor(R.color.login_error_text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick("1068", "register_code");
                // The field is reread here because the phone may have changed since focus was last
                // lost; isValidPhone then stores the space-free number that sendSmsCode sends.
                phone = phoneEdit.getText().toString();
                if (isValidPhone(phone)) {
                    sendSmsCode();
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("不是正确的手机号码");
                }
            }
        });
    }

    /**
     * On success the get-code button is greyed, the error is hidden and the countdown starts, and
     * onTick keeps the button disabled. A server failure toasts its message. The network error
     * handler has no body, so nothing is shown.
     */
    public void sendSmsCode() {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        ApiClient.sendRequest(this, params, "sms/send", new JsonCallback<String>(new ResponseParser()) {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onError(Call call, Exception ex, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                if (isSuccess()) {
                    getCodeButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
                    errorText.setVisibility(View.GONE);
                    countDownTimer.start();
                } else {
                    ToastUtils.showToast(GSLoginActivity.this, getMessage());
                }
            }
        });
    }

    // Also stores the number without spaces in the phone field
    public boolean isValidPhone(String phone) {
        String str = phone.replaceAll("\\s*", "");
        this.phone = str;
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            // The number must be exactly 11 digits, starting with 1 and with 3, 4, 5, 7 or 8
            // second: "13812345678" matches, while "12812345678" fails on the second digit. A null
            // argument throws at replaceAll.
            return str.matches("[1][34587]\\d{9}");
        }
    }

    /**
     * On success the user is cached as JSON and the activity finishes; on failure the wrong-code
     * error is shown. The network error handler has no body.
     */
    public void login(String phone, String code) {
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("code", code);
        ApiClient.sendRequest(this, params, "user/login", new JsonCallback<GSUserInfoEntity>(new ResponseParser()) {

            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
            }

            @Override
            public void onResponse(GSUserInfoEntity response, int id) {
                if (isSuccess()) {
                    LogUtils.info("wx", ">>GSUserInfoEntity>>"+response.getMobile());
                    errorText.setVisibility(View.GONE);
                    GSUserInfoEntity.saveCache(new Gson().toJson(response));
                    setResult(RESULT_OK, getIntent());
                    // The caller receives the last result set before finish, so code 1010 with
                    // "loginSuccess" replaces the RESULT_OK set just above.
                    returnLoginResult();
                    finish();
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("验证码不正确");
                }
            }

            @Override
            public void onError(Call call, Exception ex, int id) {
            }
        });
    }

    /**
     * Consumes both down and up events for Enter by returning true; every other key returns false
     * and is handled normally.
     */
    View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                //监听到回车事件后隐藏软键盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Only changes looks; callers set the enabled state themselves.
     */
    public void showErrorStyle() {
        getCodeButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
        getCodeButton.setTextColor(getResources().getColor(R.color.login_error_text));
        loginButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
        loginButton.setTextColor(getResources().getColor(R.color.login_error_text));
    }

    /**
     * Each tick marks countingDown, keeps get-code disabled and shows the remaining seconds;
     * onFinish clears the flag and re-enables the button in green with its retry label.
     */
    public class SmsCountDownTimer extends CountDownTimer {

        public SmsCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds, so 45300 ms remaining shows 45.
            String time = "还剩" + (millisUntilFinished / 1000) + "s";
            countingDown = true;
            getCodeButton.setBackgroundResource(R.drawable.bg_nologin_radius_5);
            getCodeButton.setTextColor(getResources().getColor(R.color.nine_bg_color));
            getCodeButton.setText(time);
            getCodeButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            countingDown = false;
            getCodeButton.setEnabled(true);
            getCodeButton.setText("重新获取");
            getCodeButton.setTextColor(getResources().getColor(R.color.white_color));
            getCodeButton.setBackgroundResource(R.drawable.bg_green_selector);
        }
    }

    private void returnLoginResult() {
        Intent intent = new Intent();
        intent.putExtra("loginSuccess", true);
        setResult(1010, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the views of a destroyed activity.
        countDownTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && backHome) {
            Intent newIntent = new Intent(this, GSMapActivity.class);
            startActivity(newIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown explicitly, for example with
     * SHOW_FORCED.
     */
    public void hideKeyboard() {
        ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(codeEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
