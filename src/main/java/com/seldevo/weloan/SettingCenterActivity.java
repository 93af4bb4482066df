/*
 * Settings screen that shows and clears the image disk cache and leads to the suggestion,
 * change-password and about screens, and to logout. The cache size is measured once in onCreate by
 * walking the cache directory recursively, then formatted as K, M or G; clearing deletes the files
 * and sets the label to "0.00K". Change-password and logout both check MyApplication's login
 * state. Logout asks for confirmation, resets the "userInfo" keys that registration writes,
 * refreshes the application's user info, and then shows a second dialog whose button closes this
 * screen. onCreate runs HttpUtil.checkNetState once, and the about screen opens only when that
 * check returns true.
 */
package com.seldevo.weloan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevo.weloan.util.HttpUtil;
import com.seldevo.weloan.util.ImageUtil;
import com.seldevo.weloan.util.MyApplication;

import java.io.File;
import java.text.DecimalFormat;

public class SettingCenterActivity extends AppCompatActivity {

    private TextView suggest;
    private RelativeLayout clearCache;
    private TextView cacheNum;
    private TextView changePwd;
    private TextView aboutus;
    private Button logout;

    /**
     * initView must come first because every later init step uses its fields. initCacheNum fills
     * the size label before the listeners are attached.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar();
        initView();
        initCacheNum();
        initSuggest();
        initClearCache();
        initLogout();
        initChangePass();
        initAboutUS();
        HttpUtil.checkNetState(SettingCenterActivity.this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("设置中心");
        toolbar.setNavigationIcon(R.drawable.left_selector);
    }

    private void initView() {
        suggest = (TextView) findViewById(R.id.suggest);
        clearCache = (RelativeLayout) findViewById(R.id.clearCache);
        cacheNum = (TextView) findViewById(R.id.cacheNum);
        changePwd = (TextView) findViewById(R.id.change_pwd);
        aboutus = (TextView) findViewById(R.id.aboutus);
        logout = (Button) findViewById(R.id.logout);
    }

    private void initClearCache() {
        clearCache.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label is set to the fixed "0.00K" instead of measuring again. clearCache
                // removes every file, so getDirSize would now sum to zero anyway.
                clearCache(new File(ImageUtil.getInstance().getDiskCacheDir(SettingCenterActivity.this)));
                cacheNum.setText("0.00K");
            }
        });
    }

    private void initCacheNum() {
        long totalSize = getDirSize(new File(ImageUtil.getInstance().getDiskCacheDir(
                SettingCenterActivity.this)));
        String fileSize = formatFileSize(totalSize);
        cacheNum.setText(fileSize);
    }

    /**
     * Adds up file lengths depth-first. Directories add nothing themselves, and a path that does
     * not exist gives 0.
     */
    private long getDirSize(File file) {
        long dirSize = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File children : files) {
                    dirSize += getDirSize(children);
                }
            } else {
                dirSize += file.length();
            }
        }
        return dirSize;
    }

    /**
     * Walks the tree depth-first and deletes only regular files, so the directory structure itself
     * stays in place.
     */
    private void clearCache(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File children : files)
                    clearCache(children);
            } else {
                file.delete();
            }
        }

    }

    /**
     * Uses binary units with "#.00" formatting. For example, 1536 bytes is 1536/1024 = 1.5 and
     * shows "1.50K", and 3145728 bytes shows "3.00M". Anything under 1024 bytes, including a
     * non-empty cache, shows "0.00K".
     */
    public String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileSize < 1024) {
            fileSizeString = "0.00K";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "K";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    private void initSuggest() {
        suggest.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                Intent intent = new Intent(SettingCenterActivity.this, SuggestActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initLogout() {
        logout.setOnClickListener(new OnClickListener() {

            @SuppressLint("InflateParams")
            public void onClick(View arg0) {
                // Logging out is offered only when MyApplication reports a logged-in user;
                // otherwise a toast says there is nothing to log out of.
                boolean isLogin = MyApplication.getInstance().isLogin();
                if (isLogin) {
                    LayoutInflater inflater = LayoutInflater.from(SettingCenterActivity.this);
                    View view = inflater.inflate(R.layout.dialog, null, false);
                    // pattern1 of the shared dialog layout holds the confirm and cancel pair used
                    // for this question.
                    LinearLayout pattern = (LinearLayout) view.findViewById(R.id.dialog_pattern1);
                    pattern.setVisibility(View.VISIBLE);
                    Button confirm = (Button) view.findViewById(R.id.confirm);
                    Button cancle = (Button) view.findViewById(R.id.cancle);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingCenterActivity.this);
                    final AlertDialog dialog = builder.setView(view).create();
                    dialog.show();
                    confirm.setOnClickListener(new OnClickListener() {

                        public void onClick(View arg0) {
                            // Writes back the same keys that registration sets, each reset to its
                            // logged-out value, for example userId 0 and phone null.
                            SharedPreferences preferences = getSharedPreferences("userInfo", 0);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("userId", 0);
                            editor.putString("phone", null);
                            editor.putBoolean("registerd", false);
                            editor.putBoolean("isLogin", false);
                            editor.putBoolean("isWXIden", false);
                            editor.commit();
                            // The application's cached user info is refreshed right after the
                            // commit, so other screens see the logged-out state.
                            MyApplication.getInstance().updateUserInfo();
                            // The question dialog is dismissed before the result dialog is built,
                            // so only one dialog is on screen at a time.
                            dialog.dismiss();

                            LayoutInflater inflater = LayoutInflater.from(SettingCenterActivity.this);
                            View view = inflater.inflate(R.layout.dialog, null, false);
                            TextView content = (TextView) view.findViewById(R.id.dialog_content);
                            content.setText("您已成功退出账号");
                            LinearLayout pattern = (LinearLayout) view
                                    .findViewById(R.id.dialog_pattern2);
                            pattern.setVisibility(View.VISIBLE);
                            Button confirm = (Button) view.findViewById(R.id.confirm2);
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingCenterActivity.this);
                            final AlertDialog dialog = builder.setView(view).create();
                            // Outside touches cannot close this dialog, but the back key still
                            // can, and that path leaves the settings screen open.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            confirm.setOnClickListener(new OnClickListener() {

                                public void onClick(View arg0) {
                                    dialog.dismiss();
                                    SettingCenterActivity.this.finish();
                                }
                            });
                        }
                    });

                    // Cancelling only closes the dialog and writes nothing to preferences.
                    cancle.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });

                } else {
                    makeToast("您尚未登录,无需退出账号");
                }
            }
        });
    }

    private void initChangePass() {
        changePwd.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // Opening the change-password screen also requires a logged-in user.
                boolean isLogin = MyApplication.getInstance().isLogin();
                if (isLogin) {
                    Intent intent = new Intent(SettingCenterActivity.this, ChangePassActivity.class);
                    startActivity(intent);
                } else {
                    makeToast("您尚未登录,不能修改密码");
                }
            }
        });
    }

    private void initAboutUS() {
        aboutus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The network check decides whether the about screen opens at all.
                if (HttpUtil.checkNetState(SettingCenterActivity.this)) {
                    Intent intent = new Intent(SettingCenterActivity.this, AboutUSActivity.class);
                    startActivity(intent);
                }
            }

        });
    }

    /**
     * @Title: makeToast
     * @Description: 自定义显示Toast
     */
    private void makeToast(String content) {
        // Same centred short toast as the registration screen, used here for the not-logged-in
        // messages.
        Toast toast = Toast.makeText(SettingCenterActivity.this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The toolbar's back arrow finishes this screen, and all items still go on to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
