/*
 * Rebuilds the cipher state on every call, so each call starts the key stream from its beginning.
 * The same key and text therefore always give the same result.
 */
package app.util;

/**
 * RC4 (Arc4) stream cipher over 8-bit characters, as used for encrypted push payloads. The key is
 * a list of byte values; with an empty key there is no key stream, so the text comes back as it
 * is (nothing is decoded).
 */
public class Arc4Cipher {

	/**
	 * Decrypts text whose characters are bytes (0-255); RC4 is symmetric, so this also encrypts.
	 */
	public static String decrypt(int[] key, String text) {
		if (text == null || key == null || key.length == 0) {
			return text;
		}
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Key values are masked to 0-255, and the key repeats when it has fewer than 256
			// entries.
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		StringBuffer out = new StringBuffer(text.length());
		for (int n = 0, i = 0, j = 0; n < text.length(); n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			// Only the low 8 bits of each character are used, so characters above 255 lose their
			// high bits.
			out.append((char) ((text.charAt(n) ^ s[(s[i] + s[j]) & 0xff]) & 0xff));
		}
		return out.toString();
	}
}
