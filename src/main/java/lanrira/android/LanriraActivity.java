package lanrira.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;
import lanrira.android.afreerdp.presentation.SessionActivity;

public class LanriraActivity extends Activity {
	private View mMenuView; 	// 菜单按钮
	private PopupWindow mPopupWindow; // 菜单窗口
	private GridView mMenuGrid;  // 菜单内容布局
	MenuItemData mMenuItemData1;
	MenuItemData mMenuItemData2;
	private boolean isCtrl;
	private byte[] iptunCookieSeed;
	public long iptunState;
	public IPTunnelResourceList iptunResource;
	// Iptun stat info
	public long iptunSendBytes;
	public long iptunSendPkgs;
	public long iptunRecvBytes;
	public long iptunRecvPkts;
	public long iptunIllPkgs;

	private String uri;
	private String session;
	private String password;
	private String port;
	private String tag = "LanriraActivity";

	String rdp_name;
	/**
	 * These are static, so every instance of the activity shares one timer, context and
	 * connection, and they outlive the instance that set them.
	 */
	public static Timer timer;
	public static Context sa_context;
	public static TcpConnect tcp_conn;
	Thread tcp_thread = null;

	/**
	 * Result codes of a web parse: negative is a failure, 0 means no web resources, 1 a bookmark
	 * and 2 a successful add.
	 */
	private final static int WEB_PARSE_FAILED = -1;
	private final static int WEB_PARSE_NO_WEB = 0;
	private final static int WEB_PARSE_BookMark = 1;
	private final static int WEB_PARSE_WEB_ADDOK=2;
	static Context now_context;
	ProgressDialog progressDialog;
	List<String> groups = new ArrayList<String>();//分类list
	ArrayList<List<HashMap<String,Object>>> child = new ArrayList<List<HashMap<String,Object>>>();//子项list
	ArrayList<HashMap<String,Object>> bm_edit = new ArrayList<HashMap<String,Object>>();
	ArrayList<Object> tcp_res = new ArrayList<Object>();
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
	private int bid;
	Thread th = null;
	String result = null;
	String requestError;
	String lastip,lasttime;
	int rdp_id = 0;
	int total_time;
	boolean isfirstlaunch;
	boolean isgroupclick;
	ContactsInfoAdapter adapter;
	loginactivity login;
	private logoutTask lt;
	private myAncTask mat;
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
	boolean isFinish = false;
	PopupWindow popup;
	static String notice = "Welcome to Examplesoft LANRIRA";
	int sign = -1;
	boolean urlbarchange = false;
	boolean iptunParamsGot;
	
	/**
	 * Timeout bookkeeping starts at zero errors and a multiple of 1; the two limits below are 3
	 * and 5.
	 */
	int timeoutErrorWithHttpsNum = 0;
	int timeoutErrorMultiple = 1;
	final int kTimeoutErrorWithHttpsNumMax = 3;
	final int kTimeoutErrorMultipleMax     = 5;
	
	private boolean isLoadIe = false;
	Vapp vappIe = null;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();//get action
			log("Get a Bcast  " + action);
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo gprs = manager.getActiveNetworkInfo();
				if (gprs == null || !gprs.isAvailable()) {
					// Any open network dialog is dismissed first, so repeated connectivity changes
					// leave at most one on screen; when a network is available again it is simply
					// closed.
					if (displayNet != null)
						displayNet.dismiss();	
					displayNetstatus("网络连接提示", "当前网络不可用,跳转到WIFI设置页面");
				}
				else {
					if (displayNet != null)
						displayNet.dismiss();
				}
			}
			if(action.equals("prirarix.lanrira.iptunnel.trafficEcho")){
				// Each extra defaults to the counter's current value, so an echo that omits a
				// field leaves that total unchanged instead of zeroing it.
				iptunSendBytes = intent.getLongExtra("sendBytes", iptunSendBytes);
				iptunSendPkgs = intent.getLongExtra("sendPkgs", iptunSendPkgs);
				iptunRecvBytes = intent.getLongExtra("recvBytes", iptunRecvBytes);
				iptunRecvPkts = intent.getLongExtra("recvPkts", iptunRecvPkts);
				iptunIllPkgs = intent.getLongExtra("illPkgs", iptunIllPkgs);
			}
			if(action.equals("prirarix.lanrira.iptunnel.stateEcho")){
				// A missing newState reads as 0, so only an echo carrying state 5 can show the
				// helper, and only while sp is null or still reports a first access.
				long state = intent.getLongExtra("newState", 0);
				if(state == 5){
					if(sp == null || sp.getFirstAccess())
						iptunHelperDisplay();
				}
			}	
		}
	};

	// Dispatches UI updates posted by background work, keyed by message.what
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// A set isFinish swallows exactly one message, whatever its what value, and is then
			// cleared so later messages are handled again.
			if (isFinish) {
				isFinish = false;
				return;
			}
			// Codes 2 and 8, and any value not tested below, fall through and are ignored.
			if (message.what == 0) {
				displayTimeout();
			} else if (message.what == 1) {
				String s = "公告：" + (String) message.obj;
				tv_notice.setText(s);
			} else if (message.what == 3) {
				if (display != null)
					display.dismiss();
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				if (sa_context != null)
					Toast.makeText(sa_context, message.obj.toString(), Toast.LENGTH_LONG).show();
			} else if (message.what == 4) {
				dealStrategy();
			} else if (message.what == 5) {
				// The event is broadcast only while a remote session exists; otherwise code 5 is
				// dropped.
				if (SessionActivity.instance != null && SessionActivity.instance.session != null) {
					int instance = SessionActivity.instance.session.getInstance();
					Intent intent = new Intent("com.freerdp.freerdp.event.freerdp");
					intent.putExtra("EVENT_TYPE", 2);
					intent.putExtra("EVENT_PARAM", instance);
					sendBroadcast(intent);
				}
			} else if (message.what == 6) {
				String obj = (String) message.obj;
				alert_add("Error", obj);
			} else if (message.what == 7) {
				// Pending bookmark edits are cleared before resources are fetched again and the
				// web list is redrawn.
				bm_edit.clear();
				getres(0);
				showWeb();
			} else if (message.what == 9) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.cancel();
				alertPwd("密码修改", (String) message.obj);
			} else if (message.what == 10 && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	};

	String version_name = "4.0.0";
	/**
	 * Upper bounds for bookmark name and description lengths.
	 */
	int  MAX_BMNAME_LEN = 31;
	int MAX_BMDES_LEN   = 127;
	///////////////////////发送保活包/////////////////////////////
	private String KEEPALIVE_500   = "保活失败,服务器正忙...";
	/**
	 * Each operation here has three messages: the _500 one says the server is busy, _BW is a plain
	 * failure and _NET asks the user to check the network.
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
	 * Most offline reasons share one message; only timeout and being logged in elsewhere tell the
	 * user something different.
	 */
	private String USEROFFLINEUSERDELETE       = "您的会话已经断开，请重新登录";
	private String USEROFFLINESESSIONCLEAR     = "您的会话已经断开，请重新登录";     //session clear
	private String USEROFFLINETIMEOUT          = "由于长时间未操作，您已经超时，请重新登录";
	private String USEROFFLINELOGINOTHERWHERE  = "该账户已经在其他地方登录，您已被迫下线，请重新登录";
	private String USEROFFLINEDEFAULT          = "您的会话已经断开，请重新登录";
	String Exit_Info = "您的会话已经断开，请重新登录";
	private String BMGROUP = "我的收藏";
	private String RESGROUP = "网页资源";
	String buildInfo = "Build 6879";
	/**
	 * Unit divisors, e.g. 5242880 bytes / BYTES_PER_MB = 5 MB, and 7260 seconds / SECONDS_PER_HOUR
	 * = 2 hours with 60 seconds, i.e. 1 minute, left over.
	 */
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
	
	Strategy stg = new Strategy();
	boolean debugMode = false;
	private boolean isssl_layout = false;
	private String gateway = null;
	private String gateway_ip = null;
}
