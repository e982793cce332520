/*
 * Encodes bytes as Base64 text, turning each group of three input bytes into four alphabet
 * characters and padding a short final group with '='.
 */
package unnamed;

/**
 * Base64 encoding with the standard alphabet and '=' padding (Basic credentials).
 */
public final class Base64 {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] data) {
        StringBuffer buf = new StringBuffer(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            buf.append(ALPHABET[b0 >> 2]);
            buf.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // With one byte left, the last two characters are '='; with two, only the last is. For
            // example, 5 bytes give 8 characters, ending in one '='.
            buf.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            buf.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return buf.toString();
    }
}
