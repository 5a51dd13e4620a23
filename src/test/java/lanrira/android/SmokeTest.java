package lanrira.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() throws Exception {
		int port = stubs.GatewayStandIn.start(0);
		loginactivity a = Robolectric.buildActivity(loginactivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_gateway)).setText("127.0.0.1:" + port);
		((EditText) a.findViewById(R.id.login_user)).setText("alice");
		((EditText) a.findViewById(R.id.login_password)).setText("secret");
		a.findViewById(R.id.login_button).performClick();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		assertNotNull(next);
		LanriraActivity l = Robolectric.buildActivity(LanriraActivity.class, next).setup().get();
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("GROUPS " + l.groups + " CHILD " + l.child + " tcp " + l.tcp_res.size() + " vapp " + l.vapp_res.size() + " table " + l.table_layout.getChildCount());
		System.out.println("NOTICE " + ((TextView) l.findViewById(R.id.ssl_notice)).getText());
	}
}
