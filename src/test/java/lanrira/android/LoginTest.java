package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {
	@Test
	public void loginStoresSessionAndAccountAndOpensResources() throws Exception {
		// login returns the resource screen, so getting a LanriraActivity back means the gateway
		// accepted the session.
		LanriraActivity screen = login("alice", "secret");
		sharePreference sp = new sharePreference(screen);
		assertNotNull(sp.getSessionid());
		// The gateway is kept three ways: a full https uri ending in a slash, the bare ip, and the
		// port as a string.
		assertEquals("https://127.0.0.1:" + port + "/", sp.getGatewayuri());
		assertEquals("127.0.0.1", sp.getGatewayip());
		assertEquals("" + port, sp.getPort());
		assertTrue(UserLogin.enableChangePassword);
		SQLiteDatabase db = new DatabaseHelper(screen, "sslvpnsql").getReadableDatabase();
		// Rows are keyed by "ip:port" together with the username, so the query has to build the
		// same combined key.
		Cursor c = db.rawQuery("select password, login_auto from gateway where gatewayip=? and username=?", new String[] { "127.0.0.1:" + port, "alice" });
		assertTrue(c.moveToFirst());
		// The stored password is not the typed text but decodes with Des3 back to it; login_auto
		// stays 0 because this login did not turn it on.
		assertNotEquals("secret", c.getString(0));
		assertEquals("secret", Des3.decode(c.getString(0)));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	@Test
	public void wrongPasswordAndEmptyFieldsGetTheirMessages() throws Exception {
		loginactivity screen = typeLogin("alice", "wrong");
		// The rejection toast arrives only after the request returns, hence waitFor; res_code[2]
		// holds the text shown for that answer.
		assertTrue(waitFor(() -> loginactivity.res_code[2].equals(ShadowToast.getTextOfLatestToast())));
		assertNull(started(screen, LanriraActivity.class));
		// A blank username is refused before any request is made, so the toast can be checked at
		// once.
		typeLogin("", "secret");
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedAccountWithAutoLoginLogsInByItselfButNotAfterBeingSentBack() throws Exception {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "sslvpnsql").getWritableDatabase();
		// Seeds a saved account whose fourth column, login_auto, is 1, keyed by the harness
		// gateway address.
		db.execSQL("insert into gateway values(?,?,?,1)", new Object[] { "127.0.0.1:" + gateway(), "bob", Des3.encode("bobpass") });
		db.close();
		loginactivity screen = Robolectric.buildActivity(loginactivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda hand back the intent it found.
		assertTrue(waitFor(() -> (next[0] = started(screen, LanriraActivity.class)) != null));
		// An automatic login leaves the password-change flag false, unlike the typed login above.
		assertFalse(UserLogin.enableChangePassword);

		// With firstlogin false, as after being sent back to the login screen, the saved account
		// must not sign in again; settle gives it time to try.
		new sharePreference(screen).setFirstlogin(false);
		loginactivity again = Robolectric.buildActivity(loginactivity.class).setup().get();
		settle(500);
		assertNull(started(again, LanriraActivity.class));
	}

	@Test
	public void forcedLogoutMessageShowsThroughMessageOne() {
		loginactivity.ts_string = "由于长时间未操作，您已经超时，请重新登录";
		// Handler message 1 toasts the static ts_string, and idling the main looper delivers it.
		new loginactivity().mHandler.sendEmptyMessage(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(loginactivity.ts_string, ShadowToast.getTextOfLatestToast());
		// getCode gives 3 for "code=3;pwd=1", the value of its code field.
		assertEquals(3, new loginactivity().getCode("code=3;pwd=1"));
	}
}
