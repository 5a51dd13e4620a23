/*
 * The start: launches the app under Robolectric (its host here) from the launcher activity,
 * loginactivity, as Android does, prints the visible texts of the screen and saves a PNG of it.
 * Given -Dlaunch.gateway=ip:port -Dlaunch.user=... -Dlaunch.password=..., it logs in as a user
 * would and shows the resource screen. Run it with the README's command; it is not a test.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import lanrira.android.LanriraActivity;
import lanrira.android.R;
import lanrira.android.loginactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		Activity screen = Robolectric.buildActivity(loginactivity.class).setup().get();
		String gateway = System.getProperty("launch.gateway");
		if (gateway != null) {
			((EditText) screen.findViewById(R.id.login_gateway)).setText(gateway);
			((EditText) screen.findViewById(R.id.login_user)).setText(System.getProperty("launch.user", ""));
			((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("launch.password", ""));
			screen.findViewById(R.id.login_button).performClick();
			// Robolectric, unlike Android, records an activity started with startActivity instead
			// of launching it. The intent is therefore polled from the shadow, up to 100 times
			// with 100 ms of main-looper work each, and the next screen is built here. If none
			// comes, the login screen is what gets printed.
			Intent next = null;
			for (int i = 0; i < 100 && next == null; i++) {
				settle(100);
				next = shadowOf(screen).getNextStartedActivity();
			}
			if (next != null) {
				screen = Robolectric.buildActivity(LanriraActivity.class, next).setup().get();
				settle(3000);
			}
		}
		settle(300);
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), texts.append("[dialog]\n"));
		if (ShadowToast.getTextOfLatestToast() != null)
			texts.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts);
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String out = System.getProperty("launch.png", "target/screen.png");
		try (FileOutputStream file = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("screen saved to " + out);
	}

	static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	static void collect(View view, StringBuilder out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
