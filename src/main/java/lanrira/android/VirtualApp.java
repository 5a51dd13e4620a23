/*
 * Lists the virtual applications held by the application-wide list and, on a tap, checks the
 * chosen entry's connection arguments, then polls the gateway over HTTPS for the account state of
 * its host before starting a remote session. A tap also starts, on a background thread,
 * control-channel setup on the TCP connection, unless a setup is already running. Polling threads
 * post message codes to myHandler, which shows the waiting dialog and alerts or launches
 * SessionActivity on the main thread. Host states are cached in the static tsServerState map
 * across instances, and the static isFirst flag limits the mobile-network warning to the first
 * entry. Gateway address, session id, user and port are read from saved preferences in onCreate.
 */
package lanrira.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import lanrira.android.afreerdp.presentation.SessionActivity;

public class VirtualApp  extends ListActivity {
	String user;
	String username;
	String password;
	String port;
	String gwip = "";
	String hostname;
	String remoteapp;
	String loginUsername;
	String loginPassword;
	TcpConnect tcp;
	sharePreference settings;
	/**
	 * One map per list row, each holding a single "vapp" key; the adapter and the click handler
	 * look rows up by position, so the order must match vap.
	 */
	ArrayList<HashMap<String, Object>> vapmap = new ArrayList<HashMap<String, Object>>();
	ArrayList<Object> vap;
	Context lanrira_context;
	String uri;
	/**
	 * Cleared in onCreate and set to true once rdp_exit has called finish().
	 */
	boolean isFinish = false;
	String session = "";
	String gateway = "";
	private static String tag = "VirtualApp";
	/**
	 * Writes to the debug log only while debugMode, initialised to true further down, is set.
	 */
	public void log(String msg)
	{
		if (debugMode)
		{
			Log.d(tag,msg);
		}
	}
	
	public VirtualApp() {
	}
	/**
	 * Codes returned by getCurrentNetType; NONE means neither Wi-Fi nor mobile data is connected.
	 */
	public static final int NETWOKR_TYPE_MOBILE = 2;
	public static final int NETWORK_TYPE_NONE = -1;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static String NetworkReachableViaWWAN = "目前设备处于2G/3G网络";
	public static String NetworkTrafficPrompt = "此功能将产生较大网络流量，目前设备处于2G/3G网络，运营商会收取流量费用，建议使用WiFi网络,是否继续使用?";
	/**
	 * Static, so it outlives a single instance; onCreate clears it on first entry, and only
	 * declining the network prompt sets it back so the next entry warns again.
	 */
	static boolean isFirst = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virtualapp);
		
		//初始化变量
		if(tsServerState == null)
		{
			// Created once per process and shared by every instance, so host states found earlier
			// are reused after the screen is reopened.
			tsServerState = new ConcurrentHashMap<String, Integer>();
		}
		//获取虚拟应用列表
		vap = MyApplication.getInstance().getVapList();
		// With no list, onCreate returns before the settings, shared context and back button are
		// set up, so the screen shows only its bare layout.
		if(vap == null)
		{
			return;
		}

		if (settings == null)
			settings = new sharePreference(this);
		// Must be set before any cookie is built, because cookie() embeds the current value of
		// rjsslvpnAS.
		Strategy.rjsslvpnAS = 5;
		isFinish = false;
		
		// Keeps the previous shared context and installs this one; rdp_exit puts the saved one
		// back.
		lanrira_context = LanriraActivity.sa_context;
		LanriraActivity.sa_context = this;
		
		MyApplication.getInstance().addActivity(this); //将该实例添加到集合当中
		//通过预置变量获取通道连接信息
		session = settings.getSessionid();
		gwip = settings.getGatewayip();
		gateway = settings.getGateway();
		uri = settings.getGatewayuri();
		user = settings.getUsername();
		port = settings.getPort();

		// Reuses the shared connection when one exists; otherwise creates a private one and clears
		// the isctrl flag so that a tap may start the control channel.
		if (LanriraActivity.tcp_conn == null) {
			tcp = new TcpConnect(this, user, gateway);
			settings.setIsctrl(false);
		} else {
			tcp = LanriraActivity.tcp_conn;
		}

		// Without a session id no gateway cookie can be built, so the activity closes before the
		// list is filled.
		if (session == null) {
			finish();
			return;
		}
		
		// 初始化list列表
		vapmap.clear();
		// Every element of vap is cast to Vapp; any other type would throw a ClassCastException
		// here.
		for (int i = 0; i < vap.size(); i++) {
			Vapp vapp = (Vapp) vap.get(i);
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("vapp", vapp);
			vapmap.add(item);
		}
		showVirtualList(vapmap);
		
		if (isFirst)
		 {
		 //第一次进入检测当前手机网络情况
			isFirst =  false;
			checkCurrentNetwork(this);
		 }
		
		Button backbtn = (Button) findViewById(R.id.btnBack);
		backbtn.setOnClickListener(new BackListener());
			
	}
	
	/**
	 * Only a mobile connection prompts; Wi-Fi and no network show nothing.
	 */
	public void checkCurrentNetwork(Context c)
	 {
		int result = getCurrentNetType(c);
		if (result == NETWOKR_TYPE_MOBILE)
			displayCurrentNetState(NetworkReachableViaWWAN, NetworkTrafficPrompt);

	}
	
	//Get Current Net type
	public static int getCurrentNetType(Context context)
	{
		// Wi-Fi is checked first, so a device with both Wi-Fi and mobile connected reports WIFI.
		int netType = NETWORK_TYPE_NONE;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null
				&& networkInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			netType = NETWORK_TYPE_WIFI;
			Log.d(tag, "Current net type:  WIFI.");
			return netType;
		}

		networkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null
				&& networkInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			netType = NETWOKR_TYPE_MOBILE;
			Log.d(tag, "Current net type:  MOBILE.");
		}
		if (netType == NETWORK_TYPE_NONE)
			Log.d(tag, "Current net type:  NONE.");

		return netType;
	}
	
	/**
	 * A first Back press exits through rdp_exit, and held-key repeats are ignored; returning false
	 * leaves the event unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			rdp_exit();
			
		}
		return false;
	}
	
	/**
	 * Restores the shared context saved in onCreate and drops this instance from the application's
	 * activity list before finishing.
	 */
	public void rdp_exit()
	{
		LanriraActivity.sa_context = lanrira_context;
		MyApplication.getInstance().removeActivity(this);
		finish();
		isFinish = true;
	}
	
	class BackListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			rdp_exit();
		}
	}

	/**
	 * An empty or null list shows the placeholder text; otherwise the text is cleared and the
	 * adapter is bound to the vapmap field rather than the parameter.
	 */
	public void showVirtualList(ArrayList<HashMap<String, Object>> vapmap)
	{
		if (vapmap == null || vapmap.size() == 0)
		{

			TextView rdp_null = (TextView)findViewById(R.id.rdpuser_null);
			rdp_null.setText("暂无虚拟应用");
		}
		else
		{	
		TextView rdp_null = (TextView)findViewById(R.id.rdpuser_null);
		rdp_null.setText("");
		setListAdapter(new VappAdapter(this, this.vapmap,
				R.layout.vap_listview, new String[] { "resname" }, new int[] {
						 R.id.resname }));
		}
	}
	/**
	 * getView fills each row itself and never calls the superclass, so the "resname" key and the
	 * id arrays passed in are not what binds the text.
	 */
	public class VappAdapter extends SimpleAdapter
	{
		private LayoutInflater inflater = null;

		public VappAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to)
		{
			super(context, data, resource, from, to);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row keeps its ViewHolder in the view tag, so the two findViewById lookups
			// happen only once, when the row is first inflated.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.vap_listview, null);

				// 获取控件对象
				holder.resname = (TextView) convertView.findViewById(R.id.resname);
				holder.resDesp = (TextView) convertView.findViewById(R.id.vap_des);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Vapp vapp = (Vapp) vapmap
					.get(position).get("vapp");

			if (vapp != null)
			{
				holder.resname.setText(vapp.getApplication());
				// The visibility is set on both branches because a recycled row may still be
				// hidden from an earlier item that had no description.
				if (vapp.getDesp().equals(""))
				{
					holder.resDesp.setVisibility(View.GONE);
				}
				else
				{
					holder.resDesp.setVisibility(View.VISIBLE);
					holder.resDesp.setText(vapp.getDesp());
				}
					
			}
			return convertView;
		}

		public final class ViewHolder
		{
			public TextView resname;
			public TextView resDesp;

		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, Object> item = vapmap.get(position);
		// isctrl serves as a busy flag: it stays true while the blocking channel call runs, so
		// taps during setup start no second thread.
		if (settings != null && !settings.getIsctrl()) {
			new Thread(new Runnable() {
				public void run() {
					if (tcp == null) {
						tcp = new TcpConnect(VirtualApp.this, user, gateway);
					}

					settings.setIsctrl(true);
					tcp.lanrira_create_ctrl_channel(gwip, port, cookie());
					settings.setIsctrl(false);
					// After a timeout, code 0 makes the handler broadcast an event for the current
					// remote session.
					if (tcp.istimeout)
					{
						myHandler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
		Vapp vapp = (Vapp) item.get("vapp");
		if (vapp == null)
		{
			return;
		}
		
		hostname = vapp.getAppServer();
		remoteapp = vapp.getCommand();
		loginUsername = vapp.getAppLogin();
		loginPassword = vapp.getAppPasswd();
		
		// Each of the four values must be non-null and neither "" nor a single space.
		if (!checkRemoteappArgs(hostname)
				|| !checkRemoteappArgs(remoteapp)
				|| !checkRemoteappArgs(loginUsername)
				|| !checkRemoteappArgs(loginPassword))
		{
			displayMessage("参数错误", "连接参数错误,无法使用该虚拟应用");
			return;
		}
		//当查询出来的虚拟应用列表的账号有状态时不需要再进行查询
		Integer Ts = tsServerState.get(hostname);
		// A cached state other than 0 to 3 is handled at once without polling; for example, a
		// cached 4 posts code 4 and launches the session directly.
		if (Ts != null && (Ts != 0 &&Ts != 1 && Ts != 2 && Ts != 3))
		{
			dealServerState(Ts, 1);
			return;
		}
		//查询TS服务账号状态,如果状态为在线则尝试去连接
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls up to five times, two seconds apart. A null reply shows the waiting dialog
				// on the first try only and retries without sleeping. A non-numeric reply forces
				// count to 5. State 4 breaks early, so no error follows. States 5 to 7 post the
				// relogin alert on each poll. Five replies of 1 leave count at 5, so code 6 fires.
				int count = 0;
				for (; count < 5; count++)
				{
					Log.d("VAPP","the count:" + count);
					String State = getTsServerState(hostname);
					if(State == null)
					{
						if (count == 0)
							myHandler.sendEmptyMessage(2);
						continue;
					}
					Log.d("VAPP","the ts Server state:" + State);
					
					int tSState = 0;
					try
					{
						tSState = Integer.parseInt(State);
						tsServerState.put(hostname, tSState);
					}catch(NumberFormatException e)
					{
						count = 5;
						break;
					}
					
					dealServerState(tSState, count);
					
					if (tSState == 4)
					{
						break;
					}
					
					try {
						Log.d("VAPP","the ts Server sleeping..." );
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Dismisses the waiting dialog once polling ends, whether or not the host became
				// active.
				if (dialogVapp != null && dialogVapp.isShowing())
					dialogVapp.cancel();
				
				if (count == 5)
				{
					myHandler.sendEmptyMessage(6);
				}
				

			}
		}).start();
	}
	
	/**
	 * The latest waiting dialog; displayVappConnect replaces it each time it runs.
	 */
	Dialog dialogVapp;
	
	
	/**
	 * Maps a host state to a handler code. States 0 to 3 show the waiting dialog only when count
	 * is 0, so repeated polls do not stack dialogs; 4 launches; 5 to 7 show the relogin alert; any
	 * other value does nothing.
	 */
	private void dealServerState(int tSState, int count)
	{
		switch(tSState)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			if (count == 0)
			//弹窗等待
				myHandler.sendEmptyMessage(2);
			break;
		case 4:
			myHandler.sendEmptyMessage(4);
			break;
		case 5:
		case 6:
		case 7:
			myHandler.sendEmptyMessage(3);
			break;
		default:
		}
	}
	
	final int VAPP_SERVER_USER_INIT = 0;
	final int VAPP_SERVER_USER_CONNECTING = 1;
	final int VAPP_SERVER_USER_SENDING = 2;
	final int VAPP_SERVER_USER_RECEIVING = 3;
	final int VAPP_SERVER_USER_ACTIVED = 4;
	final int VAPP_SERVER_USER_UNACTIVED = 5;
	final int VAPP_SERVER_USER_FAILED = 6;
	final int VAPP_SERVER_UNKNOWED = 7;
	final String  SERVER_STATE_ACTION = "lanrira/action/tsaccount_state";
	final String SERVERHOLDON = "正在启动虚拟应用,请稍候...";
	final String SERVERRELOGIN = "应用启动失败,请尝试重新登录...";
	/**
	 * Last parsed state per host name, written by polling threads, which is why a concurrent map
	 * is used.
	 */
	static Map<String, Integer> tsServerState;

	/** The gateway cookie for this session, as tsaccount_state and the control channel take it. */
	private String cookie()
	{
		return "rjsslvpnSID=" +
				session + ";"+"rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+
				Strategy.rjsslvpnCR +";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+
				this.user;
	}

	/**
	 * Builds the query URL with the host as the ip parameter. It returns the body, lines joined
	 * without separators, only for a 200 reply. It returns null for codes 500 and 302, other
	 * codes, a null host and any exception. A code of -1 repeats the whole request.
	 */
	private String getTsServerState(String hostname)
	{
		String content = null;
		if (hostname == null)
			return null;
		
		String url = uri + SERVER_STATE_ACTION + "?ip" +"="+ hostname ;
		Log.d("VAPP", "the get uri:" + url);
		String cookie = cookie();
		int resultCode = 0;
	
		
		HttpsURLConnection conn = null;
		try {
			while(true)
			{
				URL url1 = new URL(url);
				conn = (HttpsURLConnection) url1.openConnection();
				conn.setDoInput (true);//允许输入
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Cookie", cookie);
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.connect();
			
				String cotentype = conn.getHeaderField("Content-Type");
				// The reader decodes the body using the charset that charsetOf derives from the
				// Content-Type header.
				String Encode = LanriraActivity.charsetOf(cotentype);
				resultCode = conn.getResponseCode();
				if (resultCode == -1)
				{
					conn.disconnect();
					continue;
				}
				else{
					if(resultCode == 500)
					{
						conn.disconnect();
						return null;
					}
					if(resultCode == 302)
					{
						conn.disconnect();
						return null;
					}
					Log.d("VAPP","the response Code:" + resultCode +"; the content Encode:"+Encode 
							+"; the content length:"+conn.getContentLength());
					
					InputStream is = conn.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							is, Encode));
					StringBuffer line = null;
					while (true) {
						String str = in.readLine();
						if (str == null)
							break;
						if (line == null)
							line = new StringBuffer();
						line.append(str);
					}
					is.close();
					conn.disconnect();
					if (resultCode == 200)
						content = line.toString();
					return content;
				}
				
			
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only after an exception; releases the connection left open by the failed
		// attempt.
		if (conn != null)
			conn.disconnect();
		return null;
	}

	
	boolean debugMode = true;
	/**
	 * Rejects null, the empty string and a single space; any other string, including longer
	 * blanks, passes.
	 */
	private boolean checkRemoteappArgs(String args)
	{
		if (args == null)
			return false;
		
		if (args.equals("") || args.equals(" "))
			return false;
		
		return true;
	}

	/**
	 * Created on the main thread, so each message code is handled there: 0 timeout broadcast, 1
	 * error text in obj, 2 waiting dialog, 3 relogin alert, 4 launch, 5 state toast, 6 polling
	 * failed.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String message = (String) msg.obj;
				displayMessage("Error", message);
			}
			else if (msg.what == 0) {
				// Without a live remote session there is nothing to notify, so the message is
				// dropped.
				if (SessionActivity.instance == null 
					|| SessionActivity.instance.session == null)
					return;

				int sid = SessionActivity.instance.session.getInstance();
				Intent intent= new Intent("com.freerdp.freerdp.event.freerdp");
				intent.putExtra("EVENT_TYPE", 2);
				intent.putExtra("EVENT_PARAM", sid);
				sendBroadcast(intent);
			}
			else if (msg.what == 2)
			{
				// 显示正在启动的等待框
				displayVappConnect("虚拟应用", SERVERHOLDON);
			}
			else if (msg.what == 3)
			{
				
				displayMessage("虚拟应用", SERVERRELOGIN);
			}
			else if (msg.what == VAPP_SERVER_USER_ACTIVED)
			{
				// Values come from the fields filled at tap time, so a second tap before this
				// message runs changes what is launched.
				Bundle bundle = new Bundle();
				bundle.putString("conRef","VAPP/");
				bundle.putString("hostname", hostname);
				bundle.putString("remoteapp", remoteapp);
				bundle.putString("username", loginUsername);
				bundle.putString("password", loginPassword);
				Intent intent = new Intent(VirtualApp.this, SessionActivity.class); 
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else if (msg.what == 5)
			{
				Toast.makeText(VirtualApp.this, "the ts Server state:"+(String)msg.obj,  Toast.LENGTH_LONG).show();
			}
			else if (msg.what == 6)
			{
				if (dialogVapp != null && dialogVapp.isShowing()) 
				{
					dialogVapp.cancel();
				}
				
				displayMessage("虚拟应用",SERVERRELOGIN);
			}
		}
	};
	
	/**
	 * Skipped while the activity is finishing; the single button only dismisses the alert.
	 */
	public void displayMessage(String title, String message) {
		if(isFinishing()) return;
		new AlertDialog.Builder(this).setTitle(title)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.show();
	}
	
	
	/**
	 * "Yes" just closes the prompt; "No" resets isFirst so the warning returns on the next entry,
	 * then leaves through rdp_exit.
	 */
	public void displayCurrentNetState(String title, String message) {
		if(isFinishing()) return;
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isFirst = true;
						rdp_exit();
					}
					})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.show();
	}	
	
	/**
	 * Made non-cancelable, so Back cannot dismiss it; it is closed only by cancel() when polling
	 * ends or on code 6.
	 */
	public void displayVappConnect(String title, String message) {
		if(isFinishing()) return;
		dialogVapp = new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.show();
		dialogVapp.setCancelable(false);
		
	}
}
