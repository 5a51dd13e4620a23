/*
 * The launcher screen that turns a gateway address, user and password into a session. onCreate
 * fills the fields from the newest saved account and may log in at once; login checks the fields,
 * posts them on a background thread, and back on the UI thread stores the session and gateway
 * details in sharePreference, saves the account and starts LanriraActivity. The static ts_string
 * carries the failure reason from the background thread to the toast.
 */
package lanrira.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * The login screen (launcher): gateway address, user and password. A saved account with
 * login_auto=1 logs in by itself, unless the resource screen has just sent the user back here.
 */
public class loginactivity extends Activity {
	/** Shown by message 1 of mHandler, e.g. why the session ended. */
	public static String ts_string;
	/** The gateway's answers "code=N", indexed by N. */
	public static String[] res_code = {
			"操作成功",
			"您的会话已经断开，请重新登录",
			"用户名或密码错误",
			"该用户已被禁用",
			"原密码错误",
			"书签已存在",
			"书签不存在",
			"请求参数错误" };

	/**
	 * Bound to the main looper, so a message sent from any thread shows its toast on the UI
	 * thread; it uses the application context, so the toast does not depend on this activity still
	 * being open.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && ts_string != null)
				Toast.makeText(MyApplication.getInstance(), ts_string, Toast.LENGTH_LONG).show();
		}
	};

	EditText gatewayEdit, userEdit, passwordEdit;
	sharePreference sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Created before savedAccount and login, since the login callback writes the session into
		// it.
		sp = new sharePreference(this);
		gatewayEdit = (EditText) findViewById(R.id.login_gateway);
		userEdit = (EditText) findViewById(R.id.login_user);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		// savedAccount runs first because it fills the fields that login reads; the && skips the
		// firstlogin check when no saved account has login_auto set.
		if (savedAccount() && sp.getFirstlogin())
			login();
	}

	/** Fills the fields with the saved account, the auto-login one first; true if it logs in by itself. */
	private boolean savedAccount() {
		SQLiteDatabase db = new DatabaseHelper(this, "sslvpnsql").getReadableDatabase();
		// Auto-login rows sort first, then the newest insert: rows (A,0),(B,1),(C,0) give B. With
		// no rows the fields keep their layout text and the method returns false.
		Cursor cursor = db.rawQuery("select gatewayip, username, password, login_auto from gateway order by login_auto desc, rowid desc limit 1", null);
		boolean auto = false;
		if (cursor.moveToFirst()) {
			gatewayEdit.setText(cursor.getString(0));
			userEdit.setText(cursor.getString(1));
			// Des3.decode gives null on failure, and setText(null) leaves the password field
			// empty.
			passwordEdit.setText(Des3.decode(cursor.getString(2)));
			auto = cursor.getInt(3) == 1;
		}
		cursor.close();
		db.close();
		return auto;
	}

	/** The number N of an answer "code=N", or -1. */
	public int getCode(String str) {
		// "code=12&pwd=1" gives index 0; the scan stops at '&' and 12 is parsed. A null answer or
		// no "code=" gives -1.
		int index = str == null ? -1 : str.indexOf("code=");
		if (index == -1)
			return -1;
		int end = index + 5;
		while (end < str.length() && Character.isDigit(str.charAt(end)))
			end++;
		try {
			// "code=" with no digits, or a run of digits too long for an int, makes parseInt throw
			// and the method return -1.
			return Integer.parseInt(str.substring(index + 5, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void login() {
		// The gateway and user are trimmed but the password is not, so its spaces are kept.
		final String gateway = gatewayEdit.getText().toString().trim();
		final String user = userEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString();
		if (gateway.equals("")) {
			Toast.makeText(this, "网关地址不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (user.equals("") || password.equals("")) {
			Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		// Element 0 is used as the host and element 1 as the port, both for the https URI and for
		// the saved preferences.
		final String[] ipPort = Urlrewrite.parseipPort(gateway);
		final String uri = "https://" + ipPort[0] + ":" + ipPort[1] + "/";
		// Android forbids network calls on the main thread, so the request runs here and its
		// result returns through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				final String session = loginRequest(uri, user, password);
				runOnUiThread(new Runnable() {
					public void run() {
						// Every null return of loginRequest sets ts_string first, so the toast has
						// a reason to show.
						if (session == null) {
							Toast.makeText(loginactivity.this, ts_string, Toast.LENGTH_LONG).show();
							return;
						}
						// All values are committed before the next screen starts, since that
						// screen reads them from the shared preferences.
						sp.setSessionid(session);
						sp.setGatewayuri(uri);
						sp.setGateway(gateway);
						sp.setGatewayip(ipPort[0]);
						sp.setPort(ipPort[1]);
						sp.setUsername(user);
						sp.setPassword(password);
						// The account is keyed by the gateway text as typed, not by the parsed
						// host.
						saveAccount(gateway, user, password);
						startActivity(new Intent(loginactivity.this, LanriraActivity.class));
						// Finishing removes the login screen, so Back from the resource screen
						// does not return to it.
						finish();
					}
				});
			}
		}).start();
	}

	/** Keeps the account in the gateway table, its password through Des3. */
	private void saveAccount(String gateway, String user, String password) {
		SQLiteDatabase db = new DatabaseHelper(this, "sslvpnsql").getWritableDatabase();
		// An existing (gateway, user) row keeps its login_auto and gets the new encrypted
		// password; a new row starts with login_auto 0. Any duplicate rows all receive the update.
		Cursor cursor = db.rawQuery("select login_auto from gateway where gatewayip=? and username=?", new String[] { gateway, user });
		if (cursor.moveToFirst()) {
			sp.setLoginauto(cursor.getInt(0) == 1);
			db.execSQL("Update gateway SET password=? where gatewayip=? and username=?", new String[] { Des3.encode(password), gateway, user });
		} else {
			sp.setLoginauto(false);
			db.execSQL("insert into gateway(gatewayip, username, password, login_auto) values(?,?,?,0)", new String[] { gateway, user, Des3.encode(password) });
		}
		cursor.close();
		db.close();
	}

	/** Posts the login; the session id on success, else null with the reason in ts_string. */
	private String loginRequest(String uri, String user, String password) {
		// Sends the current strategy values and the user name as cookies; the name goes in as
		// typed, unencoded.
		String cookie = "rjsslvpnCF=" + Strategy.rjsslvpnCF + ";rjsslvpnCR=" + Strategy.rjsslvpnCR + ";rjsslvpnAS=" + Strategy.rjsslvpnAS + ";rjsslvpnWhoer=" + user;
		try {
			HttpsURLConnection con = (HttpsURLConnection) new URL(uri + "lanrira/action/login").openConnection();
			con.setDoOutput(true);
			// Only the connect step is limited to 5 seconds here.
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Cookie", cookie);
			OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
			// URL-encoding keeps '&' or '=' in a user name or password from splitting the form
			// fields.
			out.write("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
			out.close();
			// Only 500 gets its own message; other error statuses make getInputStream throw, which
			// ends in the network message below.
			int res = con.getResponseCode();
			if (res == 500) {
				ts_string = "登录失败，服务器正忙...";
				return null;
			}
			String contentType = con.getHeaderField("Content-Type");
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(),
					LanriraActivity.charsetOf(contentType)));
			// Only the first line of the answer is read; getCode and the pwd check look at that
			// line alone.
			String answer = in.readLine();
			in.close();
			new Strategy().parseStrategy(con);
			// Cleared right after parsing, so a strategy received at login is not reported as a
			// change to later readers.
			Strategy.isChange = false;
			int code = getCode(answer);
			// 0 is success; "code=2" shows res_code[2], and -1 or a number outside 1..7 shows the
			// generic failure text.
			if (code != 0) {
				ts_string = code > 0 && code < res_code.length ? res_code[code] : "登录失败";
				return null;
			}
			// answer cannot be null here, because getCode returns 0 only for a non-null string.
			UserLogin.enableChangePassword = answer.contains("pwd=1");
			for (String set : Strategy.setCookies(con)) {
				// "rjsslvpnSID=abc; path=/" gives abc; the match is case-sensitive and needs the
				// name at the very start of the header value.
				if (set.startsWith("rjsslvpnSID="))
					return set.split(";")[0].substring("rjsslvpnSID=".length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any exception and when a successful answer carries no session cookie.
		ts_string = "登录失败,网络不稳定\n\t请检查网络状态";
		return null;
	}
}
