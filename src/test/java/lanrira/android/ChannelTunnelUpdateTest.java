/*
 * Runs the logged-in app end to end in three tests. The first opens a control channel and waits
 * for the server's ping values, the second follows the VPN permission request to the tunnel
 * service and checks what reaches it, and the third routes HTTP through the server that
 * UpdateServerStandIn starts, to drive the update dialog through a refused package and a failed
 * download.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Window;
import android.widget.GridView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prirarix.lanrira.iptunnel.IPTunnelService;
import stubs.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelTunnelUpdateTest extends AppHarness {
	@Test
	public void controlChannelReceivesTheResourceListAndPings() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		// The TcpConnect is built directly, with the signed-in user and the saved gateway.
		TcpConnect tcp = new TcpConnect(a, "bob", a.sp.getGateway());
		// The channel call blocks, so it runs on its own thread, with the port as text and the
		// session as a cookie.
		Thread channel = new Thread(() -> tcp.lanrira_create_ctrl_channel("127.0.0.1", "" + port, "rjsslvpnSID=" + a.sp.getSessionid()));
		channel.start();
		// Interval reaching 10 shows that a ping was read; the other fields then hold the values
		// from that ping.
		assertTrue(waitFor(() -> tcp.Interval == 10));
		assertEquals(0x0201, tcp.msg_type);
		assertEquals(3, tcp.Threshold);
		assertEquals(600, tcp.IdleTimeout);
		// tcp_exit has to make the blocked channel thread return within 5 seconds.
		tcp.tcp_exit();
		channel.join(5000);
		assertFalse(channel.isAlive());
	}

	@Test
	public void tunnelParametersReachTheService() throws Exception {
		LanriraActivity a = login("alice", "secret");
		ShadowActivity.IntentForResult prepare = null;
		// Polls for up to 200 rounds of 20 ms for the request to prepare the VPN.
		for (int i = 0; i < 200 && prepare == null; i++) {
			settle(20);
			prepare = shadowOf(a).getNextStartedActivityForResult();
		}
		assertNotNull("VpnService.prepare was not asked", prepare);
		// Returning RESULT_OK to the activity makes it start the tunnel service.
		shadowOf(a).receiveResult(prepare.intent, Activity.RESULT_OK, null);
		Intent start = shadowOf(a).getNextStartedService();
		assertEquals("startService", start.getStringExtra("IPTunParam.commandType"));
		// Builds the service from that intent and runs its start command with flags 0 and start id
		// 1.
		IPTunnelService service = Robolectric.buildService(IPTunnelService.class, start).create().startCommand(0, 1).get();
		assertEquals(a.sp.getSessionid(), service.sessionID);
		assertEquals("127.0.0.1", service.serverIpAddr);
		assertEquals(port, service.serverPort);
		// The seed must be 16 bytes and must not be all zero bytes.
		assertEquals(16, service.cookieSeed.length);
		boolean seeded = false;
		for (byte b : service.cookieSeed)
			seeded |= b != 0;
		assertTrue("the cookie seed was not fetched", seeded);
		// The test ends only after the service's running task clears.
		assertTrue(waitFor(() -> service.runningTask == null));
	}

	@Test
	public void updateCheckFindsTheNewVersionDownloadsItAndRefusesItsSignature() throws Exception {
		int update = UpdateServerStandIn.start(0);
		// These standard properties send plain http URL connections through the local update
		// server, whatever host the app names; finally clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + update);
		try {
			LanriraActivity a = login("bob", "bobpass");
			// the automatic check at start
			String title = "检测到新版本, 是否更新?";
			// The check made at start shows the dialog, and the negative button must close it.
			assertTrue(waitFor(() -> showing(title) != null));
			showing(title).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			settle(20);
			assertNull(showing(title));

			a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
			Field grid = LanriraActivity.class.getDeclaredField("mMenuGrid");
			grid.setAccessible(true);
			((GridView) grid.get(a)).performItemClick(null, 4, 4);
			assertTrue(waitFor(() -> showing(title) != null));
			assertEquals("更新说明:修复若干问题,提升连接稳定性", shadowOf(showing(title)).getMessage().toString());
			showing(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Accepting downloads the package; the refused check must show a toast and leave no
			// SSLConnect.apk in external storage.
			assertTrue(waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(new File(Environment.getExternalStorageDirectory(), "SSLConnect.apk").exists());

			// a download that cannot reach its server ends its progress and says so
			Path data = Files.createTempDirectory("update");
			// The socket closes at the end of the try, so nothing listens on the port the new
			// version file names.
			try (ServerSocket closed = new ServerSocket(0)) {
				Files.write(data.resolve("aVPNConnectVersion.txt"), ("androidPhone:4.0.1;\nandroidPhoneFile:http://127.0.0.1:"
						+ closed.getLocalPort() + "/vpn/SSLConnect.apk;\n").getBytes());
			}
			// update.data names the new directory for the update server.
			System.setProperty("update.data", data.toString());
			((GridView) grid.get(a)).performItemClick(null, 4, 4);
			assertTrue(waitFor(() -> showing(title) != null));
			showing(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// A refused connection must show the failure toast and leave no progress dialog
			// showing.
			assertTrue(waitFor(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast())));
			for (Dialog d : ShadowDialog.getShownDialogs())
				assertFalse(d instanceof ProgressDialog && d.isShowing());
		} finally {
			// Cleared in finally, so a failed assertion does not leave later tests behind the
			// proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("update.data");
		}
	}
}
