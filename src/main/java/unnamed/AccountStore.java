package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The application settings (by short id), the account records (String[28] each) and the
 * built-in provider (type) table, kept in the record store "!@$234*@_ACCOUNTS": record 1 holds
 * the settings and per-type flags, record 2 the current account and all account records.
 */
public final class AccountStore {
	public static final String version = "1.0.0";

	/** Passed where a list item has no index of its own. */
	public static final int NO_INDEX = -1;
	/** First of the 12 consecutive images of the tips banner frames. */
	public static final int TIPS_IMAGES = 1117952;

	private static final String STORE_NAME = "!@$234*@_ACCOUNTS";
	private static final int RECORD_FIELDS = 28;
	private static final int SETTINGS = 17;
	private static final String SERVICE_URL = ""; // unused: SyncSession reads the one address setting
	private static final int UNREAD_ICONS = 1115904;
	private static final int OVERLAY_ICONS = 1116160;

	/** Brand names, indexed by record field 3 and type field 2. Brands 1, 2 and 7 have their own strings. */
	public static final String[] names = {"Mail", "Example", "Net", "Sample", "Test", "Demo", "Other", "Org"};

	/** Domain suffixes offered by the pickers of type 1 (default), 4 and 7. */
	public static final String[] defaultSuffixes = {"@example.net", "@mail.example.net", "@example.info"};
	public static final String[] type4Suffixes = {"@example.org", "@staff.example.org"};
	public static final String[] type7Suffixes = {"@example.com", "@mail.example.com", "@box.example.com"};

	/*
	 * Type fields: 0 name, 1 service URL, 2 brand, 3 "1" = basic type (no server profile),
	 * 4 "1" = push notification registration, 5 "1" = composer offers the copy option,
	 * 6 default domain suffix, 7 "1" = password may be stored, 8 type id, 9 branded title ("" = none),
	 * 10/11 max length of user name / password, 12 unused, 13 "1" = keep predictive input on the
	 * password, 14 max subject length, 15 "1" = terms of use must be accepted, 16 "1" = show
	 * recipients as "name <address>".
	 */
	private static final String[][] types = {
			{"Example Mail", SERVICE_URL, "1", "0", "1", "1", "@example.com", "1", "0", "Example Mail", "64", "32", "", "0", "100", "1", "1"},
			{"Example Net", SERVICE_URL, "2", "0", "0", "1", "@example.net", "1", "1", "Example Net", "64", "32", "", "0", "100", "0", "1"},
			{"Sample Mail", SERVICE_URL, "1", "0", "0", "1", "@sample.example", "1", "2", "", "64", "32", "", "0", "100", "0", "0"},
			{"Test Mail", SERVICE_URL, "2", "0", "0", "1", "@test.example", "1", "3", "", "64", "32", "", "1", "100", "0", "0"},
			{"Example Org", SERVICE_URL, "7", "0", "1", "1", "@example.org", "1", "4", "Example Org", "64", "32", "", "0", "100", "1", "1"},
			{"Demo Mail", SERVICE_URL, "1", "0", "0", "0", "@demo.example", "1", "5", "", "64", "32", "", "0", "80", "0", "0"},
			{"Other Mail", SERVICE_URL, "2", "1", "0", "0", "@other.example", "0", "6", "", "64", "32", "", "0", "80", "0", "0"},
			{"Example Com", SERVICE_URL, "7", "0", "1", "1", "@example.com", "1", "7", "Example Com", "64", "32", "", "0", "100", "0", "1"},
			{"Mail Box", SERVICE_URL, "1", "1", "0", "0", "@mailbox.example", "0", "8", "", "64", "32", "", "0", "80", "0", "0"}};

	private static int[] settings = new int[SETTINGS];
	private static String installedVersion = "";
	private static int[] typeFlags = new int[types.length];
	private static Vector records = new Vector();
	private static int current = -1;
	private static int position = -1;
	private static int brand = -1;
	private static boolean loaded = false;
	private static Object owner = null;
	private static String draftHint = "";

	private AccountStore() {
	}

	// ---- lifecycle and persistence

	/**
	 * Loads settings and records from the record store. Runs from LocaleStrings' static
	 * initialiser, so it uses no strings and throws nothing.
	 */
	public static synchronized void open() {
		if (loaded) {
			return;
		}
		// Set before loading, so a failed load is not retried and a nested call on the same thread
		// returns at once.
		loaded = true;
		reset();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			// A store with fewer than two records keeps the defaults from reset.
			if (rs.getNumRecords() >= 2) {
				readSettings(rs.getRecord(1));
				readRecords(rs.getRecord(2));
			}
		} catch (Exception e) {
			// Any read error drops the partly read values and falls back to the defaults.
			reset();
		} finally {
			close(rs);
		}
	}

	/**
	 * Makes sure the store is loaded and clears the provider and brand selection.
	 */
	public static void init() {
		open();
		position = -1;
		brand = -1;
	}

	/**
	 * Reloads from the record store after the start-up clean-up: when the store was wiped, the
	 * tables go back to their defaults.
	 */
	public static synchronized void reload() {
		loaded = false;
		open();
	}

	public static synchronized void save() {
		RecordStore rs = null;
		try {
			// Both records are serialised before the store is opened, so a serialisation error
			// leaves the store untouched; later errors are swallowed.
			byte[] s = writeSettings();
			byte[] r = writeRecords();
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			// A store without exactly two records is deleted and rebuilt, because ids in a fresh
			// store start at 1, so the two adds land in records 1 and 2.
			if (rs.getNumRecords() != 2) {
				close(rs);
				rs = null;
				try {
					RecordStore.deleteRecordStore(STORE_NAME);
				} catch (Exception e) {
				}
				rs = RecordStore.openRecordStore(STORE_NAME, true);
				rs.addRecord(s, 0, s.length);
				rs.addRecord(r, 0, r.length);
			} else {
				rs.setRecord(1, s, 0, s.length);
				rs.setRecord(2, r, 0, r.length);
			}
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	public static void commit() {
		save();
	}

	public static void commit(int index) {
		// Saves every account, whatever index is.
		save();
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private static void reset() {
		settings = new int[SETTINGS];
		// Setting 16 starts at -1, all others at 0.
		settings[16] = -1;
		installedVersion = "";
		typeFlags = new int[types.length];
		records = new Vector();
		current = -1;
	}

	private static byte[] writeSettings() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(settings.length);
		for (int i = 0; i < settings.length; i++) {
			out.writeInt(settings[i]);
		}
		out.writeUTF(installedVersion);
		out.writeInt(typeFlags.length);
		for (int i = 0; i < typeFlags.length; i++) {
			out.writeInt(typeFlags[i]);
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void readSettings(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Counts that differ from the current array sizes are tolerated: extra values are read and
		// dropped, missing ones keep the defaults set by reset.
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int v = in.readInt();
			if (i < settings.length) {
				settings[i] = v;
			}
		}
		installedVersion = in.readUTF();
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			int v = in.readInt();
			if (i < typeFlags.length) {
				typeFlags[i] = v;
			}
		}
	}

	private static byte[] writeRecords() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(current);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			String[] rec = (String[]) records.elementAt(i);
			for (int f = 0; f < RECORD_FIELDS; f++) {
				// Null fields are written as ""; every record needs at least RECORD_FIELDS
				// entries.
				out.writeUTF(rec[f] == null ? "" : rec[f]);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void readRecords(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int cur = in.readInt();
		int n = in.readInt();
		Vector v = new Vector(n);
		for (int i = 0; i < n; i++) {
			String[] rec = new String[RECORD_FIELDS];
			for (int f = 0; f < RECORD_FIELDS; f++) {
				rec[f] = in.readUTF();
			}
			v.addElement(rec);
		}
		records = v;
		// A stored index past the list becomes -1.
		current = cur < n ? cur : -1;
	}

	// ---- settings

	public static synchronized int getSetting(short id) {
		// Unknown ids read as 0, and setSetting ignores them.
		return id >= 0 && id < settings.length ? settings[id] : 0;
	}

	public static synchronized void setSetting(short id, int value) {
		if (id >= 0 && id < settings.length) {
			settings[id] = value;
		}
	}

	/**
	 * Text setting 10: the software version the server last reported.
	 */
	public static synchronized String getTextSetting(short id) {
		// Every id maps to the one stored text.
		return installedVersion;
	}

	public static synchronized void setSetting(short id, String value) {
		installedVersion = value == null ? "" : value;
	}

	// ---- current account, provider position and brand

	public static synchronized int currentIndex() {
		// Guards against an index left behind after the list shrank.
		return current < records.size() ? current : -1;
	}

	public static synchronized void select(int index) {
		current = index >= 0 && index < records.size() ? index : -1;
	}

	/**
	 * Sets the provider row picked on the provider list; clearAccount also drops the current
	 * account.
	 */
	public static synchronized void setCurrent(int pos, boolean clearAccount) {
		// The position is kept even outside the table; the brand only changes for a valid row.
		position = pos;
		if (pos >= 0 && pos < types.length) {
			selectBrand(Integer.parseInt(types[pos][2]), false);
		}
		if (clearAccount) {
			current = -1;
		}
	}

	/**
	 * Selects the brand whose strings and layout are used; -1 for none.
	 */
	public static void selectBrand(int brandIndex, boolean force) {
		// Strings are reloaded only on a brand change unless forced; an out-of-range brand is kept
		// as given, but LocaleStrings gets brand 0.
		if (force || brandIndex != brand) {
			brand = brandIndex;
			LocaleStrings.init();
			LocaleStrings.setBrandIndex(null, brandIndex < 0 || brandIndex >= names.length ? 0 : brandIndex);
		}
	}

	/**
	 * The current brand, or -1 if none is selected.
	 */
	public static int getBrand() {
		return brand;
	}

	public static int positionOf(int type) {
		for (int i = 0; i < types.length; i++) {
			// Matches field 8, the type id as decimal text, not the row number.
			if (Integer.toString(type).equals(types[i][8])) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized int count() {
		return records.size();
	}

	public static int size() {
		return types.length;
	}

	/**
	 * Type for sessions without an account (upgrade check, new mail for an unknown account).
	 */
	public static short defaultType() {
		return 0;
	}

	// ---- account records

	public static synchronized String[] getRecord(int index) {
		return index >= 0 && index < records.size() ? (String[]) records.elementAt(index) : null;
	}

	/**
	 * Field f of account index; "" when there is no such account or field.
	 */
	public static synchronized String getField(int index, int f) {
		String[] rec = getRecord(index);
		return rec == null || f < 0 || f >= rec.length || rec[f] == null ? "" : rec[f];
	}

	public static synchronized void setField(int index, int f, String value, boolean commitNow) {
		String[] rec = getRecord(index);
		if (rec != null && f >= 0 && f < rec.length) {
			rec[f] = value == null ? "" : value;
			if (commitNow) {
				save();
			}
		}
	}

	/**
	 * Adds a record at index (appends when index is out of range) and returns its index.
	 */
	public static synchronized int insertRecord(String[] rec, int index) {
		if (index < 0 || index > records.size()) {
			index = records.size();
		}
		records.insertElementAt(rec, index);
		// Keeps current on the same account: with current 2, inserting at 1 makes it 3. The array
		// itself is stored, not a copy.
		if (current >= index) {
			current++;
		}
		save();
		return index;
	}

	/**
	 * Removes the account (the delete flow of the account list).
	 */
	public static synchronized void removeRecord(int index) {
		if (index >= 0 && index < records.size()) {
			records.removeElementAt(index);
			// Removing the current account clears the selection; accounts after it move down one.
			if (current == index) {
				current = -1;
			} else if (current > index) {
				current--;
			}
			save();
		}
	}

	/**
	 * Fills the fields a new record still lacks and stores the password.
	 */
	public static void setRecordValues(String[] rec, String password) {
		// rec needs at least 19 entries; field 18 set to "0" means a new record starts unverified.
		for (int f = 0; f < rec.length; f++) {
			if (rec[f] == null) {
				rec[f] = "";
			}
		}
		rec[6] = password == null ? "" : password;
		rec[11] = "0";
		rec[16] = "0";
		rec[18] = "0";
	}

	/**
	 * Rewrites record index with the given type, login and notification values.
	 */
	public static synchronized void updateAccount(int type, String typeName, String user, String password, boolean savePassword,
			String address, String name, int index, String phone, String scope, String extra) {
		String[] rec = getRecord(index);
		// An unknown index changes and saves nothing; null arguments stay null here and are
		// written as "".
		if (rec == null) {
			return;
		}
		rec[0] = Integer.toString(type);
		rec[1] = typeName;
		rec[5] = user;
		rec[6] = password;
		rec[7] = savePassword ? "1" : "0";
		rec[9] = address;
		rec[12] = name;
		rec[8] = phone;
		rec[19] = scope;
		rec[13] = extra;
		save();
	}

	public static String getPassword(String[] rec) {
		return rec == null || rec[6] == null ? "" : rec[6];
	}

	public static boolean isVerified(int index) {
		return "1".equals(getField(index, 18));
	}

	/**
	 * True when the account's server profile is known.
	 */
	public static boolean isConfigured(int index) {
		return !StringUtil.isEmpty(getField(index, 20));
	}

	/**
	 * True while the display name is still derived from the login (user name or address).
	 */
	public static boolean isDefaultName(int index) {
		String name = getField(index, 4);
		return name.length() == 0 || name.equals(getField(index, 5)) || name.equals(getField(index, 9));
	}

	/**
	 * Change marks of a record (fields 21-23): 0 login changed, 1 password changed, 2 other.
	 */
	public static boolean isFlagSet(int index, int bit) {
		return "1".equals(getField(index, 21 + bit));
	}

	public static void markRecord(int index, int bit, boolean on) {
		setField(index, 21 + bit, on ? "1" : "0", false);
	}

	public static synchronized boolean isDuplicate(String user, int type, int index, String domain) {
		String login = user == null ? "" : user;
		int at = login.indexOf('@');
		if (at >= 0) {
			if (StringUtil.isEmpty(domain)) {
				domain = login.substring(at);
			}
			login = login.substring(0, at);
		}
		if (domain == null) {
			domain = "";
		}
		for (int i = 0; i < records.size(); i++) {
			String[] rec = (String[]) records.elementAt(i);
			if (i != index && Integer.toString(type).equals(rec[0]) && login.equalsIgnoreCase(rec[5])
					&& domain.equalsIgnoreCase(rec[17])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when another account already has this display name.
	 */
	public static synchronized boolean isTaken(String name, int type, int index) {
		for (int i = 0; i < records.size(); i++) {
			// Ignores case; a null name never matches.
			if (i != index && ((String[]) records.elementAt(i))[4].equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index of the account whose server id (field 10) is ownerId, or -1.
	 */
	public static synchronized int findRecord(String ownerId) {
		for (int i = 0; i < records.size(); i++) {
			// Exact, case-sensitive match.
			if (((String[]) records.elementAt(i))[10].equals(ownerId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the account with this name (display name, address or login), or -1.
	 */
	public static synchronized int indexOfAccount(String account) {
		if (account == null) {
			return -1;
		}
		for (int i = 0; i < records.size(); i++) {
			String[] rec = (String[]) records.elementAt(i);
			// The first record matching any of the three fields wins, so list order decides
			// between accounts sharing a name.
			if (account.equals(rec[4]) || account.equals(rec[9]) || account.equals(rec[5])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Saves the account's signature choice (0 append, 1 not; field 21) and its signature text
	 * (field 26).
	 */
	public static void setSignature(String account, int choice, String signature) {
		// An unknown account makes both calls do nothing; only the second call saves, writing both
		// fields at once.
		int index = indexOfAccount(account);
		setField(index, 21, Integer.toString(choice), false);
		setField(index, 26, signature, true);
	}

	/**
	 * Name of the account in the message source address: the login, with its domain when full.
	 */
	public static String getAccountName(int index, boolean full) {
		return full ? getField(index, 5) + getField(index, 17) : getField(index, 5);
	}

	public static Image getAccountIcon(String[] rec, Canvas canvas) {
		// A non-numeric brand field throws NumberFormatException; an empty one or one outside
		// names gives the base icon.
		int b = rec == null ? -1 : StringUtil.isEmpty(rec[3]) ? -1 : Integer.parseInt(rec[3]);
		return StringUtil.loadImage(b >= 0 && b < names.length ? brandImage(1114880, names[b]) : 1114880);
	}

	public static Image getTypeIcon(short type, Canvas canvas) {
		String[] def = getTypeSettings(type);
		return StringUtil.loadImage(def == null ? 1114880 : brandImage(1114880, names[Integer.parseInt(def[2])]));
	}

	public static void setDraftHint(String hint) {
		draftHint = hint;
	}

	// ---- per-account options

	/**
	 * 1 when replies keep the recipient in a read-only field (setting 3).
	 */
	public static int replyMode() {
		return getSetting((short) 3);
	}

	/**
	 * 0 when the signature is appended by default: the settings have it added (setting 1) and the
	 * account's own choice (field 21) does too.
	 */
	public static int signatureChoice(String account) {
		// Returns 1 when either the setting or the account's field 21 is non-zero; an unknown
		// account reads "" and counts as 0.
		return getSetting((short) 1) != 0 || getFieldInt(getField(indexOfAccount(account), 21), 0) != 0 ? 1 : 0;
	}

	public static int subjectLimit(String[] rec) {
		int limit = rec == null ? 0 : getFieldInt(rec[25], 0);
		// A missing, non-numeric or non-positive field 25 falls back to 100.
		return limit > 0 ? limit : 100;
	}

	/**
	 * The signature of the account (field 26).
	 */
	public static String getSignature(String account) {
		return getField(indexOfAccount(account), 26);
	}

	/**
	 * The current date and time as in a mail header, for example "Mon, 01 Jan 2024 10:00:00 +0000".
	 */
	public static String getMailDate() {
		// Always GMT, so the fixed "+0000" offset matches.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTime(new Date());
		String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		StringBuffer b = new StringBuffer();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1; MONTH is already 0-based.
		b.append(days[c.get(Calendar.DAY_OF_WEEK) - 1]).append(", ");
		b.append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append(' ');
		b.append(months[c.get(Calendar.MONTH)]).append(' ').append(c.get(Calendar.YEAR)).append(' ');
		b.append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':').append(twoDigits(c.get(Calendar.MINUTE))).append(':')
				.append(twoDigits(c.get(Calendar.SECOND))).append(" +0000");
		return b.toString();
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : Integer.toString(n);
	}

	// ---- provider (type) table

	public static String[] getTypeSettings(int type) {
		int pos = positionOf(type);
		return pos < 0 ? null : types[pos];
	}

	/**
	 * Field i of the type's definition; "" when unknown.
	 */
	public static String getTypeSetting(int type, short i) {
		String[] def = getTypeSettings(type);
		return def == null || i < 0 || i >= def.length ? "" : def[i];
	}

	public static boolean isEnabled(int type) {
		return "1".equals(getTypeSetting(type, (short) 5));
	}

	public static boolean isBasicType(int type) {
		return "1".equals(getTypeSetting(type, (short) 3));
	}

	public static String getDefaultAddress(int type) {
		return getTypeSetting(type, (short) 6);
	}

	public static boolean hasCustomLayout(int type) {
		return getTypeSetting(type, (short) 9).length() > 0;
	}

	public static String titleFor(String typeId) {
		int type = getFieldInt(typeId, -1);
		String title = getTypeSetting(type, (short) 9);
		return title.length() > 0 ? title : getTypeSetting(type, (short) 0);
	}

	/**
	 * True while the type's terms of use still have to be accepted (bit type of setting 5).
	 */
	public static boolean termsPending(int type, boolean check) {
		// Setting 5 holds one accepted bit per type id; the range check keeps the shift inside an
		// int, since Java would wrap 1 << 32 to bit 0.
		return "1".equals(getTypeSetting(type, (short) 15)) && type >= 0 && type < 32 && (getSetting((short) 5) & 1 << type) == 0;
	}

	/**
	 * Per-type flags; flag 0: the accepted terms are still to be reported at the next login.
	 */
	public static synchronized boolean getFlag(int type, int i) {
		int pos = positionOf(type);
		// Flags are kept per table position, not per type id; Java masks int shift counts to 5
		// bits, so a bit number of 32 wraps to bit 0.
		return pos >= 0 && (typeFlags[pos] & 1 << i) != 0;
	}

	public static synchronized void setFlag(int type, int i, boolean on) {
		int pos = positionOf(type);
		if (pos >= 0) {
			typeFlags[pos] = on ? typeFlags[pos] | 1 << i : typeFlags[pos] & ~(1 << i);
		}
	}

	/**
	 * Default notification scope of new accounts.
	 */
	public static String getScope() {
		return "all";
	}

	public static String[][] loadTypes() {
		String[][] all = new String[types.length][];
		// Only the outer array is copied: the rows are shared, so changing one changes the table.
		System.arraycopy(types, 0, all, 0, types.length);
		return all;
	}

	/**
	 * The providers past the seventh, shown behind "More".
	 */
	public static String[][] loadMoreTypes() {
		// With 9 types this gives rows 7 and 8; with 7 or fewer it is empty.
		int n = types.length - 7;
		if (n < 0) {
			n = 0;
		}
		String[][] more = new String[n][];
		System.arraycopy(types, types.length - n, more, 0, n);
		return more;
	}

	/**
	 * Image id of a brand's icon: base plus the brand's position in names.
	 */
	public static int brandImage(int base, String brandName) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(brandName)) {
				return base + i;
			}
		}
		// An unknown name gives the base image itself.
		return base;
	}

	public static int getUnreadIcon(int brandIndex) {
		// A negative brand gives the first icon.
		return UNREAD_ICONS + (brandIndex < 0 ? 0 : brandIndex);
	}

	public static int getOverlayIcon(int brandIndex) {
		return OVERLAY_ICONS + (brandIndex < 0 ? 0 : brandIndex);
	}

	// ---- ownership of the account list

	public static synchronized void claim(Object o) {
		owner = o;
	}

	public static synchronized void release(Object o) {
		// Only the current owner can release; a later claim replaces the owner without notice.
		if (owner == o) {
			owner = null;
		}
	}

	public static synchronized boolean isOwner(Object o) {
		// Null is never an owner, even when nothing is claimed.
		return o != null && owner == o;
	}

	// ---- parsing and lists

	public static int getFieldInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			// Surrounding spaces are allowed; null or unparsable text gives def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static String[] vectorToArray(Vector v) {
		if (v == null) {
			return new String[0];
		}
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++) {
			// Every element must be a String.
			a[i] = (String) v.elementAt(i);
		}
		return a;
	}

	public static Vector toVector(String[] a) {
		Vector v = new Vector();
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				v.addElement(a[i]);
			}
		}
		return v;
	}

	/**
	 * Splits a stored comma-separated address list.
	 */
	public static String[] splitList(String s) {
		String[] parts = StringUtil.split(s, ',', false);
		return parts == null ? new String[0] : parts;
	}

	/**
	 * One-line recipient list: "name <address>" or the bare address, separated by ", ".
	 */
	public static String joinValues(Vector names, Vector addresses) {
		StringBuffer b = new StringBuffer();
		int n = addresses == null ? 0 : addresses.size();
		for (int i = 0; i < n; i++) {
			String addr = (String) addresses.elementAt(i);
			// When names is shorter than addresses, the extra addresses are written bare.
			String name = names != null && i < names.size() ? (String) names.elementAt(i) : null;
			if (i > 0) {
				b.append(", ");
			}
			if (StringUtil.isEmpty(name) || name.equals(addr)) {
				b.append(addr);
			} else {
				b.append(name).append(" <").append(addr).append('>');
			}
		}
		return b.toString();
	}

	/**
	 * Stable 64-bit FNV-1a hash of s as 16 hex digits.
	 */
	public static String digest(String s) {
		long h = 0xcbf29ce484222325L;
		for (int i = 0; i < s.length(); i++) {
			// Whole 16-bit chars are XORed in, one step per char.
			h ^= s.charAt(i);
			h *= 0x100000001b3L;
		}
		// Long.toString prints a signed value, so the unsigned shift keeps the top 60 bits
		// positive and the last hex digit is added on its own; padding restores leading zeros.
		String hex = Long.toString(h >>> 4, 16) + Long.toString(h & 0xf, 16);
		while (hex.length() < 16) {
			hex = "0" + hex;
		}
		return hex;
	}

	/**
	 * Display form of a server date "yyyy-mm-dd hh:mm[:ss]": "dd/mm/yyyy hh:mm"; other forms are
	 * kept.
	 */
	public static String formatDate(String date) {
		if (date == null) {
			return "";
		}
		date = date.trim();
		// Seconds, if any, are dropped; shorter strings or other separators come back trimmed.
		if (date.length() >= 16 && date.charAt(4) == '-' && date.charAt(7) == '-' && date.charAt(10) == ' ') {
			return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4) + " " + date.substring(11, 16);
		}
		return date;
	}

	/**
	 * Display form of a sender "Name <address>": the name, or the address when there is none.
	 */
	public static String getSenderName(String sender) {
		if (sender == null) {
			return "";
		}
		int lt = sender.indexOf('<');
		if (lt < 0) {
			return sender.trim();
		}
		String name = sender.substring(0, lt).trim();
		if (name.length() > 1 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
			name = name.substring(1, name.length() - 1).trim();
		}
		if (name.length() > 0) {
			return name;
		}
		int gt = sender.indexOf('>', lt);
		// Without a name the address is used; a missing '>' takes the rest of the string.
		return sender.substring(lt + 1, gt < 0 ? sender.length() : gt).trim();
	}
}
