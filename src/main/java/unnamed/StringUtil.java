package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text helpers: splitting, joining, URL parts, UTF-8 decoding, the rich-text markup codes,
 * the shared font and the image cache for the numbered icons under /email/icons/.
 */
public final class StringUtil {
	/** Rich-text control codes are private-use characters in this range. */
	public static final char CODE_FIRST = '\ue000';
	public static final char CODE_LAST = '\ue0ff';

	private static final String ICON_PATH = "/email/icons/";
	private static Hashtable images = new Hashtable();
	private static Font font = null;

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Splits a list separated by ';'.
	 */
	public static String[] split(String s) {
		return split(s, ';', false);
	}

	/**
	 * Splits on sep. Empty tokens between two separators are kept; a separator at the very end
	 * does not start another token. With keepSeparator each token keeps the separator that ends
	 * it. Returns null for a null or empty string.
	 */
	public static String[] split(String s, char sep, boolean keepSeparator) {
		if (isEmpty(s)) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int len = s.length();
		// "a;;b;" gives {"a", "", "b"}; with keepSeparator it gives {"a;", ";", "b;"}.
		while (start < len) {
			int end = s.indexOf(sep, start);
			if (end < 0) {
				parts.addElement(s.substring(start));
				break;
			}
			parts.addElement(s.substring(start, keepSeparator ? end + 1 : end));
			start = end + 1;
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Joins the values with sep; with trailing the separator also follows the last value, which
	 * split drops again. Null values become empty.
	 */
	public static String join(String[] values, char sep, boolean trailing) {
		StringBuffer b = new StringBuffer();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					b.append(sep);
				}
				if (values[i] != null) {
					b.append(values[i]);
				}
			}
			// {"a", null, "b"} with trailing gives "a,,b,"; an empty or null array gives "".
			if (trailing && values.length > 0) {
				b.append(sep);
			}
		}
		return b.toString();
	}

	/**
	 * Splits an absolute or relative URL into parts[0] scheme with "://", parts[1] host[:port] and
	 * parts[2] path with query (at least "/"). A relative URL only sets parts[2].
	 */
	public static void parseInto(String url, String[] parts) {
		if (url == null) {
			url = "";
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			// A relative URL leaves parts[0] and parts[1] as the caller had them.
			parts[2] = url.startsWith("/") ? url : "/" + url;
			return;
		}
		parts[0] = url.substring(0, schemeEnd + 3);
		int hostStart = schemeEnd + 3;
		int pathStart = url.indexOf('/', hostStart);
		int query = url.indexOf('?', hostStart);
		// A '?' before any '/' also ends the host: "h?x=1" after the scheme gives host "h" and
		// path "/?x=1".
		if (query >= 0 && (pathStart < 0 || query < pathStart)) {
			pathStart = query;
		}
		if (pathStart < 0) {
			parts[1] = url.substring(hostStart);
			parts[2] = "/";
		} else {
			parts[1] = url.substring(hostStart, pathStart);
			String path = url.substring(pathStart);
			parts[2] = path.startsWith("/") ? path : "/" + path;
		}
	}

	/**
	 * Decodes UTF-8 bytes; bytes that are not valid UTF-8 are taken one character each.
	 */
	public static String fromBytes(byte[] data, int off, int len) {
		try {
			return new String(data, off, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (RuntimeException e) {
		}
		// If the decoder is missing or throws, every byte of the range becomes the character of
		// the same value, 0 to 255.
		char[] c = new char[len];
		for (int i = 0; i < len; i++) {
			c[i] = (char) (data[off + i] & 0xff);
		}
		return new String(c);
	}

	/**
	 * Returns s without any occurrence of c.
	 */
	public static String stripChar(char c, String s) {
		if (s == null || s.indexOf(c) < 0) {
			// When there is nothing to drop, the same string is returned.
			return s;
		}
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != c) {
				b.append(ch);
			}
		}
		return b.toString();
	}

	public static Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	/**
	 * Returns the icon with the given number, read from /email/icons/<id>.png. A missing icon
	 * gives a blank placeholder, so the result is never null. Images are cached.
	 */
	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null) {
			try {
				// A missing resource makes createImage throw, which leads to the placeholder.
				img = Image.createImage(ICON_PATH + id + ".png");
			} catch (Exception e) {
				img = null;
			}
			if (img == null) {
				img = placeholder();
			}
			// The placeholder is cached as well, so a missing icon is not looked up again.
			images.put(key, img);
		}
		return img;
	}

	private static Image placeholder() {
		Image img = Image.createImage(16, 16);
		Graphics g = img.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 16, 16);
		return img;
	}

	/**
	 * Appends a markup control code and its argument (one character holding the value).
	 */
	public static void appendCode(StringBuffer b, char code, short arg) {
		b.append(code).append((char) arg);
	}

	/**
	 * Makes plain text safe for the markup: characters of the control-code range and carriage
	 * returns are dropped; without keepBreaks, line breaks become spaces.
	 */
	public static String escape(char[] text, boolean keepBreaks) {
		StringBuffer b = new StringBuffer(text.length);
		for (int i = 0; i < text.length; i++) {
			char c = text[i];
			// Removing characters of the code range keeps user text from being read as markup.
			if (c >= CODE_FIRST && c <= CODE_LAST || c == '\r') {
				continue;
			}
			if (c == '\n' && !keepBreaks) {
				c = ' ';
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Drops the cached images so that memory can be reclaimed.
	 */
	public static void clearImages() {
		images.clear();
		System.gc();
	}

	/**
	 * Frees the cache before a reply is read when less than an eighth of the heap is free.
	 */
	public static void prepare() {
		Runtime rt = Runtime.getRuntime();
		// With a total heap of 4 MB, the cache is cleared when less than 512 KB is free.
		if (rt.freeMemory() < rt.totalMemory() / 8) {
			clearImages();
		}
	}

	/**
	 * Frees cached images: all of them when force is set, otherwise only the large ones
	 * (banners, logos) and keeps the small icons.
	 */
	public static void releaseImages(boolean force) {
		if (force) {
			images.clear();
			return;
		}
		Vector large = new Vector();
		for (java.util.Enumeration e = images.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Image img = (Image) images.get(key);
			// 4096 pixels is 64 by 64; a 16 by 16 icon (256) is kept.
			if (img.getWidth() * img.getHeight() > 4096) {
				large.addElement(key);
			}
		}
		for (int i = 0; i < large.size(); i++) {
			images.remove(large.elementAt(i));
		}
	}

	/**
	 * Builds the text items of marked-up text, one per wrapped line; the control codes and their
	 * arguments are left out. A paragraph holding an e-mail or web address is laid out word by
	 * word instead, each address a link that opens it.
	 */
	public static Widget[] createTextItems(ChoiceForm form, char[] text, boolean bold, boolean center, Font font) {
		StringBuffer b = new StringBuffer(text.length);
		for (int i = 0; i < text.length; i++) {
			if (text[i] >= CODE_FIRST && text[i] <= CODE_LAST) {
				// Skips the code and its one argument character, the pair appendCode writes.
				i++;
			} else {
				b.append(text[i]);
			}
		}
		String[] paragraphs = split(b.toString(), '\n', false);
		if (paragraphs == null) {
			// Empty text still gives one empty line.
			paragraphs = new String[] { "" };
		}
		Vector out = new Vector();
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = split(paragraphs[p], ' ', false);
			boolean links = false;
			for (int w = 0; words != null && w < words.length; w++) {
				// A single link word sends the whole paragraph down the word-by-word path.
				links |= linkType(words[w]) > 0;
			}
			if (!links) {
				Widget[] lines = FormItem.createItems(form, paragraphs[p], bold, true, -1, center, false);
				for (int l = 0; l < lines.length; l++) {
					out.addElement(lines[l]);
				}
				continue;
			}
			for (int w = 0; w < words.length; w++) {
				short type = linkType(words[w]);
				int first = out.size();
				FormItem.addTextRuns(form, out, font, words[w], type > 0, type > 0 ? -1 : 0, w == words.length - 1, bold && type == 0,
						type > 0, 0, w < words.length - 1, form.getWidth(), '\0', w == 0);
				// A word may wrap into several runs, and each of them gets the link.
				for (int r = first; type > 0 && r < out.size(); r++) {
					Widget run = (Widget) out.elementAt(r);
					run.type = type;
					run.value = linkValue(words[w]);
				}
			}
			((Widget) out.lastElement()).lineEnd = true;
		}
		Widget[] items = new Widget[out.size()];
		out.copyInto(items);
		return items;
	}

	/**
	 * The link type of a word of text: an e-mail address (FormItem.MAIL_LINK), a web address
	 * (FormItem.WEB_LINK), else 0.
	 */
	private static short linkType(String word) {
		String v = linkValue(word);
		String lower = v.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) {
			return v.length() > 8 ? FormItem.WEB_LINK : 0;
		}
		int at = v.indexOf('@');
		return at > 0 && v.indexOf('.', at) > at + 1 && v.indexOf('.', at) < v.length() - 1 && v.indexOf('/') < 0 ? FormItem.MAIL_LINK : 0;
	}

	/** The address in a word: without the brackets and punctuation around it, nor "mailto:". */
	private static String linkValue(String word) {
		int start = 0;
		int end = word.length();
		while (start < end && "<([\"'".indexOf(word.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && ">)]\"'.,;:!?".indexOf(word.charAt(end - 1)) >= 0) {
			end--;
		}
		String v = word.substring(start, end);
		return v.toLowerCase().startsWith("mailto:") ? v.substring(7) : v;
	}
}
