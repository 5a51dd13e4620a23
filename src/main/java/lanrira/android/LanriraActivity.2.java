package lanrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;

/**
 * Screen that lists the gateway resources and hosts the in-app WebView. Several fields are static,
 * so they are shared by every instance of this activity.
 */
@SuppressWarnings("deprecation")
public class LanriraActivity extends Activity { 
	    private String tag = "LanriraActivity";
	    public static Context sa_context;
	    private boolean isLoadIe;
	    boolean isfirstlaunch;
	    LoginInfo loginInfo;
	    boolean iptunParamsGot;
	    private byte[] iptunCookieSeed;
	    public IPTunnelResourceList iptunResource;
	    public long iptunState;
	    RelativeLayout webview_layout;
	    WebView webView;
	    TableLayout table_layout;
	    private BroadcastReceiver receiver;
	    boolean isgroupclick;//是否为点击组事件
	    String buildInfo = "Build 6879";
	    String Exit_Info = "您的会话已经断开，请重新登录";
	    FrameLayout ssl_frame;
	    private String uri;
	    private String session;
	    private String username;
	    private String gateway;
		private String gateway_ip;
		private String password;
		private String port;
		private boolean isCtrl;
		public static TcpConnect tcp_conn;
		Thread tcp_thread;
		loginactivity login;
		LinearLayout ssl_layout;
		boolean debugMode;
		ExpandableListView weblist;
		EditText url_edit;
		ImageButton url_search;
		static Context now_context;
		boolean isFinish = false;
		ProgressBar progressBar;
		sharePreference sp;
		LinearLayout urlbar_layout;//地址栏布局
		View ssl_rs_url;
		private boolean isssl_layout;
		Handler myHandler;
		EditText et_url;String version_name;
		public static Timer timer;
		TextView tv_notice;
		private myAncTask mat;
		Strategy stg;
		
		/**
		 * Writes to logcat only when debugMode is set.
		 */
		public void log( String mString ) {  
	        if (debugMode) {  
	            Log.d(tag, mString);  
	        }  
	    } 
		
		/**
		 * Runs on the Timer's own thread, not the UI thread, so requestTimeout must not touch
		 * views directly.
		 */
		class MyTask extends TimerTask{//定时检查请求超时

			@Override
			public void run() {
				log("the timer task!!!");
				requestTimeout();
			}
		}
		
	    @Override
	    @SuppressWarnings("deprecation")
	     public void onCreate(Bundle savedInstanceState){
	          super.onCreate(savedInstanceState);
	          // Must be called before setContentView, or the framework rejects the window feature.
	          this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
	          this.setContentView(R.layout.ssl_rs_url);
	          urlbar_layout = (LinearLayout) findViewById(R.id.layout_urlbar);
	          if(Strategy.url_bar_hide){
	        	  urlbar_layout.setVisibility(View.GONE);
	          }
	          else{
	        	  urlbar_layout.setVisibility(View.VISIBLE);
	          }
	          sp = new sharePreference(LanriraActivity.this);
	          // Clears the control-connection flag so that createTcpControl at the end of onCreate
	          // does not return early.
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
	          webView = (WebView) webview_layout.findViewById(R.id.WebView);
	          // Without the WebView the rest of setup is skipped: no receiver, timer, cookie or
	          // control connection.
	          if(webView == null){
	        	  return;
	          }
	          et_url = (EditText) findViewById(R.id.url_edit2);
	          this.isssl_layout = true;
	          progressBar = (ProgressBar) findViewById(R.id.processbar);
	          ImageButton sf_fv = (ImageButton) findViewById(R.id.favorite);
	          sf_fv.setOnClickListener(new favoriteListener());
	          ImageButton to_gateway = (ImageButton) findViewById(R.id.back_gw);
	          to_gateway.setOnClickListener(new OnClickListener() {
	  			
	  			@Override
	  			public void onClick(View v) {
	  				// Loading a blank document before clearing replaces the gateway page still
	  				// shown, so nothing from it stays visible.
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
	  				return;
	  			}
	  		
	          });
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
	          // Both statics point at this instance; dealStrategy compares them to decide whether
	          // it may change views.
	          now_context = this;
	          sa_context = now_context;
	          log("the first now context:"+now_context+"; the first sa_context:"+sa_context);
	          table_layout = (TableLayout) findViewById(R.id.table_layout);
	          MyApplication.getInstance().addActivity(LanriraActivity.this);//将当前活动添加到应用活动列表中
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
	  	      // With no stored session the login screen is told to show the disconnect notice, and
	  	      // this screen exits before any network setup runs.
	  	      if(session == null){
	  	    	loginactivity.ts_string = Exit_Info;
	  	    	login.mHandler.sendEmptyMessage(1);
	  	        exit();
	  	        return;
	  	      }
	  	      else{
	  	    	  CookieSyncManager cookieSyncManager =  CookieSyncManager.createInstance(webView.getContext());  
		    	  CookieManager clearCookiesManager = CookieManager.getInstance();  
		    	  clearCookiesManager.setAcceptCookie(true);  
		    	  // Every WebView request to the gateway uri carries the session id as the
		    	  // rjsslvpnSID cookie.
		    	  clearCookiesManager.setCookie(uri, "rjsslvpnSID="+session);  
		    	  cookieSyncManager.sync();
	  	      }
	          IntentFilter filter = new IntentFilter();
	          filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	          filter.addAction("prirarix.lanrira.iptunnel.trafficEcho");
	          filter.addAction("prirarix.lanrira.iptunnel.stateEcho");
	          registerReceiver(this.receiver, filter);
	          // The timer is static, so only the first instance creates it. It fires at once and
	          // then every 30*1000 = 30000 ms.
	          if(timer == null){
	        	  log("the timer create...");
		          timer = new Timer();
		          timer.schedule(new MyTask(), 0, 30*1000);
	          }
	          iptunParamsGot = false;
	          // Sixteen-byte buffer. It stays zero until the tunnel parameters are fetched
	          // (iptunParamsGot is false).
	          iptunCookieSeed = new byte[16];
	          iptunResource = new IPTunnelResourceList();
	          iptunState = 0L;
	          weblist.setOnChildClickListener(new webChildListen());
	          weblist.setOnGroupClickListener(new webGroupClickListener()); 
	          weblist.setDivider(null);
	          mat = new myAncTask();
	          mat.execute();
	          log("begin set menu!!!");
	          initPopMenu();//初始化弹出菜单
	          createTcpControl();//创建tcp控制连接
	          //Check the update info
	          VersionUpdate vu = new VersionUpdate(LanriraActivity.this);
	          vu.updateVersionAuto();
	     }
	   /**
	    * Does nothing while the shared preference says a control connection is already active. The
	    * static tcp_conn is reused across instances, and a new reader thread is started on every
	    * call that gets past the check.
	    */
	   public void createTcpControl()//创建tcp控制连接
	   {
		   if(sp != null){
			   if(sp.getIsctrl()){
				   return;
			   }
		   }
		   if(tcp_conn == null){
			   tcp_conn = new TcpConnect(LanriraActivity.this, username,gateway);
		   }
			tcp_conn.isRead = true;
		   tcp_thread = new Thread(new tcpThread());
		   tcp_thread.start();
	   }
	   /**
	    * Only acts when the preference says a control connection is active. The flag is cleared
	    * right after the close thread starts, not after tcp_exit finishes.
	    */
	   public void closeTcpControl()//停止tcp控制连接
	   {
		   if(sp != null){
			   if(!sp.getIsctrl()){
				   return;
			   }
		   }
		   // tcp_exit runs on its own thread so the caller is not blocked.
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
	    * Applies the url-bar setting only when this instance is the one recorded in sa_context;
	    * otherwise Strategy.isChange stays set.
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
		   // The old values are copied first because parseStrategy overwrites the static Strategy
		   // fields.
		   final boolean bbar_hide = Strategy.url_bar_hide;
		   final boolean bmask = Strategy.url_mask;
		   if(stg.parseStrategy(httpCon)){//解析得到不同
			   log("the strate change");
			   // If both settings changed, only the url-bar branch runs. It goes through message 4
			   // on myHandler instead of touching the view here.
			   if(bbar_hide != Strategy.url_bar_hide){//地址栏隐藏是否变化
				   log("the url bar hide change......");
				   myHandler.sendEmptyMessage(4);
			   }
			   else if(bmask != Strategy.url_mask){//地址掩码是否变化
				   log("the url hide change......:"+Strategy.url_mask);
				   getres(0);
			   }
		   }
	   }
	   public void dialog_about(){//关于
		   // Showing a dialog on a finishing activity would fail, so nothing is shown.
		   if(isFinishing()){
			   return;
		   }
		   View about_layout = getLayoutInflater().inflate(R.layout.dialog_about, (ViewGroup) findViewById(R.id.about_dialog));
		   AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(about_layout).setTitle("关于我们");
		   final TextView myAbout = (TextView) about_layout.findViewById(R.id.my_about);
		   Button copyRight =(Button) about_layout.findViewById(R.id.copyRight_more);
		   String about_reserve = "示例SSL安全连接客户端\n版本"+version_name+" "+buildInfo+"\n";
		   copyRight.setVisibility(View.VISIBLE);
		   // The click handler reads the header text and the TextView back from the button's tags,
		   // not from this method's locals.
		   copyRight.setTag(about_reserve);
		   copyRight.setTag(R.id.my_about, myAbout);
		   copyRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String about_reserve = (String) v.getTag();
				TextView myAbout = (TextView) v.getTag(R.id.my_about);
				myAbout.setMovementMethod(ScrollingMovementMethod.getInstance());
				myAbout.setText(about_reserve+"示例网络有限公司 版权所有\n\n警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\nCopyright © 2014 Example Networks Corp. All Rights Reserved.\n\nOpenSSL (http://www.openssl.org/)\nThis product includes software developed by the OpenSSL project for use in the OpenSSL Toolkit.\n\nFreeRDP (http://www.freerdp.com/)\nThis program is free software, you can redistribute it and/or modify it under the terms of the Mozilla Pubilc License, V2.0. You can obtain an online version of the License from http://mozilla.org/MPL/2.0/. ");
				// The button hides itself after the full license text is shown, so it works only
				// once per dialog.
				v.setVisibility(View.GONE);
			}
		});
			myAbout.setMovementMethod(ScrollingMovementMethod.getInstance());
			myAbout.setText("示例SSL安全连接客户端\n版本"+version_name+" "+buildInfo+"\n示例网络有限公司 版权所有\n\n警告：此程序受版权和国际公约的保护，未经本公司明确许可，严禁以任何方式复制或者销售此程序的部分或者全部内容，否则，将在国际上引发法律允许范围内最严厉的法律诉讼。\n\nCopyright © 2014 Example Networks Corp. All Rights Reserved.");
		   builder.show();
	   }
	   class favoriteListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			dialog_addfavorite();
		}
	   }
	   MenuItemData mMenuItemData1;
		private View mMenuView;
		private GridView mMenuGrid;
		private GridViewAdapter mGridViewAdapter;
		private PopupWindow mPopupWindow;
		private void initPopMenu() {
			int menu_name_array;
			int menu_image_list;
			// The item list depends on enableChangePassword. The click handler below must branch
			// on the same flag, because the position of every item after "service info" shifts by
			// one.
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
			mMenuGrid.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Outside the resource list every key is consumed.
					if(!isssl_layout){
						return true;
					}
					if ((keyCode == KeyEvent.KEYCODE_MENU) && isssl_layout) {
						log("the menu click!!!");
						showMenuWindow();
					}
					return false;
				}
			});

			mPopupWindow = new PopupWindow(mMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setFocusable(true);
			// ARGB value: alpha 0xb0 (176 of 255) over black, a translucent dark backdrop behind
			// the full-screen grid.
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			mPopupWindow.setBackgroundDrawable(dw);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);

		}
		/**
		 * Toggles the popup. The adapter is refreshed before each show.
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
				mPopupWindow.showAtLocation(findViewById(R.id.layout_rsurl),
						Gravity.TOP, 0, 0);
			}
		}
		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			if(isssl_layout){
				showMenuWindow();
			}
			// Returning false stops the system menu from opening, so only the popup grid appears.
			return false;
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Placeholder item. Without it the framework has no menu to open and onMenuOpened is
			// never called.
			menu.add("menu");
			return super.onCreateOptionsMenu(menu);
		}
		/**
		 * Positions 0-5 match menu_item_name_array1, which has no change-password entry.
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
	    		// Cached login info is shown directly; otherwise loginInfoTask fetches it first.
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
	     * Positions 0-6 match menu_item_name_array, with change-password at 2.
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
	    public void displayLoadIe(String title, String message){//询问是否加载
	    	if(isFinishing()){
	    		return;
	    	}
	    	// The dialog only records the answer in isLoadIe; the caller does not wait for it. It
	    	// cannot be cancelled, so one of the two buttons must be pressed.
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
	     * The progress dialog is shown on the calling thread before resourceChange starts on a
	     * background thread.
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
	class webGroupClickListener implements ExpandableListView.OnGroupClickListener{// 分组点击监听器  

        @Override  
        public boolean onGroupClick(ExpandableListView parent, View v,  
                int groupPosition, long id) { 
            //获取你所点击的父节点资源
        	String group = groups.get(groupPosition);
        	log("the group view click:"+group);
        	{
        		// Marks that the last list event was a group click rather than a child click.
        		isgroupclick = true;
        	}
            // sign holds the group this listener last expanded, or -1 when none.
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
            // Returning true consumes the click, so the list's own expand/collapse does not run as
            // well.
            return true;  
        }  
          
    }; 

	
	}
