/*
 * Runs the signed-in screen of an SSL VPN client. It reads the session saved at login, fetches the
 * gateway's resource list, and shows web resources in an expandable list and remote-desktop and
 * virtual-app resources as icons. A static Timer calls requestTimeout every 30 seconds to follow
 * resource, notice and session-time changes. Most requests share one pattern: a cookie of session
 * and Strategy values, a retry while the code is -1, 500 as busy, and 302 or a "code=1" body as a
 * lost session sent to exit(), then changeStrategy and getResponse. Worker threads reach the views
 * through myHandler's numbered messages, and the IP tunnel starts only after its parameters arrive
 * and VPN consent is given.
 */
package lanrira.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanrira.android.afreerdp.presentation.HomeActivity;
import lanrira.android.afreerdp.presentation.SessionActivity;
import prirarix.lanrira.iptunnel.IPTunnelResourceList;
import prirarix.lanrira.iptunnel.IPTunnelService;

/**
 * One instance owns the lists, dialogs and views of the resource screen. timer, sa_context,
 * now_context and tcp_conn are static and so outlive it. onDestroy cancels the timer and resets
 * the static flags that other screens read.
 */
@SuppressWarnings("deprecation")
public class LanriraActivity extends Activity {
	private View mMenuView; 	// 菜单按钮
	private PopupWindow mPopupWindow; // 菜单窗口
	private GridView mMenuGrid;  // 菜单内容布局
	/**
	 * Built by initPopMenu from the name array and level-list icons chosen by
	 * UserLogin.enableChangePassword. It is handed to the grid adapter again on every
	 * showMenuWindow.
	 */
	MenuItemData mMenuItemData1;
	MenuItemData mMenuItemData2;
	/**
	 * Copied from sharePreference in onCreate, right after setIsctrl(false) has cleared it. The
	 * live control-channel state is always read from sp, not from this field.
	 */
	private boolean isCtrl;
	/**
	 * Sixteen-byte seed filled by parseIptunnelUpParam and sent to IPTunnelService as the
	 * cookieSeed extra in onActivityResult. A shorter seed from the gateway leaves the trailing
	 * bytes as they were.
	 */
	private byte[] iptunCookieSeed;
	/**
	 * Set to 0 in onCreate and not changed by the code here.
	 */
	public long iptunState;
	/**
	 * Tunnel resources and the enable flag taken from the resource list. ResourceLoadTask starts
	 * the tunnel only when isEnable() reports true.
	 */
	public IPTunnelResourceList iptunResource;
	// Iptun stat info
	public long iptunSendBytes;
	/**
	 * These counters, together with iptunSendBytes, are overwritten by each traffic-echo
	 * broadcast. parseLoginInfo adds the received and sent byte counts into the totals the login
	 * dialog shows.
	 */
	public long iptunSendPkgs;
	public long iptunRecvBytes;
	public long iptunRecvPkts;
	public long iptunIllPkgs;

	/**
	 * Gateway base URL. Each request appends a path such as "lanrira/action/keepalive" to it
	 * directly, and onCreate sets the WebView session cookie for it.
	 */
	private String uri;
	/**
	 * Session id saved at login. A null value makes every request method send the user back to
	 * loginactivity before any connection is opened.
	 */
	private String session;
	private String password;
	/**
	 * Gateway port, passed with gateway_ip to Urlrewrite.assembleurl and to the tunnel service.
	 */
	private String port;
	private String tag = "LanriraActivity";

	String rdp_name;
	/**
	 * Static, so at most one 30-second requestTimeout schedule runs. onCreate creates it only when
	 * it is null, and onDestroy cancels it and nulls it for the next instance.
	 */
	public static Timer timer;
	/**
	 * Context for dialogs and toasts raised from handler messages and timer work. It starts equal
	 * to now_context; logoutTask sets it to null, which silences displayMessage, displayTimeout
	 * and displayNetstatus.
	 */
	public static Context sa_context;
	/**
	 * Control-channel connection shared across instances. It is created on first use by
	 * createTcpControl or VappListener and reused after that.
	 */
	public static TcpConnect tcp_conn;
	Thread tcp_thread = null;

	private final static int WEB_PARSE_FAILED = -1;
	private final static int WEB_PARSE_NO_WEB = 0;
	private final static int WEB_PARSE_BookMark = 1;
	private final static int WEB_PARSE_WEB_ADDOK=2;
	/**
	 * Set together with sa_context in onCreate. dealStrategy applies URL-bar changes only while
	 * the two still refer to the same object.
	 */
	static Context now_context;
	/**
	 * Single spinner reused by progressShow. Handler messages 3, 9 and 10 and the background tasks
	 * cancel it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Group titles, kept index-aligned with child: groups.get(i) names the list child.get(i), and
	 * the adapter and the click listeners rely on that pairing.
	 */
	List<String> groups = new ArrayList<String>();//分类list
	/**
	 * One list of entries per group. Each map holds resname, rid, resurl, rewrite and sso.
	 */
	ArrayList<List<HashMap<String,Object>>> child = new ArrayList<List<HashMap<String,Object>>>();//子项list
	/**
	 * Bookmarks from the MyFavorites group, each map holding name, url, bid, des and sso. They are
	 * cleared and rebuilt whenever the resource list is parsed.
	 */
	ArrayList<HashMap<String,Object>> bm_edit = new ArrayList<HashMap<String,Object>>();
	/**
	 * TcpResource entries taken from "secureApp" arrays. showTcp adds a default remote-desktop
	 * entry to this list when it is empty.
	 */
	ArrayList<Object> tcp_res = new ArrayList<Object>();
	/**
	 * Vapp entries taken from "vapp" arrays. showTcp turns a non-empty list into a single
	 * virtual-app icon.
	 */
	ArrayList<Object> vapp_res = new ArrayList<Object>();

	ImageButton search;
	EditText url_edit;
	Dialog addbm_dialog;
	Dialog bm_display;
	Dialog edit_dialog;
	Dialog manager_dialog;
	Dialog modify_pwd;
	Dialog display;
	Dialog displayNet;
	Dialog timeout_dialog;
	/**
	 * Bookmark id set by the edit button in BookmarkAdapter. editbm_httppost sends this field as
	 * bookmarkID.
	 */
	private int bid;
	Thread th = null;
	/**
	 * Error text left by getres, getLanriraResource, getLoginInfo and parseLoginInfo.
	 * ResourceLoadTask and loginInfoTask show it when it is not null.
	 */
	String result = null;
	/**
	 * Failure text from pwd_httpPost, delivered through message 9. It is null when the session
	 * ended and the user was already sent to the login screen.
	 */
	String requestError;
	/**
	 * Filled by getLastIp and getLastTime with the raw response body.
	 */
	String lastip,lasttime;
	int rdp_id = 0;
	int total_time;
	/**
	 * True until a successful load finds a browser virtual app, so the question in displayLoadIe
	 * is asked at most once per instance.
	 */
	boolean isfirstlaunch;
	/**
	 * Stays false until the user taps a group; while it is false, getGroupView expands group 0
	 * each time it draws that group. showWeb resets it.
	 */
	boolean isgroupclick;
	ResourceListAdapter adapter;
	loginactivity login;
	/**
	 * Running logout task. It is cancelled when a resource opens or the activity is destroyed.
	 */
	private logoutTask lt;
	/**
	 * Current resource load. resourceChange cancels an unfinished one before starting another.
	 */
	private ResourceLoadTask mat;
	/**
	 * Cached login details. The service-info menu item starts loginInfoTask unless isSet is
	 * already true.
	 */
	LoginInfo loginInfo = null;
	TextView tv_notice;
	EditText et_url;
	LinearLayout ssl_layout;
	TableLayout table_layout;
	LinearLayout urlbar_layout;
	FrameLayout ssl_frame;
    FrameLayout frame;
	View ssl_rs;
	View ssl_rs_url;
	ImageButton url_search;
	RelativeLayout webview_layout;
	// the vpn view
	WebView webView;
	WebViewClient webviewclient;
	ProgressBar progressBar;
	ExpandableListView weblist;
	Button shezhi;
    private GridViewAdapter mGridViewAdapter;// 适配器
	/**
	 * Set in onDestroy. The next myHandler message or alertAddbm call sees it, clears it and does
	 * nothing, so the first message to arrive after destruction shows no UI.
	 */
	boolean isFinish = false;
	PopupWindow popup;
	static String notice = "Welcome to Examplesoft LANRIRA";
	/**
	 * Position of the group last expanded by a tap, or -1 after a tap collapsed it.
	 */
	int sign = -1;
	boolean urlbarchange = false;
	/**
	 * True once the tunnel parameters have been fetched. stopIptunnel clears it, so the next
	 * successful load fetches them again.
	 */
	boolean iptunParamsGot;
	
	/**
	 * Consecutive requestTimeout failures and the current multiplier. A streak of 3 × multiplier
	 * shows a network warning and raises the multiplier. requestTimeout uses the literals 3 and 5,
	 * which equal the two constants below.
	 */
	int timeoutErrorWithHttpsNum = 0;
	int timeoutErrorMultiple = 1;
	final int kTimeoutErrorWithHttpsNumMax = 3;
	final int kTimeoutErrorMultipleMax     = 5;
	
	/**
	 * Set by the answer to displayLoadIe. When it is true and vappIe exists, tapped resources and
	 * URL-bar addresses open in the remote browser app instead of the WebView.
	 */
	private boolean isLoadIe = false;
	/**
	 * First virtual app with inner type 1 that tryParseVappContent meets. Nothing here clears it,
	 * so it keeps the first one found across reloads.
	 */
	Vapp vappIe = null;
	
	/**
	 * Handles the three broadcasts registered in onCreate: connectivity changes, tunnel traffic
	 * echoes and tunnel state echoes. It runs on the UI thread, so it shows dialogs directly.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();//get action
			log("Get a Bcast  " + action);
			// On connectivity loss the previous network dialog is dismissed first, so at most one
			// prompt with the Wi-Fi settings button is open; regaining a network only dismisses
			// the prompt.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo gprs = manager.getActiveNetworkInfo();
				// A null active network and an unavailable one are treated the same way.
				if (gprs == null || !gprs.isAvailable()) {
					if (displayNet != null)
						displayNet.dismiss();	
					displayNetstatus("网络连接提示", "当前网络不可用,跳转到WIFI设置页面");
				}
				else {
					if (displayNet != null)
						displayNet.dismiss();
				}
			}
			// Each extra falls back to the current field value, so an echo that omits a counter
			// leaves that counter unchanged.
			if(action.equals(IPTunnelService.IPTunnelTrafficEcho)){
				iptunSendBytes = intent.getLongExtra("sendBytes", iptunSendBytes);
				iptunSendPkgs = intent.getLongExtra("sendPkgs", iptunSendPkgs);
				iptunRecvBytes = intent.getLongExtra("recvBytes", iptunRecvBytes);
				iptunRecvPkts = intent.getLongExtra("recvPkts", iptunRecvPkts);
				iptunIllPkgs = intent.getLongExtra("illPkgs", iptunIllPkgs);
			}
			if(action.equals(IPTunnelService.IPTunnelStateEcho)){
				// A missing newState reads as 0, so only an echo of the forwarding state can show the
				// helper, and only while sp is null or still reports a first access.
				long state = intent.getLongExtra("newState", 0);
				if(state == IPTunnelService.IPTUN_STATE_FORWORD){
					if(sp == null || sp.getFirstAccess())
						iptunHelperDisplay();
				}
			}	
		}
	};

	// Dispatches UI updates posted by background work, keyed by message.what
	Handler myHandler = new Handler() {
		// Created with the activity on the UI thread, so messages from worker and timer threads
		// are handled there. Codes: 0 timeout warning, 1 notice text in obj, 3 error toast in obj
		// after closing dialogs, 4 URL-bar strategy change, 5 RDP event, 6 error alert, 7 reload
		// list and bookmarks, 9 password error, 10 close the spinner.
		@Override
		public void handleMessage(Message message) {
			// onDestroy sets isFinish; this check drops one message and clears the flag.
			if (isFinish) {
				isFinish = false;
				return;
			}
			if (message.what == 0) {
				displayTimeout();
			} else if (message.what == 1) {
				// obj carries the notice text that the sender copied from the static notice field.
				String s = "公告：" + (String) message.obj;
				tv_notice.setText(s);
			} else if (message.what == 3) {
				// Error path for background requests. The last displayMessage dialog and the
				// spinner close before the toast, which needs sa_context, so nothing is shown
				// after logout.
				if (display != null)
					display.dismiss();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				if (sa_context != null)
					Toast.makeText(sa_context, message.obj.toString(), Toast.LENGTH_LONG).show();
			} else if (message.what == 4) {
				// Posted by changeStrategy when url_bar_hide changed, so the view is touched only
				// on this thread.
				dealStrategy();
			} else if (message.what == 5) {
				// Sent by tcpThread once the control-channel call returns. An open RDP session
				// gets an event broadcast of type 2 carrying its instance id.
				if (SessionActivity.instance != null && SessionActivity.instance.session != null) {
					int instance = SessionActivity.instance.session.getInstance();
					Intent intent = new Intent("com.freerdp.freerdp.event.freerdp");
					intent.putExtra("EVENT_TYPE", 2);
					intent.putExtra("EVENT_PARAM", instance);
					sendBroadcast(intent);
				}
			} else if (message.what == 6) {
				// Used by addbm_httppost, which may run on a worker thread, to show its error as
				// an alert.
				String obj = (String) message.obj;
				alert_add("Error", obj);
			} else if (message.what == 7) {
				// Sent after a bookmark is added from the resource list. Bookmarks are cleared,
				// the web resources are fetched again on this thread, and the list is rebuilt.
				bm_edit.clear();
				getres(0);
				showWeb();
			} else if (message.what == 9) {
				// The password change failed; alertPwd shows the reason, and its button reopens
				// the password dialog.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				alertPwd("密码修改", (String) message.obj);
			} else if (message.what == 10 && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	};

	/**
	 * Fallback shown in the about dialog when the package version cannot be read.
	 */
	String version_name = "4.0.0";
	/**
	 * Limits are in bytes of getBytes() and the checks use >=, so a name may have at most 30 bytes
	 * and a description at most 126. Ten three-byte UTF-8 characters pass as a name; eleven do
	 * not.
	 */
	int  MAX_BMNAME_LEN = 31;
	int MAX_BMDES_LEN   = 127;
	///////////////////////发送保活包/////////////////////////////
	private String KEEPALIVE_500   = "保活失败,服务器正忙...";
	/**
	 * Each request has three texts: _500 for a 500 reply, _BW for a body that could not be read,
	 * and _NET for an exception or an unexpected reply.
	 */
	private String KEEPALIVE_BW    = "保活失败";
	private String KEEPALIVE_NET   = "保活失败,网络不稳定\n\t请检查网络状态";
	/////////////////////////修改密码///////////////////////////////////////
	private String MODIFYPWD_500   = "修改密码失败，服务器正忙...";
	private String MODIFYPWD_BW    = "修改密码失败";
	private String MODIFYPWD_NET   = "修改密码失败,网络不稳定\n\t请检查网络状态";
	//////////////////////////////////获取登录信息/////////////////////////////////////
	private String LOGININFO_500   = "获取登录信息失败，服务器正忙...";
	private String LOGININFO_BW    = "获取登录信息失败";
	private String LOGININFO_NET   = "获取登录信息失败,网络不稳定\n\t请检查网络状态";
	///////////////////////////////////上次登陆ip//////////////////////////////////////////////
	private String LASTIP_500 = "获取上次登录IP失败,服务器正忙...";
	private String LASTIP_BW =  "获取上次登录IP失败";
	private String LASTIP_NET = "获取上次登录IP失败,网络不稳定\n\t请检查网络状态";
	///////////////////////////////////上次登陆时间//////////////////////////////////////
	private String LASTTIME_500 = "获取上次登录时间失败,服务器正忙...";
	private String LASTTIME_BW =  "获取上次登录时间失败";
	private String LASTTIME_NET = "获取上次登录时间失败,网络不稳定\n\t请检查网络状态";
	///////////////////////////////////获取超时时间///////////////////////////////////
	private String REQUESTTIME_500 = "询问超时失败，服务器正忙...";
	private String REQUESTTIME_BW =  "询问超时失败";
	private String REQUESTTIME_NET = "询问超时失败,网络不稳定请检查网络状态";
	///////////////////////////////////获取资源///////////////////////////////////
	private String GETRESOURCE_500 = "获取资源失败，服务器正忙...";
	private String GETRESOURCE_BW =  "获取资源失败";
	private String GETRESOURCE_NET = "获取资源失败,网络不稳定\n\t请检查网络状态";
	///////////////////////////////////添加书签/////////////////////////////////////
	private String BOOKMARKADD_500 = "添加书签失败，服务器正忙...";
	private String BOOKMARKADD_BW =  "添加书签失败";
	private String BOOKMARKADD_NET = "添加书签失败,网络不稳定请检查网络状态";
	/////////////////////////////////更新书签////////////////////////////////
	private String BOOKMARKEDIT_500 = "更新书签失败,服务器正忙...";
	private String BOOKMARKEDIT_BW =  "更新书签失败";
	private String BOOKMARKEDIT_NET = "更新书签失败,网络不稳定\n\t请检查网络状态";
	//////////////////////////////////删除书签////////////////////////////////
	private String BOOKMARKDELETE_500 = "删除书签失败，服务器正忙...";
	private String BOOKMARKDELETE_BW =  "删除书签失败";
	private String BOOKMARKDELETE_NET = "删除书签失败,网络不稳定\n\t请检查网络状态";
///////////////////保活场景返回错误原因///////////////////////////////////////////////////
	private String USEROFFLINEINITIAVELOGOUT   = "您的会话已经断开，请重新登录";     //主动注销
	/**
	 * Texts chosen by requestTimeout for a non-positive timeout value: -5, -1, -2, -3 or -4, and 0
	 * each select one of these, and any other value selects the default.
	 */
	private String USEROFFLINEUSERDELETE       = "您的会话已经断开，请重新登录";
	private String USEROFFLINESESSIONCLEAR     = "您的会话已经断开，请重新登录";     //session clear
	private String USEROFFLINETIMEOUT          = "由于长时间未操作，您已经超时，请重新登录";
	private String USEROFFLINELOGINOTHERWHERE  = "该账户已经在其他地方登录，您已被迫下线，请重新登录";
	private String USEROFFLINEDEFAULT          = "您的会话已经断开，请重新登录";
	/**
	 * Put into loginactivity.ts_string before most exits, just before message 1 is sent to
	 * login.mHandler.
	 */
	String Exit_Info = "您的会话已经断开，请重新登录";
	/**
	 * Titles added to groups. The adapter and getorgresByurl compare group titles against them to
	 * tell bookmarks from resources.
	 */
	private String BMGROUP = "我的收藏";
	private String RESGROUP = "网页资源";
	/**
	 * Shown next to the version name in the about dialog.
	 */
	String buildInfo = "Build 6879";
	final private int BYTES_PER_MB    = 1024*1024;
	final private int BYTES_PER_KB    = 1024;
	final private int SECONDS_PER_HOUR = 3600;
	final private int SECONDS_PER_MIN  = 60;
	
	final String copyright_info = 
			"Examplesoft 版权所有\n\n"+
			"警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，"+
			"否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\n";
	final String copyRight = "Copyright © 2014 Examplesoft. All Rights Reserved.";
	final String copyright_more = 
				"OpenSSL (http://www.openssl.org/)\n" +
				"This product includes software developed by the OpenSSL project for use in the OpenSSL Toolkit.\n\n" +
				"FreeRDP (http://www.freerdp.com/)\n" +
				"This program is free software, you can redistribute it and/or modify it under the terms of the Mozilla Pubilc License, V2.0. You can obtain an online version of the License from http://mozilla.org/MPL/2.0/. " ;
	private String username = null;
	sharePreference sp;
	
	/**
	 * parseStrategy(connection) reports whether the gateway's strategy changed. The results live
	 * in Strategy's static fields, which the cookies and URL bar read.
	 */
	Strategy stg = new Strategy();
	/**
	 * While this is false, log() writes nothing.
	 */
	boolean debugMode = false;
	/**
	 * True while the resource list is shown and false while the WebView is. The back key, the
	 * grid's key listener and onMenuOpened all check it.
	 */
	private boolean isssl_layout = false;
	/**
	 * gateway keys the saved-account rows and the control connection, while gateway_ip goes into
	 * rewritten URLs, the tunnel service and the RDP screen.
	 */
	private String gateway = null;
	private String gateway_ip = null;
		
		/**
		 * Writes to the debug log only when debugMode is true.
		 */
		public void log( String mString ) {  
	        if (debugMode) {  
	            Log.d(tag, mString);  
	        }  
	    } 
		
		/**
		 * Runs on the Timer's own thread every 30 seconds, so requestTimeout's network calls stay
		 * off the UI thread. Most of its UI work goes through myHandler.
		 */
		class RequestTimeoutTask extends TimerTask{//定时检查请求超时

			@Override
			public void run() {
				log("the timer task!!!");
				requestTimeout();
			}
		}
		
	    /**
	     * Sets up the screen from the values saved at login. A missing WebView stops setup early,
	     * and a missing session sends the user back to login. Otherwise it registers the receiver,
	     * starts the shared timer, the resource load, the notice fetch, the menu and the control
	     * channel, in that order.
	     */
	    @Override
	    @SuppressWarnings("deprecation")
	     public void onCreate(Bundle savedInstanceState){
	          super.onCreate(savedInstanceState);
	          // The bookmark requests run on the dialogs' click thread, so this thread may use the network.
	          StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	          // Must come before setContentView, because Android rejects window features requested
	          // after the content is set.
	          this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
	          this.setContentView(R.layout.ssl_rs_url);
	          urlbar_layout = (LinearLayout) findViewById(R.id.layout_urlbar);
	          // The static strategy sets the URL bar's initial visibility; dealStrategy updates it
	          // later.
	          if(Strategy.url_bar_hide){
	        	  urlbar_layout.setVisibility(View.GONE);
	          }
	          else{
	        	  urlbar_layout.setVisibility(View.VISIBLE);
	          }
	          // The control-channel flag lives in preferences. It is cleared here so that
	          // createTcpControl at the end of onCreate opens a new channel.
	          sp = new sharePreference(LanriraActivity.this);
	          sp.setIsctrl(false);
	          loginInfo = new LoginInfo();
	          isfirstlaunch = true;
	          isgroupclick = false;
	          tv_notice = (TextView) findViewById(R.id.ssl_notice);
	          tv_notice = (TextView) findViewById(R.id.ssl_notice);
	          url_edit = (EditText) findViewById(R.id.url_edit);
	          url_search = (ImageButton) findViewById(R.id.url_search);
	          url_search.setOnClickListener(new urlSearch());
	          ssl_frame = (FrameLayout) findViewById(R.id.frame_ssl);
	          ssl_layout = (LinearLayout) findViewById(R.id.layout_rsurl);
	          webview_layout = (RelativeLayout) findViewById(R.id.layout_webview);
	          // The WebView lives inside the web layout; without it the activity stops setting up
	          // here.
	          webView = (WebView) webview_layout.findViewById(R.id.WebView);
	          if(webView == null){
	        	  return;
	          }
	          et_url = (EditText) findViewById(R.id.url_edit2);
	          // The screen starts with the resource list visible.
	          this.isssl_layout = true;
	          progressBar = (ProgressBar) findViewById(R.id.processbar);
	          ImageButton sf_fv = (ImageButton) findViewById(R.id.favorite);
	          sf_fv.setOnClickListener(new favoriteListener());
	          ImageButton to_gateway = (ImageButton) findViewById(R.id.back_gw);
	          // Returns from a web page to the resource list. The WebView is blanked and its form
	          // data, cache and history are cleared, so the next resource starts fresh.
	          to_gateway.setOnClickListener(new OnClickListener() {
	  			
	  			@Override
	  			public void onClick(View v) {
	  				webView.stopLoading();
	  				// Loading a tiny blank page first replaces the current page before the
	  				// clearing calls.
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
	  				return;
	  			}
	  		
	          });
	          // Reads the installed version name for the about dialog; on failure the default
	          // value stays.
	          PackageManager packageManager = getPackageManager();
	  		PackageInfo packInfo;
			try {
				packInfo = packageManager.getPackageInfo(getPackageName(),0);
				version_name = packInfo.versionName;
				log("the app version:"+version_name);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
	          weblist = (ExpandableListView) findViewById(R.id.weblist);
	          isFinish = false;
	          // Both statics point at this instance; a later instance overwrites them.
	          now_context = this;
	          sa_context = now_context;
	          log("the first now context:"+now_context+"; the first sa_context:"+sa_context);
	          table_layout = (TableLayout) findViewById(R.id.table_layout);
	          // Registered with the application, so MyApplication.exit() in logoutTask can close
	          // this activity.
	          MyApplication.getInstance().addActivity(LanriraActivity.this);//将当前活动添加到应用活动列表中
	          // Everything below depends on these saved values; a missing session ends the screen
	          // just after.
	          uri = sp.getGatewayuri();
	  	      session = sp.getSessionid();
	  	      username = sp.getUsername();
	  	      gateway = sp.getGateway();
	  	      gateway_ip = sp.getGatewayip();
	  	      password = sp.getPassword();
	  	      port = sp.getPort();
	  	      isCtrl = sp.getIsctrl();
	  	      log("the uri :"+uri+"; the session:"+session);
	  	      login = new loginactivity();
	  	      // No session: the exit text is set before message 1 goes to loginactivity's handler.
	  	      // exit() then opens the login screen and onCreate stops.
	  	      if(session == null){
	  	    	loginactivity.ts_string = Exit_Info;
	  	    	login.mHandler.sendEmptyMessage(1);
	  	        exit();
	  	        return;
	  	      }
	  	      else{
	  	    	  // The session id is stored as the rjsslvpnSID cookie for uri, so pages loaded in
	  	    	  // the WebView are sent with the session.
	  	    	  CookieSyncManager cookieSyncManager =  CookieSyncManager.createInstance(webView.getContext());  
		    	  CookieManager clearCookiesManager = CookieManager.getInstance();  
		    	  clearCookiesManager.setAcceptCookie(true);  
		    	  clearCookiesManager.setCookie(uri, "rjsslvpnSID="+session);  
		    	  cookieSyncManager.sync();
	  	      }
	          // Registered here and unregistered in onDestroy.
	          IntentFilter filter = new IntentFilter();
	          filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	          filter.addAction(IPTunnelService.IPTunnelTrafficEcho);
	          filter.addAction(IPTunnelService.IPTunnelStateEcho);
	          registerReceiver(this.receiver, filter);
	          // A timer left by an earlier instance is reused. A new timer runs its first check at
	          // once and then every 30 000 ms.
	          if(timer == null){
	        	  log("the timer create...");
		          timer = new Timer();
		          timer.schedule(new RequestTimeoutTask(), 0, 30*1000);
	          }
	          iptunParamsGot = false;
	          // The seed starts as sixteen zero bytes until the tunnel parameters arrive.
	          iptunCookieSeed = new byte[16];
	          iptunResource = new IPTunnelResourceList();
	          iptunState = 0L;
	          weblist.setOnChildClickListener(new webChildListen());
	          weblist.setOnGroupClickListener(new webGroupClickListener()); 
	          weblist.setDivider(null);
	          // Loads resources in the background; its progress step fills the lists on the UI
	          // thread.
	          mat = new ResourceLoadTask();
	          mat.execute();
	          // The notice fetch runs on its own thread and reports through message 1.
	          new Thread(new noticeRunnable()).start();
	          log("begin set menu!!!");
	          initPopMenu();//初始化弹出菜单
	          // Opens the control channel unless the preference flag says one is already open.
	          createTcpControl();//创建tcp控制连接
	          //Check the update info
	          VersionUpdate vu = new VersionUpdate(LanriraActivity.this);
	          vu.updateVersionAuto();
	     }
	   /**
	    * Called from onCreate, after each successful requestTimeout and from RdpListener. It
	    * returns at once while the preference flag says a channel is open, so repeated calls do
	    * not start a second thread.
	    */
	   public void createTcpControl()//创建tcp控制连接
	   {
		   if(sp != null){
			   if(sp.getIsctrl()){
				   return;
			   }
		   }
		   // The static connection is made once and kept for later calls.
		   if(tcp_conn == null){
			   tcp_conn = new TcpConnect(LanriraActivity.this, username,gateway);
		   }
			// Reading is enabled before each start. tcpThread then runs the channel and keeps the
			// preference flag true while it does.
			tcp_conn.isRead = true;
		   tcp_thread = new Thread(new tcpThread());
		   tcp_thread.start();
	   }
	   /**
	    * Acts only while the flag says a channel is open. tcp_exit runs on a new thread, and the
	    * flag is cleared at once, without waiting for that thread.
	    */
	   public void closeTcpControl()//停止tcp控制连接
	   {
		   if(sp != null){
			   if(!sp.getIsctrl()){
				   return;
			   }
		   }
		   Thread closeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(tcp_conn != null){
					tcp_conn.tcp_exit();
				}
			}
		});
		   closeThread.start();
		   sp.setIsctrl(false);
		  
	   }
	   /**
	    * Runs for message 4 from changeStrategy. It applies url_bar_hide only while sa_context
	    * still equals now_context, so a late message after logout changes nothing.
	    */
	   public void dealStrategy(){//处理策略
		   log("the now Context:"+now_context+"; the sa_context:"+sa_context);	  
		   if(sa_context == now_context){
			   Strategy.isChange = false;
			   if(Strategy.url_bar_hide){
		        	  urlbar_layout.setVisibility(View.GONE);
		          }
		          else{
		        	  urlbar_layout.setVisibility(View.VISIBLE);
		          }
		   }
		   else{
			   return;
		   }
	   }
	   public void changeStrategy(HttpsURLConnection httpCon){//修改策略后的处理
		   // The old values are kept so the checks after parseStrategy can tell which setting
		   // changed.
		   final boolean bbar_hide = Strategy.url_bar_hide;
		   final boolean bmask = Strategy.url_mask;
		   if(stg.parseStrategy(httpCon)){//解析得到不同
			   log("the strate change");
			   // The url-bar change goes through message 4 on myHandler instead of touching the
			   // view here; a mask change reloads the resources, whose urls carry the mask.
			   if(bbar_hide != Strategy.url_bar_hide){//地址栏隐藏是否变化
				   log("the url bar hide change......");
				   myHandler.sendEmptyMessage(4);
			   }
			   if(bmask != Strategy.url_mask){//地址掩码是否变化
				   log("the url hide change......:"+Strategy.url_mask);
				   getres(0);
			   }
		   }
	   }
	   /**
	    * The dialog starts with the short version and rights text. Its button swaps in a longer
	    * text that adds the third-party notices, then hides itself.
	    */
	   public void dialog_about(){//关于
		   if(isFinishing()){
			   return;
		   }
		   View about_layout = getLayoutInflater().inflate(R.layout.dialog_about, (ViewGroup) findViewById(R.id.about_dialog));
		   AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(about_layout).setTitle("关于我们");
		   final TextView myAbout = (TextView) about_layout.findViewById(R.id.my_about);
		   Button copyRight =(Button) about_layout.findViewById(R.id.copyRight_more);
		   String about_reserve = "示例SSL安全连接客户端\n版本"+version_name+" "+buildInfo+"\n";
		   copyRight.setVisibility(View.VISIBLE);
		   // The short text and the text view ride on the button's tags, so the click handler
		   // reads them from the view it gets.
		   copyRight.setTag(about_reserve);
		   copyRight.setTag(R.id.my_about, myAbout);
		   copyRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String about_reserve = (String) v.getTag();
				TextView myAbout = (TextView) v.getTag(R.id.my_about);
				myAbout.setMovementMethod(ScrollingMovementMethod.getInstance());
				myAbout.setText(about_reserve+"示例网络有限公司 版权所有\n\n警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\nCopyright © 2014 Example Networks Corp. All Rights Reserved.\n\nOpenSSL (http://www.openssl.org/)\nThis product includes software developed by the OpenSSL project for use in the OpenSSL Toolkit.\n\nFreeRDP (http://www.freerdp.com/)\nThis program is free software, you can redistribute it and/or modify it under the terms of the Mozilla Pubilc License, V2.0. You can obtain an online version of the License from http://mozilla.org/MPL/2.0/. ");
				v.setVisibility(View.GONE);
			}
		});
			myAbout.setMovementMethod(ScrollingMovementMethod.getInstance());
			myAbout.setText("示例SSL安全连接客户端\n版本"+version_name+" "+buildInfo+"\n示例网络有限公司 版权所有\n\n警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\nCopyright © 2014 Example Networks Corp. All Rights Reserved.");
		   builder.show();
	   }
	   /**
	    * Star button on the web-page toolbar; it opens the add-bookmark dialog.
	    */
	   class favoriteListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			dialog_addfavorite();
		}
	   }
		/**
		 * The name array and the icon list come as a pair chosen by
		 * UserLogin.enableChangePassword. Their order must match the positions handled in
		 * enablePasswordMenu or disablePasswordMenu.
		 */
		private void initPopMenu() {
			int menu_name_array;
			int menu_image_list;
			if(UserLogin.enableChangePassword){
				menu_name_array = R.array.menu_item_name_array;
				menu_image_list = R.drawable.menu_image_list;
			}
			else{
				menu_name_array = R.array.menu_item_name_array1;
				menu_image_list = R.drawable.menu_image_list1;
			}
			String[] mMenu = getResources().getStringArray(menu_name_array);
			LevelListDrawable level = (LevelListDrawable) getResources()
					.getDrawable(menu_image_list);
			mMenuItemData1 = new MenuItemData(level, mMenu, mMenu.length);

			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = mInflater.inflate(R.layout.menu, null);
			/**
			 * 菜单网格须从mMenuView中查找
			 */
			mMenuGrid = (GridView) mMenuView.findViewById(R.id.menuGridChange);
			mGridViewAdapter = new GridViewAdapter(this, mMenuItemData1);
			mMenuGrid.setAdapter(mGridViewAdapter);
			// Clicks are routed by the same flag that picked the arrays, so the position tables
			// stay aligned with what is shown.
			mMenuGrid.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mMenuItemData1.getTitle(position);
					if(UserLogin.enableChangePassword){
						enablePasswordMenu(position);
					}
					else{
						disablePasswordMenu(position);
					}
				}
			});
			// While the popup has focus the grid receives the keys. On the resource screen a
			// menu-key press reaches showMenuWindow, which closes the open popup. While a web page
			// is shown, every key is consumed here.
			mMenuGrid.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(!isssl_layout){
						return true;
					}
					if ((keyCode == KeyEvent.KEYCODE_MENU) && isssl_layout && event.getAction() == KeyEvent.ACTION_DOWN) {
						log("the menu click!!!");
						showMenuWindow();
					}
					return false;
				}
			});

			// Full-screen, focusable popup over a translucent black ColorDrawable.
			mPopupWindow = new PopupWindow(mMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setFocusable(true);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			mPopupWindow.setBackgroundDrawable(dw);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);

		}
		/**
		 * Toggles the popup. An open popup closes; otherwise the adapter is refreshed and the
		 * popup is shown at the top of the resource layout.
		 */
		private void showMenuWindow()
		{
			if ((mPopupWindow != null) && (mPopupWindow.isShowing()))
			{
				mPopupWindow.dismiss();
			}
			else
			{
				mGridViewAdapter.refreshData(mMenuItemData1);
				mMenuGrid.setAdapter(mGridViewAdapter);
				mPopupWindow.showAtLocation((View) findViewById(R.id.layout_rsurl),
						Gravity.TOP, 0, 0);
			}
		}
		/**
		 * Replaces the system options menu with the grid popup on the resource screen. Returning
		 * false keeps the system menu itself from opening.
		 */
		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			if(isssl_layout){
				showMenuWindow();
			}
			return false;
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// A placeholder item gives the system a menu to open, which routes the menu key to
			// onMenuOpened.
			menu.add("menu");
			return super.onCreateOptionsMenu(menu);
		}
		/**
		 * Positions for the six-item menu without password change: bookmarks, login info, refresh,
		 * about, update check and exit.
		 */
		public void disablePasswordMenu(int position){
	    	switch (position)//没有修改密码
	    	{
	    	case 0:
	    		mPopupWindow.dismiss();
	    		dialog_managefavorite();
	    		break;
	    	case 1://服务信息
	    		mPopupWindow.dismiss();
	    		// Login details are fetched only when they are not loaded yet. A null or unset
	    		// loginInfo starts loginInfoTask, which opens the dialog on success.
	    		if(loginInfo != null){
	    			if(loginInfo.isSet){
	    				dialog_serviece();
	    			}
	    			else{
	    				loginInfoTask lt = new loginInfoTask();
	   	    	   		lt.execute();
	    			}
	    			
	    		}
	    		else{
	    			loginInfoTask lt = new loginInfoTask();
	    	   		lt.execute();
	    		}   		
	    		break;
	    	case 2://刷新
		    	mPopupWindow.dismiss();
	    		pageFresh();
	    		break;
	    	case 3://关于
	    		mPopupWindow.dismiss();
	    		dialog_about();
	    		break;
	    	case 4://检查更新
	    		mPopupWindow.dismiss();
	    		VersionUpdate vu = new VersionUpdate(LanriraActivity.this);
	    	   	vu.UpdateVersion();
	    		break;
	    	case 5://退出
	    		mPopupWindow.dismiss();
	    		dialog();
	    		break;
	    	}
	    }
	    /**
	     * Seven-item menu. Password change sits at position 2, so refresh, about, update check and
	     * exit move down one position compared with disablePasswordMenu.
	     */
	    public void enablePasswordMenu(int position){
	    	log("the enable password position:"+position);
	    	switch (position)//有修改密码
	    	{
	    	case 0:
	    		mPopupWindow.dismiss();
	    		dialog_managefavorite();
	    		break;
	    	case 1://服务信息
	    		mPopupWindow.dismiss();
	    		if(loginInfo != null){
	    			if(loginInfo.isSet){
	    				dialog_serviece();
	    			}
	    			else{
	    				loginInfoTask lt = new loginInfoTask();
	   	    	   		lt.execute();
	    			}
	    			
	    		}
	    		else{
	    			loginInfoTask lt = new loginInfoTask();
	    	   		lt.execute();
	    		}
	    		break;
	    	case 2://修改密码
	    		mPopupWindow.dismiss();
	    		dialog_pwdModify();
	    		break;
	    	case 3://刷新
		    	mPopupWindow.dismiss();
	    		pageFresh();
	    		break;
	    	case 4://关于
	    		mPopupWindow.dismiss();
	    		dialog_about();
	    		break;
	    	case 5://检查更新
	    		mPopupWindow.dismiss();
	    		VersionUpdate vu = new VersionUpdate(LanriraActivity.this);
	    	   	vu.UpdateVersion();
	    		break;
	    	case 6://退出
	    		mPopupWindow.dismiss();
	    		dialog();
	    		break;
	    	}
	    }
	    /**
	     * Non-cancelable yes/no dialog. The answer only sets isLoadIe, which the list-tap and
	     * URL-bar handlers read.
	     */
	    public void displayLoadIe(String title, String message){//询问是否加载
	    	if(isFinishing()){
	    		return;
	    	}
	    	new AlertDialog.Builder(LanriraActivity.this).setTitle(title).setPositiveButton("是", new DialogInterface.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			isLoadIe = true;
	    		}
	    	}).setNegativeButton("否", new DialogInterface.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.cancel();
	    			isLoadIe = false;
	    		}
	    	}).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setCancelable(false).show();
	    }
	    /**
	     * Shows the spinner, then restarts the resource load from a new thread. ResourceLoadTask's
	     * progress step closes the spinner.
	     */
	    public void pageFresh(){
	    	progressShow("提示", "正在获取资源,请稍候...");//显示进度条界面
			Thread th_res = new Thread(new Runnable() {
				
				@Override
				public void run() {
					resourceChange();
				}
				
			});
			th_res.start();
	    }
	/**
	 * Handles expansion itself and returns true, so the list's own toggle does not also run. With
	 * sign at -1, tapping group 1 expands it and sets sign to 1; tapping 1 again collapses it and
	 * sets -1; tapping 0 while 1 is open expands 0 and leaves 1 open.
	 */
	class webGroupClickListener implements ExpandableListView.OnGroupClickListener{// 分组点击监听器  

        @Override  
        public boolean onGroupClick(ExpandableListView parent, View v,  
                int groupPosition, long id) { 
            //获取你所点击的父节点资源
        	String group = groups.get(groupPosition);
        	log("the group view click:"+group);
        	{
        		// Stops getGroupView from auto-expanding group 0 after the user's first tap.
        		isgroupclick = true;
        	}
            if(sign==-1){
                // 展开被选的分组 
                weblist.expandGroup(groupPosition); 
                sign=groupPosition;  
            }else if(sign==groupPosition){
                weblist.collapseGroup(sign);  
                sign=-1;  
            }else{
                // 展开被选的group  
                weblist.expandGroup(groupPosition);  
                sign=groupPosition;  
            }  
            return true;  
        }  
          
    }
	
	public void initVapp() {
		vapp_res.clear();
		for(int i=0;i<5;i++) {
			Vapp vapp = new Vapp();
			vapp.setApplication("appliction");
			vapp.setAppLogin("administrator");
			vapp.setAppPasswd("YOUR_PASSWORD");
			vapp.setAppPolicy("policy");
			vapp.setAppServer("172.18.34.40");
			vapp.setCommand("");
			vapp.setRid("1065");
			vapp.setType(5);
			vapp_res.add(vapp);
		}
	}
	
	/**
	 * Builds a two-row table: row 0 holds icons and row 1 their labels. TCP entries are reduced to
	 * one per app name, keeping the first, and a non-empty vapp list is appended as one extra
	 * element. Example: mstsc.exe rid 5, mstsc.exe rid 6 and x.exe plus some vapps give [rid 5,
	 * x.exe, vapps], drawn as a desktop icon with id 5 and one virtual-app icon.
	 */
	public void showTcp() {

		// Rows from the previous call are removed before rebuilding.
		table_layout.removeAllViews();
		//资源列表为空时,默认添加一个远程桌面资源到列表中
		if(tcp_res!=null && tcp_res.size()==0) {
			// With no TCP resources, a remote-desktop entry with rid 1025 is shown anyway.
			TcpResource tc = new TcpResource();
			tc.setAppName("mstsc.exe");
			tc.setRid(1025);
			tcp_res.add(0,tc);
		}
		ArrayList<Object> sapimage = new ArrayList<Object>();
		sapimage.clear();
		
		
		//搜索出具有相同名称资源，只取第一个
		for(int i=0;i<tcp_res.size();i++) {
			// For the first entry the list is seeded, and the scan below then finds it at j = 0,
			// so it is not added twice.
			TcpResource sap = (TcpResource)tcp_res.get(i);
			String apName = sap.getAppName();
			
			if(sapimage.size()==0) {
				sapimage.add(sap);
			}
			int j=0;
			while(j<sapimage.size()) {
				TcpResource sap_temp =(TcpResource)sapimage.get(j);
				String temp=sap_temp.getAppName();
				if(apName.equals(temp)) {
					break;
				}
				j++;
			}
			// j reaching the size means no earlier entry had this app name.
			if(j==sapimage.size()) {
				sapimage.add(sap);
			}
		}
		// vapFlag counts the one extra element appended for virtual apps, so length below is the
		// number of TCP entries.
		int vapFlag = 0;
		if(vapp_res!=null && vapp_res.size()!=0) {
			log("the vapp resource is exist!!!");
			vapFlag = 1;
			// The whole list goes in as one element and is also handed to MyApplication.
			sapimage.add(vapp_res);
			MyApplication.getInstance().setVapList(vapp_res);
		}
		
		log("the sapimage length:"+sapimage.size()+"; the tcp size:"+tcp_res.size());
		TableRow ts = null;
		TcpResource sani= null;
	
		//第一行为图标,第二行为名称
		for(int j=0;j<2;j++) {
			ts = new TableRow(LanriraActivity.this);
			for(int k=0;k<sapimage.size();k++){
				//去重后的tcp资源个数,虚拟应用列表在其后
				int length = sapimage.size()-vapFlag;
				
				if(j==0) {	
					if(k<length) {	
						sani = (TcpResource)sapimage.get(k);				
						ImageButton iv=new ImageButton(LanriraActivity.this);
						// The view id carries the resource id, which RdpListener reads back on
						// click.
						iv.setId(sani.getRid());
						iv.setPadding(20, 0, 10, 0);
						iv.setBackgroundColor(0);
				
						// Other app names add no view, so they take no column.
						if(sani.getAppName().equals("mstsc.exe")){
							iv.setImageResource(R.drawable.rsvrdcresource_2x);
							iv.setOnClickListener(new RdpListener());
							ts.setPadding(0, 0, 5, 0);
							ts.addView(iv);
						}			
					}
					else{
						if (vapFlag != 0) {
							ImageButton iv=new ImageButton(LanriraActivity.this);
							iv.setPadding(20, 0, 10, 0);
							iv.setBackgroundColor(0);
							iv.setImageResource(R.drawable.rsvvirtualapp_2x);
							iv.setOnClickListener(new VappListener());
							ts.setPadding(0, 0, 5, 0);
							ts.addView(iv);
						}
					}
				}
				else{
					// A label is set only in the cases that got an icon, and an empty label is not
					// added, so the two rows stay aligned.
					TextView tv = new TextView(LanriraActivity.this);
					if(k<length) {
						sani = (TcpResource)sapimage.get(k);
					}
					tv.setPadding(20, 0, 10, 10);
					tv.setId(k);
					tv.setTextColor(Color.BLACK);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setTextSize(20);
					
					if(k<length){				
						if(sani!=null && sani.getAppName().equals("mstsc.exe")) {
							tv.setText("远程桌面");
						}
					}
					else {
						if(vapFlag != 0) {
							tv.setText("虚拟应用");
						}
					}
					if(tv.getText().length() != 0) {
						ts.setPadding(0, 0, 5, 0);
						ts.addView(tv);
					}
				}
			}
			// Each pass adds one finished row to the table.
			table_layout.addView(ts,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
		}

	}
	public  String urlbarFormat (String url) { //格式化url,不合法时返回null
		 // Slot 0 is the scheme, 1 the host and 3 the path. Slot 2 first holds the default port
		 // for comparison, then the port text and slash that go into the result.
		 String[] formatted=new String[4];
		 String[] parts;
		 String address;
		 int colon;
		 if((url != null) && !(url.trim().equals(""))){
			 if(url.indexOf("http://") == 0){
				 formatted[0]="http://";
				 formatted[2]="80";
			 }else if(url.indexOf("https://") == 0){
				 formatted[0]="https://";
				 formatted[2]="443";
			 }else{
				 return null;
			 } 
			 address=url.substring(url.indexOf("://")+3);
			 if(address.equals(""))//只有协议头,没有主机
				 return null;
			 // split drops trailing empty parts, so "host/" and "host" both give one part.
			 parts=address.split("/");
			 log("the parts length:"+parts.length);

			 // Host only. The port is dropped when it equals the scheme's default, and a slash is
			 // added unless the remainder already ends with one.
			 if(parts.length==1){//输入的格式为:http://(https://)172.16.23.18:258/ or http://(https://)172.16.23.18/
				 colon=address.indexOf(":");
				 if(colon!=-1){//判断输入格式是否有端口号
					 String port = address.substring(colon+1);
					 if(formatted[2].equals(port)){//80或443
						if(address.substring(address.length()-1).equals("/"))formatted[2]="";
						else formatted[2]="/";
					 }else{
						 if(address.substring(address.length()-1).equals("/"))formatted[2]=":"+port;
						 else formatted[2]=":"+port+"/";
					 }
					 formatted[1]=address.substring(0,colon);
				 }else{
					 formatted[1]=address.substring(0);
					 String last = formatted[1].substring(formatted[1].length()-1);
					 if(last.equals("/"))formatted[2]="";
					 else formatted[2]="/";
				 }
				 formatted[3]="";
			 }else{//输入的格式为:http://(https://)172.16.23.18/xxxxx或http://(https://)172.16.23.18:258/xxxxx
				 
				 // The first part is host[:port]; the rest is kept as the path.
				 String host=parts[0];
				 colon=host.indexOf(":");
				 if(colon!=-1){//判断输入格式是否有端口号
					 String port = host.substring(colon+1);
					 if(formatted[2].equals(port))formatted[2]="/";
					 else formatted[2]=":"+port+"/";
					 formatted[1]=host.substring(0,colon);
				 }else{
					 formatted[2]="/";
					 formatted[1]=host.substring(0);
				 } 
				 // A dot in the last part is read as a file name, so the path is kept as it is;
				 // otherwise a slash is added unless the URL already ends with one.
				 if(parts[parts.length-1].indexOf(".")!=-1){
					 formatted[3]=address.substring(address.indexOf("/")+1);
				 }else{
					 String last = url.substring(url.length()-1);
					 if(last.equals("/")){
						 formatted[3]=address.substring(address.indexOf("/")+1);
					 }else{
						 formatted[3]=address.substring(address.indexOf("/")+1)+"/";
					 }
				 }
			 }
			 
			
			 // The four slots are joined in order into the normalised URL.
			 url = formatted[0]+formatted[1]+formatted[2]+formatted[3];
			 log("the format url is :"+url+"\n");
			 return url;
		 }else{
			 return null;
		 }
	 }

	
	
	/**
	 * Fetches the notice into the static notice field; callers post message 1 when it returns
	 * true. A missing status message or an EOFException counts as "no notice" and returns true. A
	 * 200 "code=1" ends the session, and every other failure posts an error toast through message
	 * 3.
	 */
	public boolean requestGetNotice() {
		 
		// Same cookie as the other requests: the session id, the three strategy values and the
		// user name.
		String cookie = "rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
		// The random args value makes each request URL different.
		double i = Math.random();
		String url = uri+"lanrira/action/getNotice?args="+i;
		
		if(session ==null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		
		try{
			// Each pass opens a new connection; only a -1 status comes back here.
			while(true) {
				URL link = new URL(url);
		    	HttpsURLConnection con =(HttpsURLConnection)link.openConnection();
		    	con.setDoInput(true);
		    	// A 3-second connect limit, with no read limit set.
		    	con.setConnectTimeout(3000);
		    	
		    	con.setRequestMethod("GET");
				con.setRequestProperty("Cookie", cookie);
				con.setRequestProperty("Connection", "Keep-Alive");
				con.connect();
				String rescode = con.getHeaderField("Content-Type");
				String char_code = charsetOf(rescode);
				int res;

				try {
					// getResponseMessage is null when the reply has no status text, which is read
					// here as no notice.
					if(con.getResponseMessage() == null){
						//没有响应时不显示公告
						con.disconnect();
		
						notice = "";
						return true;					
					}
					
			    	res = con.getResponseCode();
			    	log("the notice resCode:"+res);// http响应编码 如:200 表示请求成功
			    	// -1 means the reply was not valid HTTP. The loop opens a new connection and
			    	// tries again, with no retry limit.
			    	if(res==-1) {//网络异常,重新发起http请求
		        		con.disconnect();
		        		continue;
		        	}
				} catch (EOFException e) {
					con.disconnect();
					notice = "";
					return true;
				}
				
				// A 500 reply posts the busy text as a toast and returns false.
				if(res==500) {
		        	con.disconnect();
		        	Message msg = new Message();
		    		msg.obj = "获取公告失败，服务器正忙...";
		    		msg.what = 3;
		    		myHandler.sendMessage(msg);
		    		return false;
	        	}
				// A 302 means the gateway redirected away from the session, so the user returns to
				// login.
				if(res==302) {
		        	con.disconnect();
		        	loginactivity.ts_string = Exit_Info;
		        	login.mHandler.sendEmptyMessage(1);
		        	exit();
		        	return false;
	        	}
				// changeStrategy receives the connection before getResponse reads the body and
				// disconnects it.
				changeStrategy(con);
				String tip_info = getResponse(con,"获取公告失败，响应报文格式不合法",char_code);
				if(tip_info==null) {
					return false;
				}
				log("the change notice info:"+tip_info);
				// A readable reply with any code other than 200 leaves the loop and ends in the
				// network-error toast below.
				if(res==200) {
					if(tip_info.equals("code=1")) {
						loginactivity.ts_string = Exit_Info;
						login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
					}
					notice = tip_info;
					return true;
				}
				break;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}  
		Message msg = new Message();
		msg.obj = "获取公告失败,请检查网络状态";
		msg.what = 3;
		myHandler.sendMessage(msg);
		return false;
	}
	
	
	/**
	 * Returns an error text, or null when the title is acceptable. '&' is refused, since the
	 * values later go into '&'-joined bodies, and the byte check uses >=, so 31 bytes already
	 * fails.
	 */
	public String checkString (String cstr){//判断输入的字符串是否合法
		String cs;
        if(cstr.indexOf("&")!= -1){
          cs = "输入字符不合法,不能含有字符\'&\'";
          return cs;
        }
        if(cstr.getBytes().length >= MAX_BMNAME_LEN){
          cs = "输入字符长度不能超过"+MAX_BMNAME_LEN;
          return cs;
        }
        return null;
        }
	
	/**
	 * Same rules for descriptions, using MAX_BMDES_LEN: 127 bytes fails and 126 passes.
	 */
	public String checkDesString (String cstr){//判断输入的描述信息是否合法
		String cs;
        if(cstr.indexOf("&")!= -1){
          cs = "输入描述字符不合法,不能含有字符\'&\'";
          return cs;
        }
        if(cstr.getBytes().length >= MAX_BMDES_LEN){
          cs = "输入描述字符长度不能超过"+MAX_BMDES_LEN;
          return cs;
        }
        return null;
        }
	
	/**
	 * A new adapter is made each time because it reads groups and child directly. isgroupclick is
	 * reset, so group 0 opens again when drawn.
	 */
	public void showWeb() {
		isgroupclick = false;
	  adapter = new ResourceListAdapter();
	  weblist.setAdapter(adapter);
	  weblist.setCacheColorHint(0);
	}
	/**
	 * Explains that the tunnel keeps running after leaving the app. It is shown from the receiver
	 * on a forwarding-state echo.
	 */
	private void iptunHelperDisplay(){
	      AlertDialog.Builder builder = new  AlertDialog.Builder(this);  
	      builder.setTitle("使用帮助");  
	      builder.setMessage("1: 按HOME键返回桌面仍可继续使用安全隧道\n2: 在内存不足极端情况, 安全隧道可能被系统回收, 建议将SSL安全连接程序加到内存回收白名单");  
	      
	      builder.setPositiveButton("知道了",
	        new DialogInterface.OnClickListener(){
	         public void onClick(DialogInterface dialog,int which){          
	        	    dialog.dismiss();    
	         }
	       });      
	      builder.show();         
	     }
	
	/**
	 * Extends the session when the user picks "continue" in the timeout dialog, on that dialog's
	 * click thread. Readable non-200 replies end, like exceptions, in the unstable-network dialog.
	 */
	public boolean keep_alive() {
		String cookie = "rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
		double i = Math.random();
		String url = uri+"lanrira/action/keepalive?args="+i;
		
		if(session ==null) {

			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		
		try{
			HttpsURLConnection con;
			int res;
			String char_code;
	        while(true) {
				URL link = new URL(url);
		    	con =(HttpsURLConnection)link.openConnection();
		    	con.setDoInput(true);
		    	con.setConnectTimeout(3000);
	            
		    	con.setRequestMethod("GET");
				con.setRequestProperty("Cookie", cookie);
				con.setRequestProperty("Connection", "Keep-Alive");
				con.connect();
	        	// The status is read first, and the loop repeats only while it is -1.
	        	res = con.getResponseCode();
	        	String rescode = con.getHeaderField("Content-Type");
	        	char_code = charsetOf(rescode);
	        	 
	        	log("the keep alive response code:"+res);// http响应编码 如:200 表示请求成功

	        	if(res!=-1) {
	        		break;
	        	}
	        	//网络异常,重新发起http请求
	        	con.disconnect();
	        }
	        // Busy server: a dialog on sa_context, and no retry.
	        if(res==500) {
	        	con.disconnect();
	        	displayMessage("提示", KEEPALIVE_500);
	        	return false;
	        }
	        if(res==302) {
	        	con.disconnect();
	        	loginactivity.ts_string = Exit_Info;
	        	login.mHandler.sendEmptyMessage(1);
	        	exit();
	        	return false;
	        }
	        changeStrategy(con);
	        String tip_info = getResponse(con,KEEPALIVE_BW,char_code);
	        if(tip_info==null) {
	        	return false;
	        }
	        log("the keepalive response:"+tip_info);		        			
	        // A 200 body of "code=1" means the gateway dropped the session; any other 200 body
	        // counts as success.
	        if(res==200) {
	        	if(tip_info.equals("code=1")) {
	        		log("the keepalive failed!");
	        		loginactivity.ts_string = Exit_Info;
	        		login.mHandler.sendEmptyMessage(1);
	        		exit();
	        		return false;
	        	}
	        	return true;
	        }
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		
		displayMessage("提示", KEEPALIVE_NET);
		return false;
	 }
	
	
	/** The charset a Content-Type names; UTF-8 when there is no header or it names none. */
	static String charsetOf(String contentType) {
		// Example: "text/html; charset=GBK" finds "charset=" at index 11 and returns "GBK";
		// "text/html" or a null header gives "UTF-8".
		int at = contentType == null ? -1 : contentType.indexOf("charset=");
		return at < 0 ? "UTF-8" : contentType.substring(at + 8);
	}

	/**
	 * Reads the whole body in the given charset and joins its lines without separators, so "a\nb"
	 * becomes "ab". The connection is disconnected in finally on both paths. On an IOException,
	 * info goes to the handler as a message-3 toast and null is returned, which callers treat as
	 * failure.
	 */
	public String getResponse(HttpsURLConnection con,String info,String char_code) {	
		try
		{
			// For a status of 400 or above getInputStream throws, so such replies end in the info
			// toast.
			InputStream im = con.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(im,char_code));
			String line;
			StringBuffer buffer = new StringBuffer();
		 
			// Line breaks are dropped, which is why callers can compare whole bodies such as
			// "code=1".
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		 
			String city = buffer.toString();
			im.close();
	      
			return city;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally {
			con.disconnect();
		}
		
		Message msg = new Message();
		msg.obj = info;
		msg.what = 3;
		myHandler.sendMessage(msg);
		
		return null;
	
	}

    /**
     * 请求超时时间
     */
    public boolean requestTimeout(){


        // Polled every 30 seconds by RequestTimeoutTask. The body holds three or four
        // colon-separated integers: resource-changed flag, notice-changed flag and remaining time.
        // It returns true only after a full successful check, which also resets the failure
        // counters.
        double erf=Math.random();
        String url_string = uri+"lanrira/action/requestTimeout?args="+erf;
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+
                ";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        log("the cookie is set");


        // Checked after the cookie and URL are built, but before any connection is made.
        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        HttpsURLConnection connection = null;
        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(url_string);
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                // Caching is turned off, so each poll reaches the gateway.
                connection.setUseCaches(false);

                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.connect();

                res = connection.getResponseCode();

                String content_type = connection.getHeaderField("Content-Type");
                // A reply without a Content-Type returns false here, before the failure counter
                // below, so it does not count toward the network warning.
                if(content_type == null){
                    connection.disconnect();
                    return false;
                }
                encode = charsetOf(content_type);

                log("the request timeout response code:"+ res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            // A 500 or 302 reply also returns without touching the failure counters.
            if(res == 500){
                connection.disconnect();
                Message msg = new Message();
                msg.obj = REQUESTTIME_500;
                msg.what = 3;
                myHandler.sendMessage(msg);
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            changeStrategy(connection);

            String response = getResponse(connection, REQUESTTIME_BW, encode);
            if(response == null)
                return false;
            log("the result:"+response);
            // Example: "1:0:45" gives the flags 1 and 0 and the time 45. "1:0" or five fields
            // return false, and a non-number throws and is counted as a failure below.
            String[] timeout_flag = response.split(":");
            if(timeout_flag == null || timeout_flag.length == 0)
                return false;
            if(timeout_flag == null || timeout_flag.length<3 || timeout_flag.length>4)
                return false;
            int resourcee_res_flag = Integer.parseInt(timeout_flag[0]);
            int notice_flag = Integer.parseInt(timeout_flag[1]);
            int timeout_time = Integer.parseInt(timeout_flag[2]);
            log("资源变更:"+resourcee_res_flag +";公告变更:"+notice_flag+";超时时间:"+timeout_time);

            // A resource change restarts ResourceLoadTask from this timer thread.
            if(resourcee_res_flag == 1)
                resourceChange();
            // A changed notice is fetched here and shown through message 1.
            if(notice_flag == 1){
                log("公告发生变更!!!");
                if(requestGetNotice()){
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = notice;
                    myHandler.sendMessage(msg);
                }
            }

            // Remaining time from 30 to 60 inclusive posts message 0, the timeout warning.
            // Example: 45 gives 15 and warns; 75 gives 45 and does not; 20 gives -10 and does not.
            int remain_time = timeout_time - 30;
            if(remain_time >= 0 && remain_time <= 30 ){
                log("弹出超时提示框");
                Message msg = new Message();
                msg.what = 0;
                myHandler.sendMessage(msg);
            }
            // Zero or below means the session is over. The warning dialog closes and the value
            // picks the text for the login screen.
            if(timeout_time <= 0)
            {
                if(timeout_dialog != null && timeout_dialog.isShowing()){
                    timeout_dialog.dismiss();
                }
                if(timeout_time == -5){
                    loginactivity.ts_string = USEROFFLINELOGINOTHERWHERE;
                }
                else if(timeout_time == -1){
                    loginactivity.ts_string = USEROFFLINEUSERDELETE;
                }
                else if(timeout_time == -2){
                    loginactivity.ts_string = USEROFFLINESESSIONCLEAR;
                }
                else if(timeout_time == -3 || timeout_time == -4){
                    loginactivity.ts_string = USEROFFLINETIMEOUT;
                }
                else if(timeout_time == 0){
                    loginactivity.ts_string = USEROFFLINEINITIAVELOGOUT;
                }
                else{
                    loginactivity.ts_string = USEROFFLINEDEFAULT;
                }
                // The chosen text is shown through loginactivity's handler, then exit() leaves
                // this screen.
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            // A healthy poll also reopens the control channel when the preference flag says none
            // is open.
            createTcpControl();
            timeoutErrorWithHttpsNum = 0;
            timeoutErrorMultiple = 1;
            return true;
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // 请求失败计数，达到上限时提示网络错误，多次后退出重新登录
        if(connection != null)
            connection.disconnect();

        // Reached only after an exception. Failures are compared with 3 × multiplier: 3 failures
        // warn and raise it to 2, 6 more to 3, 9 more to 4, and 12 more reach 5, which resets both
        // and exits to login. That is 30 consecutive failures with three warnings.
        timeoutErrorWithHttpsNum++;
        log("timeoutErrorWithHttpsNum:"+timeoutErrorWithHttpsNum);
        log("timeout (NumMax * Multiple):"+timeoutErrorMultiple * 3);
        if(timeoutErrorWithHttpsNum == timeoutErrorMultiple *3){
            timeoutErrorMultiple++;
            log("timeoutErrorMultiple:"+timeoutErrorMultiple);
            if(timeoutErrorMultiple >= 5){
                timeoutErrorMultiple = 1;
                timeoutErrorWithHttpsNum = 0;
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
            }else{
                timeoutErrorWithHttpsNum = 0;
                Message msg = new Message();
                msg.obj = REQUESTTIME_NET;
                msg.what = 3;
                myHandler.sendMessage(msg);
            }
        }
        return false;
    }

    /**
     * Plain alert with an OK button that does nothing more; used for message 6.
     */
    public void alert_add(String title, String msg) {
        if (isFinishing())
            return;
        new AlertDialog.Builder(LanriraActivity.this).setTitle(title).setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_menu_agenda).setMessage(msg).show();
    }


    /**
     * Replaces any open warning. "Continue" calls keep_alive on the click thread; "exit" calls
     * exit(), which returns to login without calling logout.
     */
    public void displayTimeout(){
        if(timeout_dialog != null && timeout_dialog.isShowing()){
            timeout_dialog.dismiss();
        }

        // Uses the shared context; after logout it is null and no dialog appears.
        if(sa_context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(sa_context);
        builder.setTitle("超时提示");
        builder.setMessage("即将超时，您可以\"继续操作\"将进行延时操作或\"退出\"");
        builder.setPositiveButton("继续操作", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                keep_alive();
            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                exit();
            }
        });

        // Kept so the next warning or the end of the session can close it.
        timeout_dialog = builder.show();
    }

    /**
     * 资源变更
     */
    public void resourceChange(){
        log("the resource change!!!");
        // An unfinished load is cancelled before a new one starts; cancel(true) may interrupt its
        // thread.
        if (mat != null && mat.getStatus() != AsyncTask.Status.FINISHED) {
            mat.cancel(true);
        }
        mat = new ResourceLoadTask();
        mat.execute();
    }

    /**
     * 用户自动登录控制选项写入
     */
    private void userDatebaseUpdateAutoLogin(String gateway, String name, int login_bn)
    {
        // Sets the auto-login column for the row matching the gateway and the user: 0 writes "0",
        // and any other value writes "1".
        DatabaseHelper dbh = new DatabaseHelper(LanriraActivity.this, "sslvpnsql");
        SQLiteDatabase db = dbh.getWritableDatabase();

        if(db == null){
            return;
        }

        // Bound parameters carry the gateway and user values instead of placing them in the SQL
        // text.
        db.execSQL("Update gateway SET login_auto=? where gatewayip=? and username=?", new String[]{login_bn==0?"0":"1",gateway, name });

        db.close();
    }

    /**
     * Fills the dialog from loginInfo, which the menu code loads first. The second button switches
     * auto-login in both the database and the preferences.
     */
    public void dialog_serviece(){
        if(isFinishing())
            return;
        LayoutInflater inflater =getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_service,(ViewGroup)findViewById(R.id.serveice_dialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(LanriraActivity.this).setView(layout).setIcon(android.R.drawable.ic_dialog_info).setTitle("登录信息");
        TextView my_count =(TextView)layout.findViewById(R.id.my_count);
        TextView my_lastTime =(TextView)layout.findViewById(R.id.my_lastTime);
        TextView my_lastIp =(TextView)layout.findViewById(R.id.my_lastIp);
        TextView onlineSecond =(TextView)layout.findViewById(R.id.onlineSecond);
        TextView recv_flow =(TextView)layout.findViewById(R.id.recv_flow);
        TextView send_flow =(TextView)layout.findViewById(R.id.send_flow);
        TextView forwd_flow =(TextView)layout.findViewById(R.id.forwd_flow);

        my_count.setText(loginInfo.getUserName());
        // Seconds and byte counts are turned into readable text by the two formatters below.
        onlineSecond.setText(getOnLineSecondsFormat(loginInfo.getOnLineSecond()));
        recv_flow.setText(getFlowFormat(loginInfo.getRecvIn()));
        send_flow.setText(getFlowFormat(loginInfo.getSendOut()));
        forwd_flow.setText(getFlowFormat(loginInfo.getForwardTotal()));
        my_lastIp.setText(loginInfo.getLastLoginIp());
        my_lastTime.setText(loginInfo.getLastLoginTime());



        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        // The else pairs with the inner if, so a null sp adds neither auto-login button.
        if(sp != null)
            if(sp.getLoginauto()){
                builder.setNegativeButton("不再自动登录", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        userDatebaseUpdateAutoLogin(gateway, username, 0);//数据库更新自动登录选项
                        sp.setLoginauto(false);
                        Toast.makeText(sa_context, "您成功取消自动登录功能!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            else{
                builder.setNegativeButton("下次自动登录", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0,int arg1) {
                        arg0.dismiss();
                        userDatebaseUpdateAutoLogin(gateway, username, 1);//数据库更新自动登录选项
                        sp.setLoginauto(true);
                        Toast.makeText(sa_context, "您成功设置自动登录功能!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        builder.show();
    }

    /**
     * Splits a byte count into MB, KB and bytes. Example: 1 050 629 is 1026 whole KB, so "1M 2K 5B
     * " with a trailing space; 0 returns "0M 0K 0B".
     */
    private String getFlowFormat(long m_second){
        if(m_second == 0)
            return "0M 0K 0B";
        String ret = "";
        ret = m_second / 1024 /1024 + "M " + m_second / 1024 % 1024 +"K " + m_second % 1024 + "B ";
        return ret;
    }
    /**
     * Example: 3725 seconds is 1 hour with 125 left over, giving "1h 2m 5s".
     */
    private String getOnLineSecondsFormat(int seconds){
        if(seconds == 0)
            return "0h 0m 0s";
        String ret = "";
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;

        ret = hour + "h " + minute + "m " + second + "s";
        return ret;
    }


    /**
     * 获取登录 信息
     */
    public boolean getLoginInfo(){


        // Runs on loginInfoTask's background thread. On failure it leaves the reason in result for
        // onPostExecute.
        double erf=Math.random();
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        String url_str = uri+"lanrira/action/getLoginInfo?args="+erf;
        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }


        HttpsURLConnection connection = null;

        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(url_str);
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.setRequestProperty("Connection","Keep-Alive");
                connection.connect();

                res = connection.getResponseCode();

                String  content_type=connection.getHeaderField("Content-Type");
                encode=charsetOf(content_type);

                log("the get login info response Code:"+res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            // Busy and network failures store their text in result instead of showing a dialog;
            // loginInfoTask shows it.
            if(res == 500){
                connection.disconnect();
                result = LOGININFO_500;
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            // Strategy is checked before the body is read.
            changeStrategy(connection);

            // 读取服务器返回值
            String response = getResponse(connection, LOGININFO_BW, encode);
            if(response == null)
                return false;

            if(res==200){
                // Any 200 body other than "code=1" goes to the JSON parser, whose result is
                // returned.
                if(!response.equals("code=1"))
                    return parseLoginInfo(response);
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(ClientProtocolException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(connection != null)
            connection.disconnect();
        result = LOGININFO_NET;
        return false;
    }


    /**
     * Expects {"root":[{...}]} and uses its first element. onlineSeconds is required; the other
     * fields default to "" or 0. The gateway's "out" counts plus tunnel received bytes form the
     * received total, and its "in" counts plus tunnel sent bytes the sent total. Example: webOut
     * 100, tcpOut 50 and 25 tunnel bytes give 175 received.
     */
    public boolean parseLoginInfo(String rst_pr)
    {
        if(rst_pr == null)
            return false;
        try{
            JSONObject jobj = new JSONObject(rst_pr);
            JSONArray jarr = jobj.optJSONArray("root");
            if(jarr == null){
                result = "获取登录信息失败!";
                return false;
            }
            log("the login info root:"+jarr+"the length:"+jarr.length());
            JSONObject temp_jobj = jarr.optJSONObject(0);
            // The local username and notice shadow the fields, so the session user and the static
            // notice stay as they were.
            String username = temp_jobj.optString("username", "");
            String lastLoginTime = temp_jobj.optString("lastLoginTime", "");
            String lastLoginIP = temp_jobj.optString("lastLoginIP", "");

            // getInt throws when onlineSeconds is missing or not a number, sending control to the
            // catch and its failure text.
            int onlineSeconds = temp_jobj.getInt("onlineSeconds");
            int webIn = temp_jobj.optInt("webIn", 0);
            int webOut = temp_jobj.optInt("webOut", 0);
            int tcpIn = temp_jobj.optInt("tcpIn", 0);
            int tcpOut = temp_jobj.optInt("tcpOut", 0);
            String notice = temp_jobj.optString("notice","");

            long recvIn = webOut + tcpOut + iptunRecvBytes;
            long sendOut = webIn + tcpIn + iptunSendBytes;
            long forwardTotal = recvIn + sendOut;

            // Created here when it was null, so the setters below always have a target.
            if(loginInfo == null)
                loginInfo = new LoginInfo();

            loginInfo.setUserName(username);
            loginInfo.setLastLoginIp(lastLoginIP);
            loginInfo.setForwardTotal(forwardTotal);
            loginInfo.setLastLoginTime(lastLoginTime);
            loginInfo.setOnLineSecond(onlineSeconds);
            loginInfo.setRecvIn(recvIn);
            loginInfo.setSendOut(sendOut);
            loginInfo.setNotice(notice);

            log("the login info:"+rst_pr);
            return true;
        }catch(JSONException e){
            e.printStackTrace();
        }
        result = "获取登录信息失败!";
        return false;
    }
    /**
     * Stores the last login IP, the raw body, in lastip. Failures are reported with
     * displayMessage.
     */
    public boolean getLastIp(){

        double erf=Math.random();
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        String str_url = uri+"lanrira/action/lastLoginIP?args="+erf;
        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        HttpsURLConnection connection = null;
        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(str_url);
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.setRequestProperty("Connection","Keep-Alive");
                connection.connect();

                res = connection.getResponseCode();
                String  content_type=connection.getHeaderField("Content-Type");
                encode=charsetOf(content_type);

                log("the last ip response Code:"+res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            if(res == 500){
                connection.disconnect();
                displayMessage("提示", LASTIP_500);
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            changeStrategy(connection);

            String response = getResponse(connection, LASTIP_BW, encode);
            if(response == null)
                return false;

            if(res==200){
                if(!response.equals("code=1")){
                    // Any 200 body other than "code=1" is taken as the address itself.
                    lastip = response;
                    return true;
                }
                else{
                    loginactivity.ts_string = Exit_Info;
                    login.mHandler.sendEmptyMessage(1);
                    exit();
                    return false;
                }
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(ClientProtocolException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        if(connection != null)
            connection.disconnect();
        displayMessage("提示", LASTIP_NET);
        return false;
    }

	// 获取最近一次登入的时间
	public boolean getLastTime()
	{
		// Same cookie as the other requests, built piece by piece.
		String cookies=null;
        StringBuilder cookie= new StringBuilder();
        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        cookie.append(sid);
        cookie.append(';').append(cf);
        cookie.append(';').append(cr);
        cookie.append(';').append(as);
        cookie.append(';').append(whoer);

        cookies= cookie.toString();

		String reurl = "";
		double random = Math.random();
		String args = String.valueOf(random);
		int resCode=0;

        reurl = uri + "lanrira/action/lastLoginTime?args=" + args;

		if (session == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
            return false;
		}


		try {
			// The label lets a readable non-200 reply leave the loop; that path ends with the
			// network message below.
			return_url:
			while (true) {
					URL return_url = new URL(reurl);
					HttpsURLConnection conn = (HttpsURLConnection) return_url.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(3000);    //设置连接网络超时时间
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Cookie", cookies);
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.connect();
					resCode = conn.getResponseCode();
					// 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
					String getContentType=conn.getHeaderField("Content-Type");
					String getCharset=charsetOf(getContentType);						
					log("the last time response Code:"+resCode);
					// A -1 status reopens the connection on the next pass.
					if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
					   conn.disconnect();
					} else {
						if(resCode == 500) {
								conn.disconnect();
								displayMessage("提示",LASTTIME_500);
							return false;
						} //end to if(resCode == 500) 
						else {
							if (resCode == 302) {
								conn.disconnect();
								loginactivity.ts_string = Exit_Info;
								login.mHandler.sendEmptyMessage(1);
								exit();
								return false;
							} //end to if (resCode == 302)
							else {
								changeStrategy(conn);
								//获取到get请求返回的字符串
								String str_ret = getResponse(conn,LASTTIME_BW,getCharset);
								if(str_ret == null) {
									return false;
								}
								if (resCode == 200) {
                                    if (str_ret.equals("code=1")) {
                                        loginactivity.ts_string = Exit_Info;
                                        login.mHandler.sendEmptyMessage(1);
                                        exit();
                                        return false;
                                    }
                                    else{
                                        // The whole body is stored as the last login time.
                                        lasttime = str_ret;
                                        return true;
                                    }
								}
								break return_url;
							} // end to else of if (resCode == 302)
						}// end to else of if(resCode == 500)
					} //end to else of if(resCode == -1)
			} //end to while
		} catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}catch (Exception e){
            e.printStackTrace();
        }

		displayMessage("提示",LASTTIME_NET);
		return false;
	}
    /***************************************************************************************************
     * function: 对话框实现界面，更新已保存的网关用户密码信息
     ****************************************************************************************************/
    public void dialog_pwdModify() {
        if (isFinishing()) return;

        // 获取到更新网关密码的对话框实例
        final View layout = getLayoutInflater().inflate(R.layout.dialog_pwdmodify,
                (ViewGroup) findViewById(R.id.pwdModify));

        final AlertDialog.Builder modify_pwd_builder = new AlertDialog.Builder(LanriraActivity.this)
                .setView(layout)
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setTitle("用户密码修改");                      // 设置对话框标题为用户密码修改

        // 设置用户修改密码对话框内容
        EditText edit_user_popup = (EditText) layout.findViewById(R.id.user_modify); //  从layout中获取username
        // The user field is pre-filled. user_pwdModify reads the old, new and repeat fields from
        // this layout.
        edit_user_popup.setText(username);
        //设置修改密码对话框中的按钮事件
        modify_pwd_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                user_pwdModify(layout);
            }

        });

        modify_pwd_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 对于取消按钮的处理为关闭对话框
                dialog.dismiss();
            }

        });
        // Kept so that alertPwd's button can show the same dialog again, still holding the typed
        // values.
        modify_pwd = modify_pwd_builder.show();//显示修改密码的对话框
    }
    /*******************************************************************************************************
     *   function: 用户实现密码修改的功能
     *******************************************************************************************************/

    public void user_pwdModify(final View layout) {
        // Checks run in order: old password not blank, new password not blank, repeat equal to
        // new. Each failure shows alertPwd, which reopens the dialog.
        EditText edit_user_popup = (EditText) layout.findViewById(R.id.oldpwd_modify); // 从layout中获取原密码
        final String oldpwd = edit_user_popup.getText().toString();
        if(oldpwd.trim().equals("")) {
            // 若原密码未填写，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "原密码不能为空");
            return;
        }

        // 获取新密码
        edit_user_popup = (EditText) layout.findViewById(R.id.newpwd_modify);//从layout中获取新密码
        final String newpwd = edit_user_popup.getText().toString();
        if (newpwd.trim().equals("")) {
            // 若新密码未填写，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "新密码不能为空");
            return;
        }

        // 获取第二次的密码输入
        edit_user_popup = (EditText) layout.findViewById(R.id.renewpwd_modify);//从layout中获取新密码再次输入值
        String renewpwd = edit_user_popup.getText().toString();
        // The repeat must match exactly; only the first two fields are checked for blanks after
        // trimming.
        if (renewpwd.equals("") || !renewpwd.equals(newpwd)) {
            // 若两次密码不一致，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "两次密码输入不一致");
            return;
        }

        progressShow("密码修改", "正在进行密码修改,请稍候...");
        // The POST runs on its own thread. Message 9 carries requestError to the UI, and message
        // 10 closes the spinner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                if (!pwd_httpPost(oldpwd, newpwd)) {
                    msg.obj = requestError;
                    msg.what = 9;
                    myHandler.sendMessage(msg);
                } else {//如果密码修改成功，需将更新后的密码同步到数据库
                    // The stored password changes only after the gateway accepts the new one.
                    updateDatebase(newpwd, gateway, username);
                    myHandler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /*************************************************************************
     * Function:
     * 数据库更新函数，当网关登入密码修改了之后，同步更新数据库中的密码
     *************************************************************************/
    public void updateDatebase(String newpwd, String gateway, String username) {
        // The password goes through Des3.encode before it is written; the row is matched by
        // gateway and user.
        newpwd = Des3.encode(newpwd);
        DatabaseHelper helper = new DatabaseHelper(LanriraActivity.this, "sslvpnsql");
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }
        db.execSQL("Update gateway SET password=? where gatewayip=? and username=?",
                new String[]{newpwd, gateway, username});
        db.close();

    }
    /*******************************************************************************************************
     * function:  密码修改失败后的弹出重新输入密码对话框
     ***************************************************************************************************
     * @param title
     * @param message
     */
    public void alertPwd(String title, String message) {
        if (isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LanriraActivity.this)
                .setTitle(title)
                .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reopens the password dialog after the user reads the error.
                        modify_pwd.show();
                    }
                })
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setMessage(message);
        alertDialog.show();
    }

    /*******************************************************************************************************
     * function:点击确定按钮，实现密码修改后与网关的连接  POST
     *************************************************************************
     * @param oldpassword
     * @param newpassword
     */
    private boolean pwd_httpPost(String oldpassword, String newpassword) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;

        StringBuilder cook= new StringBuilder();
        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        cook.append(sid);
        cook.append(';').append(cf);
        cook.append(';').append(cr);
        cook.append(';').append(as);
        cook.append(';').append(whoer);
        cookie= cook.toString();
        // The POST body holds oldPassword and newPassword, both URL-encoded as UTF-8.
        reurl = uri + "lanrira/action/updatePWD";
        // requestError is null on every path that already exited to login, so message 9 then
        // carries null.
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            requestError = null;
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url = new URL(reurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                // The body is written and closed before getResponseCode, which completes the
                // request and reads the reply.
                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                String urlParameters = "oldPassword=" + URLEncoder.encode(oldpassword, "UTF-8")
                        + "&newPassword=" + URLEncoder.encode(newpassword, "UTF-8");
                wr.writeBytes(urlParameters);
                // 日志中不记录密码明文
                log("修改密码信息：oldPassword=******&newPassword=******");
                wr.flush();
                wr.close();

                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = charsetOf(getContentType);
                log("the modify password resCode:" + resCode);
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {
                    if (resCode == 500) {
                        conn.disconnect();
                        requestError = MODIFYPWD_500;
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            requestError = null;
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, MODIFYPWD_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }

                            log("the modify password str_ret:" + str_ret);
                            // login.getCode turns the body into a number: 0 is success, 1 a lost
                            // session, and any other value indexes loginactivity.res_code for the
                            // message.
                            int res_code = login.getCode(str_ret);
                            if (resCode == 200) {
                                if (res_code == 0) {
                                    return true;
                                } else if(res_code == 1) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    requestError = null;
                                    return false;
                                }
                                else {
                                    requestError = loginactivity.res_code[res_code];
                                    return false;
                                }
                            }
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions and readable non-200 replies end here with the network text.
        requestError = MODIFYPWD_NET;
        return false;
    }

    /*****************************************************************************
     * function: 对话框实现界面，实现自定义收藏功能的对话框的维护
     ***************************************************************************************************/
    public void dialog_managefavorite() {
        // 获取到编辑个人收藏夹的对话框实例
        if (isFinishing()) return;

        final View layout = getLayoutInflater().inflate(R.layout.dialog_editfavorite,
                (ViewGroup) findViewById(R.id.editdialog));

        final AlertDialog.Builder manager_dialog_builder = new AlertDialog.Builder(
                LanriraActivity.this)
                .setView(layout)
                .setTitle("管理收藏夹");                      // 设置对话框标题为管理收藏夹

        // The dialog is shown first, then filled from bm_edit as it stands.
        manager_dialog = manager_dialog_builder.show();
        // 首先查询个人书签中是否有书签存在，若无则直接显示结果，若有则在listview中显示出来
        edit_show(layout);
    }
    /***************************************************************************
     * Function:
     * 编辑对话框的显示窗口
     ****************************************************************************************************/

    public void edit_show(View layout) {

        TextView tv_ts = (TextView) layout.findViewById(R.id.tv_ts);
        ListView list_edit = (ListView) layout.findViewById(R.id.edit_list);

        if (bm_edit.isEmpty()) {
            tv_ts.setText("未收藏任何书签");
        } else {
            // Height 0 hides the empty-state text when there are bookmarks to list.
            tv_ts.setHeight(0);
            tv_ts.setText("");
            BookmarkAdapter adapter = new BookmarkAdapter(
                    LanriraActivity.this,
                    bm_edit,
                    R.layout.editbm_listview,
                    new String[] { "bm_name", "bm_url" },
                    new int[] { R.id.bm_name,
                            R.id.bm_url });
            // ListView menu 初始化
            list_edit.setAdapter(adapter);
        }
    }

    /***************************************************************************
     * Function:
     * 编辑对话框的单项响应动作
     ****************************************************************************************************/
    public void dialog_editfavorite(String name, String url, String description, int bid) {
        if (isFinishing()) return;
        final View layout = getLayoutInflater().inflate(R.layout.dialog_addfavorite,
                (ViewGroup) findViewById(R.id.adddialog));

        final AlertDialog.Builder manager_dialog_builder = new AlertDialog.Builder(
                LanriraActivity.this)
                .setView(layout)
                .setTitle("编辑书签");                      // 设置对话框标题为编辑书签

        // 设置用户编辑书签对话框内容
        EditText edit_bm_add = (EditText) layout.findViewById(R.id.url);
        edit_bm_add.setText(url);
        edit_bm_add = (EditText) layout.findViewById(R.id.title);
        edit_bm_add.setText(name);
        edit_bm_add = (EditText) layout.findViewById(R.id.describe);
        edit_bm_add.setText(description);

        //设置编辑书签对话框中的按钮事件
        manager_dialog_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fourth argument is passed on to edit_bm, while the request sends the bid
                // field set by the edit button.
                edit_bm(layout, bid);
            }

        });

        manager_dialog_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 对于取消按钮的处理为关闭当前对话框并重新显示管理书签对话框
                dialog.dismiss();
                // Cancel returns to the bookmark manager.
                manager_dialog.show();
            }

        });

        edit_dialog = manager_dialog_builder.show();
    }

    public boolean edit_bm(View layout, int bid) {
        // 获取到title
        EditText edit_bm_add = (EditText) layout.findViewById(R.id.title);
        final String title = edit_bm_add.getText().toString().trim();
        // 判断title 是否为空
        if(title.trim().equals("")) {
            // 提示对话框
            alert_edit("Error","标题不能为空");
            return false;
        }
        // 验证是否符合模式
        String check_ret;
        // checkString returns null when the title is acceptable.
        if((check_ret = checkString(title)) != null)
        {
            alert_edit("Error",check_ret);
            return false;
        }
        edit_bm_add = (EditText) layout.findViewById(R.id.describe);    //获取到说明
        final String describe = edit_bm_add.getText().toString();
        //判断describe 是否符合模式
        if((check_ret = checkDesString(describe)) != null)
        {
            alert_edit("Error",check_ret);
            return false;
        }
        edit_bm_add = (EditText) layout.findViewById(R.id.url); //获取到url
        String url = edit_bm_add.getText().toString().trim();
        //判断url是否为空
        if(url.trim().equals("")) {
            // 提示对话框
            alert_edit("Error","网址不能为空");
            return false;
        }
        //判断url是否规范
        if( (url.indexOf("http://") != 0) && (url.indexOf("https://") != 0) )
        {
            alert_edit("Error","网址必须以http://或是https://开头");
            return false;
        }
        //判断url的正确性
        String internet_url = Urlrewrite.lanrira_org_url(url);
        if(internet_url == null) {
            alert_edit("Error",Urlrewrite.error_info);
            return false;
        }
        else
            url = internet_url;
        //http请求传递信息
        //首先判断url长度是否小于最大极限值
        if(url.length() >= 128) {
            alert_edit("Error","网址长度过长");
            return false;
        }
        // On success the manager dialog comes back and the web list and bm_edit are reloaded on
        // this thread.
        if(editbm_httppost(title, describe, url)) {
            bm_edit.clear();
            manager_dialog.show();
            getres(0);
            showWeb();
        }
        return true;
    }
    /*******************************************************************************************************
     * function:  书签编辑失败后的弹出重新编辑的对话框
     ***************************************************************************************************
     * @param title
     * @param message
     */
    public void alert_edit(String title, String message) {
        if (isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LanriraActivity.this)
                .setTitle(title)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reopens the edit dialog so the user can correct the input.
                        edit_dialog.show();
                    }
                })
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setMessage(message);
        alertDialog.show();
    }
    /***************************************************************************
     * function:  登入到网关上对书签进行修改
     ****************************************************************************************************/

    public boolean editbm_httppost(String title, String describe, String url) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;
        StringBuilder co= new StringBuilder();

        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        co.append(sid);
        co.append(';').append(cf);
        co.append(';').append(cr);
        co.append(';').append(as);
        co.append(';').append(whoer);
        cookie=co.toString();

        // The POST body holds bookmarkID from the bid field, plus the URL-encoded name, URL and
        // description.
        reurl = uri + "lanrira/action/updateBookMark";
        log("发送edit post请求" + reurl);
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url_edit = new URL(reurl);
                HttpsURLConnection conn = (HttpsURLConnection) url_edit.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);    //设置连接网络超时时间
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                //set up the POST content
                BufferedWriter wr = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream())
                );
                String content = "bookmarkID=" + bid
                        + "&bookmarkName=" + URLEncoder.encode(title, "UTF-8")
                        + "&bookmarkURL=" + URLEncoder.encode(url, "UTF-8")
                        + "&bookmarkDes=" + URLEncoder.encode(describe, "UTF-8");
                log("body为" + content);
                wr.write(content);
                wr.flush();
                wr.close();
                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = charsetOf(getContentType);
                log("the edit bm response code:" + resCode);
                // A -1 status repeats the request; 500 and 302 end it as in the other requests.
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {

                    if (resCode == 500) {
                        conn.disconnect();
                        displayMessage("提示",BOOKMARKEDIT_500);
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, BOOKMARKEDIT_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }

                            int res_code = login.getCode(str_ret);
                            if (resCode == 200) {
                                if (res_code == 0) {
                                    return true;
                                } else if(res_code == 1) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    return false;
                                }
                                else {
                                    // Errors reported by the gateway come from the message table
                                    // and are shown over the edit dialog.
                                    alert_edit("Error", loginactivity.res_code[res_code]);
                                    return false;
                                }
                            }
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        alert_edit("Error",BOOKMARKEDIT_NET);
        return false;
    }
    /***************************************************************************
     * function:  登入到网关上，发起get请求，删除指定的书签
     **************************************************************************
     * @param bookmarkID
     *      书签对应的id
     * @return
     *      删除成功返回true
     */
    public boolean bm_delete_request(String  bookmarkID) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;
        StringBuilder co= new StringBuilder();

        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        co.append(sid);
        co.append(';').append(cf);
        co.append(';').append(cr);
        co.append(';').append(as);
        co.append(';').append(whoer);
        cookie=co.toString();

        // A GET with the id in the query string; the id comes from bm_edit as text.
        reurl = uri + "lanrira/action/deleteBookMark?bookmarkID=" + bookmarkID;
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url = new URL(reurl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setDoInput(true);
                conn.setConnectTimeout(3000);    //设置连接网络超时时间
                conn.setRequestMethod("GET");
                conn.connect();

                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = charsetOf(getContentType);
                log("the delete bm response code:" + resCode);
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {
                    if (resCode == 500) {
                        conn.disconnect();
                        displayMessage("提示",BOOKMARKDELETE_500);
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, BOOKMARKDELETE_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }
                            log("the deleted bookmark resCode:" + resCode);
                            if (resCode == 200) {
                                // On "code=0" the manager dialog is rebuilt at once, from bm_edit
                                // as it is before the caller reloads it.
                                if (str_ret.equals("code=0")) {
                                    log("删除书签成功");
                                    // 删除完成后重新打开管理收藏夹对话框
                                    manager_dialog.dismiss();
                                    dialog_managefavorite();
                                    return true;
                                } else if (str_ret.equals("code=1")) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    return false;
                                }
                            }
                            // Other 200 bodies and readable non-200 replies end with the network
                            // message.
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        displayMessage("提示",BOOKMARKDELETE_NET);
        return false;
    }

	/**
	 * One spinner is reused: a showing one is cancelled first, and the first call makes it
	 * non-cancelable, so the back key cannot dismiss it during a request.
	 */
	public void progressShow(String title, String message) {
        if (isFinishing())
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

	/*
	 * 按url查找非收藏夹中启用sso的资源
	 */
	public HashMap<String, Object> getorgresByurl(String url) {
		int size = groups.size();
		HashMap<String, Object> map;
		String resurl;
		int sourceid = 0;
		for (int i = 0; i < size; i++) {
			if (!groups.get(i).equals(BMGROUP)) {
				int groupitemsize = child.get(i).size();
				for (int j = 0; j < groupitemsize; j++) {
					map = child.get(i).get(j);
					resurl = (String) map.get("resurl");
					sourceid = (Integer) map.get("sso");
					if (sourceid == 1 && url.equals(resurl)) {
						return map;
					}
				}
			}
		}
		return null;
	}

	/*
	 * 获取资源请求
	 */
	public boolean getres(int flag) {
		StringBuilder cookie = new StringBuilder();
		cookie.append("rjsslvpnSID=").append(session);
		cookie.append(";");
		cookie.append("rjsslvpnCF=").append(Strategy.rjsslvpnCF);
		cookie.append(";");
		cookie.append("rjsslvpnCR=").append(Strategy.rjsslvpnCR);
		cookie.append(";");
		cookie.append("rjsslvpnAS=").append(Strategy.rjsslvpnAS);
		cookie.append(";");
		cookie.append("rjsslvpnWhoer=").append(username);

		double rand = Math.random();
		StringBuilder _uri = new StringBuilder();
		_uri.append(uri).append("lanrira/action/getResourceList?args=")
				.append(rand);

		log("获取资源请求" + _uri.toString());
		if (session == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		try {
			int responseCode;
			HttpsURLConnection sconn;
			String contentEncode;
			// 返回码未知时重新请求
			while (true) {
				java.net.URL url = new java.net.URL(_uri.toString());
				sconn = (HttpsURLConnection) url.openConnection();
				sconn.setRequestProperty("Cookie", cookie.toString());
				sconn.setRequestProperty("Connection", "Keep-Alive");
				sconn.setDoInput(true);
				sconn.setConnectTimeout(3000);
				// A 10-second read limit on top of the 3-second connect limit.
				sconn.setReadTimeout(10000);
				sconn.setRequestMethod("GET");
				// 连接到指定网站，准备获取服务器回应
				sconn.connect();
				// 获取返回码
				responseCode = sconn.getResponseCode();
				String content_type = sconn.getHeaderField("Content-Type");
				contentEncode = charsetOf(content_type);
				log("the web resource content-type:" + content_type
						+ "the contentEncode:" + contentEncode);
				log("the web resource response code:" + responseCode);
				if (responseCode != -1)
					break;
				sconn.disconnect();
			}

			if (responseCode == 500) {
				sconn.disconnect();
				result = GETRESOURCE_500;
				return false;
			} else if (responseCode == 302) {
				sconn.disconnect();
				loginactivity.ts_string = Exit_Info;
				login.mHandler.sendEmptyMessage(1);
				exit();
				return false;
			}
			changeStrategy(sconn);
			String in_String = getResponse(sconn, GETRESOURCE_BW, contentEncode);
			// An unreadable body leaves result null, since getResponse has already posted its own
			// toast.
			if (in_String == null) {
				result = null;
				return false;
			} else if (responseCode == 200) {
				if (in_String.equals("code=1")) {
					loginactivity.ts_string = Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				if (flag == 0)// web资源分析
				{
					if (!webalnaly(in_String)) {
						result = "web资源解析失败,请刷新重新获取!";
						return false;
					}
				} else if (flag == 1)// TCP资源分析
				{
					if (!tcpalnaly(in_String)) {
						result = "tcp资源解析失败,请刷新重新获取!";
						return false;
					}
				} else if (flag == 2)// 虚拟应用分析
				{
					if (!vappAlnaly(in_String)) {
						result = "虚拟应用资源解析失败，请刷新重新获取!";
						return false;
					}
				}
				log("the resource parse successfully!");
				return true;// 资源获取成功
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
		log("the resource parse failure!");
		result = GETRESOURCE_NET;
		return false;
	}

	/**
	 * Adds the "http" entries of one content object to the web lists and reports the outcome: -1
	 * no "http" key, 0 empty, 1 bookmark group, 2 resource group. The first resource content adds
	 * RESGROUP and the caller's list; once groupflag is set, later ones append to that same list
	 * without adding a group.
	 */
	private int tryParseHttpContent(JSONObject jObject, String groupname, boolean groupflag,
			List<HashMap<String,Object>> curgroup) {
		try {
			JSONArray httpArray = jObject.getJSONArray("http");
			if (httpArray.length() <= 0)
				return 0;

			int ret = 2;
			// The bookmark group gets a fresh list of its own; reassigning the parameter leaves
			// the caller's list untouched.
			if (groupname.equals("MyFavorites")) {
				groups.add(BMGROUP);
				ret = 1;
				curgroup = new ArrayList<HashMap<String, Object>>();
			} else if (!groupflag) { 			
				groups.add(RESGROUP);
				ret = 2;
			}
			
			for (int k = 0; k < httpArray.length(); k++) {
				JSONObject httpObject = httpArray.optJSONObject(k);
				int rewrite = httpObject.getInt("rewrite");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("resname", httpObject.getString("resName"));
				map.put("rid", httpObject.getInt("rid"));
				map.put("resurl", httpObject.getString("url"));
				map.put("rewrite", rewrite);
				map.put("sso", httpObject.getInt("sso"));			
				curgroup.add(map);
			}
	
			// the web groups share one list, added once with their group
			if (ret == 1 || !groupflag)
				child.add(curgroup);
			// ret is 2 for resource content whether or not a group was added; the caller only uses
			// it to set groupflag.
			return ret;
		} catch (JSONException e) {
			log("JSON exceitpion：Have no http resource in " + groupname);
			return -1;
		}
	}

	/**
	 * Adds every "iptunnel" entry to iptunResource. Returns false when the key is missing, the
	 * array is empty or a field is missing; entries added before a missing field stay.
	 */
	private boolean tryParseIptunContent(JSONObject jObject, String groupname) {
		try {

			JSONArray iptunArray = jObject.getJSONArray("iptunnel");
			if (iptunArray.length() <= 0)
				return false;

			for (int k = 0; k < iptunArray.length(); k++) {
				JSONObject httpObject = iptunArray.optJSONObject(k);
				String resName = httpObject.getString("resName");
				String appParam = httpObject.getString("appParam");
				String resDes = httpObject.getString("resDes");
				String iconURL = httpObject.getString("iconURL");
				iptunResource.addResource(resName, appParam, resDes, iconURL);
			}
		} catch (JSONException e) {
			log("JSON exceitpion: Have no iptunnel resource in " + groupname);
			return false;
		}

		return true;
	}

	/**
	 * Parses the whole resource list in one pass for ResourceLoadTask. All lists and the tunnel
	 * resources are cleared first, so a parse that throws part way leaves them partly filled and
	 * returns false.
	 */
	public boolean parseLanriraResource(String lanriraResStr) {
		groups.clear();
		child.clear();
		tcp_res.clear();
		vapp_res.clear();
		iptunResource.clearResource();

		log("Try to parse lanrira resource: " + lanriraResStr);
		try {
			JSONObject jObject = new JSONObject(lanriraResStr);
			JSONArray root = jObject.getJSONArray("root");
			// parse resource group
			ArrayList<HashMap<String,Object>> curgroup = new ArrayList<HashMap<String,Object>>();
			// Set after the first resource content adds RESGROUP and shared by all root groups, so
			// entries from every non-bookmark group land in one list.
			boolean groupflag = false;// 无相应资源组
			
			log("SSLVPN资源组如下：");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				String groupName = content.getString("groupName");				
				// Bookmarks are rebuilt from this group before its content is parsed as web
				// entries.
				if (groupName.equals("MyFavorites")) {
					bm_edit.clear();
					addManageBookmark(content);
				}
	
				// tunnelEnable is required on every root group. "1" on any group turns the tunnel
				// on, and a missing key fails the whole parse.
				String tunnelEnable = content.getString("tunnelEnable");
				if (tunnelEnable.equals("1"))
					iptunResource.setEnable(true);
	
				JSONArray jsonArray = content.getJSONArray("content");
				
				if (jsonArray.length() > 0) {
					// parse lanrira resource content
					for (int k = 0; k < jsonArray.length(); k++) {
						JSONObject jObject2 = jsonArray.optJSONObject(k);
						
						// Each content object is offered to all four parsers, and each parser
						// ignores kinds the object does not hold.
						int ret = tryParseHttpContent(jObject2, groupName, groupflag, curgroup);
						if (ret == 2)
							groupflag = true;					
						tryParseTcpContent(jObject2, groupName);
						tryParseVappContent(jObject2, groupName);
						tryParseIptunContent(jObject2, groupName);					
					} // end of for content of http tcp vapp
				} // end of if jsonArray.length() > 0
			} // end of for parse root
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	  
	   return true;
	}

	/*
	 * 获取sslvpn资源
	 */
	public boolean getLanriraResource() {		
		// Also needs the user name, which goes into the cookie.
		if (session == null || username == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;		
		}

		StringBuilder cookie = new StringBuilder();
		cookie.append("rjsslvpnSID=").append(session);
		cookie.append(";");
		cookie.append("rjsslvpnCF=").append(Strategy.rjsslvpnCF);
		cookie.append(";");
		cookie.append("rjsslvpnCR=").append(Strategy.rjsslvpnCR);
		cookie.append(";");
		cookie.append("rjsslvpnAS=").append(Strategy.rjsslvpnAS);
		cookie.append(";");
		cookie.append("rjsslvpnWhoer=").append(username);

		StringBuilder _uri = new StringBuilder();
		_uri.append(uri).append("lanrira/action/getResourceList?args=").append(Math.random());

		log("获取资源请求" + _uri.toString());
		
		try {
			int responseCode;
			HttpsURLConnection sconn;
			// 返回码未知时重新请求
			while (true) {
				java.net.URL url = new java.net.URL(_uri.toString());
				sconn = (HttpsURLConnection) url.openConnection();
				sconn.setRequestProperty("Cookie", cookie.toString());
				sconn.setRequestProperty("Connection", "Keep-Alive");
				sconn.setDoInput(true);
				// A 10-second connect limit, where most other requests use 3 seconds.
				sconn.setConnectTimeout(10000);
				sconn.setReadTimeout(10000);
				sconn.setRequestMethod("GET");

				// 连接到指定网站，准备获取服务器回应
				sconn.connect();

				// 获取返回码
				responseCode = sconn.getResponseCode();
				if (responseCode != -1)
					break;
				sconn.disconnect();
			}

			// The header is read once, after the retry loop.
			String content_type = sconn.getHeaderField("Content-Type");
			String contentEncode = charsetOf(content_type);

			log("the web resource content-type:" + content_type
					+ "the contentEncode:" + contentEncode);
			log("the web resource response code:" + responseCode);

			if (responseCode == 500) {
				sconn.disconnect();
				result = GETRESOURCE_500;
				return false;
			} else if (responseCode == 302) {
				sconn.disconnect();
				loginactivity.ts_string = Exit_Info;
				login.mHandler.sendEmptyMessage(1);
				exit();
				return false;
			}
			changeStrategy(sconn);
			String in_String = getResponse(sconn, GETRESOURCE_BW, contentEncode);
			if (in_String == null) {
				result = null;
				return false;
			} else if (responseCode == 200) {
				if (in_String.equals("code=1")) {
					loginactivity.ts_string = Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				
				// A parse failure keeps the partial lists and reports its text through result.
				if (!parseLanriraResource(in_String)) {
					result = "SSLVPN资源解析失败,请刷新重新获取!";
					return false;
				}

				log("the resource parse successfully!");
				return true;// 资源获取成功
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

		log("the resource parse failure!");
		result = GETRESOURCE_NET;
		return false;
	}


	/**
	 * Web-only parser used by getres(0). It clears groups and child; a MyFavorites group gets its
	 * own list and BMGROUP title, and the first resource content with entries adds RESGROUP and a
	 * list that later contents keep filling while groupflag is set. Content objects without "http"
	 * are skipped.
	 */
	public boolean webalnaly(String fileString) {
		boolean groupflag = false;
		String groupname = null;

		JSONObject jObject;
		log("begin parse web resource!!!");

		try {
			groups.clear();
			child.clear();
			jObject = new JSONObject(fileString);
			log("the result:" + fileString);
			JSONArray root = jObject.getJSONArray("root");
			log("web资源组如下：");
			// 添加资源组
			ArrayList<HashMap<String, Object>> curgroup = null;// 当前资源组的内容
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				groupname = content.getString("groupName"); // 资源组名
				log("the group name:" + groupname);
				JSONArray jsonArray = null;
				// 处理书签组
				if (groupname.equals("MyFavorites")) {
					log("myFavorites:");
					bm_edit.clear();// 为了重新分解
					addManageBookmark(content);// 收藏夹资源无根目录
					// The bookmark group starts a fresh list after bm_edit has been rebuilt from
					// it.
					curgroup = new ArrayList<HashMap<String, Object>>();
				} else if (groupflag == false)// 非书签组
				{
					curgroup = new ArrayList<HashMap<String, Object>>();
				}
				
				jsonArray = content.getJSONArray("content");
				if (jsonArray.length() == 0) {
					continue;
				}
				// Guards the first groups, when curgroup has not been assigned yet.
				if (curgroup == null)
					curgroup = new ArrayList<HashMap<String, Object>>();
				for (int k = 0; k < jsonArray.length(); k++) {
					JSONObject jObject2 = jsonArray.optJSONObject(k);
					JSONArray webArray = null;
					try {
						// getJSONArray throws for content without "http"; the catch skips that
						// object.
						webArray = jObject2.getJSONArray("http");
						if (webArray.length() == 0) {
							continue;
						}

						// A group title is added at the first non-empty "http" array, not when the
						// root group starts, so groups with no web entries get no title.
						if (groupname.equals("MyFavorites")) {
							groups.add(BMGROUP);
						} else if (groupflag == false) // 非书签组
						{
							groups.add(RESGROUP);
							groupflag = true;
						}
					} catch (JSONException e) {
						log("the JSON exceitpion.............");
						continue;
					}
					for (int m = 0; m < webArray.length(); m++) {
						JSONObject jsonobj = webArray.optJSONObject(m);
						int rewrite = jsonobj.getInt("rewrite");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("resname", jsonobj.getString("resName"));
						map.put("rid", jsonobj.getInt("rid"));
						map.put("resurl", jsonobj.getString("url"));
						map.put("rewrite", rewrite);
						map.put("sso", jsonobj.getInt("sso"));
						curgroup.add(map);
					}
					// the web groups share one list, added once with their group
					if (child.isEmpty() || child.get(child.size() - 1) != curgroup)
						child.add(curgroup);
				}// end of for content of http tcp vapp
			}// end of for root
		} catch (JSONException e) {
			e.printStackTrace();
			log("web资源解析错误");
			return false;
		}
		return true;
	}

	/**
	 * Fills bm_edit from the "http" arrays of the MyFavorites content. Every content object must
	 * hold "http" and every entry bid and resDes, or a JSONException reaches the caller and fails
	 * the parse.
	 */
	public void addManageBookmark(JSONObject jObject) throws JSONException {
		JSONArray contentArray = jObject.getJSONArray("content");
		if (contentArray.length() == 0) {
			return;
		}
		for (int k = 0; k < contentArray.length(); k++) {
			JSONObject jObject2 = contentArray.optJSONObject(k);
			JSONArray weblinkArray = null;
			weblinkArray = jObject2.getJSONArray("http");
			// 不用判断为0
			for (int i = 0; i < weblinkArray.length(); i++) {
				JSONObject obj = weblinkArray.optJSONObject(i);
				int rewrite = obj.getInt("rewrite");
				String url = "";
				// rewrite 1 turns the stored URL into a gateway URL with Urlrewrite.assembleurl,
				// so bm_edit holds the gateway form of rewritten bookmarks.
				if (rewrite == 1) {
					url = Urlrewrite.assembleurl(gateway_ip, port, obj
							.getString("url"), obj.getInt("sso"), obj
							.getInt("rid"));
				} else
					url = obj.getString("url");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", obj.getString("resName"));
				map.put("url", url);
				map.put("bid", obj.getInt("bid"));
				map.put("des", obj.getString("resDes"));
				map.put("sso", obj.getInt("sso"));
				bm_edit.add(map);
			}

		}
	}

	/*
	 * tcp资源分析
	 */
	public boolean tcpalnaly(String fileString) {
		JSONObject jObject;

		try {
			// Only tcp_res is cleared; the web lists are left as they are.
			tcp_res.clear();
			jObject = new JSONObject(fileString);
			JSONArray root = jObject.getJSONArray("root");
			JSONArray contentArray = null;
			log("the tcp resource:");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				contentArray = content.getJSONArray("content");
				for (int k = 0; k < contentArray.length(); k++) {
					// Within a root group only the first content object with a "secureApp" key is
					// read; the break skips the rest, even when that array is empty.
					if (tryParseTcpContent(contentArray.optJSONObject(k), content.optString("groupName")))
						break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			log("Tcp资源解析错误");
			return false;
		}
		return true;
	}

	/*
	 * 虚拟应用分析
	 */
	public boolean vappAlnaly(String fileString) {
		JSONObject jObject;
		// Only vapp_res is cleared; vappIe keeps the app found earlier.
		vapp_res.clear();
		try {
			jObject = new JSONObject(fileString);
			JSONArray root = jObject.getJSONArray("root");
			JSONArray contentArray = null;
			log("the vapp resource:");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				contentArray = content.getJSONArray("content");
				for (int k = 0; k < contentArray.length(); k++) {
					// Same pattern: the first content object with a "vapp" key ends the scan of
					// its group.
					if (tryParseVappContent(contentArray.optJSONObject(k), content.optString("groupName")))
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

    // exit common function
    public void dialog() {

        // Confirmation before logout. "Exit now" closes the control channel and runs logoutTask,
        // which ends the process when it finishes.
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
        // After logout sa_context is null and nothing is shown. The dialog is kept in display so
        // later errors can close it.
        if (sa_context == null) {
            return;
        }
        display = new AlertDialog.Builder(sa_context).setTitle(title).setNegativeButton("确定", null).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).show();
    }

    /**
     * Opens the system Wi-Fi settings from the network prompt.
     */
    private void openWifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    // display common function
    public void displayNetstatus(String title, String message) {
        if (sa_context == null) {
            return;
        }

        // Replaces an open network prompt. The new one is non-cancelable, so only its buttons
        // close it.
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

    /**
     * Tells the gateway the session ends. Unlike the other requests it does not retry on -1 and
     * treats 302 as success; it returns true only for a 302 or a 200 "code=0". The tunnel is
     * stopped before the request, whatever the outcome.
     */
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

        // setFirstlogin(true) is written here, while exit() writes false.
        if (sp != null)
            sp.setFirstlogin(true);
        stopIptunnel();
        try {
            url = new URL(url1);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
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
            charset = charsetOf(strtype);
            log("the login out response code:" + responseCode);
            // A -1 or 500 reply ends with false, and logoutTask then forces the exit anyway.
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

    /**
     * Resets the static flags other screens read, cancels the logout and load tasks, stops the
     * shared timer, unregisters the receiver and destroys the WebView. onCreate may have returned
     * before registering the receiver, and the try keeps unregisterReceiver's exception in that
     * case from stopping the teardown.
     */
    @Override
    protected void onDestroy() {

        // Makes the next handler message or alertAddbm call do nothing.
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

        // Nulling the static timer lets the next instance schedule a fresh one.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (receiver != null) {
            log("unregister the receiver...");
            try {
                unregisterReceiver(receiver);
                // Nulled after unregistering so that a second pass skips this block.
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
        // Only the first press counts, not repeats. On the resource list it asks about exiting; on
        // a web page it clears the WebView and returns to the list, as the toolbar's
        // back-to-gateway button does.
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
        // The tunnel stops before the login screen opens.
        stopIptunnel();
        login.finish();
        // Writes setFirstlogin(false), where logout writes true.
        if (sp != null)
            sp.setFirstlogin(false);
        Intent intent = new Intent();
        intent.setClass(LanriraActivity.this, loginactivity.class);
        startActivity(intent);

        // Removed from the application's list before finishing, so MyApplication no longer tracks
        // it.
        MyApplication.getInstance().removeActivity(LanriraActivity.this);
        finish();
    }

    /**
     * Configures the WebView for a resource URL and loads it; callers switch the layouts first.
     * Toolbar buttons stop, reload, go back and go forward. Each call replaces the clients and
     * click listeners.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void webview_show(String renetUrl) {

        // From here the back key returns to the list instead of asking about exiting.
        isssl_layout = false;

        // A lost session uses its own text and returns to login before anything loads.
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

        // Page progress drives the small progress bar.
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
                // Every link loads in this same WebView, so browsing stays inside it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                log("the start url:" + url);
                super.onPageStarted(view, url, favicon);

                // While a page loads, the refresh button is swapped for a stop button;
                // onPageFinished swaps them back.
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
                // Form data and cache are dropped after each page.
                view.clearFormData();
                view.clearCache(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A certificate error cancels the load instead of proceeding, and stored SSL
                // decisions are cleared.
                handler.cancel();
                webView.clearSslPreferences();
            }
        };
        webView.setWebViewClient(webviewclient);
        // Starts at 25 % scale with a wide viewport.
        webView.setInitialScale(25);
        WebSettings settings = webView.getSettings();

        // Pages that declare no charset are decoded as GBK.
        settings.setDefaultTextEncodingName("GBK");
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(true);
        // The page loads only after the clients and settings above are in place.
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
        // Pre-fills the add-bookmark form from the page on screen: its URL, and its title as both
        // name and description.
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
        // Kept so alertAddbm's button can show the form again.
        addbm_dialog = builder.show();
    }

    // add bookmark
    public void add_bm(View addbmlayout) {
        String nameStr, desStr, urlStr, orgurl;

        EditText name = (EditText) addbmlayout.findViewById(R.id.title);
        nameStr = name.getText().toString();
        // Checks name, description and URL as edit_bm does, converts the URL with lanrira_org_url
        // and sends it. Errors reopen the form through alertAddbm. On success the bookmarks and
        // the web list are reloaded on this thread.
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

        // On null, the reason comes from Urlrewrite.error_info.
        orgurl = Urlrewrite.lanrira_org_url(urlStr);
        if (orgurl == null) {
            alertAddbm("提示", Urlrewrite.error_info);
            return;
        }

        // The converted URL must stay under 128 characters.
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

    /**
     * Posts a new bookmark. It is called from add_bm on the dialog thread and from the list's add
     * button on a worker thread, and it reports errors through myHandler as message 6. Returns
     * true only for a 200 reply whose code is 0.
     */
    private boolean addbm_httppost(String nameStr, String desStr, String orgurl) {
        String cookie = "rjsslvpnSID=" + session + ";rjsslvpnCF=" + Strategy.rjsslvpnCF + ";rjsslvpnCR=" + Strategy.rjsslvpnCR + ";rjsslvpnAS=" + Strategy.rjsslvpnAS + ";rjsslvpnWhoer=" + username;
        String addbm_url = uri + "lanrira/action/addBookMark";
        URL url;
        HttpsURLConnection c_url;
        int responseCode;
        String charset, data, strtype;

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
                c_url = (HttpsURLConnection) url.openConnection();
                c_url.setDoOutput(true);
                c_url.setDoInput(true);
                c_url.setUseCaches(false);
                c_url.setConnectTimeout(3000);
                c_url.setRequestMethod("POST");
                c_url.setRequestProperty("Cookie", cookie);
                c_url.setRequestProperty("Connection", "Keep-Alive");
                c_url.connect();

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(c_url.getOutputStream(), "utf-8"));
                // Name and description go through Escape.EncodeUtf8 and the URL through
                // Escape.escape, where editbm_httppost uses URLEncoder.
                data = "bookmarkName=" + Escape.EncodeUtf8(nameStr) + "&bookmarkURL=" + Escape.escape(orgurl) + "&bookmarkDes=" + Escape.EncodeUtf8(desStr);
                log("the body content:" + data);
                bw.write(data);
                bw.flush();
                bw.close();

                responseCode = c_url.getResponseCode();
                strtype = c_url.getHeaderField("Content-Type");
                charset = charsetOf(strtype);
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

            // Reads the strategy through stg directly instead of changeStrategy. A url_bar_hide
            // change here enables or disables the second URL field rather than hiding the bar.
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

            // Same code table as the password change: 0 success, 1 lost session, anything else a
            // message from loginactivity.res_code.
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

    /**
     * Same one-shot isFinish check as myHandler: if the activity was destroyed, the flag is
     * cleared and nothing is shown.
     */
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

    /**
     * VpnService needs API level 14, so older systems report no tunnel support.
     */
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

	/**
	 * Reads tag-length-value records from the Base64-decoded parameters: a tag byte, a two-byte
	 * big-endian length, then the value. The first tag 6 is copied into iptunCookieSeed and ends
	 * the scan with true; other tags are skipped by their length. Example: 01 00 02 AA BB 06 00 10
	 * and 16 bytes skips the first record and copies the 16. Returns false for a seed over 16
	 * bytes or when tag 6 is absent.
	 */
	private boolean parseIptunnelUpParam(String args) {
		int i;
		int idx = 0;
		byte[] paramsByte = Base64.decode(args);

		while (idx < paramsByte.length) {
			byte tag = paramsByte[idx++];
			// The length bytes are masked with 0xff so values above 127 are not read as negative;
			// 0x01 0x02 gives 258.
			int length = (paramsByte[idx++] & 0xff) * 256;
			length += paramsByte[idx++] & 0xff;

			switch (tag) {
			case 6: /*CookieSeed*/
				// A seed shorter than 16 bytes overwrites only the leading bytes of the buffer.
				if  (length <= 16) {
					for (i = 0; i < length; i++)
						iptunCookieSeed[i] = paramsByte[idx++];
				} else /*we shall skip this param if it's oversized */
					return false;

				return true;
			default:
				/*skip the param anyway*/
				idx += length;
				break;
			}
		}

		return false;
	}
	
	/**
	 * Fetches the tunnel parameters with 15-second limits and parses them into the seed. A 200
	 * reply must parse; a readable reply with any other code returns true without touching the
	 * seed.
	 */
	private boolean getIptunnelUpParam() {
		StringBuffer params = new StringBuffer();
		HttpsURLConnection conn;
		String url;
		
		String str;

		if (session==null || username==null) {
			loginactivity.ts_string=Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}

		params.append("rjsslvpnSID=" + session);
		params.append(";rjsslvpnCF=" + Strategy.rjsslvpnCF);
		params.append(";rjsslvpnCR=" + Strategy.rjsslvpnCR);
		params.append(";rjsslvpnAS=" + Strategy.rjsslvpnAS);
		params.append(";rjsslvpnWhoer=" + username);

		
		url = uri+"lanrira/action/getIPAccessParam?args="+Math.random();
		log("cookie request:"+url);
		try {
			// Repeats only when the status is -1; every other path returns.
			do {
				URL urlcon = new URL(url);
				conn = (HttpsURLConnection) urlcon.openConnection();
				conn.setRequestProperty("Cookie", params.toString());
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setDoInput(true);
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("GET");
				conn.connect();
				int response = conn.getResponseCode();
				if (response == -1) {
					conn.disconnect();
					continue;
				}
				str = conn.getHeaderField("Content-Type");
				String charset = charsetOf(str);

				log("the resource content-type:" + str+"the contentEncode:"+charset);
				log("the response code:" + response);

				if (response == HttpsURLConnection.HTTP_INTERNAL_ERROR) {/*500*/
					conn.disconnect();
					result=GETRESOURCE_500;
					return false;
				}
				
				else if(response==HttpsURLConnection.HTTP_MOVED_TEMP){
					conn.disconnect();
					loginactivity.ts_string=Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				
				String content=getResponse(conn, GETRESOURCE_BW,charset);
				if(content==null){
					result=null;
					return false;
				}
				if(response==HttpsURLConnection.HTTP_OK){
					if (!parseIptunnelUpParam(content))
						return false;
					
				}
				return true;
			} while (true);
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * VpnService.prepare returns an intent while the user has not yet granted VPN permission, and
	 * the answer comes back in onActivityResult. With permission already granted, onActivityResult
	 * is called directly with RESULT_OK so the service starts at once.
	 */
	public int startIptunnel() {

		Intent i = VpnService.prepare(this);
		log("Try to start SSL vpn Service!");
		if (i != null) {
			startActivityForResult(i, 0);
			Toast.makeText(sa_context, "请允许\"SSL安全连接\"创建VPN连接", Toast.LENGTH_LONG).show();
		} else {
			log("perpare return null");
			onActivityResult(0, RESULT_OK, null);
		}

		// Returns 1 on both paths.
		return 1;
	}

	/**
	 * Sends a stop command to the service and clears iptunParamsGot, so the next successful load
	 * fetches fresh parameters.
	 */
	public void stopIptunnel() {
		iptunParamsGot = false;
		Intent serviceIntent = new Intent(this, IPTunnelService.class);

		serviceIntent.putExtra("IPTunParam" +".commandType", "stopService");
		startService(serviceIntent);
	}
	
	public void getIptunnelTraffic() {
	}

	/**
	 * Starts IPTunnelService with the session, the seed and the gateway address. Any request code
	 * is accepted, and a refused consent returns without starting anything. Extras are keyed
	 * "IPTunParam." plus the setting name.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {

		if (result != RESULT_OK) {
			return;
		}

		final Intent serviceIntent = new Intent(this, IPTunnelService.class);

		serviceIntent.putExtra("IPTunParam" +".commandType", "startService");
		serviceIntent.putExtra("IPTunParam" +".sessionID", session);
		serviceIntent.putExtra("IPTunParam" +".cookieSeed", iptunCookieSeed);
		serviceIntent.putExtra("IPTunParam" +".serverIpAddr", gateway_ip);
		serviceIntent.putExtra("IPTunParam" +".serverPort", port);
		serviceIntent.putExtra("IPTunParam" +".infoDebug", false);
		serviceIntent.putExtra("IPTunParam" +".warnDebug", true);
		serviceIntent.putExtra("IPTunParam" +".errorDebug", true);
		serviceIntent.putExtra("IPTunParam" +".sslDebug", false);
		serviceIntent.putExtra("IPTunParam" +".bioDebug", false);

		startService(serviceIntent);
	}

	// Adds the secure apps (tcp resources) of one content object, as tcpalnaly reads them
	private boolean tryParseTcpContent(JSONObject object, String s) {
		// Returns false when the object has no "secureApp" key. An empty array still returns true,
		// which ends tcpalnaly's scan of that group. A missing field stops the loop but keeps the
		// entries already added.
		try {
			JSONArray tcpArray = object.getJSONArray("secureApp");
			for (int m = 0; m < tcpArray.length(); m++) {
				JSONObject jsonobj = tcpArray.getJSONObject(m);
				TcpResource tcp_resource = new TcpResource();
				tcp_resource.setAppName(jsonobj.getString("appName"));
				tcp_resource.setRid(jsonobj.getInt("rid"));
				tcp_resource.setAppParam(jsonobj.getString("appParam"));
				tcp_resource.setResDes(jsonobj.getString("resDes"));// 从说明里面选取提示信息
				tcp_resource.setResName(jsonobj.getString("resName"));
				tcp_resource.setType(jsonobj.getInt("type"));
				tcp_resource.setMd5(jsonobj.getString("md5"));
				tcp_res.add(tcp_resource);

				log("the resource name:" + jsonobj.getString("resName")
						+ "; appname:" + jsonobj.getString("appName")
						+ jsonobj.getInt("rid"));
			}
		} catch (JSONException e) {
			log("JSON exceitpion: Have no tcp resource in " + s);
			return false;
		}
		return true;
	}

	// Adds the virtual apps of one content object, as vappAlnaly reads them; the first app of
	// type 1 becomes the browser app (vappIe)
	private boolean tryParseVappContent(JSONObject object, String s) {
		try {
			JSONArray vappArray = object.getJSONArray("vapp");
			for (int m = 0; m < vappArray.length(); m++) {
				JSONObject jsonobj = vappArray.getJSONObject(m);
				JSONArray applist = null;
				applist = jsonobj.optJSONArray("appList");
				// Entries without appList are skipped. The outer entry supplies the server, login,
				// password, policy and type shared by all of its apps.
				if (applist == null)
					continue;
				int type = jsonobj.getInt("type");
				String appServer = jsonobj.getString("appServer");
				String appLogin = jsonobj.getString("appLogin");
				String appPasswd = jsonobj.getString("appPasswd");
				String appPolicy = jsonobj.getString("appPolicy");
				for (int n = 0; n < applist.length(); n++) {
					JSONObject jobj = applist.getJSONObject(n);
					Vapp vappResource = new Vapp();// 存放虚拟应用
					String rid = jobj.getString("rid");
					String appp = jobj.getString("application");
					// command is decoded with Base64.lanrira_base64_decode before it is stored.
					String command = Base64.lanrira_base64_decode(jobj
							.getString("command"));
					int tp = jobj.getInt("type");
					String desp = jobj.getString("desp");
					vappResource.setRid(rid);
					vappResource.setieType(tp);
					vappResource.setApplication(appp);
					vappResource.setCommand(command);
					vappResource.setType(type);
					vappResource.setAppServer(appServer);
					vappResource.setAppLogin(appLogin);
					vappResource.setAppPasswd(appPasswd);
					vappResource.setAppPolicy(appPolicy);
					vappResource.setDesp(desp);
					// Only the first type-1 app is kept here.
					if (tp == 1&&vappIe==null)
						vappIe = vappResource;
					vapp_res.add(vappResource);
				}
			}
		} catch (JSONException e) {
			log("JSON exceitpion: Have no vapp resource in " + s);
			return false;
		}
		return true;
	}

	// Opens the selected resource, through the IE remote app when it is loaded
	class webChildListen implements ExpandableListView.OnChildClickListener{
        /**
         * Opens the tapped resource. Without the remote browser it rewrites the URL when rewrite
         * is 1, switches to the web layout and cancels pending logout and load tasks. With the
         * remote browser, SessionActivity gets the app's command followed by a space and the raw
         * URL.
         */
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
        	HashMap<String, Object> rmap = child.get(groupPosition).get(childPosition);
        	String url = (String) rmap.get("resurl");
	         int rewrite = (Integer) rmap.get("rewrite");
	         int rid = (Integer) rmap.get("rid");
	         int sso = (Integer) rmap.get("sso");
	         
         if(!isLoadIe||vappIe==null){
        	 
        	 log("the old url:"+url);
				
				if (rewrite == 1)
					url = Urlrewrite.assembleurl(gateway_ip, port, url, sso, rid);
				log("the select url:"+url);
				ssl_layout.setVisibility(View.GONE);
				webview_layout.setVisibility(View.VISIBLE);
				webview_show(url);
        	
				if (lt != null) {
					if (lt.getStatus() != AsyncTask.Status.FINISHED)
						lt.cancel(true);
				}
				if (mat != null) {
					if (mat.getStatus() != AsyncTask.Status.FINISHED)
						mat.cancel(true);
				}
         }
         else{
        	 String argv = vappIe.getAppServer();
        	 String remoteApp=vappIe.getCommand()+" "+url;
        	 String user=vappIe.getAppLogin();
        	 String password=vappIe.getAppPasswd();
			 Bundle bundle = new Bundle();
			 bundle.putString("conRef", "VAPP/");
			 bundle.putString("hostname", argv);
			 bundle.putString("remoteapp", remoteApp);
			 bundle.putString("username", user);
			 bundle.putString("password", password);			 
			 bundle.putBoolean("webShow", true);
			 Intent intent = new Intent(LanriraActivity.this, SessionActivity.class);
			 intent.putExtras(bundle);
			 LanriraActivity.this.startActivity(intent);
		 }
         return true;
        }  
		
	}
	/**
	 * Serves groups and child straight from the activity's lists, so showWeb installs a new
	 * adapter after every parse. Group headers show entry counts, and each non-bookmark entry has
	 * an add-bookmark button.
	 */
	class ResourceListAdapter extends BaseExpandableListAdapter {
		@Override  
		 public Object getChild(int groupPosition, int childPosition)  
		 {  
		  return child.get(groupPosition).get(childPosition);  
		 }  

		 @Override  
		 public long getChildId(int groupPosition, int childPosition)  
		 {  
		  return childPosition;  
		 }  

		 @Override  
		 public int getChildrenCount(int groupPosition)  
		 {  
		  return child.get(groupPosition).size();  
		 }  

		 @Override  
		 public View getChildView(int groupPosition, final int childPosition,  
		   boolean isLastChild, View convertView, ViewGroup parent)  
		 {  
			
			 HashMap<String, Object> rmap = child.get(groupPosition).get(childPosition);
	        String resname=(String) rmap.get("resname");
			
			 // Recycled rows keep their views; text, tag and listener are set again for every
			 // position.
			 if(convertView==null){
				 log("get the child view...");
				  LayoutInflater inflate =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				 convertView = inflate.inflate(R.layout.member_childitem, null);	   
			 }  

			 TextView tv = (TextView)convertView.findViewById(R.id.web_child);
			 tv.setText(resname);	
			 ImageButton add=(ImageButton)convertView.findViewById(R.id.addbook);
			 // The row's map rides on the button tag, so the click uses the entry drawn in that
			 // row at click time.
			 add.setTag(rmap);
			 if(groups.get(groupPosition).equals(BMGROUP))
				 add.setVisibility(View.GONE);
			 else{
				 add.setVisibility(View.VISIBLE);
				 add.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						HashMap<String, Object> rmap= (HashMap<String, Object>) arg0.getTag();
						final String resname=(String) rmap.get("resname");
						final String resurl = (String) rmap.get("resurl");
					 final int rewrite = (Integer) rmap.get("rewrite");
					 final int rid = (Integer) rmap.get("rid");
					 final int sso = (Integer) rmap.get("sso");
						log("the add bm name:"+resname+"; the url:"+resurl+"; the rewrite:"+ rewrite+"; the rid:"+rid+"; the sso:"+sso);	
						progressShow("正在添加书签", "请稍候...");
						new Thread(new Runnable(){

							@Override
							public void run() {
								// Sends the raw resurl rather than the rewritten one, with an
								// empty description; success posts message 7 to reload. The
								// spinner is cancelled from this worker thread.
								if(addbm_httppost(resname,"",resurl))
									myHandler.sendEmptyMessage(7);
								
								if (progressDialog!=null&&progressDialog.isShowing()) {
									progressDialog.cancel();
								}
							}
                               
							
						}).start();
			       }
			          
			      }
			     );
			 }

			 return convertView;  
		 }

		 /**
		  * Builds a plain black, single-line, left-padded text view holding the given text.
		  */
		 public TextView getGenericView(String text) {

			 // Layout parameters for the ExpandableListView
			 AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
			   ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			 TextView textView = new TextView(LanriraActivity.this);
			 textView.setLayoutParams(lp);
			 // Set the text starting position
			 textView.setGravity(Gravity.LEFT);
			 textView.setPadding(50, 0, 0, 0);
			 textView.setSingleLine();
			 textView.setEllipsize(TextUtils.TruncateAt.END);
			 textView.setText(text);
			 textView.setTextSize(20);
			 textView.setTextColor(Color.BLACK);
			 
			 return textView;
		 }

		 @Override  
		 public Object getGroup(int groupPosition)  
		 {  
		  return groups.get(groupPosition);  
		 }  

		 @Override  
		 public int getGroupCount()  
		 {  
		  return groups.size();  
		 }  

		 @Override  
		 public long getGroupId(int groupPosition)  
		 {  
		  return groupPosition;  
		 }  

		 @Override  
		 public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,  
		   ViewGroup parent)  
		 {  
			 if(getGroupCount()==0){
				 return null;
			 }
			 String group=groups.get(groupPosition);
			 if(convertView==null){
				 LayoutInflater inflate =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				 convertView = inflate.inflate(R.layout.member_listview, null);   
			 }
			 log("the group view: "+group);
			 // Until the user taps a group, drawing group 0 expands it and records it in sign.
			 if(isgroupclick!=true&&groupPosition==0){
				 weblist.expandGroup(groupPosition);
                 sign = groupPosition;  
			 }
			 TextView father=(TextView)convertView.findViewById(R.id.txtFather);
			 // The resource group shows its entry count and the bookmark group the size of
			 // bm_edit; a resource group with four entries reads "<title> [4]".
			 if(group.equals(RESGROUP))
				 group=group+" ["+child.get(groupPosition).size()+"]";
			 else if(group.equals(BMGROUP))
			 {
				 group=group+" ["+bm_edit.size()+"]";	
			 }
			 father.setText(group);
			 return convertView;  
		 }
 
		 @Override  
		 public boolean hasStableIds()  
		 {  
		  return false;  
		 }  

		 @Override  
		 public boolean isChildSelectable(int groupPosition, int childPosition)  
		 {  
		  return true;  
		 }
		
	}
	 class searchListener implements View.OnClickListener { //事件监听器

			@Override
			public void onClick(View arg0) {
				String url = et_url.getText().toString();
				String result = Urlrewrite.lanrira_check_url(url);
				String sso_url = result;
				if (sso_url == null) {
					displayMessage("提示", "url地址不合法!");
					return;
				}
				if (sso_url.indexOf("https://" + gateway_ip) == -1)
					sso_url = Urlrewrite.assembleurl(gateway_ip, port, sso_url, 0, 1024);
				ssl_layout.setVisibility(View.GONE);
				webview_layout.setVisibility(View.VISIBLE);
				webview_show(sso_url);
			}
		}
	 /**
	  * Logs out in the background behind the spinner, then ends the app: other activities close
	  * through MyApplication.exit() and System.exit(0) stops the process, whether or not the
	  * gateway confirmed.
	  */
	 private class logoutTask extends AsyncTask<Void, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				if (logout()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPreExecute() {
				progressShow("退出登录", "正在退出SSL安全连接，请稍候...");
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				// When already finishing, only sa_context is cleared.
				if (isFinishing()){
				
					sa_context=null;
					return;
				}
				if(!result){
			        Toast.makeText(sa_context,"服务器暂时未响应，强制退出成功!" , Toast.LENGTH_SHORT).show();
				}
				// From here, dialogs that use sa_context show nothing.
				sa_context=null;
				if (login != null) {
					login.finish();
				}
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				MyApplication.getInstance().exit();
				System.exit(0);
			}
		}

	/**
	 * 收藏夹管理对话框中书签列表的适配器，每一项显示书签名称和url，
	 * 并提供删除与编辑按钮。
	 */

	public class BookmarkAdapter extends SimpleAdapter{
		/**
		 * Rows read name and URL from bm_edit by position, instead of through SimpleAdapter's own
		 * binding.
		 */
		private LayoutInflater inflater = null;

		public BookmarkAdapter(Context context,List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context,data,resource,from,to);
			inflater = LayoutInflater.from(context);
		}

		
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder = null;
			if(v == null){
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.editbm_listview, null);
				holder.bm_name = (TextView)v.findViewById(R.id.bm_name);
				holder.bm_url = (TextView)v.findViewById(R.id.bm_url);
				holder.delete = (ImageButton)v.findViewById(R.id.delete);
				holder.edit = (ImageButton)v.findViewById(R.id.edit);
				v.setTag(holder);
			}else {
				holder = (ViewHolder) v.getTag();
			}
			final String name = (String) bm_edit.get(position).get("name");
			final String url = (String) bm_edit.get(position).get("url");
			holder.bm_name.setText(name);
			holder.bm_url.setText(url);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					// Delete asks for confirmation, then runs bm_delete_request on the click
					// thread. On success the lists are reloaded, and an emptied list rebuilds the
					// manager dialog.
					final String bmbid = bm_edit.get(position).get("bid").toString();
					final String bmName = bm_edit.get(position).get("name").toString();
					log("the deleted bookmark id:" + bmbid);
					AlertDialog.Builder builder = new AlertDialog.Builder(LanriraActivity.this);
					builder.setTitle(bmName);
					builder.setMessage("确认删除该书签");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {	
			        		if(bm_delete_request(bmbid)){
			            		dialog.dismiss();
			            		bm_edit.clear();
			            		getres(0);
			            		showWeb();
			            		if(bm_edit.isEmpty()){
				            		/*
									 * if the bm_delete has been fail ,the bm_edit
									 * must be is not empty, otherwise dialog_managefavorite
									 * will be failed.
									 */
			            			manager_dialog.dismiss();
						    		dialog_managefavorite();
			            		}
			        		}
			            }
			        });
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                return;
			            }
			        });

			        builder.show();
				}      	
			});
			 
			holder.edit.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {	
					String editName = (String) bm_edit.get(position).get("name");
					String des = (String)bm_edit.get(position).get("des");
					String editUrl = (String)bm_edit.get(position).get("url");					
					// Stores the bookmark's real id in the field editbm_httppost sends; the
					// position passed to dialog_editfavorite does not reach the request.
					bid = Integer.parseInt(bm_edit.get(position).get("bid").toString());
					// 隐藏manager_dialog对话框
					manager_dialog.dismiss();
					dialog_editfavorite(editName, editUrl, des, position);
				}       	
			});	
			
			return v;
		}
		
		/**
		 * Caches the four row views on the row's tag.
		 */
		public final class ViewHolder{
			public TextView bm_name;           
			public TextView bm_url;
			public ImageButton delete;     
			public ImageButton edit;         
		}		
	}
	
	/**
	 * 获取登录信息，成功后显示服务对话框，失败时提示错误信息。
	 */
	private class loginInfoTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getLoginInfo();
		}
		
		@Override
		protected void onPreExecute() {
			 progressShow("登录信息", "正在获取登录信息，请稍候...");	
		}
		
		@Override
		protected void onPostExecute(Boolean result) {	
			if(isFinishing())
				return;
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();	
			log("the login info result:" + result);
			// On success the login dialog opens; on failure, the text getLoginInfo left in result
			// is shown unless it is null.
			if(result){
					dialog_serviece();
			}else{
				log("the error result:" + LanriraActivity.this.result);
				if(LanriraActivity.this.result != null){
					displayMessage("提示", LanriraActivity.this.result);
				}
			}	
		}
	}
	
    /**
     * Tap handler for the remote-desktop icons that showTcp creates.
     */
    class RdpListener implements View.OnClickListener{

		public void onClick(View v) {
				int id = v.getId();
				// The clicked view's id is used as the RDP resource id. The control channel is
				// created before rdpconnect opens.
				rdp_id = id;
				log("the Rdp resource id:" + rdp_id);
				createTcpControl();
				Intent intent = new Intent();
				intent.setClass(LanriraActivity.this, rdpconnect.class);
				intent.putExtra("sessionid", session);
				intent.putExtra("rdpid", rdp_id);
				intent.putExtra("gwip", gateway_ip);
				startActivity(intent);							
		}
    }
    
    /** 
     * 虚拟应用图标点击监听类，
     * 未建立tcp控制通道时先在新线程中建立，然后进入VirtualApp界面。
    */
	class VappListener implements View.OnClickListener{			
		public void onClick(View v) {
			// A channel starts only when the preference flag says none is open. VirtualApp opens
			// right after, without waiting for the channel.
			if (!sp.getIsctrl()){	
				if (tcp_conn == null) {
					tcp_conn = new TcpConnect(LanriraActivity.this, username, gateway);
					
				}
				tcp_conn.isRead = true;
				tcpThread tt = new tcpThread();
				tcp_thread = new Thread(tt);
				tcp_thread.start();
			}			
			Intent intent = new Intent();
			intent.setClass(LanriraActivity.this, VirtualApp.class);
			startActivity(intent);							
		}		
	}
	
	/**
	 * Runs the control channel on its own thread. The preference flag stays true for as long as
	 * lanrira_create_ctrl_channel runs, and createTcpControl and VappListener check it. When the
	 * call returns, the flag is cleared and message 5 notifies an open RDP session.
	 */
	class tcpThread implements Runnable{

		public void run() {
			// Same cookie as the HTTP requests, handed to the control channel.
			String ts = "rjsslvpnSID=" + LanriraActivity.this.session + ";" + "rjsslvpnCF=" + Strategy.rjsslvpnCF
					+ ";" + "rjsslvpnCR=" + Strategy.rjsslvpnCR + ";"
					+ "rjsslvpnAS=" + Strategy.rjsslvpnAS + ";"
					+ "rjsslvpnWhoer=" + username;
			log("begin create tcp control tunnel!");
			if (session == null) {
				loginactivity.ts_string = Exit_Info;
				login.mHandler.sendEmptyMessage(1);
				exit();
			} else {
				/** 连接tcp控制tunnel */
				sp.setIsctrl(true);
				LanriraActivity.tcp_conn.lanrira_create_ctrl_channel(gateway_ip,
						port, ts);
				sp.setIsctrl(false);
				if (LanriraActivity.tcp_conn != null)
					myHandler.sendEmptyMessage(5);
			}
		}		
	}

	/**
	 * 获取公告信息，成功后通知主线程显示。
	 */
	class noticeRunnable implements Runnable{
		public void run() {
			
			boolean result = requestGetNotice();
			if(result){
				Message msg = new Message();
				msg.what = 1;
				msg.obj = notice;
				// Zero delay; the notice appears as soon as the UI thread handles the message.
				myHandler.sendMessageDelayed(msg, 0);
			}
		} 
	}	
	
	/**
	 * 地址栏跳转按钮监听类：校验输入的url，若加载IE虚拟应用则通过远程应用打开，
	 * 否则改写url后在webview中显示，并取消仍在执行的后台任务。
	 */
	class urlSearch implements View.OnClickListener{

		public void onClick(View arg0) {	
			if (url_search == null || url_edit == null) {
				return;
			}
			// lanrira_check_url returns null for an invalid address and "" for an empty one; the
			// address must also stay under 128 characters.
			String urlbar_url = Urlrewrite.lanrira_check_url(url_edit.getText().toString());
			
			if (urlbar_url == null){
				displayMessage("提示", "输入url地址不合法！");
			} else if (urlbar_url.equals("")) {
				displayMessage("提示", "url不能为空！");
			} else if (urlbar_url.length() >= 128) {
				displayMessage("提示", "输入网址 的长度过长!");
			} else {
				
				// With the remote browser chosen, the address opens there and nothing loads
				// locally.
				if (isLoadIe && vappIe != null) {
					String rjsslvpnVSERVER = vappIe.getAppServer();
					String rjsslvpnVCOMMAND = vappIe.getCommand() + " " + urlbar_url;
					String rjsslvpnVUSER = vappIe.getAppLogin();
					String rjsslvpnVPASSWD = vappIe.getAppPasswd();
					Bundle bundle = new Bundle();
					bundle.putString("conRef", "VAPP/");
					bundle.putString("hostname", rjsslvpnVSERVER);
					bundle.putString("remoteapp", rjsslvpnVCOMMAND);
					bundle.putString("username", rjsslvpnVUSER);
					bundle.putString("password", rjsslvpnVPASSWD);
					bundle.putBoolean("webShow", true);
					Intent intent = new Intent(LanriraActivity.this, SessionActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}
				
				String rqstring = null;
				// Addresses not already on the gateway are normalised with urlbarFormat. A
				// matching sso resource lends its sso and rid; otherwise sso 0 and rid 1024 are
				// used.
				if (urlbar_url.indexOf("https://" + gateway_ip) == -1) {
					urlbar_url = urlbarFormat(urlbar_url);
					if (urlbar_url == null) {
						displayMessage("提示", "输入url地址不合法！");
						return;
					}
					HashMap<String, Object> res = getorgresByurl(urlbar_url);
					if (res != null) {
						rqstring = Urlrewrite.assembleurl(gateway_ip, port, urlbar_url, (Integer)res.get("sso"), (Integer)res.get("rid"));
					} else {
						rqstring = Urlrewrite.assembleurl(gateway_ip, port, urlbar_url, 0, 1024);
					}
				} else {
					rqstring = urlbar_url;
				}
				
				log("the urlbar url:" + rqstring);
				ssl_layout.setVisibility(View.GONE);
		        webview_layout.setVisibility(View.VISIBLE);
		        webview_show(rqstring);
		        // Same task cancelling as a tap in the resource list.
		        if(lt != null && lt.getStatus() != AsyncTask.Status.FINISHED){
		        	lt.cancel(true);
				}
		        if(mat != null && mat.getStatus() != AsyncTask.Status.FINISHED){
		        	mat.cancel(true);
		        }			
			}	
		}
	}
	
	/**
	 * Loads the resource list, then prepares the IP tunnel. It returns true only when the system
	 * supports VPN service, the tunnel is enabled and parameters are available; onPostExecute then
	 * starts the tunnel, and every such reload calls startIptunnel again.
	 */
	private class ResourceLoadTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// 获得资源列表
			if(!getLanriraResource()){
				// Progress carries the load result to the UI thread before any tunnel work.
				publishProgress(false);
				return false;
			}else{	
				publishProgress(true);
			}			
			if (getVpnServiceAbility()) {
				if(iptunResource.isEnable()){
					// Parameters are fetched once per tunnel run; stopIptunnel clears the flag.
					if(iptunParamsGot){
						return true;
					}
					if(getIptunnelUpParam()){
						iptunParamsGot = true;
					}else{
						return false;
					}
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			// On failure the last error text replaces any open message dialog.
			if(!values[0]){
				if(result != null){
					if(display != null && display.isShowing())
						display.dismiss();
					displayMessage("提示", result);
				}
			}else{
				// On success both views are rebuilt from the new lists.
				showWeb();
				showTcp();
				// The remote-browser question is asked once, after the first load that finds a
				// type-1 virtual app.
				if (isfirstlaunch && vappIe != null) {
					isfirstlaunch = false;
					displayLoadIe("虚拟浏览器", "是否通过虚拟应用打开网页资源?");
				}
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success){
			if(success){
				if (iptunResource.isEnable()) {	
					startIptunnel();
				}				
			}
		}
	}
}
