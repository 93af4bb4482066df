/*
 * Drives new-user sign-up in two steps: the user first asks for an SMS verification code for a
 * phone number, then submits phone, code and password. On success the returned account data is
 * saved to the "userInfo" preferences. Both calls are Volley POST StringRequests added to the
 * application-wide queue. Each signs its form fields together with a timestamp through
 * RequestSecurity, and each reads a JSON reply whose statusCode and result fields choose the
 * message shown. The isSendCode flag and the CountDown timer tie the steps together: a confirmed
 * code request starts a 60-second lockout on the send button and lets the register step proceed.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.MyApplication;
import com.seldevo.weloan.util.RequestSecurity;
import com.seldevo.weloan.util.RequestURL;
import com.seldevo.weloan.util.Validate;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private EditText phone;
    private EditText password;
    private EditText repeatPass;
    private EditText validateCode;
    private Button sendBtn;
    /**
     * Countdown shown on the send button. It is created in initView, started only after the server
     * confirms a code was sent, and cancelled in onDestroy.
     */
    private CountDown timer;
    private Button registerBtn;

    private CheckBox userAgree;
    private TextView userAgreeBtn;
    private LinearLayout userAgreeVisable;


    /**
     * Becomes true only when the send-code reply has result "1". Until then initRegister refuses
     * to submit and asks the user to send a code first.
     */
    boolean isSendCode = false;

    /**
     * initView must run before initSendValidateCode and initRegister, because the listeners they
     * attach read sendBtn, registerBtn and timer. initUserAgreements finds its own views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();
        initView();
        initSendValidateCode();
        initRegister();
        initUserAgreements();
    }

    // 初始化toolbar
    private void initToolbar() {
        // The toolbar becomes the action bar with its built-in title hidden, and the custom
        // toolbar_title TextView carries the text. The navigation icon arrives as
        // android.R.id.home in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("新用户注册");
        toolbar.setNavigationIcon(R.drawable.left_selector);
    }


    private void initView() {
        phone = (EditText) findViewById(R.id.register_phone);
        password = (EditText) findViewById(R.id.register_pass);
        repeatPass = (EditText) findViewById(R.id.register_repass);
        validateCode = (EditText) findViewById(R.id.validate_code);
        sendBtn = (Button) findViewById(R.id.send_code_btn);
        registerBtn = (Button) findViewById(R.id.registerBtn);

        // 60000 ms in total with 1000 ms ticks gives a 60-second lockout. Each tick shows the
        // whole seconds left, for example 45500 ms left shows as "45 s".
        timer = new CountDown(60000, 1000);
    }


    private void initUserAgreements() {
        userAgreeVisable = (LinearLayout) findViewById(R.id.user_agreements_layout);
        // The agreements row is forced visible because the register step will not submit unless
        // its checkbox is ticked.
        userAgreeVisable.setVisibility(View.VISIBLE);
        userAgree = (CheckBox) findViewById(R.id.user_agreements_check);
        userAgreeBtn = (TextView) findViewById(R.id.user_agreements_btn);

        userAgreeBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Opens the agreement text in its own screen. The checkbox state here is left
                // untouched.
                Intent intent = new Intent(RegisterActivity.this, UserAgreements.class);
                startActivity(intent);
            }
        });
    }


    /**
     * @Title: initSendValidateCode
     * @Description: 申请验证码
     */
    private void initSendValidateCode() {
        sendBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // Declared final so the anonymous getParams below can capture it when Volley
                // builds the request body.
                final String phoneNum = phone.getText().toString();
                // A badly formatted number stops here, before any network request is made.
                if (!Validate.getInstance().validatePhone(phoneNum)) {
                    makeToast("请正确输入手机号");
                    return;
                }

                // 正式发送请求
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST,

                        RequestURL.sendValidateCodeURL,
                        new Response.Listener<String>() {

                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String statusCode = jsonObject.optString("statusCode");
                                    // Only statusCode "200" goes on to inspect result. Any other
                                    // status, or a missing one (optString gives ""), shows the
                                    // parameter-check failure message.
                                    if ("200".equals(statusCode)) {
                                        String result = jsonObject.optString("result");
                                        if ("1".equals(result)) {
                                            // The lockout and the isSendCode flag are set only on
                                            // result "1", so a busy server (-1) or an already
                                            // registered phone (-2) leaves the button usable and
                                            // registration blocked.
                                            timer.start();
                                            isSendCode = true;
                                            makeToast("发送成功,此验证码半小时内有效");
                                        } else if ("-1".equals(result)) {
                                            makeToast("服务器繁忙,请稍后再试");
                                        } else if ("-2".equals(result)) {
                                            makeToast("该手机号已注册,不能重复注册");
                                        }
                                    } else {
                                        makeToast("参数校验失败");
                                    }
                                } catch (JSONException e) {
                                    // Reached when the body is not valid JSON, for example an HTML
                                    // error page.
                                    makeToast("服务器提了一个问题,请稍后再试");
                                }
                            }
                        }, new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures show Volley's own error message for a long
                        // duration.
                        Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // The timestamp is taken when Volley calls getParams to build the body,
                        // not at click time. The same value goes into both the signature and the
                        // params so they match.
                        String timestamp = System.currentTimeMillis() + "";

                        // The signature covers the "phone=…" and "sendType=1" pairs plus the
                        // timestamp. The params put below must carry exactly these values.
                        String sign = RequestSecurity.getInstance().md532Request(
                                new String[]{"phone=" + phoneNum, "sendType=1"}, timestamp);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phone", phoneNum);
                        params.put("sendType", "1");
                        params.put("timestamp", timestamp);
                        params.put("sign", sign);
                        return params;
                    }
                };

                // 请求加入队列
                MyApplication.getInstance().addToRequestQueue(stringRequest);
            }
        });
    }


    /**
     * @Title: initRegister
     * @Description: 注册
     */
    private void initRegister() {

        registerBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The phone is trimmed here, so stray spaces typed around the number are not sent.
                final String phoneNum = phone.getText().toString().trim();
                final String validateNum = validateCode.getText().toString();
                String pass = password.getText().toString();
                String rePass = repeatPass.getText().toString();

                // Checks run in a fixed order and only the first failure is reported. For example,
                // a valid phone with no code sent yet gives "send the code first" even if the
                // password is empty.
                if (!Validate.getInstance().validatePhone(phoneNum.trim())) {
                    makeToast("请正确输入手机号");
                    return;
                } else if (!isSendCode) {
                    makeToast("请先发送验证码");
                    return;
                } else if (!Validate.getInstance().validateCode(validateNum.trim())) {
                    makeToast("请正确输入验证码");
                    return;
                } else if (!Validate.getInstance().validatePass(pass.trim())) {
                    makeToast("请正确输入密码,密码最少为6个字符");
                    return;
                } else if (!pass.trim().equals(rePass.trim())) {
                    makeToast("两次输入的密码不一致");
                    return;
                } else if (!userAgree.isChecked()) {
                    makeToast("请查看用户协议并确认");
                    return;
                }

                // The password is hashed here. Only this hash goes into the params and the
                // signature below; the plain text does not.
                final String securityPass = RequestSecurity.getInstance().md532String(pass.trim());

                // 验证通过后开始发请求
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST,
                        RequestURL.registerURL,
                        new Response.Listener<String>() {

                            @SuppressLint("InflateParams")
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String statusCode = jsonObject.optString("statusCode");
                                    if ("200".equals(statusCode)) {
                                        String result = jsonObject.optString("result");
                                        if ("1".equals(result)) {

                                            // 开始更新用户信息
                                            String phone = jsonObject.optString("phone");
                                            // optInt returns 0 when the key is missing, so a reply
                                            // without userId stores 0.
                                            int userId = jsonObject.optInt("userId");
                                            int wxIden = jsonObject.optInt("wxIden");

                                            // Mode 0 is private mode. These are the same keys that
                                            // the settings screen's logout resets.
                                            SharedPreferences preferences = getSharedPreferences(
                                                    "userInfo", 0);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putInt("userId", userId);
                                            editor.putString("phone", phone);
                                            editor.putBoolean("registerd", true);
                                            editor.putBoolean("isLogin", true);

                                            // Only wxIden 1 sets the flag. Any other value,
                                            // including a missing field read as 0, stores false.
                                            if (wxIden == 1) {
                                                editor.putBoolean("isWXIden", true);
                                            } else {
                                                editor.putBoolean("isWXIden", false);
                                            }
                                            // commit writes to storage before returning, so the
                                            // stored values are in place before updateUserInfo is
                                            // called.
                                            editor.commit();

                                            MyApplication.getInstance().updateUserInfo();
                                            // 给出提示
                                            LayoutInflater inflater = getLayoutInflater();
                                            // Inflated without a parent because
                                            // AlertDialog.Builder.setView attaches the view
                                            // itself.
                                            View view = inflater.inflate(R.layout.dialog, null,
                                                    false);
                                            TextView dialogContent = (TextView) view
                                                    .findViewById(R.id.dialog_content);
                                            dialogContent.setText("注册成功");

                                            LinearLayout pattern = (LinearLayout) view
                                                    .findViewById(R.id.dialog_pattern2);
                                            // The shared dialog layout holds more than one button
                                            // pattern; pattern2 is the one with a single confirm
                                            // button.
                                            pattern.setVisibility(View.VISIBLE);

                                            Button confirm = (Button) view
                                                    .findViewById(R.id.confirm2);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    RegisterActivity.this);
                                            builder.setView(view);
                                            final AlertDialog dialog = builder.create();
                                            // With back and outside touches both disabled, the
                                            // confirm button is the only way to close the dialog,
                                            // and it also finishes the activity.
                                            dialog.setCancelable(false);// 不可取消
                                            dialog.setCanceledOnTouchOutside(false);
                                            // Skips showing the dialog if the activity is already
                                            // finishing, since a dialog shown on a closing window
                                            // would fail.
                                            if (!isFinishing()) {
                                                dialog.show();
                                            }

                                            // Attaching the listener after show still works
                                            // because the button already exists in the inflated
                                            // view.
                                            confirm.setOnClickListener(new OnClickListener() {

                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    RegisterActivity.this.finish();
                                                }
                                            });

                                        } else if ("-1".equals(result)) {
                                            // With status 200, -1 means a wrong code and -2 means
                                            // the phone is already registered; isSendCode stays
                                            // true, so the user can retry.
                                            makeToast("验证码错误");
                                        } else if ("-2".equals(result)) {
                                            makeToast("该手机号已注册");
                                        }
                                    } else {
                                        makeToast("参数校验失败");
                                    }
                                } catch (JSONException e) {
                                    makeToast("服务器提了一个问题");
                                }
                            }
                        }, new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(RegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        String timestamp = System.currentTimeMillis() + "";

                        // The signature covers phone, the hashed password and the code in this
                        // order, plus the timestamp. It must match the values placed in params.
                        String sign = RequestSecurity.getInstance().md532Request(
                                new String[]{"phone=" + phoneNum, "password=" + securityPass,
                                        "code=" + validateNum}, timestamp);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phone", phoneNum);
                        params.put("password", securityPass);
                        params.put("code", validateNum);
                        params.put("timestamp", timestamp);
                        params.put("sign", sign);
                        return params;
                    }
                };

                // 请求加入队列
                MyApplication.getInstance().addToRequestQueue(stringRequest);
            }
        });
    }

    /**
     * @Title: makeToast
     * @Description: 自定义显示Toast
     */
    private void makeToast(String content) {
        // Shared helper for short validation and status messages, shown centred on screen instead
        // of at the default bottom position.
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * 发送验证码按钮的倒计时
     */
    class CountDown extends CountDownTimer {


        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restores the button label and makes it clickable again once the 60 seconds run out.
         */
        public void onFinish() {
            sendBtn.setClickable(true);
            sendBtn.setText("发送验证码");
        }

        public void onTick(long millisUntilFinished) {


            // The button is set non-clickable on every tick, so it stays locked for the whole
            // countdown.
            sendBtn.setClickable(false);
            sendBtn.setText(millisUntilFinished / 1000 + " s");

        }
    }


    /**
     * The toolbar's back arrow closes the screen. Every item is still passed to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any further ticks from touching sendBtn after the activity is gone.
        timer.cancel();
    }


}
