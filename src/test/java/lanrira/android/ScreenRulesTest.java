/*
 * Checks the resource screen's parsing and validation rules by calling its methods directly,
 * private ones through reflection. These cover url-bar normalising, bookmark and password form
 * checks, login-info sums and formats, and resource-list parsing. Also covered are the tunnel
 * parameter TLV reader, remote host validation and the update check. form inflates a dialog layout
 * and fills its fields, so the check methods get a filled view without a dialog being shown. Tests
 * that need a session log in first; the others build an activity without running its lifecycle.
 */
package lanrira.android;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the resource screen, through its own methods. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest extends AppHarness {
	/**
	 * Invokes a one-argument declared method by name and exact parameter type, so primitives need
	 * int.class or long.class rather than wrappers.
	 */
	static Object call(Object owner, String name, Class<?> type, Object arg) throws Exception {
		Method m = owner.getClass().getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(owner, arg);
	}

	/**
	 * values are matched to ids by index, so there must be at least as many values as ids.
	 */
	static View form(LanriraActivity a, int layout, int[] ids, String... values) {
		View v = a.getLayoutInflater().inflate(layout, null);
		for (int i = 0; i < ids.length; i++)
			((EditText) v.findViewById(ids[i])).setText(values[i]);
		return v;
	}

	@Test
	public void urlBarFormatNormalisesPortsAndTrailingSlashes() {
		// The activity is built without setup, since urlbarFormat needs no views.
		LanriraActivity a = Robolectric.buildActivity(LanriraActivity.class).get();
		// Default ports (80 for http, 443 for https) are dropped and others kept; a path without a
		// file name gets a trailing slash, while ".../a/index.html" is left as it is.
		assertEquals("http://host/", a.urlbarFormat("http://host"));
		assertEquals("https://host/", a.urlbarFormat("https://host:443"));
		assertEquals("http://host:8080/", a.urlbarFormat("http://host:8080"));
		assertEquals("http://host/dir/", a.urlbarFormat("http://host/dir"));
		assertEquals("http://host/a/index.html", a.urlbarFormat("http://host:80/a/index.html"));
		assertEquals("https://host:444/a/", a.urlbarFormat("https://host:444/a/"));
		// A non-http scheme, blank text or a scheme with no host gives null.
		assertNull(a.urlbarFormat("ftp://host"));
		assertNull(a.urlbarFormat(" "));
		assertNull(a.urlbarFormat("http://"));
	}

	@Test
	public void bookmarkDialogsCheckTitleDescriptionAndUrl() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		int[] ids = { R.id.title, R.id.describe, R.id.url };
		// The 22-character prefix plus 110 'a's makes a 132-character url, long enough for the
		// too-long message.
		String longUrl = "http://portal.example/" + new String(new char[110]).replace('\0', 'a');
		// Each case is title, description, url and the expected message; titles are checked first,
		// then descriptions, then urls, so each case breaks only one field.
		String[][] cases = {
				{ " ", "", "http://x.example/", "标题不能为空" },
				{ "a&b", "", "http://x.example/", "输入字符不合法,不能含有字符'&'" },
				{ "一二三四五六七八九十一", "", "http://x.example/", "输入字符长度不能超过31" },
				{ "ok", "a&b", "http://x.example/", "输入描述字符不合法,不能含有字符'&'" },
				{ "ok", "", " ", "网址不能为空" },
				{ "ok", "", "www.x.example", "网址必须以http://或是https://开头" },
				{ "ok", "", longUrl, "网址长度过长" } };
		for (String[] c : cases) {
			// add_bm and edit_bm must give the same message for each case; the title labels any
			// failing assert.
			a.add_bm(form(a, R.layout.dialog_addfavorite, ids, c[0], c[1], c[2]));
			assertEquals(c[0], c[3], message());
			a.edit_bm(form(a, R.layout.dialog_addfavorite, ids, c[0], c[1], c[2]), 1);
			assertEquals(c[0], c[3], message());
		}
		// Ten Chinese characters pass while eleven got the over-31 message, so that limit is not a
		// count of characters.
		assertNull(a.checkString("一二三四五六七八九十"));
		// A 127-character description already gets the over-127 message.
		assertEquals("输入描述字符长度不能超过127", a.checkDesString(new String(new char[127]).replace('\0', 'x')));
	}

	@Test
	public void passwordDialogNeedsOldNewAndTheSameRepeat() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		int[] ids = { R.id.oldpwd_modify, R.id.newpwd_modify, R.id.renewpwd_modify };
		// A blank old password counts as empty; checks run old, then new, then repeat.
		a.user_pwdModify(form(a, R.layout.dialog_pwdmodify, ids, " ", "n", "n"));
		assertEquals("原密码不能为空", message());
		a.user_pwdModify(form(a, R.layout.dialog_pwdmodify, ids, "o", "", ""));
		assertEquals("新密码不能为空", message());
		a.user_pwdModify(form(a, R.layout.dialog_pwdmodify, ids, "o", "n", ""));
		assertEquals("两次密码输入不一致", message());
	}

	@Test
	public void loginInfoAddsTunnelTrafficAndFormatsFlowAndTime() throws Exception {
		LanriraActivity a = Robolectric.buildActivity(LanriraActivity.class).get();
		// RecvIn is 1000 + webOut 2 + tcpOut 4 = 1006, SendOut is 7 + webIn 1 + tcpIn 3 = 11, and
		// ForwardTotal is their sum, 1017.
		a.iptunRecvBytes = 1000;
		a.iptunSendBytes = 7;
		assertTrue(a.parseLoginInfo("{\"root\":[{\"username\":\"bob\",\"onlineSeconds\":3725,\"webIn\":1,\"webOut\":2,\"tcpIn\":3,\"tcpOut\":4}]}"));
		assertEquals(1006, a.loginInfo.getRecvIn());
		assertEquals(11, a.loginInfo.getSendOut());
		assertEquals(1017, a.loginInfo.getForwardTotal());
		// 3725 s = 3600 + 120 + 5, so "1h 2m 5s".
		assertEquals("1h 2m 5s", call(a, "getOnLineSecondsFormat", int.class, 3725));
		assertEquals("0h 0m 0s", call(a, "getOnLineSecondsFormat", int.class, 0));
		// 1048576 + 1024 + 1 bytes gives "1M 1K 1B " with a trailing space, while zero gives "0M
		// 0K 0B" without one.
		assertEquals("1M 1K 1B ", call(a, "getFlowFormat", long.class, 1024L * 1024 + 1024 + 1));
		assertEquals("0M 0K 0B", call(a, "getFlowFormat", long.class, 0L));
		// A list without root fails and leaves the failure text in result; a root entry without
		// the counters fails too.
		assertFalse(a.parseLoginInfo("{\"rows\":[]}"));
		assertEquals("获取登录信息失败!", a.result);
		assertFalse(a.parseLoginInfo("{\"root\":[{\"username\":\"bob\"}]}"));
	}

	@Test
	public void resourceParsersReadTheGatewaysGroups() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		String text = new String(Files.readAllBytes(Paths.get("stubs/gateway/resources.json")), "UTF-8").trim();
		// Inserts a MyFavorites group with one http resource, rid 3001, before the served text's
		// last closing bracket.
		String list = text.substring(0, text.lastIndexOf(']')) + ",{\"groupName\":\"MyFavorites\",\"tunnelEnable\":\"0\",\"content\":[{\"http\":["
				+ "{\"resName\":\"主页\",\"rid\":3001,\"url\":\"http://www.example/\",\"rewrite\":0,\"sso\":1,\"bid\":1,\"resDes\":\"\"}]}]}]}";
		// Parsing the same text twice must give the same sizes, so a second parse replaces the
		// lists rather than adding to them.
		for (int round = 0; round < 2; round++) {
			assertTrue(a.parseLanriraResource(list));
			assertEquals(Arrays.asList("网页资源", "我的收藏"), a.groups);
			assertEquals(2, a.child.size());
			assertEquals("邮件系统", a.child.get(0).get(1).get("resname"));
			assertEquals("主页", a.child.get(1).get(0).get("resname"));
			assertEquals(1, a.tcp_res.size());
			assertEquals(2, a.vapp_res.size());
			assertEquals("iexplore.exe", a.vappIe.getCommand());
			assertTrue(a.iptunResource.isEnable());
		}
		// The favourite also lands in bm_edit; the next three calls each parse only one kind of
		// resource from the same text.
		assertEquals(1, a.bm_edit.size());
		assertTrue(a.webalnaly(list));
		assertEquals(Arrays.asList("网页资源", "我的收藏"), a.groups);
		assertEquals(Arrays.asList(2, 1), Arrays.asList(a.child.get(0).size(), a.child.get(1).size()));
		assertTrue(a.tcpalnaly(list));
		assertEquals("mstsc.exe", ((TcpResource) a.tcp_res.get(0)).getAppName());
		assertTrue(a.vappAlnaly(list));
		assertEquals("notepad.exe", ((Vapp) a.vapp_res.get(1)).getCommand());
		// only sso resources outside the favourites are found by url
		assertNull(a.getorgresByurl("http://www.example/"));
		assertNull(a.getorgresByurl("http://portal.intranet.example/"));
		// The mail resource is found by its url, and its rid 1002 comes back.
		assertEquals(1002, a.getorgresByurl("http://mail.intranet.example/owa/").get("rid"));
		// Text with another top-level key does not parse.
		assertFalse(a.parseLanriraResource("{\"groups\":[]}"));
	}

	@Test
	public void tunnelParamsTakeTheCookieSeedTlvOnly() throws Exception {
		LanriraActivity a = login("bob", "bobpass");
		Field seed = LanriraActivity.class.getDeclaredField("iptunCookieSeed");
		seed.setAccessible(true);
		byte[] value = new byte[16];
		Arrays.fill(value, (byte) 9);
		// Each entry is a type byte, a big-endian 16-bit length and that many bytes: type 1 with 2
		// bytes, then type 6 with the 16-byte seed, 5 + 19 bytes in all.
		ByteBuffer tlv = ByteBuffer.allocate(5 + 19).put((byte) 1).putShort((short) 2).put(new byte[] { 1, 2 }).put((byte) 6).putShort((short) 16).put(value);
		assertTrue((Boolean) call(a, "parseIptunnelUpParam", String.class, java.util.Base64.getEncoder().encodeToString(tlv.array())));
		assertArrayEquals(value, (byte[]) seed.get(a));
		// lengths are unsigned: a 200-byte parameter is skipped
		Arrays.fill(value, (byte) 7);
		ByteBuffer wide = ByteBuffer.allocate(3 + 200 + 19).put((byte) 1).putShort((short) 200).put(new byte[200]).put((byte) 6).putShort((short) 16).put(value);
		assertTrue((Boolean) call(a, "parseIptunnelUpParam", String.class, java.util.Base64.getEncoder().encodeToString(wide.array())));
		assertArrayEquals(value, (byte[]) seed.get(a));
		// A type-6 entry declaring 17 bytes is refused even though 17 bytes follow, so the seed
		// must be exactly 16.
		ByteBuffer big = ByteBuffer.allocate(3 + 17).put((byte) 6).putShort((short) 17);
		assertFalse((Boolean) call(a, "parseIptunnelUpParam", String.class, java.util.Base64.getEncoder().encodeToString(big.array())));
		// Without a type-6 entry there is no seed, and the parse fails.
		ByteBuffer none = ByteBuffer.allocate(5).put((byte) 1).putShort((short) 2).put(new byte[] { 1, 2 });
		assertFalse((Boolean) call(a, "parseIptunnelUpParam", String.class, java.util.Base64.getEncoder().encodeToString(none.array())));
		// a request that fails gives no parameters
		Field uri = LanriraActivity.class.getDeclaredField("uri");
		uri.setAccessible(true);
		// Binding port 0 and closing at once leaves a port with no listener, so the parameter
		// request cannot succeed.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			uri.set(a, "https://127.0.0.1:" + s.getLocalPort() + "/");
		}
		Method params = LanriraActivity.class.getDeclaredMethod("getIptunnelUpParam");
		params.setAccessible(true);
		assertFalse((Boolean) params.invoke(a));
	}

	@Test
	public void remoteHostMustBeAUnicastIpv4Address() {
		rdpconnect r = Robolectric.buildActivity(rdpconnect.class).get();
		assertTrue(r.checkHost("192.0.2.10"));
		assertTrue(r.checkHost("223.255.255.255"));
		for (String bad : new String[] { "224.0.0.1", "0.1.1.1", "10.0.0.256", " 10.0.0.1", "10.0.1", "host.example" })
			assertFalse(bad, r.checkHost(bad));
	}

	@Test
	public void updateCheckReadsKeywordsAndComparesVersions() throws Exception {
		VersionUpdate vu = new VersionUpdate(RuntimeEnvironment.getApplication());
		String file = "androidPhone:4.0.1;\nandroidPhoneFile:http://u.example/a.apk;\n";
		// getKeywordValue returns the text between the key and the next terminator, and null when
		// the key is missing or nothing ends it.
		assertEquals("4.0.1", vu.getKeywordValue(file, "androidPhone:", ";"));
		assertNull(vu.getKeywordValue(file, "androidPad:", ";"));
		assertNull(vu.getKeywordValue("x;androidPhone:", "androidPhone:", ";"));
		Field server = VersionUpdate.class.getDeclaredField("serverVersion");
		Field download = VersionUpdate.class.getDeclaredField("downLoadFile");
		server.setAccessible(true);
		download.setAccessible(true);
		download.set(vu, "http://u.example/a.apk");
		assertTrue(vu.checkUpdate());
		// With the same download set, "4.0.0" means no update while "10.0.0" means one, so
		// versions are not compared as plain strings.
		server.set(vu, "4.0.0");
		assertFalse(vu.checkUpdate());
		server.set(vu, "10.0.0");
		assertTrue(vu.checkUpdate());
		server.set(vu, "4.1.0");
		// Without a download file there is no update, even for a higher version.
		download.set(vu, null);
		assertFalse(vu.checkUpdate());
	}
}
