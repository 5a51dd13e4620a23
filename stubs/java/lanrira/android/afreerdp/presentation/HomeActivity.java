/*
 * Stand-in for the remote desktop client's home screen (the client itself, a renderer, is not
 * part of this project). It only carries the flag that LanriraActivity resets.
 */
package lanrira.android.afreerdp.presentation;

import android.app.Activity;

public class HomeActivity extends Activity {
	public static boolean isFirst = true;
}
