import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Build step: writes the language pack im.lng that LocaleStrings.loadStrings reads, from the
 * readable sources (one "id=text" a line, UTF-8) given in locale order.
 * Usage: java LangPack.java OUT_FILE en_US.txt fr_CA.txt
 */
public class LangPack {
	static final int COUNT = 276;

	public static void main(String[] args) throws IOException {
		// The first argument is the output file; each further one is a locale source, in pack
		// order.
		int locales = args.length - 1;
		String[][] texts = new String[locales][];
		for (int i = 0; i < locales; i++) {
			texts[i] = read(new File(args[i + 1]));
		}
		// Header: version byte, blocks per locale (1), locale count, one table offset per locale.
		// Each table holds one block offset; each block is a count byte (0), the offset of its
		// string list, then the string count and the strings as readUTF reads them.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Three header bytes plus one 4-byte table offset per locale.
		int headerSize = 3 + 4 * locales;
		byte[][] blocks = new byte[locales][];
		int[] tableOffsets = new int[locales];
		int pos = headerSize;
		for (int i = 0; i < locales; i++) {
			tableOffsets[i] = pos;
			int blockOffset = pos + 4;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream block = new DataOutputStream(b);
			block.writeByte(0);
			// The string list starts after the count byte and this int: with one locale the table
			// is at 7, the block at 11 and the list at 16.
			block.writeInt(blockOffset + 5);
			block.writeShort(COUNT);
			for (int id = 0; id < COUNT; id++) {
				block.writeUTF(texts[i][id]);
			}
			block.flush();
			blocks[i] = b.toByteArray();
			pos = blockOffset + blocks[i].length;
		}
		out.writeByte(1);
		out.writeByte(1);
		// Only the low 8 bits are written, so at most 255 locales fit.
		out.writeByte(locales);
		for (int i = 0; i < locales; i++) {
			out.writeInt(tableOffsets[i]);
		}
		for (int i = 0; i < locales; i++) {
			out.writeInt(tableOffsets[i] + 4);
			out.write(blocks[i]);
		}
		out.flush();
		File target = new File(args[0]);
		target.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(target);
		file.write(bytes.toByteArray());
		file.close();
	}

	static String[] read(File f) throws IOException {
		String[] t = new String[COUNT];
		for (int i = 0; i < COUNT; i++) {
			t[i] = "";
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			int eq = line.indexOf('=');
			// Comments, lines without '=' and lines starting with it are skipped; only the first
			// '=' splits, so a text may contain more.
			if (line.startsWith("#") || eq < 1) {
				continue;
			}
			int id = Integer.parseInt(line.substring(0, eq).trim());
			if (id < 0 || id >= COUNT) {
				throw new IOException(f + ": id out of range: " + id);
			}
			// A repeated id keeps its last text; ids left out stay empty.
			t[id] = unescape(line.substring(eq + 1));
		}
		in.close();
		return t;
	}

	static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash takes the next char literally, except that n gives a newline.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'n' ? '\n' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
