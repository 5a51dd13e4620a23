package lanrira.android;

/** What the gateway allowed this user at login. */
public class UserLogin {
	/** Set from the login answer (pwd=1); the menu shows 修改密码 only then. */
	public static boolean enableChangePassword = false;
}
