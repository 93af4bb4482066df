/*
 * Runs a password reset screen in two steps: a phone number is validated and a verification code
 * is requested, then the code and a new password are sent to the server. Each button click builds
 * a signed Volley POST whose form fields are assembled in getParams. The requests are queued
 * through MyApplication, and the JSON replies are parsed on callback. The isSendCode flag and the
 * CountDown timer link the two steps: a successful code request starts a 60-second lockout of the
 * send button and unlocks the reset step. A successful reset stores the returned user data in the
 * userInfo preferences and shows a confirmation dialog that closes the screen.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

/**
 * 忘记密码界面
 */
public class ForgetPassActivity extends AppCompatActivity {
    private EditText password;
    private EditText repeatPass;
    private EditText phone;
    private EditText validateCode;
    private Button sendBtn;
    private Button registerBtn;
    /**
     * Becomes true only when the server answers a code request with statusCode 200 and result 1,
     * and nothing shown sets it back to false, so one successful send unlocks the reset button for
     * the rest of this activity.
     */
    boolean isSendCode = false;

    /**
     * Created in initView and started after a successful code request; it is cancelled in
     * onDestroy.
     */
    private CountDown timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the two listener setups, because their click handlers read the
        // fields it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();
        initView();
        initSendValidateCode();
        initRegister();
    }

    /**
     * The title is turned off on the action bar and set on a separate toolbar_title TextView
     * instead; the navigation icon reports as android.R.id.home, which onOptionsItemSelected
     * handles.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("重置密码");
        toolbar.setNavigationIcon(R.drawable.left_selector);
    }

    /**
     * The screen reuses the activity_register layout, so this overrides the hints and button text
     * for a reset.
     */
    private void initView() {
        phone = (EditText) findViewById(R.id.register_phone);
        password = (EditText) findViewById(R.id.register_pass);
        password.setHint("请输入新密码");
        repeatPass = (EditText) findViewById(R.id.register_repass);
        repeatPass.setHint("确认新密码");
        validateCode = (EditText) findViewById(R.id.validate_code);
        sendBtn = (Button) findViewById(R.id.send_code_btn);
        registerBtn = (Button) findViewById(R.id.registerBtn);
        registerBtn.setText("重置密码");
        // Counts down 60000 ms, ticking every 1000 ms.
        timer = new CountDown(60000, 1000);
    }

    /**
     * 发送验证码请求
     */
    private void initSendValidateCode() {
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is not trimmed here, unlike in the reset handler, so
                // surrounding spaces reach the validator and the request as typed.
                final String phoneNum = phone.getText().toString();
                if (!Validate.getInstance().validatePhone(phoneNum)) {
                    makeToast("请正确输入手机号");
                } else {
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, RequestURL.sendValidateCodeURL, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String statusCode = jsonObject.optString("statusCode");
                                // A status other than "200" is shown as a parameter-check failure,
                                // and the result field is read only under 200.
                                if ("200".equals(statusCode)) {
                                    String result = jsonObject.optString("result");
                                    // Results "1", "-1" and "-2" each have a message; any other
                                    // result value shows nothing.
                                    if ("1".equals(result)) {
                                        // Starting the timer disables the send button through
                                        // onTick until onFinish enables it again.
                                        timer.start();
                                        isSendCode = true;
                                        makeToast("发送成功,此验证码半小时内有效");
                                    } else if ("-1".equals(result)) {
                                        makeToast("服务器繁忙,请稍后再试");
                                    } else if ("-2".equals(result)) {
                                        makeToast("该手机号不存在");
                                    }
                                } else {
                                    makeToast("参数校验失败");
                                }
                            } catch (JSONException e) {
                                // A reply that is not valid JSON gets the same busy message as
                                // result "-1".
                                makeToast("服务器繁忙,请稍后再试");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            makeToast(error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley calls this when it builds the request body, so the timestamp
                            // is taken here and the same value goes into both the sign and the
                            // timestamp field.
                            String timestamp = "" + System.currentTimeMillis();
                            // The signed pairs must match the values put in the map below;
                            // changing a field means changing both places.
                            String securitySign = RequestSecurity.getInstance().md532Request(new String[]{"phone="+phoneNum,"sendType=2"},timestamp);
                            Map<String,String> map = new HashMap<>();
                            map.put("phone",phoneNum);
                            map.put("sendType","2");
                            map.put("timestamp",timestamp);
                            map.put("sign",securitySign);
                            return map;
                        }
                    };
                    MyApplication.getInstance().addToRequestQueue(stringRequest);
                }

            }
        });
    }

    /**
     * 重置密码请求
     */
    private void  initRegister(){
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and only the first failure is shown: phone format,
                // code already sent, code format, password rules, then the match between the two
                // password entries.
                final String phoneNum = phone.getText().toString().trim();
                final String validateNum = validateCode.getText().toString();
                String pass = password.getText().toString();
                String rePass = repeatPass.getText().toString();
                if (!Validate.getInstance().validatePhone(phoneNum.trim())) {
                    makeToast("请正确输入手机号");
                } else if (!isSendCode) {
                    makeToast("请先发送验证码");
                } else if (!Validate.getInstance().validateCode(validateNum.trim())) {
                    makeToast("请正确输入验证码");
                } else if (!Validate.getInstance().validatePass(pass.trim())) {
                    makeToast("请正确输入密码,密码最少为6个字符");
                } else if (!pass.trim().equals(rePass.trim())) {
                    makeToast("两次输入的密码不一致");
                } else {
                    //MD532编码后的密码
                    final String securityPass = RequestSecurity.getInstance().md532String(pass.trim());
                    // Only the value returned by md532String is sent as the password, never the
                    // typed text.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, RequestURL.getResetPassURL, new Response.Listener<String>() {
                        @SuppressLint("InflateParams")
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String statusCode = jsonObject.optString("statusCode");
                                if ("200".equals(statusCode)) {
                                    String result = jsonObject.optString("result");
                                    if ("1".equals(result)) {
                                        // Note that this local phone string hides the phone
                                        // EditText field inside this block.
                                        String phone = jsonObject.optString("phone");
                                        int userId = jsonObject.optInt("userId");
                                        int wxIden = jsonObject.optInt("wxIden");
                                        // Any field missing from the reply falls back to
                                        // optString's "" or optInt's 0, so a missing wxIden is
                                        // stored as false.
                                        SharedPreferences userInfoPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = userInfoPreferences.edit();
                                        editor.putInt("userId", userId);
                                        editor.putString("phone", phone);
                                        editor.putBoolean("registerd", true);
                                        editor.putBoolean("isLogin", true);
                                        // Only a wxIden of exactly 1 counts as true; every other
                                        // value, including 0, is stored as false.
                                        if(wxIden == 1){
                                            editor.putBoolean("isWXIden", true);
                                        }else {
                                            editor.putBoolean("isWXIden", false);
                                        }
                                        // commit writes before returning, so the stored values are
                                        // in place by the time updateUserInfo runs.
                                        editor.commit();
                                        MyApplication.getInstance().updateUserInfo();

                                        //重置成功后提示框
                                        View dialogView = getLayoutInflater().inflate(R.layout.dialog,null,false);
                                        TextView content = (TextView) dialogView.findViewById(R.id.dialog_content);
                                        content.setText("密码重置成功,已为您自动登录");

                                        //显示dialog中的第二个pattern
                                        LinearLayout pattern2 = (LinearLayout) dialogView.findViewById(R.id.dialog_pattern2);
                                        pattern2.setVisibility(View.VISIBLE);
                                        Button confirm = (Button) dialogView.findViewById(R.id.confirm2);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPassActivity.this);
                                        builder.setView(dialogView);
                                        AlertDialog dialog = builder.create();
                                        // With back and outside touches both disabled, the confirm
                                        // button is the only way out of the dialog, and its click
                                        // finishes the activity.
                                        dialog.setCancelable(false);
                                        dialog.setCanceledOnTouchOutside(false);
                                        // If the activity is already finishing when the reply
                                        // arrives, the dialog is not shown, because showing a
                                        // window for a finishing activity can fail.
                                        if (!isFinishing()) {
                                            dialog.show();
                                        }
                                        confirm.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        });

                                    } else if ("-1".equals(result)) {
                                        makeToast("验证码错误");
                                    } else if ("-2".equals(result)) {
                                        makeToast("该手机号未注册");
                                    }
                                } else {
                                    makeToast("参数校验失败");
                                }
                            } catch (JSONException e) {
                                makeToast("服务器提了一个问题");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            makeToast(error.getMessage());
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // As in the send request, the timestamp is fixed once per body build
                            // so that it matches the one used in the sign.
                            String timestamp = "" + System.currentTimeMillis();
                            // The sign covers phone, hashed password and code in this order, and
                            // the map below repeats these exact values.
                            String sign = RequestSecurity.getInstance().md532Request(
                                    new String[]{"phone=" + phoneNum, "password=" + securityPass, "code=" + validateNum}, timestamp);
                            Map<String, String> map = new HashMap<>();
                            map.put("phone", phoneNum);
                            map.put("password", securityPass);
                            map.put("code", validateNum);
                            map.put("timestamp", timestamp);
                            map.put("sign", sign);
                            return map;
                        }
                    };
                    MyApplication.getInstance().addToRequestQueue(stringRequest);
                }

            }
        });
    }


    /**
     * Centres the short toast on screen; all feedback in the screen goes through here.
     */
    private void makeToast(String content) {
        Toast toast = Toast.makeText(ForgetPassActivity.this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar navigation icon arrives as android.R.id.home and closes the screen; other
        // items go to the superclass only.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and stops onFinish from updating the button of a
        // destroyed screen.
        timer.cancel();
    }
    /**
     * Inner class, so its callbacks can update the outer activity's sendBtn directly.
     */
    class CountDown extends CountDownTimer{

        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendBtn.setClickable(true);
            sendBtn.setText("发送验证码");
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the remainder, so with 59,400 ms left the label reads "59 s",
            // and the button stays unclickable on every tick.
            sendBtn.setClickable(false);
            sendBtn.setText(millisUntilFinished/1000 + " s");
        }
    }
}
