/*
 * Resolves numeric string keys to text from a locale pack read through a class resource stream.
 * The first lookup in getStringWithArgs calls loadStrings(-2). That call walks the pack header for
 * the locale at localeIndex and copies the strings of every block into the shared strings cache.
 * Later lookups index that cache, and substitute fills %U or %nU placeholders. The key tables map
 * one text to different keys depending on brandIndex, once init has filled them. setLocale clears
 * the cache so the next lookup reloads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地化字符串。
 *
 * 负责加载多语言资源、提供按语言区分的字符串键表与文本替换工具。
 */
public final class LocaleStrings {
	/**
	 * Guards init so the key tables are filled only once.
	 */
	private static boolean initialized = false;
	/**
	 * Each table has 8 slots indexed by brandIndex; a slot that init leaves at 0 resolves to
	 * strings[0].
	 */
	public static final short[] draftsNameKeys = new short[8];
	public static final short[] localeCharB = new short[8];
	public static final short[] localeCharC = new short[8];
	public static final short[] localeCharD = new short[8];
	public static final short[] localeCharE = new short[8];
	public static final short[] localeCharF = new short[8];
	public static final short[] localeCharG = new short[8];
	public static final short[] localeCharH = new short[8];
	public static final short[] localeCharI = new short[8];
	public static final short[] localeCharJ = new short[8];
	public static final short[] localeCharK = new short[8];
	public static final short[] loginRejectedKeys = new short[8];
	public static final short[] localeCharM = new short[8];
	public static final short[] localeCharN = new short[8];
	public static final short[] localeCharO = new short[8];
	public static final short[] localeCharP = new short[8];
	public static final short[] localeCharQ = new short[8];
	public static final short[] localeCharR = new short[8];
	public static final short[] localeCharS = new short[8];
	public static final short[] localeCharT = new short[8];
	public static final short[] localeCharU = new short[8];
	public static final short[] localeCharV = new short[8];
	public static final short[] localeCharW = new short[8];
	public static final short[] localeCharX = new short[8];
	public static final short[] localeCharY = new short[8];
	public static final short[] localeCharZ = new short[8];
	public static final short[] localeCharUpperA = new short[8];
	public static final short[] localeCharUpperB = new short[8];
	public static final short[] localeCharUpperC = new short[8];
	public static final short[] localeCharUpperD = new short[8];
	public static final short[] localeCharUpperE = new short[8];
	public static final short[] localeCharUpperF = new short[8];
	public static final short[] localeCharUpperG = new short[8];
	public static final short[] localeCharUpperH = new short[8];
	public static final short[] localeCharUpperI = new short[8];
	public static final short[] localeCharUpperJ = new short[8];
	public static final short[] localeCharUpperK = new short[8];
	public static final short[] localeCharUpperL = new short[8];
	public static final short[] localeCharUpperM = new short[8];
	public static final short[] localeCharUpperN = new short[8];
	/**
	 * A locale's position in this list is the locale index that setLocale stores and that
	 * loadStrings compares with the pack's locale count. Index 0 is the fallback.
	 */
	private static String[] localeNames = StringUtil.split("en_US,fr_CA", ',', false);
	/**
	 * Must stay below localeNames, because static initializers run in textual order and
	 * detectLocaleIndex reads localeNames. Loading this class also opens AccountStore.
	 */
	private static int localeIndex = loadLocaleIndex();
	/**
	 * Shared by loadStrings and closeStream; loadStrings opens the resource again whenever
	 * closeStream has set this to null.
	 */
	private static DataInputStream stream = null;
	private static int brandIndex = 0;
	/**
	 * Cache of 276 strings filled by loadStrings(-2); null means not loaded yet, and setLocale
	 * sets it back to null.
	 */
	private static String[] strings = null;
	/**
	 * These constants are indexes into strings, used with getString(int) and getStringWithArgs.
	 */
	public static final int INBOX_LABEL = 19;
	public static final int SPAM_LABEL = 20;
	public static final int SENT_LABEL = 21;
	public static final int DRAFTS_LABEL = 22;
	public static final int TRASH_LABEL = 23;
	public static final int SAVE_PASSWORD_NOTICE = 61;
	public static final int CONNECTING = 62;
	public static final int NEW_ACCOUNT_SIGNATURE = 63;
	public static final int LOADING = 64;
	public static final int OPENING = 65;
	public static final int UPDATING = 66;
	public static final int MARKED_UNREAD = 67;
	public static final int NO_ACCOUNT = 68;
	public static final int RETRYING = 69;
	public static final int SIGNED_IN = 70;
	public static final int TERMS_PENDING = 71;
	public static final int USER_NAME_REQUIRED = 72;
	public static final int PLACEHOLDER_LABEL = 73;
	public static final int PLACEHOLDER_TEXT = 74;
	public static final int SENT_RECORDS_KEY = 75;
	public static final int USER_NAME_LABEL = 112;
	public static final int SAVE_PASSWORD_LABEL = 131;
	public static final int CODE_LABEL = 134;
	public static final int DEFAULT_SIGNATURE = 144;
	public static final int SIGNING_IN = 151;
	public static final int COMPOSE_TITLE = 159;
	public static final int REPLY_PREFIX = 161;
	public static final int FORWARD_PREFIX = 162;
	public static final int ACCEPT = 181;
	public static final int DECLINE = 183;
	public static final int OK_LABEL = 186;
	public static final int DELETE_LABEL = 190;
	public static final int MARK_UNREAD_LABEL = 194;

	/**
	 * 初始化按语言区分的字符串键表。首次调用生效。
	 */
	public static synchronized void init() {
		// The method is synchronized, so two threads cannot both read false and fill the tables
		// twice.
		if (!initialized) {
			initialized = true;
			initKeyTables();
		}
	}

	/**
	 * Fills slots 1, 2 and 7 of each table; all other slots stay 0. getStringFor picks the slot
	 * with brandIndex.
	 */
	private static final void initKeyTables() {
		draftsNameKeys[2] = 228;
		draftsNameKeys[1] = 228;
		draftsNameKeys[7] = 228;
		localeCharB[2] = 229;
		localeCharB[1] = 229;
		localeCharB[7] = 229;
		// Example: with brandIndex 2, localeCharC resolves to key 231; with brandIndex 1 or 7 it
		// resolves to 230.
		localeCharC[2] = 231;
		localeCharC[1] = 230;
		localeCharC[7] = 230;
		localeCharD[2] = 232;
		localeCharD[1] = 232;
		localeCharD[7] = 232;
		localeCharE[2] = 233;
		localeCharE[1] = 233;
		localeCharE[7] = 233;
		localeCharF[2] = 223;
		localeCharF[1] = 223;
		localeCharF[7] = 223;
		localeCharG[2] = 224;
		localeCharG[1] = 224;
		localeCharG[7] = 224;
		localeCharH[2] = 227;
		localeCharH[1] = 226;
		localeCharH[7] = 225;
		localeCharI[2] = 235;
		localeCharI[1] = 234;
		localeCharI[7] = 235;
		localeCharJ[2] = 236;
		localeCharJ[1] = 237;
		localeCharJ[7] = 236;
		localeCharK[2] = 239;
		localeCharK[1] = 238;
		localeCharK[7] = 238;
		loginRejectedKeys[2] = 240;
		loginRejectedKeys[1] = 240;
		loginRejectedKeys[7] = 240;
		localeCharM[2] = 241;
		localeCharM[1] = 241;
		localeCharM[7] = 241;
		localeCharN[2] = 242;
		localeCharN[1] = 242;
		localeCharN[7] = 242;
		localeCharO[2] = 244;
		localeCharO[1] = 243;
		localeCharO[7] = 243;
		localeCharP[2] = 245;
		localeCharP[1] = 246;
		localeCharP[7] = 246;
		localeCharQ[2] = 247;
		localeCharQ[1] = 248;
		localeCharQ[7] = 248;
		localeCharR[2] = 250;
		localeCharR[1] = 249;
		localeCharR[7] = 249;
		localeCharS[2] = 251;
		localeCharS[1] = 251;
		localeCharS[7] = 251;
		localeCharT[2] = 252;
		localeCharT[1] = 252;
		localeCharT[7] = 252;
		localeCharU[2] = 253;
		localeCharU[1] = 253;
		localeCharU[7] = 253;
		localeCharV[2] = 256;
		localeCharV[1] = 256;
		localeCharV[7] = 256;
		localeCharW[2] = 255;
		localeCharW[1] = 254;
		localeCharW[7] = 254;
		localeCharX[2] = 257;
		localeCharX[1] = 257;
		localeCharX[7] = 257;
		localeCharY[2] = 258;
		localeCharY[1] = 258;
		localeCharY[7] = 258;
		localeCharZ[2] = 259;
		localeCharZ[1] = 259;
		localeCharZ[7] = 259;
		localeCharUpperA[2] = 260;
		localeCharUpperA[1] = 260;
		localeCharUpperA[7] = 260;
		localeCharUpperB[2] = 261;
		localeCharUpperB[1] = 261;
		localeCharUpperB[7] = 261;
		localeCharUpperC[2] = 262;
		localeCharUpperC[1] = 262;
		localeCharUpperC[7] = 262;
		localeCharUpperD[2] = 263;
		localeCharUpperD[1] = 263;
		localeCharUpperD[7] = 263;
		localeCharUpperE[2] = 264;
		localeCharUpperE[1] = 264;
		localeCharUpperE[7] = 264;
		localeCharUpperF[2] = 265;
		localeCharUpperF[1] = 265;
		localeCharUpperF[7] = 265;
		localeCharUpperG[2] = 267;
		localeCharUpperG[1] = 266;
		localeCharUpperG[7] = 266;
		localeCharUpperH[2] = 269;
		localeCharUpperH[1] = 268;
		localeCharUpperH[7] = 268;
		localeCharUpperI[2] = 270;
		localeCharUpperI[1] = 270;
		localeCharUpperI[7] = 270;
		localeCharUpperJ[2] = 271;
		localeCharUpperJ[1] = 271;
		localeCharUpperJ[7] = 271;
		localeCharUpperK[2] = 272;
		localeCharUpperK[1] = 272;
		localeCharUpperK[7] = 272;
		localeCharUpperL[2] = 273;
		localeCharUpperL[1] = 273;
		localeCharUpperL[7] = 273;
		localeCharUpperM[2] = 274;
		localeCharUpperM[1] = 274;
		localeCharUpperM[7] = 274;
		localeCharUpperN[2] = 275;
		localeCharUpperN[1] = 275;
		localeCharUpperN[7] = 275;
	}

	private LocaleStrings() {
	}

	/**
	 * 将字符串中的旧子串替换为新子串。
	 *
	 * @param original 原始字符串
	 * @param oldValue 旧子串
	 * @param newValue 新子串
	 * @return 替换后的字符串
	 */
	public static String replaceAll(String original, String oldValue, String newValue) {
		StringBuffer b = new StringBuffer(original);
		int index;

		// Searching resumes after each inserted value, so a newValue that contains oldValue is not
		// replaced again. An empty oldValue puts newValue at the front again and again; the loop
		// stops once startIndex passes the original length.
		for(int startIndex = 0; startIndex <= original.length() && (index = b.toString().indexOf(oldValue, startIndex)) >= 0; startIndex = index + newValue.length()) {
			// Example: replaceAll("a%Ub", "%U", "x") finds index 1, deletes characters 1 to 3 and
			// inserts "x", giving "axb". startIndex becomes 2, the next search finds nothing, and
			// the loop ends.
			b.delete(index, index + oldValue.length()).insert(index, newValue);
		}

		return b.toString();
	}

	/**
	 * A single param fills every %U. With two or more, param i fills every %iU: {"Ann","3"} turns
	 * "%0U has %1U" into "Ann has 3". Null params leave the template unchanged.
	 */
	private static String substitute(String template, String[] params) {
		if (params != null) {
			if (params.length == 1) {
				template = replaceAll(template, "%U", params[0]);
			} else {
				for(int i = 0; i < params.length; ++i) {
					template = replaceAll(template, "%" + i + "U", params[i]);
				}
			}
		}

		return template;
	}

	private static int loadLocaleIndex() {
		AccountStore.open();
		// Setting 16 is the same key setLocale writes; -1 means no index was saved, so the
		// platform locale decides.
		int index = AccountStore.getSetting((short)16);
		return index != -1 ? index : detectLocaleIndex();
	}

	/**
	 * An exact match wins. Otherwise the last entry that starts with the first two characters
	 * wins, else 0. Example: "fr-FR" becomes "fr_fr", which has no exact match, but "fr_ca" starts
	 * with "fr", so the result is 1. The three special codes are remapped only when they make up
	 * the whole string.
	 */
	private static int detectLocaleIndex() {
		String platformLocale = System.getProperty("microedition.locale");
		if (platformLocale != null && platformLocale.length() >= 2) {
			String normalized = platformLocale.replace('-', '_').toLowerCase();
			if (normalized.equals("ae")) {
				normalized = "en";
			} else if (normalized.equals("cf")) {
				normalized = "fr";
			} else if (normalized.equals("xl")) {
				normalized = "es";
			}

			int prefixMatch = 0;

			for(int i = 0; i < localeNames.length; ++i) {
				String candidate = localeNames[i].toLowerCase();
				if (candidate.equals(normalized)) {
					return i;
				}

				if (candidate.startsWith(normalized.substring(0, 2))) {
					prefixMatch = i;
				}
			}

			return prefixMatch;
		} else {
			return 0;
		}
	}

	/**
	 * When marks are supported, reset is tried first and the stream stays open. Otherwise, or if
	 * reset fails, the stream is closed and the field set to null, even if close throws.
	 */
	private static void closeStream() {
		if (stream != null) {
			try {
				if (stream.markSupported()) {
					try {
						stream.reset();
						return;
					} catch (IOException ignored) {
					}
				}

				stream.close();
			} catch (IOException ignored) {
			}

			stream = null;
		}

	}

	/**
	 * 从语言包中读取当前语言的字符串。
	 *
	 * @param key 字符串索引；-2 表示把全部字符串读入缓存
	 * @return 目标字符串；读取失败时为 "NoLang"，语言包中没有当前语言时为 null
	 */
	private static String loadStrings(int key) {
		String targetStr = "NoLang";
		if (key == -2) {
			// The cache is allocated before any read. After a failed or early-ending load, strings
			// is non-null with null slots, which getStringWithArgs reports as NoLang.
			strings = new String[276];
		}

		try {
			if (stream == null) {
				InputStream is = localeNames.getClass().getResourceAsStream("/im.lng");
				// A null resource is still wrapped. The first readByte then throws, and the catch
				// below returns NoLang.
				stream = new DataInputStream(is);
			}

			if (stream != null) {
				int idx = 0;
				stream.readByte();
				byte blockCount = stream.readByte();
				byte localeCount = stream.readByte();
				// idx counts the bytes consumed so far, so skipBytes can turn an absolute offset
				// into a relative skip. Example: with localeIndex 1, two ints are read, idx
				// becomes 3 + 8 = 11, and the skip is tableOffset - 11.
				idx += 3;
				int tableOffset = 0;
				// Header layout: a byte that is skipped, then block count blockCount, then locale
				// count localeCount, then one int offset per locale. An index past the locale count
				// returns null.
				if (localeIndex >= localeCount) {
					return null;
				}

				// Reads offsets up to and including localeIndex; the last value read is this
				// locale's table offset.
				for(int i = 0; i <= localeIndex; ++i) {
					tableOffset = stream.readInt();
					idx += 4;
				}

				stream.skipBytes(tableOffset - idx);
				int[] blockOffsets = new int[blockCount];

				for(int i = 0; i < blockCount; ++i) {
					blockOffsets[i] = stream.readInt();
				}

				// Block offsets are absolute. The stream is restarted before each block, and idx
				// is then set to that block's offset.
				closeStream();
				int cacheIndex = 0;

				for(int i = 0; i < blockCount; ++i) {
					if (stream == null) {
						InputStream is = localeNames.getClass().getResourceAsStream("/im.lng");
						stream = new DataInputStream(is);
					}

					stream.skipBytes(blockOffsets[i]);
					idx = blockOffsets[i];
					byte offsetCount = stream.readByte();
					++idx;
					int stringsOffset = stream.readInt();
					idx += 4;
					int[] offsets = new int[offsetCount];

					for(int l = 0; l < offsetCount; ++l) {
						offsets[l] = stream.readInt();
						idx += 4;
					}

					stream.skipBytes(stringsOffset - idx);
					// The count applies to one block, but in cache mode cacheIndex runs across all
					// blocks, so the total must fit in 276 slots. For a single key, key is
					// compared with l, the position within the current block, and the first block
					// that reaches that position returns.
					short stringCount = stream.readShort();

					for(int l = 0; l < stringCount; ++l) {
						String str = stream.readUTF();
						if (key == -2) {
							strings[cacheIndex] = str;
							++cacheIndex;
						} else if (key == l) {
							return str;
						}
					}

					closeStream();
				}
			}
		} catch (Exception e) {
			// Any exception returns NoLang: a missing resource, a short read, or an overflow of
			// the cache. finally still runs closeStream.
			return targetStr;
		} finally {
			closeStream();
		}

		return targetStr;
	}

	/**
	 * 设置短参数索引，用于从多语言表中定位键。
	 *
	 * @param locale 未使用
	 * @param num 索引值
	 */
	public static void setBrandIndex(String locale, int num) {
		brandIndex = num;
	}

	/**
	 * 根据索引或短整型键获取字符串。
	 *
	 * @param key 要解析的数据
	 * @return 对应的字符串
	 */
	public static synchronized String getString(Object key) {
		// A Short is used directly as a string index; any other object is cast to short[], so
		// other types throw ClassCastException.
		return key instanceof Short ? getStringWithArgs(((Short)key).shortValue(), null) : getStringFor((short[])key, null);
	}

	/**
	 * 根据短整型数组键获取字符串。
	 *
	 * @param table 包含短整型的数组
	 * @return 对应的字符串
	 */
	public static synchronized String getString(short[] table) {
		return getStringFor(table, null);
	}

	/**
	 * Picks the key for the current brandIndex from a per-locale table. brandIndex must be below
	 * the array length.
	 */
	private static synchronized String getStringFor(short[] table, String[] params) {
		// Example: with brandIndex 1, getString(localeCharH) returns strings[226].
		return getStringWithArgs(table[brandIndex], params);
	}

	/**
	 * 根据字符串索引获取字符串。
	 *
	 * @param key 字符串键
	 * @return 对应的字符串
	 */
	public static synchronized String getString(int key) {
		return getStringWithArgs(key, null);
	}

	/**
	 * 根据字符串索引获取字符串，并替换参数。
	 *
	 * @param key 字符串索引
	 * @param params 参数集合
	 * @return 对应的字符串
	 */
	public static synchronized String getStringWithArgs(int key, String[] params) {
		String targetStr = null;
		// The whole pack is read on the first lookup and on the first lookup after setLocale.
		if (strings == null) {
			loadStrings(-2);
		}

		// key must lie in 0..275 or the array access throws.
		targetStr = strings[key];
		if (targetStr != null) {
			targetStr = substitute(targetStr, params);
		} else {
			targetStr = "NoLang";
		}

		return targetStr;
	}

	/**
	 * 设置语言索引并存储。
	 *
	 * @param index 语言索引
	 */
	public static void setLocale(int index) {
		// Clearing the cache first makes the next lookup reload in the new locale. The index is
		// also saved under the setting that loadLocaleIndex reads at startup.
		strings = null;
		localeIndex = index;
		AccountStore.setSetting((short)16, (short)index);
		AccountStore.save();
	}

	/**
	 * 获取当前语言索引。
	 *
	 * @return 当前索引
	 */
	public static int getLocale() {
		return localeIndex;
	}
}
