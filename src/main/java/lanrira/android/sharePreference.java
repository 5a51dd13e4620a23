package lanrira.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session and the client flags, kept in the app's shared preferences so that every
 * screen reads the same values.
 */
public class sharePreference {
	private final SharedPreferences prefs;

	public sharePreference(Context context) {
		prefs = context.getSharedPreferences("lanrira", Context.MODE_PRIVATE);
	}

	private String get(String key) {
		return prefs.getString(key, null);
	}

	private void put(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private void putFlag(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getSessionid() { return get("sessionid"); }
	public void setSessionid(String value) { put("sessionid", value); }
	public String getGatewayuri() { return get("gatewayuri"); }
	public void setGatewayuri(String value) { put("gatewayuri", value); }
	public String getGateway() { return get("gateway"); }
	public void setGateway(String value) { put("gateway", value); }
	public String getGatewayip() { return get("gatewayip"); }
	public void setGatewayip(String value) { put("gatewayip", value); }
	public String getPort() { return get("port"); }
	public void setPort(String value) { put("port", value); }
	public String getUsername() { return get("username"); }
	public void setUsername(String value) { put("username", value); }
	public String getPassword() { return get("password"); }
	public void setPassword(String value) { put("password", value); }

	/** Set while a control channel to the gateway is being made or is open. */
	public boolean getIsctrl() { return prefs.getBoolean("isctrl", false); }
	public void setIsctrl(boolean value) { putFlag("isctrl", value); }
	public boolean getLoginauto() { return prefs.getBoolean("loginauto", false); }
	public void setLoginauto(boolean value) { putFlag("loginauto", value); }
	/** True until the resource screen sends the user back to the login screen; auto login waits for it. */
	public boolean getFirstlogin() { return prefs.getBoolean("firstlogin", true); }
	public void setFirstlogin(boolean value) { putFlag("firstlogin", value); }
	public void setIsprompt(boolean value) { putFlag("isprompt", value); }
	public boolean getFirstAccess() { return prefs.getBoolean("firstaccess", true); }
}
