package com.zallador.tamino.db.tools.loader;

/**
 * Escapes text for a form value (application/x-www-form-urlencoded). Letters, digits and "-_.*"
 * stay as they are; every other character up to 255 is written as %XX.
 */
public final class TlURLEncoder {

	/**
	 * Characters above 255 become character references first, e.g. U+20AC gives %26%238364%3B.
	 */
	public static String encodeEscape(String s) {
		return encode(TlUtil.UnicodeToEscape(s), false);
	}

	/**
	 * Characters above 255 become %uXXXX, e.g. U+20AC gives %u20AC.
	 */
	public static String encodeUniCode(String s) {
		return encode(s, true);
	}

	private static String encode(String s, boolean uniCode) {
		StringBuffer out = new StringBuffer(s.length() * 3 / 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*')
				out.append(c);
			else if (c > 255 && uniCode)
				out.append("%u").append(hex(c >> 8)).append(hex(c & 0xff));
			else
				out.append('%').append(hex(c & 0xff));
		}
		return out.toString();
	}

	private static String hex(int b) {
		return Character.toString(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
			+ Character.toUpperCase(Character.forDigit(b & 0xf, 16));
	}
}
