/*
 * Tests what LanriraActivity.requestTimeout does with the gateway's answers. Changed settings
 * bring a new notice, reloaded resources and a near-idle warning. A second login or an expired
 * idle time forces a logout, and the reason is left in loginactivity.ts_string. Repeated failed
 * requests against a closed port are counted, and strategy flags hide the url bar and reload the
 * list. Gateway files are changed with edit and put back from their first saved text in finally
 * blocks.
 */
package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionWatchTest extends AppHarness {
	@Test
	public void timeoutAnswersBringNewNoticeNewResourcesAndTheWarning() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		// The first check after login succeeds; the answer after the next edits carries the
		// changes.
		assertTrue(a.requestTimeout());
		// With idleTimeout cut to 50 the next answer brings the near-idle warning along with the
		// new notice and resources.
		String settings = edit("gateway.properties", "idleTimeout=600", "idleTimeout=50");
		String resources = edit("resources.json", "邮件系统", "邮件中心");
		try {
			// The text returned here is not kept; restoring the first saved settings undoes both
			// changes to the file.
			edit("gateway.properties", "notice=欢迎使用SSL安全连接", "notice=今晚维护");
			assertTrue(a.requestTimeout());
			assertTrue(waitFor(() -> a.tv_notice.getText().toString().equals("公告：今晚维护")));
			assertTrue(waitFor(() -> "邮件中心".equals(a.child.get(0).get(1).get("resname"))));
			assertEquals("即将超时，您可以\"继续操作\"将进行延时操作或\"退出\"", message());
			click(AlertDialog.BUTTON_POSITIVE);
		} finally {
			restore("gateway.properties", settings);
			restore("resources.json", resources);
		}
	}

	@Test
	public void forcedLogoutsTellTheirReason() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		// A second login of the same account makes the first session's next check fail with the
		// logged-in-elsewhere reason, send it back to login and finish it.
		login("bob", "bobpass");
		assertFalse(a.requestTimeout());
		assertEquals("该账户已经在其他地方登录，您已被迫下线，请重新登录", loginactivity.ts_string);
		assertNotNull(started(a, loginactivity.class));
		assertTrue(a.isFinishing());

		LanriraActivity b = login("bob", "bobpass");
		// idleTimeout=0 makes the next check report the idle expiry, and its toast shows after
		// settle.
		String settings = edit("gateway.properties", "idleTimeout=600", "idleTimeout=0");
		try {
			assertFalse(b.requestTimeout());
			assertEquals("由于长时间未操作，您已经超时，请重新登录", loginactivity.ts_string);
			settle(50);
			assertEquals(loginactivity.ts_string, ShadowToast.getTextOfLatestToast());
		} finally {
			restore("gateway.properties", settings);
		}
	}

	@Test
	public void failedRequestsWarnEveryThirdAndEndTheSessionAtTheFifthMultiple() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		int closed;
		// Binding port 0 then closing gives a port with no listener, so every request sent there
		// fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Field uri = LanriraActivity.class.getDeclaredField("uri");
		uri.setAccessible(true);
		uri.set(a, "https://127.0.0.1:" + closed + "/");
		// After three failures the unstable-network toast appears and timeoutErrorMultiple becomes
		// 2, while ts_string stays null because the session is not ended yet.
		for (int i = 0; i < 3; i++)
			assertFalse(a.requestTimeout());
		settle(20);
		assertEquals("询问超时失败,网络不稳定请检查网络状态", ShadowToast.getTextOfLatestToast());
		assertEquals(2, a.timeoutErrorMultiple);
		assertNull(loginactivity.ts_string);
		// 27 more failures, 30 in all, end the session with the disconnected message and set the
		// multiple back to 1.
		for (int i = 0; i < 6 + 9 + 12; i++)
			a.requestTimeout();
		assertEquals(1, a.timeoutErrorMultiple);
		assertEquals("您的会话已经断开，请重新登录", loginactivity.ts_string);
	}

	@Test
	public void strategyFromAnyAnswerHidesTheUrlBarAndReloadsForTheMask() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		assertEquals(View.VISIBLE, a.urlbar_layout.getVisibility());
		// Both strategy settings are edited, and restoring the first saved text undoes both.
		String settings = edit("gateway.properties", "urlBarHidden=0", "urlBarHidden=1");
		edit("gateway.properties", "urlMask=0", "urlMask=1");
		Object shown = a.child.get(0);
		try {
			a.requestTimeout();
			settle(20);
			// After the check the static Strategy flags are applied, the url bar is hidden and
			// isChange is cleared.
			assertTrue(Strategy.url_bar_hide);
			assertEquals(View.GONE, a.urlbar_layout.getVisibility());
			assertFalse(Strategy.isChange);
			// the mask changed with it, so the resources are loaded again
			assertTrue(Strategy.url_mask);
			assertNotSame(shown, a.child.get(0));
		} finally {
			restore("gateway.properties", settings);
			// A further check after restoring sets the static url-bar flag back, so later tests do
			// not inherit it.
			a.requestTimeout();
		}
		assertFalse(Strategy.url_bar_hide);
	}
}
