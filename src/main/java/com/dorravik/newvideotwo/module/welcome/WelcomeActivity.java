/*
 * Runs the startup screen: it shows the app version, watches connectivity, and gets the device
 * activated and logged in before opening MainActivity. startActivation reads and decrypts the
 * stored uid, then a worker thread resolves the server domain into IPv4 addresses that nextHost
 * hands out one at a time. With no uid the device is activated first, and a successful activation
 * leads to login; with a uid it logs in directly. The two callbacks share failCount and the host
 * cursor, so each host gets two tries before the next one is used. When login runs out of hosts it
 * goes back to the first host and activates again, and login success starts MainActivity and
 * finishes this screen.
 */
package com.dorravik.newvideotwo.module.welcome;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorravik.newvideotwo.NewDTVApp;
import com.dorravik.newvideotwo.api.ActivateResult;
import com.dorravik.newvideotwo.api.ActivateTask;
import com.dorravik.newvideotwo.api.LoginResult;
import com.dorravik.newvideotwo.api.LoginTask;
import com.dorravik.newvideotwo.util.Logger;
import com.dorravik.newvideotwo.module.main.MainActivity;
import com.dorravik.newvideotwo.view.LoadingDialog;
import com.dorravik.newvideotwo.view.MessageDialog;
import com.dorravik.newvideotwo.view.NetworkDialog;
import com.dorravik.wonderfulreplay.R;

import lib.util.crypto.CryptoUtil;
import lib.util.device.DeviceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private LoadingDialog loadingDialog;
    /**
     * login task
     */
    private LoginTask loginTask = null;

    /**
     * activate task
     */
    private ActivateTask activateTask = null;

    /**
     * Failed attempts on the current host, shared by both callbacks; a second failure stops
     * retrying there, and it is reset to 0 whenever a new host or a new round starts.
     */
    private int failCount = 0;

    /**
     * Decrypted uid from preferences; empty means no stored identity, so activateRunnable
     * activates instead of logging in.
     */
    private String uid = "";

    /**
     * m3A ip集合
     */
    private List<String> hostIps = new ArrayList<>();
    /**
     * m3A ip index
     */
    private int hostIndex = 0;
    /**
     * 当前所使用的服务器
     */
    private String currentHost = "server.example";

    /**
     * 激活成功
     */
    private boolean activated = false;

    /**
     * 网络连接信息提示窗口
     */
    private NetworkDialog networkDialog = null;

    /**
     * 版本窗口
     */
    private TextView versionText = null;

    private String pendingName = null;


    /**
     * Runs on the worker thread from startActivation, because resolveHost does a blocking DNS
     * lookup; it picks the first host and chooses activation or login by whether uid is empty.
     */
    private Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            resolveHost("server.example");
            currentHost = nextHost();
            Logger.debug(TAG, "m3AIPPosition=" + hostIndex);
            failCount = 0;
            // Without a uid the cursor is rewound so activation also starts at the first address:
            // with resolved [a, b] the first nextHost gave a and left the index at 1, and the
            // rewind hands out a again.
            if (uid.equals("")) {
                hideLoading();
                Logger.debug(TAG, "no uid,check had activated?");
                hostIndex = 0;
                currentHost = nextHost();
                if (currentHost != null) {
                    activate(currentHost, activateCallback, "1111111111111111");
                } else {
                    Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.msg_neterror), Toast.LENGTH_SHORT).show();
                }
            } else {
                login(currentHost, loginCallback, uid);
            }
        }
    };
    /*
     * Activate callback
     *
     * activateCallback定义为activateTask的属性
     * activateTask为异步类，因此激活成功与否必须在激活完成后完成此回调方法
     */
    ActivateTask.Callback activateCallback = new ActivateTask.Callback() {
        @Override
        public void onResult(ActivateResult result) {
            hideLoading();
            if (result == null) {
                return;
            }
            Logger.debug(TAG, "code=" + result.code + " info=" + result.info);
            if (codeOf(result.code) == 0) { //a code of 0 means the activation was successful, so go on with login
                Toast.makeText(WelcomeActivity.this, getString(R.string.activate_login), Toast.LENGTH_SHORT).show();
                // Login right after activation is sent with an empty string, not with the uid
                // field.
                login(currentHost, loginCallback, "");
            } else {
                failCount++;
                // Code 44 skips retries and goes straight to the failure dialog; any other code
                // retries once on the same host, and a second failure shows a toast with the
                // server's info text before the dialog.
                if (codeOf(result.code) != 44) {
                    if (failCount < 2) {
                        Logger.warn(TAG, "activate fail.try again mCountFail=" + failCount + " code=" + "1111111111111111");
                        activate(currentHost, activateCallback, "1111111111111111");
                        return;
                    }
                    Toast.makeText(WelcomeActivity.this, getString(R.string.activate_fail) + " " + result.info, Toast.LENGTH_LONG).show();
                    hideLoading();
                }
                new MessageDialog(WelcomeActivity.this, R.style.dialog, WelcomeActivity.this.getString(R.string.activate_fail)).show();
            }
        }
    };


    /*
     * Login callback
     *
     * loginCallback定义为loginTask的属性
     * loginTask为异步类，因此登陆成功与否必须在登陆完成后完成此回调方法
     */
    LoginTask.Callback loginCallback = new LoginTask.Callback() {
        @Override
        public void onResult(LoginResult result) {
            hideLoading();
            if (result == null) {
                return;
            }
            Logger.debug(TAG, "code=" + result.code + " info=" + result.info);
            if (codeOf(result.code) == 0) {//checks whether the code value is 0
                Logger.debug(TAG, "Login Success :" + System.currentTimeMillis());
                // Success opens MainActivity and finishes this screen so Back does not return
                // here.
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                failCount++;
                // Code 44 shows the trial error and stops, with no retry and no host switch.
                if (codeOf(result.code) == 44) {
                    hideLoading();
                    Toast.makeText(WelcomeActivity.this, getString(R.string.trial_error), Toast.LENGTH_LONG).show();
                } else {
                    // With resolved hosts [a, b]: two failures on a move to b with failCount
                    // reset, two failures on b make nextHost return null, and the cursor is
                    // rewound to a where activation starts over.
                    if (failCount < 2) {
                        Logger.warn(TAG, "register fail.try again mCountFail=" + failCount + " uid=" + (TextUtils.isEmpty(uid) ? "" : "****"));
                        login(currentHost, loginCallback, uid);
                    } else {
                        currentHost = nextHost();
                        if (currentHost != null) {
                            failCount = 0;
                            login(currentHost, loginCallback, uid);
                        } else {
                            hideLoading();
                            // Rewinding to index 0 restarts the list, so activation begins at the
                            // first address, or at the domain itself when nothing was resolved.
                            hostIndex = 0;
                            currentHost = nextHost();
                            if (currentHost != null) {
                                failCount = 0;
                                activate(currentHost, activateCallback, "1111111111111111");
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * The result code as a number; an empty or non-numeric code counts as a failure (-1).
     */
    private static int codeOf(String code) {
        // Integer.parseInt also throws NumberFormatException for null, so a missing code maps to
        // -1 as well; "44" gives 44, while " 0" with a space gives -1.
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void showLoading() {
        // Posted to the UI thread because callers include the worker thread and task callbacks;
        // the dialog is created on first use and shown only if not already visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(WelcomeActivity.this, R.style.Exitdialog);
                }

                if ((loadingDialog != null) && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                    Logger.debug(TAG, "show load");
                }
            }
        });
    }

    private void hideLoading() {
        // Posted to the UI thread like showLoading; it does nothing before the dialog exists or
        // while it is already hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((loadingDialog != null) && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    Logger.debug(TAG, "hide load");
                }
            }
        });
    }

    /**
     * 网络状态信息变化广播接收类
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception in the handler is caught and only logged.
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // When a network is available only the warning dialog is dismissed; activation
                    // is not restarted here.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        Logger.debug(TAG, "NET UP" + "  network is ok.");
                        if (networkDialog != null) {
                            if (networkDialog.isShowing()) {
                                networkDialog.dismiss();
                            }
                        }
                        return;
                    } else {
                        // Losing the network hides the loading dialog and shows the warning,
                        // building it with its two buttons only the first time or after
                        // settingsListener has cleared it.
                        hideLoading();
                        Logger.error(TAG, "NET DOWN");
                        if (networkDialog == null) {
                            Logger.error(TAG, "mDlg == null NET DOWN");
                            networkDialog = new NetworkDialog(WelcomeActivity.this, R.style.dialog);
                            networkDialog.setExitListener(exitListener);
                            networkDialog.setSettingsListener(settingsListener);
                            networkDialog.show();
                        } else {
                            Logger.error(TAG, "mDlg != null NET DOWN");
                            networkDialog.show();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, "error");
            }
        }

    };
    /**
     * 网络连接信息提示框取消BTN监听类
     */
    private NetworkDialog.OnButtonClickListener exitListener = new NetworkDialog.OnButtonClickListener() {
        @Override
        public void onClick(Dialog dialog, View view) {
            // Exit dismisses the warning and closes this screen; with no dialog held it does
            // nothing.
            if (networkDialog != null) {
                networkDialog.dismiss();
                WelcomeActivity.this.finish();
            }
        }
    };
    /**
     * 网络连接信息提示框设置BTN监听类
     */
    private NetworkDialog.OnButtonClickListener settingsListener = new NetworkDialog.OnButtonClickListener() {
        @Override
        public void onClick(Dialog dialog, View view) {
            // Opens the system Settings app by its explicit component name.
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.Settings");
            startActivity(intent);
            if (networkDialog != null) {
                networkDialog.dismiss();
                // Dropping the reference makes the next loss of network build a new dialog.
                networkDialog = null;
            }
        }
    };


    /**
     * 注册网络连接变化广播
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * 注销网络连接变化广播
     */
    private void unregisterNetworkReceiver() {
        unregisterReceiver(WelcomeActivity.this.networkReceiver);
        WelcomeActivity.this.networkReceiver = null;
    }


    /**
     * 显示软件版本
     */
    private void showVersion() {
        // A local TextView is used here; the versionText field is left untouched.
        TextView versionText = findViewById(R.id.tv_version);
        String pkName = getPackageName();
        try {
            if (!TextUtils.isEmpty(pkName)) {
                PackageManager pm = getPackageManager();
                String versionName = pm.getPackageInfo(pkName, PackageManager.GET_ACTIVITIES).versionName;
                if (versionName != null) {
                    // Shows the version name and the device MAC on two lines; with a null version
                    // name the text view keeps what the layout set.
                    versionText.setText("V:" + versionName + "\r\n" + "MAC:" + DeviceInfo.getMacAddress());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据DNS获取服务器所有IP地址
     */
    private void resolveHost(String domain) {
        try {
            Logger.debug(TAG, "使用InetAddress类的方法获取网站" + domain + "的IP地址,now:" + System.currentTimeMillis());
            // getAllByName blocks on DNS; on UnknownHostException hostIps is left as it was, so
            // with nothing resolved nextHost falls back to the domain name.
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            for (int i = 0; i < addresses.length; i++) {
                Logger.debug(TAG, "第" + (i + 1) + "个ip：" + addresses[i].getHostAddress());
                // Only 4-byte addresses, that is IPv4, are added; IPv6 results are logged but
                // skipped. The list is appended to, not cleared.
                if ((addresses[i].getHostAddress() != null) && (addresses[i].getAddress().length == 4)) {
                    hostIps.add(addresses[i].getHostAddress());
                }
            }
            Logger.debug(TAG, "总共ip个数：" + addresses.length + " " + "now:" + System.currentTimeMillis());
        } catch (UnknownHostException e) {
            Logger.debug(TAG, "获取" + domain + "的IP地址失败！没有对应的IP！");
        }
    }

    /**
     * 获取下一个服务器地址
     */
    private String nextHost() {
        // Walks hostIps by hostIndex and returns null once past the end: for [a, b] calls return
        // a, b, then null. With nothing resolved it returns the domain once, at index 0, then
        // null.
        if (hostIps.size() > 0) {
            if (hostIndex < hostIps.size()) {
                return hostIps.get(hostIndex++);
            }
        } else {
            if (hostIndex == 0) {
                hostIndex++;
                return "server.example";
            }
        }

        return null;
    }

    public void activate(String host, ActivateTask.Callback activateCallback, String usernumstr) {
        if ((activateTask != null) && (activateTask.getStatus() == AsyncTask.Status.RUNNING)) {//cancel a previous task that is still running
            activateTask.cancel(true);
            activateTask = null;
        }
        // A fresh task is built for every call, since an AsyncTask instance can only be executed
        // once; the host is set before execute so the background work uses it.
        activateTask = new ActivateTask();
        activateTask.setCallback(activateCallback);//set activate call back to activate task
        activateTask.setHost(host);
        // Parameters go in this order: usernumstr, the MAC address, then the device ID.
        activateTask.execute(usernumstr, DeviceInfo.getMacAddress(), DeviceInfo.getDeviceId());
    }

    public void login(String host, LoginTask.Callback loginCallback, String usernumstr) {

        // Same pattern as activate: a still-running login is cancelled, a new task is built, and
        // only usernumstr is passed.
        if ((loginTask != null) && (loginTask.getStatus() == AsyncTask.Status.RUNNING)) {
            loginTask.cancel(true);
            loginTask = null;
        }
        loginTask = new LoginTask();
        loginTask.setCallback(loginCallback);
        loginTask.setHost(host);
        loginTask.execute(usernumstr);
    }

    private void startActivation() {
        showLoading();
        NewDTVApp.getInstance();
        // The uid is kept encrypted in preferences and decrypted here; a missing entry reads as an
        // empty string before decryption.
        uid = CryptoUtil.decrypt(NewDTVApp.preferences.getString("uid", ""), "KEY_HERE");
        Logger.debug(TAG, "mUidString=" + (TextUtils.isEmpty(uid) ? "" : "****"));
        new Thread(activateRunnable).start();//activation Thread
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate now:" + System.currentTimeMillis());
        setContentView(R.layout.activity_welcome);
        // The receiver is registered before activation starts, so losing the connection during
        // startup hides the loading dialog and shows the warning.
        registerNetworkReceiver();//network change receiver
        showVersion();//version setter
        startActivation();

    }

    @Override
    protected void onDestroy() {
        hideLoading();
        // Cancelled tasks never call back, so no dialog or activity starts after destroy.
        if (activateTask != null) {
            activateTask.cancel(true);
        }
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        // Unregistered here to pair with the registration in onCreate.
        unregisterNetworkReceiver();
        loadingDialog = null;
        super.onDestroy();
    }
}
