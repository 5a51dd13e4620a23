package lanrira.android;

import java.nio.charset.StandardCharsets;

/** Encodings of form values: UTF-8 percent encoding, and JavaScript's escape(). */
public class Escape {
	private static final String HEX = "0123456789ABCDEF";

	/** Every byte of the UTF-8 form outside [A-Za-z0-9] becomes %XX. */
	public static String EncodeUtf8(String text) {
		StringBuilder out = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				out.append(c);
			else
				out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
		}
		return out.toString();
	}

	/** As JavaScript's escape(): %XX below 256, %uXXXX above, "@*_+-./" and letters and digits kept. */
	public static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0)
				out.append(c);
			else if (c < 256)
				out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
			else
				out.append("%u").append(HEX.charAt(c >> 12)).append(HEX.charAt((c >> 8) & 0xf))
						.append(HEX.charAt((c >> 4) & 0xf)).append(HEX.charAt(c & 0xf));
		}
		return out.toString();
	}
}
