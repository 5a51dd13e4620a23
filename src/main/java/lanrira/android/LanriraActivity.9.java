package lanrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;

import lanrira.android.afreerdp.presentation.HomeActivity;
import lanrira.android.afreerdp.presentation.SessionActivity;

public class LanriraActivity extends Activity {
	private String username;
	private String gateway;
	private String port;
	
	private String session;
    /* 隧道建立所需要的 gateway ip */
    private String gateway_ip;	

    private logoutTask lt;
    private myAncTask mat;
    
    boolean iptunParamsGot;
    public IPTunnelResourceList iptunResource;

	private int bid;
	private boolean isLoadIe;
	Vapp vappIe;
	
    /* bookmark */
    Dialog manager_dialog;/* 编辑收藏 */
    
    loginactivity login;
    public static TcpConnect tcp_conn;
    Thread tcp_thread;
    
    Handler myHandler;
	Dialog display;
	static String notice = "Welcome to Example LANRIRA";
	ProgressDialog progressDialog;
    /* 存放从服务器返回当前用户被授权的bookmark列表，重用于edit */
    ArrayList<HashMap<String, Object>> bm_edit = new ArrayList<HashMap<String,Object>>();
	sharePreference sp;
	String result = null;
    RelativeLayout webview_layout;
	LinearLayout ssl_layout;
	EditText url_edit;
	ImageButton url_search;
	/* rdp resouce id recored */
	int rdp_id = 0;
	String Exit_Info = "您的会话已经断开，请重新登录";

	/**
	 * 收藏夹管理对话框中书签列表的适配器，每一项显示书签名称和url，
	 * 并提供删除与编辑按钮。
	 */

	public class MyAdapter extends SimpleAdapter{
		private LayoutInflater inflater = null;

		public MyAdapter(Context context,List<? extends Map<String, ?>> data,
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
			// Listeners are reattached on every bind so that a recycled row acts on the bookmark
			// at its current position, not the one it first showed.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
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
					// The bookmark id is kept in the field bid for the edit dialog that opens
					// next. The list stores it as an object, so it goes through toString before
					// parsing.
					bid = Integer.parseInt(bm_edit.get(position).get("bid").toString());
					// 隐藏manager_dialog对话框
					manager_dialog.dismiss();
					dialog_editfavorite(editName, editUrl, des, position);
				}       	
			});	
			
			return v;
		}
		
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
			// Nothing is shown once the activity is finishing, because dialogs cannot attach to a
			// window that is going away.
			if(isFinishing())
				return;
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();	
			log("the login info result:" + result);
			if(result){
					dialog_serviece();
			}else{
				log("the error result:" + LanriraActivity.this.result);
				// A failure only shows a message when the request left an error text in result.
				if(LanriraActivity.this.result != null){
					displayMessage("提示", LanriraActivity.this.result);
				}
			}	
		}
	}
	
    class RdpListener implements View.OnClickListener{

		public void onClick(View v) {
				int id = v.getId();
				// The clicked view's id is used as the RDP resource id. The control channel is
				// created before HomeActivity opens.
				rdp_id = id;
				log("the Rdp resource id:" + rdp_id);
				createTcpControl();
				Intent intent = new Intent();
				intent.setClass(LanriraActivity.this, HomeActivity.class);
				startActivity(intent);							
		}
    }

	/**
	 * 定时任务，定时请求检查会话超时。
	 */
	class MyTask extends TimerTask {

		public void run() {
			log("the timer task!!!");
			requestTimeout();
		}
	}
    
    /** 
     * 虚拟应用图标点击监听类，
     * 未建立tcp控制通道时先在新线程中建立，然后进入VirtualApp界面。
    */
	class VappListener implements View.OnClickListener{			
		public void onClick(View v) {
			// A set control flag means a tcpThread is already creating the channel, so only the
			// VirtualApp screen is opened.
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
	
	class tcpThread implements Runnable{

		public void run() {
			// The cookie string has the form
			// "rjsslvpnSID=<session>;rjsslvpnCF=<cf>;rjsslvpnCR=<cr>;rjsslvpnAS=<as>;rjsslvpnWhoer=<username>".
			// It is built before the session check but only sent when a session exists.
			String ts = "rjsslvpnSID=" + LanriraActivity.this.session + ";" + "rjsslvpnCF=" + Strategy.rjsslvpnCF
					+ ";" + "rjsslvpnCR=" + Strategy.rjsslvpnCR + ";"
					+ "rjsslvpnAS=" + Strategy.rjsslvpnAS + ";"
					+ "rjsslvpnWhoer=" + username;
			log("begin create tcp control tunnel!");
			// Without a session, the login screen is told through message 1 to show Exit_Info, and
			// this activity exits.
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
				// Message 1 carries the notice text to myHandler on the main thread, with no
				// delay.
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
			String urlbar_url = Urlrewrite.lanrira_check_url(url_edit.getText().toString());
			
			if (urlbar_url == null){
				displayMessage("提示", "输入url地址不合法！");
			} else if (urlbar_url.equals("")) {
				displayMessage("提示", "url不能为空！");
			} else if (urlbar_url.length() >= 128) {
				displayMessage("提示", "输入网址 的长度过长!");
			} else {
				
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
						// A URL that matches no known resource is assembled with sso 0 and
						// resource id 1024.
						rqstring = Urlrewrite.assembleurl(gateway_ip, port, urlbar_url, 0, 1024);
					}
				} else {
					rqstring = urlbar_url;
				}
				
				log("the urlbar url:" + rqstring);
				ssl_layout.setVisibility(View.GONE);
		        webview_layout.setVisibility(View.VISIBLE);
		        webview_show(rqstring);
		        // Background tasks still running are cancelled after the page is shown, so their
		        // callbacks cannot redraw the screen over it.
		        if(lt != null && lt.getStatus() != AsyncTask.Status.FINISHED){
		        	lt.cancel(true);
				}
		        if(mat != null && mat.getStatus() != AsyncTask.Status.FINISHED){
		        	mat.cancel(true);
		        }			
			}	
		}
	}
	
	private class myAncTask extends AsyncTask<Void, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// 获得资源列表
			if(!getLanriraResource()){
				// Progress is published as soon as the resource list is known, so the web and tcp
				// views appear without waiting for the tunnel parameters.
				publishProgress(false);
				return false;
			}else{	
				publishProgress(true);
			}			
			if (getVpnServiceAbility()) {
				if(iptunResource.isEnable()){
					// Tunnel parameters are fetched only once. Later runs reuse them through
					// iptunParamsGot.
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
			// The task returns true only when the IP tunnel is enabled and its parameters are
			// available. onPostExecute starts the tunnel only in that case.
			return false;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			if(!values[0]){
				if(result != null){
					if(display != null && display.isShowing())
						display.dismiss();
					displayMessage("提示", result);
				}
			}else{
				showWeb();
				showTcp();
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
