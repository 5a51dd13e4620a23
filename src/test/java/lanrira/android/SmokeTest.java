package lanrira.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		loginactivity a = Robolectric.buildActivity(loginactivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.login_button));
	}
}
