/*
 * Tests the remote-desktop host list, the virtual app list and web links opened as remote apps,
 * each reached from a logged-in resource screen. The first test takes one host through add,
 * rejection as invalid or duplicate, rename, connect and delete. Along the way it checks the
 * intents passed from LanriraActivity to rdpconnect and from there to SessionActivity. The second
 * puts the device on mobile data so the traffic prompt appears, then closes the control channel
 * before an app click. The third accepts the web-resource question so a link launches as a remote
 * browser command.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import lanrira.android.afreerdp.presentation.SessionActivity;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest extends AppHarness {
	/**
	 * Fills the host dialog that is showing and presses OK; the username is always
	 * "administrator", which the session intent later carries.
	 */
	static void fillHost(String nick, String host) {
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.nick_name)).setText(nick);
		((EditText) d.findViewById(R.id.host)).setText(host);
		((EditText) d.findViewById(R.id.username)).setText("administrator");
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void remoteDesktopIconOpensTheHostListWhereHostsAreKeptAndConnect() throws Exception {
		LanriraActivity a = login("alice", "secret");
		((TableRow) a.table_layout.getChildAt(0)).getChildAt(0).performClick();
		// The first icon of the first row is the remote-desktop resource; its click starts
		// rdpconnect with the session id and gateway details.
		Intent intent = started(a, rdpconnect.class);
		assertEquals(a.sp.getSessionid(), intent.getStringExtra("sessionid"));
		assertEquals(1025, intent.getIntExtra("rdpid", 0));
		assertEquals("127.0.0.1", intent.getStringExtra("gwip"));
		rdpconnect r = Robolectric.buildActivity(rdpconnect.class, intent).setup().get();
		// With no saved hosts the screen shows its empty-list label instead of rows.
		assertEquals("暂无已配置远程主机", ((TextView) r.findViewById(R.id.rdpuser_null)).getText().toString());

		r.findViewById(R.id.rdp_new).performClick();
		// 256 is outside an IPv4 octet, so the host is refused with an error; the negative button
		// then dismisses it before the valid retry.
		fillHost("dev", "256.1.1.1");
		assertEquals("远程主机地址不合法", message());
		click(AlertDialog.BUTTON_NEGATIVE);
		fillHost("dev", "192.0.2.10");
		assertEquals(1, r.list.size());
		r.findViewById(R.id.rdp_new).performClick();
		// The address, not the nickname, decides duplicates: a new nickname with the same address
		// is refused and the list keeps one entry.
		fillHost("dev again", "192.0.2.10");
		assertEquals("该远程主机已存在！", message());
		assertEquals(1, r.list.size());

		ListView hosts = r.getListView();
		// Each row's edit button opens the host dialog already filled in, so only the nickname is
		// changed here.
		hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.rdp_edit).performClick();
		((EditText) dialog().findViewById(R.id.nick_name)).setText("build server");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("build server", r.list.get(0).get("nickname"));

		// Clicking a row starts SessionActivity with that host's address and username; resolution
		// arrives as the string "0".
		hosts.performItemClick(null, 0, 0);
		Intent session = started(r, SessionActivity.class);
		assertEquals("192.0.2.10", session.getStringExtra("hostname"));
		assertEquals("administrator", session.getStringExtra("username"));
		assertEquals("0", session.getStringExtra("resolution"));
		// Interval is set on the screen's channel after the session starts, so it is waited for
		// rather than read at once.
		assertTrue(waitFor(() -> r.tcp != null && r.tcp.Interval == 10));

		// Delete asks first; after OK both the backing list and the ListView's count are zero.
		hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.rdp_delete).performClick();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(r.list.isEmpty());
		assertEquals(0, hosts.getCount());
	}

	@Test
	public void virtualAppClickWaitsForTheAccountAndOpensTheRemoteApp() throws Exception {
		LanriraActivity a = login("alice", "secret");
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi down and mobile up, VirtualApp shows NetworkTrafficPrompt on start, and it
		// must be accepted before the list is used.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		((TableRow) a.table_layout.getChildAt(0)).getChildAt(1).performClick();
		VirtualApp v = Robolectric.buildActivity(VirtualApp.class, started(a, VirtualApp.class)).setup().get();
		assertEquals(VirtualApp.NetworkTrafficPrompt, message());
		click(AlertDialog.BUTTON_POSITIVE);
		ListView apps = v.getListView();
		// Two apps are listed; position 1 is the one clicked later.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("记事本", ((TextView) apps.getAdapter().getView(1, null, apps).findViewById(R.id.resname)).getText().toString());

		// with the resource screen's channel gone, a click opens the channel again
		v.tcp.tcp_exit();
		// getIsctrl turns false once the channel has closed, which happens off the test thread.
		assertTrue(waitFor(() -> !v.settings.getIsctrl()));
		apps.performItemClick(null, 1, 1);
		Intent[] session = new Intent[1];
		// The session intent appears only after the channel is opened again, so the test waits for
		// it.
		assertTrue(waitFor(() -> (session[0] = started(v, SessionActivity.class)) != null));
		assertEquals("apps.intranet.example", session[0].getStringExtra("hostname"));
		assertEquals("notepad.exe", session[0].getStringExtra("remoteapp"));
		assertEquals("vappuser", session[0].getStringExtra("username"));
		SessionActivity s = Robolectric.buildActivity(SessionActivity.class, session[0]).setup().get();
		// SessionActivity records itself in the static instance when created.
		assertSame(s, SessionActivity.instance);
		// isRead turns true on the reopened channel; the last line closes that channel at the end
		// of the test.
		assertTrue(waitFor(() -> v.tcp.isRead));
		v.tcp.tcp_exit();
	}

	@Test
	public void webLinksOpenThroughTheBrowserAppOnceAsked() throws Exception {
		LanriraActivity a = login("alice", "secret");
		// Right after login the screen asks whether web resources open through the virtual app;
		// accepting it turns web item clicks into remote app launches.
		assertEquals("是否通过虚拟应用打开网页资源?", message());
		click(AlertDialog.BUTTON_POSITIVE);
		a.weblist.expandGroup(0);
		a.weblist.performItemClick(null, 1, 0);
		Intent session = started(a, SessionActivity.class);
		// The remoteapp extra is the browser command followed by the resource url, sent to the
		// virtual app host.
		assertEquals("iexplore.exe http://portal.intranet.example/", session.getStringExtra("remoteapp"));
		assertEquals("apps.intranet.example", session.getStringExtra("hostname"));
	}
}
