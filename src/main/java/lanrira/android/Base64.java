package lanrira.android;

import java.nio.charset.StandardCharsets;

/** Base64 of the gateway's texts (masked urls, virtual app commands) and of binary parameters. */
public class Base64 {
	public static String lanrira_base64_encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String lanrira_base64_decode(String text) {
		return new String(decode(text), StandardCharsets.UTF_8);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
