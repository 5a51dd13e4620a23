/*
 * Lists the remote desktop hosts saved in the local SQLite table rdpuser for the current gateway
 * and user, lets the user add, edit and delete them through dialogs, and opens SessionActivity for
 * a tapped host. onCreate takes the shared TcpConnect, the session id and the stored preference
 * values. getUserdata fills the shared list that HostAdapter draws, and each change to the table
 * ends in showrdpConnect, which reloads it. Tapping a host also starts a control-channel attempt
 * on a worker thread, guarded by the isctrl preference, which posts message 1 to myHandler.
 * rdp_exit shuts the TCP connection down on another thread and then either restarts
 * LanriraActivity or closes this screen.
 */
package lanrira.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanrira.android.afreerdp.presentation.SessionActivity;

public class rdpconnect extends ListActivity {
	private String tag = "rdpconnect";
	/**
	 * Session id from the starting intent; it is sent as rjsslvpnSID in the cookie built when a
	 * host is tapped.
	 */
	String session = "";
	int rdpid = 0;
	String gwip = "";
	/**
	 * One map per rdpuser row, with keys nickname, host, username, password and resolution;
	 * getUserdata fills it, and HostAdapter and onListItemClick read it by list position, so
	 * positions must match the rows on screen.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * gateway_ip and port address the control channel, while gateway and username pick which
	 * rdpuser rows belong to this login.
	 */
	private String gateway_ip;
	private String port;
	private String username;
	private String gateway;
	sharePreference sp;
	HostAdapter listAdapter;
	/**
	 * Kept so that alertRdp can show the add dialog again after a validation message.
	 */
	Dialog add_dialog;
	/**
	 * Kept so that alert_edit can show the edit dialog again after a validation message.
	 */
	Dialog edit_dialog;

	/* 创建数据库变量 */
	DatabaseHelper dbHelper;
	/**
	 * Opened again from dbHelper for each query or change and closed right after it.
	 */
	SQLiteDatabase db;

	/**
	 * Either the connection LanriraActivity already holds or one created here or on the click
	 * thread.
	 */
	TcpConnect tcp;

	/* 声明下拉框变量 */
	Spinner spinner;
	/* 下拉框显示的选项 */
	final String[] items = new String[] { "Automatic", "800 x 480",
			"800 x 600", "1024 x 768", "1280 x 1024", "1440 x 900" };
	/* LanriraActivity原先的Context */
	Context lanrira_context;
	boolean prompt;
	/* for debug */
	boolean debugMode = true;

	/**
	 * Writes to logcat only while debugMode is true, which is its starting value.
	 */
	public void log(String s) {
		if (debugMode) {
			Log.d(tag, s);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rdpconnect);

		// 把SslvpnActivity的tcp连接存到本文件tcp连接的引用
		tcp = LanriraActivity.tcp_conn;

		// Set to 5 while this screen is open and reset to 1 in rdp_exit; the value goes into the
		// cookie as rjsslvpnAS.
		Strategy.rjsslvpnAS = 5;

		// 存储SslvpnActivity的Context
		lanrira_context = LanriraActivity.sa_context;
		// The old context is saved before it is replaced, so onDestroy can hand
		// LanriraActivity.sa_context back.
		LanriraActivity.sa_context = rdpconnect.this;

		// Registered with the application object; rdp_exit either removes it again or makes the
		// whole application exit.
		MyApplication.getInstance().addActivity(rdpconnect.this);

		/* 接到上一个页面传递过来的数据 */
		Intent intent = getIntent();
		// getStringExtra gives null when an extra is missing, and rdpid falls back to 0.
		session = intent.getStringExtra("sessionid");
		rdpid = intent.getIntExtra("rdpid", 0);
		gwip = intent.getStringExtra("gwip");

		sp = new sharePreference(this);
		// A null username makes getUserdata return false, so the screen shows the empty-list text.
		username = sp.getUsername();
		gateway_ip = sp.getGatewayip();
		gateway = sp.getGateway();
		port = sp.getPort();

		// With no shared connection, a new one is made and isctrl is cleared so the first tap on a
		// host can start a control-channel attempt.
		if (tcp == null) {
			tcp = new TcpConnect(rdpconnect.this, username, gateway);
			sp.setIsctrl(false);
		}
		// 测试是否建立连接
		log("the tcp:" + tcp);

		/* 显示远程主机列表 */
		showUserlist();

		/* Click event to exit this Activity */
		Button button = (Button) findViewById(R.id.btnBack);
		button.setOnClickListener(new BackListener());

		/* Click event to create RDP server */
		Button button_new = (Button) findViewById(R.id.rdp_new);
		button_new.setOnClickListener(new NewCreateListener());

	}

	/**
	 * Only the mobile network state is checked; when it is connected or connecting, message 2
	 * reaches myHandler, which shows the data-usage prompt from displayNetstatus.
	 */
	public void check2GorWifi()
	{
		        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		        
		        NetworkInfo.State mobile = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();       

		        // 移动网络已连接或正在连接时，提示会产生移动数据流量
		        if (( mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING))     
		        {
					myHandler.sendEmptyMessage(2);
		        }
	}
	
	
	/**
	 * The Continue button stores false in the prompt preference and keeps the screen; Cancel
	 * stores true and leaves through rdp_exit.
	 */
	private void displayNetstatus(String title, String message) {

		// Skips the dialog while the activity is closing, because a dialog cannot be shown for a
		// window that is going away.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder B = new AlertDialog.Builder(rdpconnect.this);
		B.setTitle(title);
		B.setIcon(android.R.drawable.ic_dialog_alert);

		B.setMessage(message);

		B.setPositiveButton("继续", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
				sp.setIsprompt(false);
			}

		});
		B.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int which) {
				sp.setIsprompt(true);
				rdp_exit();
			}
		});

		B.show();
	}

	/**
	 * Reloads list from the database; when rows are found, a new HostAdapter is set over the same
	 * list object.
	 */
	public void showUserlist() {

		TextView nulltext = (TextView) findViewById(R.id.rdpuser_null);

		if (getUserdata()) {
			log("获取数据库rdpuser资源ok");
			nulltext.setText("");
			listAdapter = new HostAdapter(this, list, R.layout.rdp_listview,
					new String[] { "nickname", "host" }, new int[] { R.id.rdp_name,
							R.id.rdp_host });
			setListAdapter(listAdapter);
		}
		else {
			log("获取数据库rdp user资源为空");
			nulltext.setText("暂无已配置远程主机");
			// A query with no rows has already cleared list, so notifying the existing adapter
			// removes the stale rows from the screen.
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 从数据库获取rdpuser资源，返回是否获取成功
	 * 
	 * */
	public boolean getUserdata() {

		// Without a username nothing is queried and list keeps whatever it held before.
		if (username == null) {
			return false;
		}
		// Cleared first so that a reload replaces the rows instead of adding them again.
		list.clear();
		/* 声明游标变量 */
		Cursor cursor;
		if (dbHelper == null) {
			// Created lazily on the database named sslvpnsql and then reused by every method here.
			dbHelper = new DatabaseHelper(this, "sslvpnsql");
		}

		db = dbHelper.getWritableDatabase();
		if (db == null) {
			return false;
		}
		/* 查找数据库对应数据 */
		cursor = db.rawQuery("select * from rdpuser where gatewayip = ? and user = ?",
				new String[] { gateway, username });
		// No matching rows: both handles are closed and false is returned, so showUserlist shows
		// the empty text.
		if (cursor != null && cursor.getCount() == 0) {
			cursor.close();
			db.close();
			return false;
		}
		if (cursor == null) {
			db.close();
			return false;
		}
		// The user_pwd column is stored under the key password, and resolution stays the stored
		// string, for example "3".
		while (cursor.moveToNext()) {
			String nickname = cursor
					.getString(cursor.getColumnIndex("nickname"));
			String hostname = cursor.getString(cursor.getColumnIndex("host"));
			String user = cursor.getString(cursor.getColumnIndex("username"));
			String user_pwd = cursor.getString(cursor
					.getColumnIndex("user_pwd"));
			String resolution = cursor.getString(cursor
					.getColumnIndex("resolution"));
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("nickname", nickname);
			hashmap.put("host", hostname);
			hashmap.put("username", user);
			hashmap.put("password", user_pwd);
			hashmap.put("resolution", resolution);
			log("the rdp server:" + hostname);
			list.add(hashmap);
		}
		cursor.close();
		db.close();
		return true;
	}

	/*
	 * 在Activity中实现MyAdapter继承android.widget.SimpleAdapter，主要是用到SimpleAdapter中的getView(int
	 * position, View convertView, ViewGroup parent)方法，该方法的作用是获得一个用于显示ListView的View(即
	 * ListViewItem),那么我们可以考虑在这个方法实现一个ListViewItem的布局样式
	 */
	public class HostAdapter extends SimpleAdapter {

		private LayoutInflater inflater = null;

		/**
		 * SimpleAdapter gets the data only for item counts; getView reads the outer list, which is
		 * the same object showUserlist passes in.
		 */
		public HostAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Rows are recycled, so the texts and both click listeners are set again on every call,
		 * binding each one to the current position.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			ViewHolder holder;
			// A row is inflated only when there is no recycled view, and its holder is stored in
			// the view tag for later reuse.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rdp_listview, null);
				holder.name = (TextView) convertView.findViewById(R.id.rdp_name);
				holder.rdphost = (TextView) convertView.findViewById(R.id.rdp_host);
				holder.delete = (Button) convertView.findViewById(R.id.rdp_delete);
				holder.edit = (Button) convertView.findViewById(R.id.rdp_edit);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText((String) list.get(position).get("nickname"));
			holder.rdphost.setText((String) list.get(position).get("host"));

			// 删除按钮
			holder.delete.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (isFinishing()) {
						return;
					}
					AlertDialog.Builder B = new AlertDialog.Builder(rdpconnect.this);
					// set title
					B.setTitle("删除");

					B.setIcon(android.R.drawable.ic_dialog_alert);

					// set message
					B.setMessage("确认删除该主机");

					B.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
									// Read when the user confirms, so the row deleted is the one
									// at that position in list at that moment.
									String nickname = (String) list.get(
											position).get("nickname");
									String hostname = (String) list.get(
											position).get("host");
									if (dbHelper == null) {
										dbHelper = new DatabaseHelper(
												rdpconnect.this, "sslvpnsql");
									}

									db = dbHelper.getWritableDatabase();
									if (db == null) {
										return;
									}
									// All four values are needed to match; addRdp refuses a second
									// row with the same host for one gateway and user, and the
									// edit dialog cannot change the host, so this removes the
									// tapped entry.
									db.execSQL(
										"DELETE FROM rdpuser WHERE gatewayip = ? and user = ? and nickname = ? and host = ?",
										new String[] { 
													  gateway,
														  username,nickname,hostname });
									/* 关闭数据库 */
									db.close();
									// Reloads list so the deleted host disappears from the screen.
									showrdpConnect();
								}
							});

					B.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {

								}
							});
					B.show();

				}

			});

			// 编辑按钮
			holder.edit.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					String nickname = (String) list.get(position)
							.get("nickname");
					String hostname = (String) list.get(position).get("host");
					String username = (String) list.get(position)
							.get("username");
					String password = (String) list.get(position)
							.get("password");
					// resolution is stored as the spinner position in text, so "4" becomes 4 and
					// preselects "1280 x 1024"; the stored value must be a decimal integer string.
					int p = Integer.parseInt((String) list.get(position)
							.get("resolution"));

					/* 编辑对话框 */
					dialogeditrdp(nickname, hostname, username, password, p);

				}

			});

			return convertView;
		}

		/**
		 * Caches the child views of one row so findViewById runs only when the row is inflated.
		 */
		public final class ViewHolder {
			public TextView name;
			public TextView rdphost;
			public Button delete;
			public Button edit;
		}
	}

	/**
	 * The new-host button only opens the add dialog.
	 */
	class NewCreateListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			dialog_addrdp();
		}

	}

	/*
	 * 对话框： 添加新远程主机
	 */
	public void dialog_addrdp() {
		if (isFinishing()) {
			return;
		}
		// 布局
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_addrdp,
				(ViewGroup) findViewById(R.id.addrdp));

		AlertDialog.Builder dialog = new AlertDialog.Builder(rdpconnect.this)
				.setView(layout).setIcon(android.R.drawable.ic_menu_agenda)
				.setTitle("添加远程主机");

		// 对话框不可取消
		dialog.setCancelable(false);

		// The spinner offers the items array, and its selected position is what addRdp stores as
		// resolution.
		spinner = (Spinner) layout.findViewById(R.id.spinnerText);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(rdpconnect.this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						parent.setVisibility(View.VISIBLE);
					}
					
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});

		// AlertDialog closes after a button press, so when addRdp rejects the input, alertRdp
		// shows add_dialog again with the typed fields still in it.
		dialog.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						addRdp(layout);
					}
				});

		dialog.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		// show() returns the dialog, which is kept for alertRdp.
		add_dialog = dialog.show();
	}

	/*
	 * 把新远程主机添加到数据库，输入不合法或主机已存在时给出提示
	 */
	@SuppressWarnings("unused")
	public void addRdp(View layout) {
		// 得到实例对象
		EditText ed_nick = (EditText) layout.findViewById(R.id.nick_name);
		final EditText ed_host = (EditText) layout.findViewById(R.id.host);
		final EditText ed_username = (EditText) layout
				.findViewById(R.id.username);
		EditText ed_pwd = (EditText) layout.findViewById(R.id.password);

		String nick_name = ed_nick.getText().toString();// 远程主机昵称
		String host = ed_host.getText().toString();
		String rdp_user = ed_username.getText().toString();
		String password = ed_pwd.getText().toString();
		Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerText); // 分辨率
		String resolutionStr = spinner.getSelectedItem().toString();
		// The position is stored, not the label: choosing "1024 x 768" stores "3", and "Automatic"
		// stores "0".
		int resolution = spinner.getSelectedItemPosition();

		// A nickname of only spaces counts as empty.
		if (nick_name.trim().equals("")) {
			alertRdp("提示", "远程主机昵称不能为空");
			return;
		}

		if (!checkHost(host)) {
			alertRdp("提示", "远程主机地址不合法");
			return;
		}

		/* 远程主机是否已存在 */
		Cursor cursor;
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(this, "sslvpnsql");
		}

		db = dbHelper.getWritableDatabase();
		if (db == null) {
			return;
		}
		// The duplicate check uses the trimmed host under the current gateway and user; a nickname
		// that is already used is allowed.
		cursor = db.rawQuery("select * from rdpuser where gatewayip = ? and user = ? and host = ?",
				new String[] { gateway, username, host.trim() });
		/* 判断是否有数据复合条件 */
		if (cursor != null && cursor.getCount() != 0) {
			alertRdp("提示", "该远程主机已存在！");
			cursor.close();
			db.close();
			return;
		}
		cursor.close();
		// The values are positional, so the table's columns must run gatewayip, user, nickname,
		// host, username, user_pwd, resolution in that order.
		db.execSQL(
				"insert into rdpuser values(?,?,?,?,?,?,?)",
				new String[] { gateway, username,
						nick_name.trim(), host.trim(), rdp_user.trim(),
						password.trim(), resolution + "" });
		/* 关闭数据库 */
		db.close();
		// Reloads list so the new host appears.
		showrdpConnect();

	}

	/**
	 * Only reloads the list from the database.
	 */
	public void showrdpConnect() {

		showUserlist();

	}

	/* 判断IP地址是否合法 */
	public boolean checkHost(String ipAddress) {

		String ip = "([1-9]|[1-9]\\d|1\\d{2}|2[0-1]\\d|22[0-3])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		Pattern pattern = Pattern
				.compile(ip);
		Matcher matcher = pattern.matcher(ipAddress);

		return matcher.matches();
	}

	/*
	 * 编辑远程主机
	 */
	public void dialogeditrdp(final String nickname, String host,
			final String username, final String user_pwd, int p) {
		if (isFinishing()) {
			return;
		}
		 // The original nickname and host are captured for the OK listener, which uses them to
		 // find the row to update.
		 final String n = nickname;
		 final String h = host;
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dialog_addrdp,
				(ViewGroup) findViewById(R.id.addrdp));

		AlertDialog.Builder dialog = new AlertDialog.Builder(rdpconnect.this)
				.setView(layout).setIcon(android.R.drawable.ic_dialog_dialer)
				.setTitle("编辑远程主机");

		// 对话框不可取消
		dialog.setCancelable(false);

		Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerText);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(rdpconnect.this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						parent.setVisibility(View.VISIBLE);
					}
					
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
		EditText ed_nick = (EditText) layout.findViewById(R.id.nick_name);
		EditText ed_host = (EditText) layout.findViewById(R.id.host);
		EditText ed_username = (EditText) layout.findViewById(R.id.username);
		EditText ed_pwd = (EditText) layout.findViewById(R.id.password);

		ed_nick.setText(nickname);
		ed_host.setText(host);
		// The host cannot be changed here, so the update keeps the same host, and edit_rdp still
		// checks it with checkHost.
		ed_host.setEnabled(false);//只能读 不可编辑
		ed_host.setFocusable(false);

		ed_username.setText(username);
		ed_pwd.setText(user_pwd);

		// Preselects the stored resolution position from the list row.
		spinner.setSelection(p);

		dialog.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						edit_rdp(layout, n, h);
					}
				});

		dialog.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		// Kept so that alert_edit can show the dialog again.
		edit_dialog = dialog.show();
	}

	/**
	 * Validates the edited fields, then updates the row found by the old nickname and host; true
	 * means the update ran and the list was reloaded.
	 */
	public boolean edit_rdp(View layout, final String oldnick,
			final String old_host) {
		// 得到实例对象
		EditText ed_nick = (EditText) layout.findViewById(R.id.nick_name);
		EditText ed_host = (EditText) layout.findViewById(R.id.host);
		EditText ed_username = (EditText) layout.findViewById(R.id.username);
		EditText ed_pwd = (EditText) layout.findViewById(R.id.password);
		Spinner spinner = (Spinner) layout.findViewById(R.id.spinnerText);

		String nick_name = ed_nick.getText().toString();// 远程主机昵称
		String host = ed_host.getText().toString();
		String rdp_user = ed_username.getText().toString();
		String password = ed_pwd.getText().toString();
		int resolution = spinner.getSelectedItemPosition();

		if (nick_name.trim().equals("")) {
			alert_edit("提示", "用户昵称不能为空");
			return false;
		}
		if (!checkHost(host)) {
			alert_edit("提示", "用户主机地址不合法");
			return false;
		}

		// A SQLException from opening or updating the database becomes an alert that reopens the
		// edit dialog.
		try {

			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(this, "sslvpnsql");
			}

			db = dbHelper.getWritableDatabase();
			if (db == null) {
				return false;
			}
			ContentValues cv = new ContentValues();

			/* 根据需要修改的字段名和值来更新 */
			cv.put("nickname", nick_name.trim());
			cv.put("host", host.trim());
			cv.put("username", rdp_user.trim());
			cv.put("user_pwd", password.trim());
			cv.put("resolution", resolution + "");
			/* 更新数据库 */
			db.update("rdpuser", cv,
					"gatewayip = ? and user = ? and nickname=? and host = ?",
					new String[] { gateway, username,
							oldnick.trim(), old_host.trim() });
			db.close();
			showrdpConnect();// 刷新远程主机列表
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			alert_edit("提示", "更新远程主机失败！");
			return false;
		}

	}

	/*
	 * 远程主机列表中监听每条记录项 连接到RDP Server
	 */

	/* 实现onListItemClick */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Taken before the thread starts, so the intent below uses the tapped row.
		HashMap<String, Object> listItem = list.get(position);
		// For example:
		// rjsslvpnSID=<session>;rjsslvpnCF=<CF>;rjsslvpnCR=<CR>;rjsslvpnAS=5;rjsslvpnWhoer=<username>,
		// with AS being 5 while this screen is open.
		final String cookie = "rjsslvpnSID=" + session + ";"
				+ "rjsslvpnCF=" + Strategy.rjsslvpnCF + ";"
				+ "rjsslvpnCR=" + Strategy.rjsslvpnCR + ";"
				+ "rjsslvpnAS=" + Strategy.rjsslvpnAS + ";"
				+ "rjsslvpnWhoer=" + username;
		
		// Only one control-channel attempt runs at a time. isctrl is set to true on the click,
		// before the attempt's thread starts, so a second tap does nothing while one is in
		// progress, and it is cleared only when the attempt reports an error. The thread keeps
		// its own reference to the settings, which Back clears. Message 1 is posted after every
		// attempt, whether or not it failed.
		if(!sp.getIsctrl()) {
			final sharePreference settings = sp;
			settings.setIsctrl(true);
			new Thread(new Runnable() {

				public void run() {

					// The connection may be created here, on the worker thread, when the shared
					// one is null.
					if (tcp == null) {
						tcp = new TcpConnect(rdpconnect.this, 
								username, gateway);
					}
					// The error is cleared before the attempt so that getErrorret afterwards
					// reflects only this attempt.
					tcp.setErrorret(null);
					tcp.lanrira_create_ctrl_channel(gateway_ip, port, cookie);

					if (tcp != null) {
						if (tcp.getErrorret() != null) {
							settings.setIsctrl(false);
						}
					}

					// The handler was created on the main thread, so message 1 has its broadcast
					// sent from there.
					if (tcp != null)
						myHandler.sendEmptyMessage(1);
					else
						return;
				}

			}).start();
		}
		// SessionActivity opens at once without waiting for the control channel, and resolution is
		// passed as the stored position string.
		Intent intent = new Intent(rdpconnect.this, SessionActivity.class);
		intent.putExtra("hostname", (String) listItem.get("host"));
		intent.putExtra("username", (String) listItem.get("username"));
		intent.putExtra("password", (String) listItem.get("password"));
		intent.putExtra("resolution", (String) listItem.get("resolution"));
		startActivity(intent);
	}

	/**
	 * One-button notice used for message 0; it does nothing on close.
	 */
	public void displayMessage(String title, String message) {

		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder B = new AlertDialog.Builder(rdpconnect.this);

		B.setTitle(title);
		B.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
			}
		});
		B.setIcon(android.R.drawable.ic_dialog_alert);
		B.setMessage(message);
		B.show();

	}

	/*
	 * 在主Activity内部声明一个Handler用来接收子线程的消息，同时在其内部处理Message(查看更改界面所属类)
	 * 	 
	 */
	Handler myHandler = new Handler() {

		// Runs on the main thread: 0 shows msg.obj as a notice, 1 signals the running
		// SessionActivity, and 2 shows the mobile-data prompt.
		public void handleMessage(Message msg) {
			// 处理消息

			switch (msg.what) {
			case 0:

				// Senders of message 0 must put a String in obj, or the cast throws.
				String str = (String) msg.obj;
				displayMessage("提示", str);
				break;
			case 1:
				// Only sent when a SessionActivity instance exists; the broadcast carries
				// EVENT_TYPE 2 and that session's instance value.
				if (SessionActivity.instance != null) {

					final int freerdp_session = SessionActivity.instance.session
							.getInstance();
					Intent i = new Intent(
							"com.freerdp.freerdp.event.freerdp");
					i.putExtra("EVENT_TYPE", 2);
					i.putExtra("EVENT_PARAM", freerdp_session);
					sendBroadcast(i);
				}
				break;
			case 2:// 移动网络
				displayNetstatus("当前网络会产生移动数据","使用远程桌面会产生较大数据流量，是否继续？");
				break;

			default:
				break;
			}

		}

	};

	/* 实现onKeyDown方法 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first press acts; key repeats from holding Back are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			rdp_exit();
		}
		return false;
	}

	/**
	 * Clears isctrl, stops reads on tcp, and runs tcp_exit on a worker thread so network work
	 * stays off the main thread; tcp must be non-null when this runs, because isRead is set before
	 * any null check.
	 */
	public void rdp_exit() {

		sp.setIsctrl(false);
		/* 设置不可读 */
		tcp.isRead = false;

		new Thread(new Runnable() {
			public void run() {

				if (tcp != null)
					tcp.tcp_exit();

			}
		}).start();
		// Cleared so the next attempt starts with no old error.
		tcp.setErrorret(null);

		// When the strategy has changed, the flag is cleared, LanriraActivity is started again and
		// the whole application exits. Otherwise only this screen closes.
		if (Strategy.isChange) {
			Strategy.isChange = false;
			Intent i = new Intent();
			i.setClass(rdpconnect.this, LanriraActivity.class);
			startActivity(i);
			MyApplication.getInstance().exit();
		} else {
			MyApplication.getInstance().removeActivity(rdpconnect.this);
			this.finish();
		}
		// sp is cleared here, so nothing on this screen may use it after rdp_exit; the click
		// thread keeps its own reference.
		sp = null;
		// Puts back the value changed from 1 to 5 in onCreate.
		Strategy.rjsslvpnAS = 1;
	}

	/* 退出程序时，恢复原先的SslvpnActivity的Context */
	protected void onDestroy() {

		super.onDestroy();

		// The context saved in onCreate is given back to LanriraActivity.
		LanriraActivity.sa_context = lanrira_context;
	}

	/**
	 * Its OK button shows edit_dialog again so the user can correct the input; the edit dialog
	 * must already have been shown.
	 */
	public void alert_edit(String title, String message) {

		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder B = new AlertDialog.Builder(rdpconnect.this);
		B.setTitle(title);
		B.setIcon(android.R.drawable.ic_dialog_alert);
		B.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				edit_dialog.show();
			}
		});
		B.setMessage(message);
		B.show();
	}

	/**
	 * Its OK button shows add_dialog again with the user's input still in it; the add dialog must
	 * already have been shown.
	 */
	public void alertRdp(String title, String message) {

		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder B = new AlertDialog.Builder(rdpconnect.this);
		B.setTitle(title);
		B.setIcon(android.R.drawable.ic_dialog_alert);
		B.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				add_dialog.show();
			}
		});
		B.setMessage(message);
		B.show();
	}

	
	/**
	 * Takes the same exit path as the hardware Back key.
	 */
	class BackListener implements View.OnClickListener{
		public void onClick(View v) {
			rdp_exit();
		}
	}

}
