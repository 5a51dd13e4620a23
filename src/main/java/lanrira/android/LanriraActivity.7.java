package lanrira.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import lanrira.android.afreerdp.presentation.HomeActivity;

public class LanriraActivity extends Activity {

    private String uri;
    private String session;
    private String username;

    ArrayList<HashMap<String, Object>> bm_edit = new ArrayList<HashMap<String, Object>>();

    Strategy stg;

    WebView webView;
    private boolean isssl_layout;

    loginactivity login;

    // Message code
    Handler myHandler;
    boolean isFinish = false;

    private String BOOKMARKADD_NET;
    private String BOOKMARKADD_500;
    private String BOOKMARKADD_BW;
    String Exit_Info = "您的会话已经断开，请重新登录";

    // Webview Listener
    WebViewClient webviewclient;
    public static Timer timer;
    private BroadcastReceiver receiver;


    // Display
    EditText et_url;
    Dialog addbm_dialog;
    Dialog bm_display;
    Dialog display;
    Dialog displayNet;
    ProgressBar progressBar;
    LinearLayout ssl_layout;
    RelativeLayout webview_layout;


    //for systemLoad message view
    private logoutTask lt;
    private myAncTask mat;
    public static Context sa_context;

    sharePreference sp;

    // exit common function
    public void dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("安全退出");
        builder.setMessage("是否立即退出SSL安全连接?");
        builder.setPositiveButton("立即退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeTcpControl();
                lt = new logoutTask();
                lt.execute();
            }
        });
        builder.setNegativeButton("继续使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    // display common function
    public void displayMessage(String title, String message) {
        if (sa_context == null) {
            return;
        }
        display = new AlertDialog.Builder(sa_context).setTitle(title).setNegativeButton("确定", null).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).show();
    }

    private void openWifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    // display common function
    public void displayNetstatus(String title, String message) {
        if (sa_context == null) {
            return;
        }

        if (displayNet != null && displayNet.isShowing()) {
            displayNet.cancel();
        }

        displayNet = new AlertDialog.Builder(sa_context).setTitle(title).setPositiveButton("跳转",
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSetting();
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.cancel();
                    }
                }).setIcon(android.R.drawable.ic_menu_agenda).setMessage(message).setCancelable(false).show();
    }

    public boolean logout() {

        String cookie = "rjsslvpnSID=" + session + ";rjsslvpnCF=" + Strategy.rjsslvpnCF + ";rjsslvpnCR=" + Strategy.rjsslvpnCR + ";rjsslvpnAS=" + Strategy.rjsslvpnAS + ";rjsslvpnWhoer=" + username;
        String url1 = uri + "lanrira/action/logout" + "?args=" + Math.random();
        URL url;
        int responseCode;
        String charset;

        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        if (sp != null)
            sp.setFirstlogin(true);
        stopIptunnel();
        try {
            url = new URL(url1);
            http_cert.trustAllHosts();
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
            log("logging out the current user session");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setDoInput(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("GET");
            connection.connect();

            responseCode = connection.getResponseCode();
            String strtype = connection.getHeaderField("Content-Type");
            int position = strtype.indexOf("charset=");
            charset = strtype.substring(position + 8);
            log("the login out response code:" + responseCode);
            if (responseCode == -1) {
                connection.disconnect();
                return false;
            }

            if (responseCode == 500) {
                connection.disconnect();
                return false;
            }

            if (responseCode == 302) {
                connection.disconnect();
                return true;
            }

            String result = getResponse(connection, null, charset);
            if (result == null)
                return false;

            if (responseCode == 200) {
                if (result.equals("code=0")) {
                    log("退出成功" + result);
                    return true;
                } else {
                    return false;
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    @Override
    protected void onDestroy() {

        isFinish = true;
        sp.setIsctrl(false);
        sp.setIsprompt(true);
        Strategy.isChange = false;
        VirtualApp.isFirst = true;
        HomeActivity.isFirst = true;
        VirtualApp.tsServerState = null;
        if (login != null) {
            login.finish();
            login = null;
        }

        if (lt != null && lt.getStatus() != AsyncTask.Status.FINISHED) {
            lt.cancel(true);
            lt = null;
        }

        if (mat != null && mat.getStatus() != AsyncTask.Status.FINISHED) {
            mat.cancel(true);
            mat = null;
        }

        if (display != null && display.isShowing()) {
            display.dismiss();
            display = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (receiver != null) {
            log("unregister the receiver...");
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    // back key: leave the web view, or ask whether to exit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (isssl_layout) {
                dialog();
            } else {
                webView.stopLoading();
                webView.loadData("<a></a>", "text/html", "utf-8");
                webView.clearFormData();
                webView.clearCache(true);
                webView.clearFocus();
                webView.clearHistory();
                webView.clearAnimation();
                webView.removeAllViews();
                webview_layout.setVisibility(View.GONE);
                ssl_layout.setVisibility(View.VISIBLE);
                isssl_layout = true;
            }
        }
        return false;
    }

    // back to the login screen
    public void exit() {
        stopIptunnel();
        login.finish();
        if (sp != null)
            sp.setFirstlogin(false);
        Intent intent = new Intent();
        intent.setClass(LanriraActivity.this, loginactivity.class);
        startActivity(intent);

        MyApplication.getInstance().removeActivity(LanriraActivity.this);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void webview_show(String renetUrl) {

        isssl_layout = false;

        if (session == null) {
            loginactivity.ts_string = "您的会话已经失效,被强制退出\n" +
                    "\t\t请重新登录...";
            login.mHandler.sendEmptyMessage(1);
            exit();
            return;
        }

        log("the begin url:" + renetUrl);

        et_url.setText(renetUrl);
        et_url.setTextSize(10);
        et_url.setSingleLine(true);

        ImageButton pgup = (ImageButton) findViewById(R.id.pgup);
        ImageButton pgdn = (ImageButton) findViewById(R.id.pgdn);
        final ImageButton shuaxin = (ImageButton) findViewById(R.id.shuaxin);
        final ImageButton stop = (ImageButton) findViewById(R.id.stop);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);

        if (webView != null) {
            webView.clearFormData();
            webView.clearCache(true);
            webView.clearSslPreferences();
        }
        webView.requestFocusFromTouch();

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }
        });

        webviewclient = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                log("the web view receive error:" + description + "; the failing url:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                log("the override url load:" + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                log("the start url:" + url);
                super.onPageStarted(view, url, favicon);

                progress.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                shuaxin.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("the finished url:" + url);
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                stop.setVisibility(View.GONE);
                shuaxin.setVisibility(View.VISIBLE);
                view.clearFormData();
                view.clearCache(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.proceed();
                webView.clearSslPreferences();
            }
        };
        webView.setWebViewClient(webviewclient);
        webView.setInitialScale(25);
        WebSettings settings = webView.getSettings();

        settings.setDefaultTextEncodingName("GBK");
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);
        webView.loadUrl(renetUrl);

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                webView.stopLoading();
                webView.clearFormData();
                stop.setVisibility(View.GONE);
                shuaxin.setVisibility(View.VISIBLE);
            }
        });

        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                webView.reload();
            }
        });

        pgup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        pgdn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

    }

    // add bookmark
    public void dialog_addfavorite() {
        if (this.isFinishing()) {
            return;
        }
        LayoutInflater factory = getLayoutInflater();
        final View layout = factory.inflate(R.layout.dialog_addfavorite, (ViewGroup) findViewById(R.id.adddialog));

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(layout).setTitle("添加到收藏夹");

        EditText url = (EditText) layout.findViewById(R.id.url);
        if (webView == null) {
            displayMessage("提示", "该资源不存在，不能执行添加书签操作!");
            return;
        }
        url.setText(webView.getUrl());

        EditText title = (EditText) layout.findViewById(R.id.title);
        String titleStr = webView.getTitle();
        title.setText(titleStr);

        EditText describe = (EditText) layout.findViewById(R.id.describe);
        describe.setText(titleStr);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                add_bm(layout);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        addbm_dialog = builder.show();
    }

    // add bookmark
    public void add_bm(View addbmlayout) {
        String nameStr, desStr, urlStr, orgurl;

        EditText name = (EditText) addbmlayout.findViewById(R.id.title);
        nameStr = name.getText().toString();
        if (nameStr.trim().equals("")) {
            alertAddbm("提示", "标题不能为空");
            return;
        }

        String error_str;

        error_str = checkString(nameStr);
        if (error_str != null) {
            alertAddbm("提示", error_str);
            return;
        }

        EditText describe = (EditText) addbmlayout.findViewById(R.id.describe);
        desStr = describe.getText().toString();
        error_str = checkDesString(desStr);
        if (error_str != null) {
            alertAddbm("提示", error_str);
            return;
        }

        EditText url = (EditText) addbmlayout.findViewById(R.id.url);
        urlStr = url.getText().toString();
        urlStr = urlStr.trim();
        if (urlStr.equals("")) {
            alertAddbm("提示", "网址不能为空");
            return;
        }

        if (urlStr.indexOf("http://") != 0 && urlStr.indexOf("https://") != 0) {

            alertAddbm("提示", "网址必须以http://或是https://开头");
            return;
        }

        orgurl = Urlrewrite.lanrira_org_url(urlStr);
        if (orgurl == null) {
            alertAddbm("提示", Urlrewrite.error_info);
            return;
        }

        if (orgurl.length() >= 128) {
            alertAddbm("提示", "网址长度过长");
            return;
        }

        log("the org bookmark url:" + orgurl);
        if (addbm_httppost(nameStr, desStr, orgurl)) {
            bm_edit.clear();
            getres(0);
            showWeb();
        }
    }

    private boolean addbm_httppost(String nameStr, String desStr, String orgurl) {
        String cookie = "rjsslvpnSID=" + session + ";rjsslvpnCF=" + Strategy.rjsslvpnCF + ";rjsslvpnCR=" + Strategy.rjsslvpnCR + ";rjsslvpnAS=" + Strategy.rjsslvpnAS + ";rjsslvpnWhoer=" + username;
        String addbm_url = uri + "lanrira/action/addBookMark";
        URL url;
        HttpsURLConnection c_url;
        int responseCode;
        String charset, data, strtype;
        int position;

        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        try {
            // repeat the request until a response code is received
            while (true) {
                url = new URL(addbm_url);
                http_cert.trustAllHosts();
                c_url = (HttpsURLConnection) url.openConnection();
                c_url.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                c_url.setDoOutput(true);
                c_url.setDoInput(true);
                c_url.setUseCaches(false);
                c_url.setConnectTimeout(3000);
                c_url.setRequestMethod("POST");
                c_url.setRequestProperty("Cookie", cookie);
                c_url.setRequestProperty("Connection", "Keep-Alive");
                c_url.connect();

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(c_url.getOutputStream(), "utf-8"));
                data = "bookmarkName=" + Escape.EncodeUtf8(nameStr) + "&bookmarkURL=" + Escape.escape(orgurl) + "&bookmarkDes=" + Escape.EncodeUtf8(desStr);
                log("the body content:" + data);
                bw.write(data);
                bw.flush();
                bw.close();

                responseCode = c_url.getResponseCode();
                strtype = c_url.getHeaderField("Content-Type");
                position = strtype.indexOf("charset=");
                charset = strtype.substring(position + 8);
                log("the add bm response code:" + responseCode);
                if (responseCode != -1) {
                    break;
                }
                c_url.disconnect();
            }

            if (responseCode == 500) {
                c_url.disconnect();
                Message message = new Message();
                message.what = 6;
                message.obj = BOOKMARKADD_500;
                myHandler.sendMessage(message);
                return false;
            }

            if (responseCode == 302) {
                c_url.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            if (stg != null) {
                if (stg.parseStrategy(c_url)) {
                    if (Strategy.url_bar_hide) {
                        et_url.setEnabled(false);
                    } else {
                        et_url.setEnabled(true);
                    }
                }
            }

            String result = getResponse(c_url, BOOKMARKADD_BW, charset);
            if (result == null) {
                return false;
            }

            int code = login.getCode(result);
            log("the response result:" + result);
            if (responseCode == 200) {

                if (code == 0) {
                    return true;
                } else if (code == 1) {
                    loginactivity.ts_string = Exit_Info;
                    login.mHandler.sendEmptyMessage(1);
                    exit();
                    return false;
                } else {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = loginactivity.res_code[code];
                    myHandler.sendMessage(message);
                    return false;
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message message = new Message();
        message.what = 6;
        message.obj = BOOKMARKADD_NET;
        myHandler.sendMessage(message);
        return false;
    }

    @SuppressWarnings("deprecation")
    public void alertAddbm(String title, String message) {
        if (isFinish) {
            isFinish = false;
            return;
        }

        if (this.isFinishing()) {
            return;
        }

        bm_display = new AlertDialog.Builder(LanriraActivity.this).setTitle(title).setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (addbm_dialog != null) {
                    addbm_dialog.show();
                }
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).show();
    }

    @SuppressLint("NewApi")
    public boolean getVpnServiceAbility() {
        try {
            int systemversion = Build.VERSION.SDK_INT;
            log("System SDK versio is " + systemversion);
            if (systemversion < 14) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }
}
