package lanrira.android;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The gateway's client strategy. Every response may carry it as the cookies rjsslvpnCF (bit 0:
 * url bar hidden, bit 1: url mask) and rjsslvpnCR; both go back to the gateway on each request,
 * with rjsslvpnAS, the access screen (5 while a remote desktop or virtual app screen is open).
 */
public class Strategy {
	public static String rjsslvpnCF = "0";
	public static String rjsslvpnCR = "0";
	public static int rjsslvpnAS = 1;
	public static boolean url_bar_hide = false;
	public static boolean url_mask = false;
	public static boolean isChange = false;

	/** Reads the strategy cookies of a response; true when they differ from the ones held. */
	public boolean parseStrategy(HttpURLConnection con) {
		String cf = rjsslvpnCF, cr = rjsslvpnCR;
		for (String cookie : setCookies(con)) {
			String pair = cookie.split(";")[0].trim();
			if (pair.startsWith("rjsslvpnCF="))
				cf = pair.substring("rjsslvpnCF=".length());
			else if (pair.startsWith("rjsslvpnCR="))
				cr = pair.substring("rjsslvpnCR=".length());
		}
		if (cf.equals(rjsslvpnCF) && cr.equals(rjsslvpnCR))
			return false;
		rjsslvpnCF = cf;
		rjsslvpnCR = cr;
		int flags;
		try {
			flags = Integer.parseInt(cf);
		} catch (NumberFormatException e) {
			flags = 0;
		}
		url_bar_hide = (flags & 1) != 0;
		url_mask = (flags & 2) != 0;
		isChange = true;
		return true;
	}

	/** The Set-Cookie headers of a response, whatever the case of their name. */
	static List<String> setCookies(HttpURLConnection con) {
		List<String> cookies = new ArrayList<String>();
		for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
			if (con.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				cookies.add(con.getHeaderField(i));
		}
		return cookies;
	}
}
