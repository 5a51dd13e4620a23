/*
 * Checks Urlrewrite's URL helpers and Strategy's cookie-driven change detection on plain JUnit.
 * Strategy keeps its cookies and flags in static fields, so resetStrategy puts them back after
 * each test to keep one test's state out of the next. The answer helper feeds parseStrategy
 * Set-Cookie lines without any network.
 */
package lanrira.android;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** The url rules and the strategy's change detection, without Android. */
public class UrlAndStrategyRulesTest {
	/**
	 * A CF cookie of 0 must later match these values, which is why the first parseStrategy call in
	 * strategyChangesOnlyWhenItsCookiesDiffer returns false.
	 */
	@After
	public void resetStrategy() {
		Strategy.rjsslvpnCF = "0";
		Strategy.rjsslvpnCR = "0";
		Strategy.url_bar_hide = Strategy.url_mask = Strategy.isChange = false;
	}

	@Test
	public void parseUrlSplitsSchemeHostPortAndFileWithDefaultPorts() {
		// Expected: the port defaults by scheme (80 for http, 443 for https), the file drops its
		// leading slash and is empty for a bare host, and ftp gives null.
		assertArrayEquals(new String[] { "http", "portal.example", "80", "" }, Urlrewrite.parseUrl("http://portal.example"));
		assertArrayEquals(new String[] { "https", "mail.example", "8443", "owa/x.html" }, Urlrewrite.parseUrl("https://mail.example:8443/owa/x.html"));
		assertArrayEquals(new String[] { "https", "mail.example", "443", "" }, Urlrewrite.parseUrl("https://mail.example/"));
		assertNull(Urlrewrite.parseUrl("ftp://files.example/"));
	}

	@Test
	public void assembleurlPutsSsoRidAndTargetBehindTheGatewayMaskedOrNot() {
		// The target is expected as sso, rid, scheme, port, host and path, here
		// 1/1001/http/8080/portal.example/a/b, after the gateway's https address.
		String plain = Urlrewrite.assembleurl("127.0.0.1", "8443", "http://portal.example:8080/a/b", 1, 1001);
		assertEquals("https://127.0.0.1:8443" + "1/1001/http/8080/portal.example/a/b", plain);
		// url_mask is static and stays on for the rest of this test until resetStrategy; masked,
		// the same path is expected in the project's Base64 encoding.
		Strategy.url_mask = true;
		String masked = Urlrewrite.assembleurl("127.0.0.1", "8443", "http://portal.example:8080/a/b", 1, 1001);
		assertEquals("https://127.0.0.1:8443" + Base64.lanrira_base64_encode("1/1001/http/8080/portal.example/a/b"), masked);
		assertNull(Urlrewrite.assembleurl("127.0.0.1", "8443", "portal.example", 0, 1));
	}

	@Test
	public void checkUrlAddsHttpRefusesOtherSchemesAndEmptyInput() {
		assertEquals("http://portal.example/x", Urlrewrite.lanrira_check_url("  portal.example/x "));
		assertEquals("https://a.example", Urlrewrite.lanrira_check_url("https://a.example"));
		assertEquals("ftp://a.example", Urlrewrite.lanrira_check_url("ftp://a.example"));
		assertNull(Urlrewrite.lanrira_check_url("gopher://a.example"));
		assertNull(Urlrewrite.lanrira_check_url("   "));
		assertNull(Urlrewrite.lanrira_check_url(null));
	}

	@Test
	public void parseipPortDefaultsTo443() {
		assertArrayEquals(new String[] { "10.1.1.1", "443" }, Urlrewrite.parseipPort("10.1.1.1"));
		assertArrayEquals(new String[] { "10.1.1.1", "8443" }, Urlrewrite.parseipPort("10.1.1.1:8443"));
		assertNull(Urlrewrite.parseipPort(null));
	}

	/** A response that only carries headers. */
	static HttpURLConnection answer(String... headers) throws Exception {
		// Index 0 is the status line and has a null key; index n gives the n-th header, split at
		// its colon with the value starting two characters on, so each header must read "Name:
		// value"; past the last one both methods give null.
		return new HttpURLConnection(new URL("https://gateway.example/")) {
			public String getHeaderFieldKey(int n) {
				return n == 0 || n > headers.length ? null : headers[n - 1].substring(0, headers[n - 1].indexOf(':'));
			}

			public String getHeaderField(int n) {
				return n == 0 || n > headers.length ? null : headers[n - 1].substring(headers[n - 1].indexOf(':') + 2);
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}

			public void connect() {
			}
		};
	}

	@Test
	public void strategyChangesOnlyWhenItsCookiesDiffer() throws Exception {
		Strategy stg = new Strategy();
		assertFalse(stg.parseStrategy(answer("Content-Type: text/plain", "Set-Cookie: rjsslvpnCF=0; path=/")));
		assertFalse(Strategy.isChange);
		// A lower-case set-cookie name is accepted, and CF 3 is expected to turn on both flags.
		assertTrue(stg.parseStrategy(answer("set-cookie: rjsslvpnCF=3; path=/", "Set-Cookie: rjsslvpnCR=7")));
		assertTrue(Strategy.url_bar_hide);
		assertTrue(Strategy.url_mask);
		assertTrue(Strategy.isChange);
		assertEquals("7", Strategy.rjsslvpnCR);
		assertFalse(stg.parseStrategy(answer("Set-Cookie: rjsslvpnCF=3", "Set-Cookie: rjsslvpnCR=7")));
		// Only CR differs here, and url_mask stays on though no CF cookie came.
		assertTrue(stg.parseStrategy(answer("Set-Cookie: rjsslvpnCR=8")));
		assertTrue(Strategy.url_mask);
		// CF 1 differs from the held 3, so it counts as a change, and it turns url_mask off.
		assertTrue(stg.parseStrategy(answer("Set-Cookie: rjsslvpnCF=1")));
		assertFalse(Strategy.url_mask);
	}
}
