/*
 * Stand-in for the remote desktop client's session screen (the client itself, a renderer, is not
 * part of this project). It shows the host, remote app and user it was started with, so a run can
 * see that a remote session was asked for.
 */
package lanrira.android.afreerdp.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SessionActivity extends Activity {
	public static SessionActivity instance;
	private static int sessions;
	public SessionState session;

	public static class SessionState {
		private final int instance;

		SessionState(int instance) {
			this.instance = instance;
		}

		public int getInstance() {
			return instance;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		TextView text = new TextView(this);
		text.setText("远程会话(stand-in)\nhost: " + extras.getString("hostname") + "\nremoteapp: "
				+ extras.getString("remoteapp") + "\nuser: " + extras.getString("username"));
		setContentView(text);
		session = new SessionState(++sessions);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
