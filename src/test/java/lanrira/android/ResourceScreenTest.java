/*
 * Exercises the resource screen after login. It covers group list and icons, web resources and the
 * url bar, and bookmark add, edit and delete. It also runs the popup menu entries for about,
 * service info, password change, refresh and exit, and the screen's reactions to connectivity and
 * tunnel broadcasts. Private members such as the menu grid and reload task are read through field
 * reflection. menu opens the popup and clicks a position, so what a position does depends on how
 * many items the account's menu holds. Tests that change a gateway data file save its text from
 * edit and put it back with restore in finally, so later tests see the original answers.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class ResourceScreenTest extends AppHarness {
	/**
	 * Reads a declared LanriraActivity field by name whatever its access; owner must be a
	 * LanriraActivity.
	 */
	static Object field(Object owner, String name) throws Exception {
		Field f = LanriraActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Opens the popup menu and clicks its item at position. */
	static void menu(LanriraActivity a, int position) throws Exception {
		// onMenuOpened builds the popup that holds mMenuGrid, so the grid can only be read after
		// this call.
		a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		GridView grid = (GridView) field(a, "mMenuGrid");
		// Positions shift with the account: alice's seven-item menu has password change at 2 and
		// exit at 6, while in bob's six-item menu 2 is another entry.
		grid.performItemClick(null, position, position);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void resourceScreenShowsNoticeGroupsAndIcons() throws Exception {
		LanriraActivity a = login("alice", "secret");
		// alice already has a favourite, so there are two groups, and each group title carries its
		// child count in brackets.
		assertEquals(Arrays.asList("网页资源", "我的收藏"), a.groups);
		assertEquals(2, a.child.get(0).size());
		assertEquals("公司主页", a.child.get(1).get(0).get("resname"));
		assertEquals("网页资源 [2]", text(a.adapter.getGroupView(0, false, null, a.weblist), R.id.txtFather));
		assertEquals("我的收藏 [1]", text(a.adapter.getGroupView(1, false, null, a.weblist), R.id.txtFather));
		// The notice arrives after the screen opens, so the test waits for it; it is shown with
		// the "公告：" prefix.
		assertTrue(waitFor(() -> a.tv_notice.getText().toString().equals("公告：欢迎使用SSL安全连接")));
		TableRow icons = (TableRow) a.table_layout.getChildAt(0);
		assertEquals(2, icons.getChildCount());
		// Each icon's view id is its resource id, the same 1025 the remote-desktop test expects in
		// the intent.
		assertEquals(1025, icons.getChildAt(0).getId());
	}

	@Test
	public void webResourceAndUrlBarOpenRewrittenUrlsAndComeBack() throws Exception {
		LanriraActivity a = login("alice", "secret");
		a.weblist.expandGroup(0);
		// Child 1 of the expanded first group shows the web view and loads the url from
		// Urlrewrite.assembleurl with the gateway host, port, 0 and 1001.
		a.weblist.performItemClick(null, 1, 0);
		assertEquals(View.VISIBLE, a.webview_layout.getVisibility());
		assertEquals(Urlrewrite.assembleurl("127.0.0.1", "" + port, "http://portal.intranet.example/", 0, 1001),
				shadowOf(a.webView).getLastLoadedUrl());
		// Refresh reloads the web view once; back_gw returns to the resource layout.
		a.findViewById(R.id.shuaxin).performClick();
		assertEquals(1, shadowOf(a.webView).getReloadInvocations());
		a.findViewById(R.id.back_gw).performClick();
		assertEquals(View.VISIBLE, a.ssl_layout.getVisibility());

		// A url typed without scheme or trailing slash is normalised and matched against the known
		// resources.
		a.url_edit.setText("mail.intranet.example/owa/");
		a.url_search.performClick();
		// the url of a known resource goes through with that resource's sso and id
		assertEquals(Urlrewrite.assembleurl("127.0.0.1", "" + port, "http://mail.intranet.example/owa/", 1, 1002),
				shadowOf(a.webView).getLastLoadedUrl());
		// The back key while the web view is shown returns to the resource layout rather than
		// leaving the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, a.ssl_layout.getVisibility());

		// Only http and https are accepted; other schemes get the invalid-url message.
		a.url_edit.setText("gopher://old.example/");
		a.url_search.performClick();
		assertEquals("输入url地址不合法！", message());
	}

	@Test
	public void bookmarksAreAddedEditedAndDeleted() throws Exception {
		// bob starts without favourites, so only the web group exists.
		LanriraActivity a = login("bob", "bobpass");
		assertEquals(Arrays.asList("网页资源"), a.groups);
		View row = a.adapter.getChildView(0, 1, false, null, a.weblist);
		// Adding a bookmark completes asynchronously, so the test waits for bm_edit to grow; the
		// favourites group then appears and the web group keeps both children.
		row.findViewById(R.id.addbook).performClick();
		assertTrue(waitFor(() -> a.bm_edit.size() == 1));
		assertEquals(Arrays.asList("网页资源", "我的收藏"), a.groups);
		assertEquals("邮件系统", a.child.get(1).get(0).get("resname"));
		assertEquals(2, a.child.get(0).size());
		a.adapter.getChildView(0, 0, false, null, a.weblist).findViewById(R.id.addbook).performClick();
		assertTrue(waitFor(() -> a.bm_edit.size() == 2));

		// Position 0 opens the bookmark manager, which lists bm_edit.
		menu(a, 0);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_list);
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.edit).performClick();
		((EditText) dialog().findViewById(R.id.title)).setText("邮箱");
		// the session check sees the changed list and reloads it while the edit dialog is open
		assertTrue(a.requestTimeout());
		// The reload started by requestTimeout is kept in mat; once it has finished, OK must still
		// save the edit typed before it ran.
		AsyncTask<?, ?, ?> reload = (AsyncTask<?, ?, ?>) field(a, "mat");
		assertTrue(waitFor(() -> reload.getStatus() == AsyncTask.Status.FINISHED));
		click(AlertDialog.BUTTON_POSITIVE);
		// The edited bookmark stays at position 0 and the other keeps its name.
		assertEquals("邮箱", a.bm_edit.get(0).get("name"));
		assertEquals("内部门户", a.bm_edit.get(1).get("name"));

		// left is the count expected after each delete; each round deletes the manager list's
		// first row, and once it is empty the favourites group disappears.
		for (int left = 1; left >= 0; left--) {
			list = (ListView) a.manager_dialog.findViewById(R.id.edit_list);
			list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
			click(AlertDialog.BUTTON_POSITIVE);
			assertEquals(left, a.bm_edit.size());
		}
		assertEquals(Arrays.asList("网页资源"), a.groups);
	}

	@Test
	public void menuHasSevenItemsWithPasswordChangeAndSixWithout() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		GridView grid = (GridView) field(a, "mMenuGrid");
		// bob's menu has six entries, with about at index 3.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("关于", grid.getAdapter().getItem(3));
		grid.performItemClick(null, 3, 3);
		View about = ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog);
		assertTrue(text(about, R.id.my_about).contains("版本4.0.0"));
		about.findViewById(R.id.copyRight_more).performClick();
		assertTrue(text(about, R.id.my_about).contains("OpenSSL"));
		assertEquals(View.GONE, about.findViewById(R.id.copyRight_more).getVisibility());
		stopSharedState();

		LanriraActivity alice = login("alice", "secret");
		alice.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		// alice's menu has the extra password-change entry at index 2, making seven.
		assertEquals(7, ((GridView) field(alice, "mMenuGrid")).getAdapter().getCount());
		assertEquals("修改密码", ((GridView) field(alice, "mMenuGrid")).getAdapter().getItem(2));
	}

	@Test
	public void serviceInfoShowsTheAccountAndTogglesAutoLogin() throws Exception {
		LanriraActivity a = login("alice", "secret");
		// 2 * 1024 * 1024 tunnel bytes must show as a flow beginning "2M ".
		a.iptunRecvBytes = 2 * 1024 * 1024;
		// The dialog's request is answered with a notice containing double quotes, and the dialog
		// must still fill in.
		String settings = edit("gateway.properties", "notice=欢迎使用SSL安全连接", "notice=请用\"新\"地址");
		try {
			menu(a, 1);
			// The dialog is filled only after its request returns, so the test waits for my_count
			// to exist.
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.my_count) != null));
		} finally {
			restore("gateway.properties", settings);
		}
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.serveice_dialog);
		assertEquals("alice", text(info, R.id.my_count));
		assertTrue(text(info, R.id.recv_flow).startsWith("2M "));
		// The negative button turns auto login on in both the preference and the gateway row.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.sp.getLoginauto());
		SQLiteDatabase db = new DatabaseHelper(a, "sslvpnsql").getReadableDatabase();
		Cursor c = db.rawQuery("select login_auto from gateway where username='alice'", null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void passwordChangeIsCheckedSentAndStored() throws Exception {
		LanriraActivity a = login("alice", "secret");
		// users.txt holds the gateway's accounts and is restored afterwards because the change is
		// written into it.
		String users = new String(java.nio.file.Files.readAllBytes(data.resolve("users.txt")), "UTF-8");
		try {
			menu(a, 2);
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.oldpwd_modify)).setText("secret");
			((EditText) d.findViewById(R.id.newpwd_modify)).setText("n3w");
			((EditText) d.findViewById(R.id.renewpwd_modify)).setText("other");
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The mismatched repeat is refused without sending anything.
			settle(20);
			assertEquals("两次密码输入不一致", message());

			((EditText) d.findViewById(R.id.renewpwd_modify)).setText("n3w");
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle(20);
			// After a matching repeat the progress dialog closes; the gateway file then holds
			// "alice:n3w:1" and the local row decodes to the new password.
			assertTrue(waitFor(() -> !a.progressDialog.isShowing()));
			assertTrue(new String(java.nio.file.Files.readAllBytes(data.resolve("users.txt")), "UTF-8").contains("alice:n3w:1"));
			SQLiteDatabase db = new DatabaseHelper(a, "sslvpnsql").getReadableDatabase();
			Cursor c = db.rawQuery("select password from gateway where username='alice'", null);
			assertTrue(c.moveToFirst());
			assertEquals("n3w", Des3.decode(c.getString(0)));
			c.close();

			((EditText) d.findViewById(R.id.renewpwd_modify)).setText("n3w");
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Sending again still quotes the old password "secret", so the gateway now refuses it
			// with the res_code[4] text.
			settle(20);
			// String.valueOf lets a missing message compare as "null" instead of throwing.
			assertTrue(waitFor(() -> loginactivity.res_code[4].equals(String.valueOf(message()))));
		} finally {
			restore("users.txt", users);
		}
	}

	@Test
	public void refreshReloadsTheResourceList() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		String old = edit("resources.json", "内部门户", "门户首页");
		try {
			menu(a, 2);
			assertTrue(waitFor(() -> "门户首页".equals(a.child.get(0).get(0).get("resname"))));
		} finally {
			restore("resources.json", old);
		}
	}

	@Test
	public void exitLogsOutStopsTheTunnelAndEndsTheApp() throws Exception {
		LanriraActivity a = login("alice", "secret");
		String session = a.sp.getSessionid();
		// Position 6 is exit in alice's menu, and it asks for confirmation first.
		menu(a, 6);
		assertEquals("是否立即退出SSL安全连接?", message());
		SecurityManager before = System.getSecurityManager();
		String[] exit = new String[1];
		// Allows every permission but records and blocks System.exit, so the exit called on OK
		// does not end the test JVM; the previous manager is put back in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = "exit " + status;
				throw new SecurityException("exit");
			}
		});
		try {
			click(AlertDialog.BUTTON_POSITIVE);
			// If exit runs on the clicking thread its SecurityException lands in the catch;
			// otherwise the wait ends once exit[0] is set.
			waitFor(() -> exit[0] != null);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("exit 0", exit[0]);
		// After exit the gateway no longer knows the session, a stopService command went to the
		// tunnel service, and the activity is finishing.
		assertFalse(GatewayStandIn.sessions.containsKey(session));
		Intent stop = shadowOf(a).getNextStartedService();
		assertEquals("stopService", stop.getStringExtra("IPTunParam.commandType"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void networkLossAndTunnelEchoesAreShown() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the connectivity broadcast brings the wifi prompt, and OK opens
		// wifi settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		settle(50);
		assertEquals("当前网络不可用,跳转到WIFI设置页面", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(started(a, Settings.ACTION_WIFI_SETTINGS));

		// The traffic echo's extras are copied into the two counters, and a state echo with
		// newState 5 produces a message starting "1: ".
		a.sendBroadcast(new Intent("prirarix.lanrira.iptunnel.trafficEcho").putExtra("sendBytes", 700L).putExtra("recvBytes", 900L));
		a.sendBroadcast(new Intent("prirarix.lanrira.iptunnel.stateEcho").putExtra("newState", 5L));
		settle(50);
		assertEquals(700L, a.iptunSendBytes);
		assertEquals(900L, a.iptunRecvBytes);
		assertTrue(String.valueOf(message()).startsWith("1: 按HOME键返回桌面"));
	}
}
