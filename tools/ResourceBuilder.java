// Builds the game's binary resources from the adventure's description: the phrase tables,
// the data file, the chunk files (page texts, images, page scripts) and the glyph sheet.
// Usage: java tools/ResourceBuilder.java <description folder> <output folder>
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.imageio.ImageIO;

/**
 * main's order matters: value() resolves item keys only after their item lines are read, and
 * writeData needs the texts, pages and lists that readAdventure gathers.
 */
public class ResourceBuilder {
	/**
	 * GLYPHS is the length of GLYPH_CHARS; 16 cells of 12 px per row make the sheet 192 px wide.
	 */
	static final int GLYPHS = 75, CELL = 12, CELLS_PER_ROW = 16;
	/**
	 * File name prefixes for the text, image and script chunk files, indexed by the kind passed to
	 * writeChunks.
	 */
	static final String[] KINDS = { "t", "i", "s" };
	/**
	 * A character's index here is its glyph code; the first 12 (digits, + and -) are the narrow
	 * glyphs in glyphSheet.
	 */
	static final String GLYPH_CHARS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00DCabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00FC\u00DF:,./";

	// The glyph code of a character, as the game's text writer maps it; 255 is a word break.
	static int code(char c) {
		// Example: 'A' gives 12, while a space or any character not listed gives 255.
		int i = GLYPH_CHARS.indexOf(c);
		return i < 0 ? 255 : i;
	}

	static byte[] codes(String text) {
		// One byte per character, so code 255 is stored as the byte -1.
		byte[] bs = new byte[text.length()];
		for (int i = 0; i < bs.length; i++)
			bs[i] = (byte) code(text.charAt(i));
		return bs;
	}

	final File in, out;
	/**
	 * Indices into texts are later written as single bytes, so only the first 256 entries can be
	 * referred to.
	 */
	final List<byte[]> texts = new ArrayList<>(), phrases = new ArrayList<>();
	/**
	 * Items and opponents are numbered in declaration order; phraseKeys maps a saying key to its
	 * phrase index.
	 */
	final Map<String, Integer> items = new HashMap<>(), opponents = new HashMap<>(), phraseKeys = new HashMap<>();
	final ByteArrayOutputStream itemBytes = new ByteArrayOutputStream(), opponentBytes = new ByteArrayOutputStream(),
			templateBytes = new ByteArrayOutputStream(), abilityBytes = new ByteArrayOutputStream();
	final List<Integer> opponentNames = new ArrayList<>();
	final List<int[]> status = new ArrayList<>();
	final Map<String, int[]> lists = new HashMap<>();
	/**
	 * Each page text's symbol list; its index is what the page script's text command refers to.
	 */
	final List<List<Integer>> pageTexts = new ArrayList<>();
	/**
	 * Compiled page scripts, where the list index is the page number.
	 */
	final List<byte[]> pages = new ArrayList<>();
	int templateCount;

	ResourceBuilder(File in, File out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		ResourceBuilder builder = new ResourceBuilder(new File(args[0]), new File(args[1]));
		builder.out.mkdirs();
		builder.writeTables();
		builder.readAdventure();
		builder.writeData();
	}

	List<String> lines(String name) throws IOException {
		List<String> lines = new ArrayList<>();
		// Only a '#' in the first column marks a comment; blank lines are dropped for
		// adventure.txt alone, so in tables.txt they become empty entries.
		for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !(line.trim().isEmpty() && name.equals("adventure.txt")))
				lines.add(line);
		return lines;
	}

	void writeTables() throws IOException {
		List<String> lines = lines("tables.txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the line count and each
		// line's length must stay within 255.
		bytes.write(lines.size());
		for (String line : lines) {
			byte[] bs = codes(line);
			bytes.write(bs.length);
			bytes.write(bs);
		}
		Files.write(new File(out, "tables.bin").toPath(), bytes.toByteArray());
	}

	// A number, an item key or an a/b pair of skill halves, packed as the game packs them.
	int value(String token) {
		// Item keys are looked up first, so a key spelled like a number takes that item's index.
		if (items.containsKey(token))
			return items.get(token);
		if (token.equals("-"))
			return -1;
		int slash = token.indexOf('/');
		if (slash > 0) {
			int high = Integer.parseInt(token.substring(0, slash)), low = Integer.parseInt(token.substring(slash + 1));
			int total = high + low;
			// Shift binds tighter than |, so the high part sits above bit 5. Example "7/5": total
			// 12, (12 - 4) / 2 = 4, 7 - 4 = 3, so 12 | 96 = 108.
			return total | (high - Math.max((total - 4) / 2, 0)) << 5;
		}
		// decode also reads 0x hex, and a leading 0 makes the number octal, so "010" is 8.
		return Integer.decode(token);
	}

	int addText(String text) {
		// Returns the new entry's index, which callers write as one byte.
		texts.add(codes(text.trim()));
		return texts.size() - 1;
	}

	void readAdventure() throws IOException {
		DataOutputStream page = null;
		ByteArrayOutputStream pageBytes = null;
		List<Integer> rewards = null;
		for (String line : lines("adventure.txt")) {
			String head = line, name = null;
			// " : " splits a line into the tokenised head and a display text, which may itself
			// contain spaces.
			int colon = line.indexOf(" : ");
			if (colon >= 0) {
				head = line.substring(0, colon);
				name = line.substring(colon + 3);
			}
			String[] t = head.trim().split("\\s+");
			switch (t[0]) {
			case "stat":
				// Takes everything after the keyword, including any " : " part.
				addText(line.substring(5));
				break;
			case "list":
				int[] values = new int[t.length - 2];
				for (int i = 0; i < values.length; i++)
					values[i] = value(t[i + 2]);
				lists.put(t[1], values);
				break;
			case "item":
				items.put(t[1], items.size());
				// Item record: one value byte, a 16-bit value high byte first, the name's text
				// index, then any further values.
				itemBytes.write(value(t[2]));
				itemBytes.write(value(t[3]) >> 8);
				itemBytes.write(value(t[3]));
				itemBytes.write(addText(name));
				for (int i = 4; i < t.length; i++)
					itemBytes.write(value(t[i]));
				break;
			case "opponent":
				opponents.put(t[1], opponentNames.size());
				opponentNames.add(addText(name));
				// Exactly seven value bytes per opponent, checked after all lines are read.
				for (int i = 2; i < 9; i++)
					opponentBytes.write(value(t[i]));
				break;
			case "template":
				String[] names = name.split(" / ");
				templateBytes.write(addText(names[0]));
				templateBytes.write(addText(names[1]));
				// Parsed as long so hex flags above 7FFFFFFF still read; the four bytes are
				// written high byte first.
				int flags = (int) Long.parseLong(t[1], 16);
				for (int i = 24; i >= 0; i -= 8)
					templateBytes.write(flags >> i);
				for (int i = 2; i < t.length; i++)
					if (!t[i].equals("|"))
						templateBytes.write(value(t[i]));
				templateCount++;
				break;
			case "ability":
				abilityBytes.write(addText(name));
				// Seven bytes per ability: name index, a 16-bit value and four value bytes, which
				// with nine abilities gives the checked 63.
				abilityBytes.write(value(t[1]) >> 8);
				abilityBytes.write(value(t[1]));
				for (int i = 2; i < 6; i++)
					abilityBytes.write(value(t[i]));
				break;
			case "status":
				status.add(new int[] { value(t[1]), addText(name) });
				break;
			case "saying":
				// Phrases are appended after texts in writeData, so phrase k ends up at string
				// index stringOffset + k.
				phraseKeys.put(t[1], phrases.size());
				phrases.add(codes(name));
				break;
			case "page":
				// A page line closes the page before it; commands are only valid after the first
				// page line, since page is null before it.
				if (page != null)
					pages.add(pageScript(rewards, pageBytes));
				if (Integer.parseInt(t[1]) != pages.size())
					throw new IOException("pages must be numbered in order: " + line);
				pageBytes = new ByteArrayOutputStream();
				page = new DataOutputStream(pageBytes);
				rewards = new ArrayList<>();
				break;
			case "reward":
				for (int i = 1; i < 4; i++)
					rewards.add(value(t[i]));
				break;
			default:
				// Any other keyword is a command of the current page.
				command(page, line.trim(), t);
			}
		}
		// The last page has no following page line, so it is closed here.
		pages.add(pageScript(rewards, pageBytes));
		// Besides the record sizes, at least 56 texts are required.
		if (templateBytes.size() != templateCount * 74 || abilityBytes.size() != 63
				|| opponentBytes.size() != opponentNames.size() * 7 || texts.size() < 56)
			throw new IOException("templates take 74 bytes, the nine abilities 63, opponents 7 each");
	}

	/**
	 * Layout: a byte with the number of reward triples, each reward value as 16 bits, then the
	 * commands. Example: two reward lines give 6 values, so a byte 2 followed by 12 bytes.
	 */
	byte[] pageScript(List<Integer> rewards, ByteArrayOutputStream commands) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(rewards.size() / 3);
		for (int reward : rewards)
			data.writeShort(reward);
		data.write(commands.toByteArray());
		return bytes.toByteArray();
	}

	// Page text: a paragraph for text; for say, a run that the next command goes on after a break.
	// ~ is a word break.
	void pageText(DataOutputStream page, String text, boolean paragraph) throws IOException {
		List<Integer> symbols = new ArrayList<>();
		for (char c : text.toCharArray())
			symbols.add(c == '~' ? 255 : code(c));
		// A text ends with a row end (254); a say ends with a break (255), so the next command's
		// text continues the run.
		symbols.add(paragraph ? 254 : 255);
		page.writeByte(0);
		// Command 0 followed by the 16-bit index of the symbol list.
		page.writeShort(pageTexts.size());
		pageTexts.add(symbols);
	}

	/**
	 * The index plus 2 is the opcode, so "*" becomes 5 and "or" 27; opcodes 14 and 15 stay free
	 * for dice, table and variables.
	 */
	static final String[] BINARY = { "*", "/", "+", "-", "<", ">", "==", "<=", ">=", "!=", "and", "or" };

	// Expressions in prefix order: numbers, not, neg, the binary operators, d6, d20, table e,
	// var n, stat n, round, life n.
	int expression(DataOutputStream page, String[] t, int i) throws IOException {
		String token = t[i++];
		int op;
		switch (token) {
		case "not":
		case "neg":
			// not gives 1, neg gives 3, and each takes one operand.
			page.writeByte(1 | (token.equals("not") ? 0 : 1) << 1);
			return expression(page, t, i);
		case "d6":
			page.writeByte(1 | 14 << 1);
			return i;
		case "d20":
			page.writeByte(1 | 14 << 1 | 1 << 5);
			return i;
		case "table":
			page.writeByte(1 | 14 << 1 | 2 << 5);
			return expression(page, t, i);
		case "var":
		case "stat":
		case "life":
			// Sub-kinds: var 0, stat 1, round 2, life 3; the next token is the operand byte.
			page.writeByte(1 | 15 << 1 | (token.equals("var") ? 0 : token.equals("stat") ? 1 : 3) << 5);
			page.writeByte(value(t[i]));
			return i + 1;
		case "round":
			page.writeByte(1 | 15 << 1 | 2 << 5);
			// Round takes no operand, but a 0 byte keeps the same two-byte layout as the other
			// variables.
			page.writeByte(0);
			return i;
		default:
			if ((op = java.util.Arrays.asList(BINARY).indexOf(token)) >= 0) {
				page.writeByte(1 | (op + 2) << 1);
				// The left operand is parsed first and its end index starts the right one.
				return expression(page, t, expression(page, t, i));
			}
			int value = Integer.parseInt(token);
			if (value < 0) {
				// A negative literal becomes neg followed by its absolute value.
				page.writeByte(1 | 1 << 1);
				value = -value;
			}
			// Only literals up to 127 keep their value after the shift.
			page.writeByte(value << 1);
			return i;
		}
	}

	/**
	 * t holds the tokens of the head, and line the whole trimmed line.
	 */
	void command(DataOutputStream page, String line, String[] t) throws IOException {
		int i;
		switch (t[0]) {
		case "text":
		case "say":
			pageText(page, line.substring(t[0].length()).trim(), t[0].equals("text"));
			return;
		case "phrase":
			page.writeByte(3);
			// The key must come from an earlier saying line; otherwise get returns null and
			// unboxing throws.
			page.writeByte(phraseKeys.get(t[1]));
			return;
		case "number": // a number for each rule variant
			page.writeByte(1);
			page.writeByte(value(t[1]));
			page.writeByte(value(t[2]));
			return;
		case "show":
			page.writeByte(11);
			expression(page, t, 1);
			return;
		case "modify": // stat, which modifier (0 or 1), amount
			page.writeByte(7);
			// Stat index and modifier bit share one byte. Example: stat 9, modifier 1 gives 19.
			page.writeByte(value(t[1]) << 1 | value(t[2]));
			expression(page, t, 3);
			return;
		case "set":
			page.writeByte(6);
			page.writeByte(value(t[1]));
			expression(page, t, 2);
			return;
		case "if":
			page.writeByte(8);
			expression(page, t, 1);
			return;
		case "else":
			page.writeByte(9);
			return;
		case "endif":
			page.writeByte(10);
			return;
		case "experience":
			page.writeByte(12);
			page.writeShort(value(t[1]));
			return;
		case "find":
			page.writeByte(13);
			page.writeByte(value(t[1]));
			return;
		case "save":
			page.writeByte(14);
			return;
		case "load":
			page.writeByte(15);
			return;
		case "upload":
			page.writeByte(19);
			return;
		case "goto":
		case "newhero":
		case "download":
			// 2, 17 or 18, followed by the 16-bit page.
			page.writeByte(t[0].equals("goto") ? 2 : t[0].equals("newhero") ? 17 : 18);
			page.writeShort(value(t[1]));
			return;
		case "check": // check <stat> <success page> <failure page> <modifier expression>
			page.writeByte(4);
			page.writeByte(value(t[1]));
			// The modifier expression is written before the two pages, although it comes last on
			// the line.
			expression(page, t, 4);
			page.writeShort(value(t[2]));
			page.writeShort(value(t[3]));
			return;
		case "roll":
			page.writeByte(20);
			expression(page, t, 1);
			return;
		case "clear":
			page.writeByte(21);
			page.writeByte(value(t[1]));
			return;
		case "fight": // fight <flags> <win> <defeat> <flee> <abort> <opponents...> [if <expression>]
			page.writeByte(5);
			int count = 0;
			// Opponent keys start at token 6 and run up to "if" or the end.
			for (i = 6; i < t.length && !t[i].equals("if"); i++)
				count++;
			page.writeByte(count);
			for (i = 6; i < 6 + count; i++) {
				page.writeByte(opponents.get(t[i]));
				// Each opponent is written as its index and its name's text index.
				page.writeByte(opponentNames.get(opponents.get(t[i])));
			}
			// decode lets flags be written in hex.
			page.writeByte(Integer.decode(t[1]));
			for (i = 2; i < 6; i++)
				page.writeShort(value(t[i]));
			// A condition is read only when the abort page t[5] is not "-"; it starts after the
			// "if" token, so such a line needs one.
			if (value(t[5]) >= 0)
				expression(page, t, 7 + count);
			return;
		case "shop": // shop <exit page> <items...> ; <buy markup> ; <sell markup>
			String[] parts = line.split(";");
			String[] head = parts[0].trim().split("\\s+");
			page.writeByte(22);
			// The buy and sell markup expressions come before the exit page and item bits in the
			// output.
			expression(page, parts[1].trim().split("\\s+"), 0);
			expression(page, parts[2].trim().split("\\s+"), 0);
			page.writeShort(value(head[1]));
			byte[] bits = new byte[(items.size() - 1) / 8 + 1];
			for (i = 2; i < head.length; i++)
				bits[value(head[i]) / 8] |= 1 << (value(head[i]) % 8);
			page.write(bits);
			return;
		case "nop":
			page.writeByte(16);
			return;
		default:
			throw new IOException("unknown line: " + line);
		}
	}

	// One decoding tree for each context: the start, after a row end, after a break, after each glyph.
	static class Node {
		/**
		 * count is the frequency; symbol is a leaf value, or -1 for an inner node.
		 */
		final int count, symbol;
		final Node left, right;

		Node(int count, int symbol, Node left, Node right) {
			this.count = count;
			this.symbol = symbol;
			this.left = left;
			this.right = right;
		}
	}

	// Leaf values: 0 ends the text, 1 a row end, 2 a break, 3 + code a glyph; a leaf's value is also
	// the context of the next symbol.
	static int leaf(int symbol) {
		// Example: 'A' (glyph 12) is leaf 15; there are GLYPHS + 3 = 78 leaf values and contexts.
		return symbol == 254 ? 1 : symbol == 255 ? 2 : symbol + 3;
	}

	/**
	 * Pre-order: a leaf is its value, and an inner node is a negative offset followed by its left
	 * subtree. The offset is -(1 + left subtree size), so the right child lies at the node's index
	 * minus the offset. Example: two leaves A and B give [-2, A, B].
	 */
	static void serialize(Node node, List<Integer> tree) {
		if (node.left == null) {
			tree.add(node.symbol);
			return;
		}
		int at = tree.size();
		tree.add(0);
		serialize(node.left, tree);
		tree.set(at, at - tree.size());
		serialize(node.right, tree);
	}

	static void codesOf(Node node, String prefix, Map<Integer, String> codes) {
		if (node.left == null)
			codes.put(node.symbol, prefix);
		else {
			codesOf(node.left, prefix + "0", codes);
			codesOf(node.right, prefix + "1", codes);
		}
	}

	/**
	 * Each symbol is coded with the Huffman tree of the symbol before it (context 0 at a text's
	 * start). Counting and encoding walk the same contexts, so their codes match. Returns one
	 * serialized tree per context and adds one bit-packed chunk per page text.
	 */
	byte[][] encodeTexts(List<byte[]> chunks) {
		int contexts = GLYPHS + 3;
		int[][] counts = new int[contexts][contexts];
		for (List<Integer> text : pageTexts) {
			int context = 0;
			for (int symbol : text) {
				counts[context][leaf(symbol)]++;
				context = leaf(symbol);
			}
			// Counts the end-of-text leaf 0 in the last context of each text.
			counts[context][0]++;
		}
		byte[][] trees = new byte[contexts][];
		List<Map<Integer, String>> bitCodes = new ArrayList<>();
		for (int context = 0; context < contexts; context++) {
			PriorityQueue<Node> queue = new PriorityQueue<>((a, b) -> a.count - b.count);
			for (int symbol = 0; symbol < contexts; symbol++)
				if (counts[context][symbol] > 0)
					queue.add(new Node(counts[context][symbol], symbol, null, null));
			if (queue.isEmpty())
				queue.add(new Node(1, 0, null, null));
			while (queue.size() > 1) {
				Node a = queue.poll(), b = queue.poll();
				queue.add(new Node(a.count + b.count, -1, a, b));
			}
			List<Integer> tree = new ArrayList<>();
			Node root = queue.poll();
			serialize(root, tree);
			trees[context] = new byte[tree.size()];
			for (int i = 0; i < tree.size(); i++)
				if ((trees[context][i] = (byte) (int) tree.get(i)) != tree.get(i))
					throw new IllegalStateException("decoding tree too large");
			Map<Integer, String> map = new HashMap<>();
			codesOf(root, "", map);
			bitCodes.add(map);
		}
		for (List<Integer> text : pageTexts) {
			StringBuilder bits = new StringBuilder();
			int context = 0;
			for (int symbol : text) {
				bits.append(bitCodes.get(context).get(leaf(symbol)));
				context = leaf(symbol);
			}
			bits.append(bitCodes.get(context).get(0));
			// One bit more than the text needs, so that the reader reaches its last symbols.
			byte[] bs = new byte[(bits.length() + 8) / 8];
			for (int i = 0; i < bits.length(); i++)
				if (bits.charAt(i) == '1')
					bs[i / 8] |= 0x80 >> (i % 8);
			chunks.add(bs);
		}
		return trees;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * A solid single-colour PNG used as filler image.
	 */
	static byte[] blank(int width, int height, int color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(color));
		g.fillRect(0, 0, width, height);
		return png(image);
	}

	// The glyph sheet: 12 px cells; digits, + and - are 6 px wide and stand again inverted in the
	// right half of their cell.
	static byte[] glyphSheet(byte[] widths) throws IOException {
		BufferedImage image = new BufferedImage(CELLS_PER_ROW * CELL, (GLYPHS - 1) / CELLS_PER_ROW * CELL + CELL,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		FontMetrics metrics = g.getFontMetrics();
		for (int c = 0; c < GLYPHS; c++) {
			int x = c % CELLS_PER_ROW * CELL, y = c / CELLS_PER_ROW * CELL;
			String glyph = GLYPH_CHARS.substring(c, c + 1);
			int width = c < 12 ? 6 : Math.min(CELL, metrics.stringWidth(glyph) + 1);
			widths[c] = (byte) (width - 1);
			g.setColor(Color.BLACK);
			g.drawString(glyph, x, y + 10);
			if (c < 12) {
				g.fillRect(x + 6, y, 6, CELL);
				g.setColor(Color.WHITE);
				g.drawString(glyph, x + 6, y + 10);
			}
		}
		return png(image);
	}

	// Chunks are packed into files of at most maxFileSize bytes, as the game's reader expects.
	void writeChunks(int kind, List<byte[]> chunks, int maxFileSize, DataOutputStream data) throws IOException {
		List<ByteArrayOutputStream> files = new ArrayList<>();
		int total = 0;
		for (int i = 0; i < chunks.size(); i++) {
			total += chunks.get(i).length;
			if (i == 0 || total > maxFileSize) {
				total = chunks.get(i).length;
				files.add(new ByteArrayOutputStream());
			}
			files.get(files.size() - 1).write(chunks.get(i));
		}
		for (int i = 0; i < files.size(); i++)
			Files.write(new File(out, KINDS[kind] + i + ".bin").toPath(), files.get(i).toByteArray());
		data.writeByte(files.size());
		data.writeShort(chunks.size());
		for (byte[] chunk : chunks)
			data.writeShort(chunk.length);
	}

	void writeData() throws IOException {
		// The lists maxfilesize, overlays, variables, visited, spells, statdata, groups,
		// levelcosts and random must all be present in the adventure.
		int maxFileSize = lists.get("maxfilesize")[0];
		List<byte[]> textChunks = new ArrayList<>(), images = new ArrayList<>();
		byte[][] trees = encodeTexts(textChunks);
		byte[] widths = new byte[GLYPHS];
		// Image order: glyph sheet 0, a 26 px white square 1, the eight frame pieces 2 to 9, then
		// the overlays.
		images.add(glyphSheet(widths));
		images.add(blank(26, 26, 0xFFFFFF));
		// The frame: corners, top and bottom edge and middle, side edge and middle.
		int[][] frame = { { 7, 7 }, { 7, 7 }, { 14, 7 }, { 7, 7 }, { 7, 7 }, { 7, 14 }, { 7, 7 }, { 7, 7 } };
		for (int[] size : frame)
			images.add(blank(size[0], size[1], 0x808080));
		for (int i = 0; i < lists.get("overlays")[0]; i++)
			images.add(blank(176, 220, 0xFFFFFF));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(1);
		data.writeByte(lists.get("overlays")[0]);
		data.writeByte(lists.get("variables")[0]);
		data.writeByte(status.size());
		for (int[] pair : status) {
			data.writeByte(pair[0]);
			data.writeByte(pair[1]);
		}
		data.writeByte(lists.get("visited")[0]);
		data.writeByte(templateCount);
		data.write(templateBytes.toByteArray());
		data.writeByte(opponentNames.size());
		data.write(opponentBytes.toByteArray());
		data.writeByte(items.size());
		data.write(itemBytes.toByteArray());
		data.write(abilityBytes.toByteArray());
		// The first phrase's index in the joined string table, written below so phrases can be
		// found after the texts.
		int stringOffset = texts.size();
		texts.addAll(phrases);
		data.writeByte(texts.size());
		for (byte[] text : texts) {
			data.writeByte(text.length);
			data.write(text);
		}
		data.writeShort(maxFileSize);
		data.writeByte(stringOffset);
		writeChunks(0, textChunks, maxFileSize, data);
		writeChunks(1, images, maxFileSize, data);
		writeChunks(2, pages, maxFileSize, data);
		data.writeByte(GLYPHS);
		data.write(widths);
		// One tree per context with no count before them, each preceded by its byte length.
		for (byte[] tree : trees) {
			data.writeByte(tree.length);
			data.write(tree);
		}
		// These lists are written without counts, so their lengths are fixed by what reads them;
		// only random carries a count.
		for (String name : new String[] { "spells", "statdata", "groups" })
			for (int value : lists.get(name))
				data.writeByte(value);
		for (int value : lists.get("levelcosts"))
			data.writeShort(value);
		data.writeByte(lists.get("random").length);
		for (int value : lists.get("random"))
			data.writeByte(value);
		Files.write(new File(out, "data.bin").toPath(), bytes.toByteArray());
	}
}
