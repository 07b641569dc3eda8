/*
 * Runs a text-driven game as a MIDlet. On first start, loadData reads one packed resource into
 * templates, items, text and chunk-size tables, and the worker thread then loops: it loads the
 * current page's script chunk, interprets its opcodes in enterPage, and passes control to the text
 * view's selection loop, which may move currentPage. Character values come from a 72-byte template
 * row plus two 56-entry modifier rows, and modifier indices 52–55 form a four-position decimal
 * clock. Each page entry writes the state to a record store; saves, and hex-encoded GET uploads
 * and downloads, reuse that data. Input screens block the worker in waitForCommand until
 * commandAction notifies it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public final class DSAMidlet extends MIDlet implements Runnable, RecordComparator,
		RecordFilter, CommandListener {
	public static final String[] STRINGS = TextFlowWriter.strings;

	public static final byte[][] PHRASES = TextFlowWriter.tables;

	/**
	 * Labels indexed by equipment slot; showCharacter writes one before each equipped item.
	 */
	public byte[][] slotLabels = DSACanvas.splitRecords(PHRASES[60]);

	public DSACanvas canvas;

	public TextFlowWriter textView;

	public Display display;

	public Thread thread;

	public static final String SAVE_STORE = STRINGS[10];

	public static final String STATE_STORE = STRINGS[11];

	/**
	 * Number of entries in entryValues; entryValue treats slots outside 0..entryCount-1 as out of
	 * range.
	 */
	public int entryCount;

	public byte[] entryValues;

	/**
	 * stringOffset is added to the one-byte string operand of page opcode 3 before it is written.
	 */
	public byte stringOffset, dataFlags;

	public boolean firstRun;

	/**
	 * Indexed by chunk kind 0..2; each buffer is sized by readChunkSizes to the largest chunk of
	 * its kind, so any chunk of that kind fits.
	 */
	public final byte[][] chunkBuffers = new byte[3][];

	/**
	 * Byte count of the chunk currently held in each buffer; enterPage reads only that many bytes
	 * of chunkBuffers[2].
	 */
	public final int[] chunkLengths = new int[3];

	public final short[] chunkIds = new short[3];

	/**
	 * For each kind, the end offset of every chunk within the file that holds it.
	 */
	public final short[][] chunkEnds = new short[3][];

	/**
	 * For each kind, the index of the first chunk stored in each file; fileIndex and chunkStart
	 * search this list.
	 */
	public final short[][] fileStarts = new short[3][];

	/**
	 * Indexed by chunk kind; a chunk file's name is prefix, file index, then STRINGS[20].
	 */
	public static final String[] FILE_PREFIXES = { STRINGS[12], STRINGS[13], STRINGS[14], STRINGS[15] };

	/**
	 * Nesting depth of skipped conditional blocks while a page script runs; only depth 0 executes
	 * statements.
	 */
	public byte skipDepth;

	/**
	 * statusPairs holds (variable index, text symbol) pairs; appendStatus writes the text of each
	 * pair whose variable is nonzero.
	 */
	public byte[] variables, statusPairs;

	/**
	 * The run loop calls enterPage whenever loadedPage differs from currentPage; init sets
	 * loadedPage to -1 so the first pass always loads.
	 */
	public short maxFileSize, loadedPage, currentPage;

	/**
	 * Triples of (page, visited bit, points) read from the last loaded page; 50 shorts hold at
	 * most 16 triples.
	 */
	public final short[] pageRewards = new short[50];

	public int rewardCount;

	public byte[] visitedFlags;

	/**
	 * Items queued by page opcode 13 and added to the inventory only after the script finishes.
	 */
	public final byte[] pendingItems = new byte[10];

	public byte pendingItemCount;

	public static final String SERVER_URL = STRINGS[16];

	public RecordStore recordStore;

	public RecordEnumeration recordEnumeration;

	public byte[] userId, password;

	public Form loginForm;

	public TextField idField, passwordField;

	/**
	 * Each template row is 72 bytes: four flag bytes, 48 base stats, then 20 starting inventory
	 * slots.
	 */
	public byte[] headerTable = new byte[63], templates, templateNames;

	/**
	 * Twenty inventory slots, each an index into items or a negative value for empty.
	 */
	byte[] characterName, inventory = new byte[20];

	byte templateIndex;

	/**
	 * Bit 9 selects the variant (first name of each pair, first value of opcode 1); bit 11
	 * shortens pauses; bits 3, 7 and 8 raise parry.
	 */
	int flagBits;

	/**
	 * Inventory slot used for each of the three equipment slots, or -1; an item fits slot n when
	 * its type byte equals n.
	 */
	byte[] equipped = new byte[3];

	short experiencePoints, improvementPoints;

	/**
	 * Row 0 entries are cleared one at a time by opcode 21 and index 9 of row 0 is kept at or
	 * below zero; row 1 holds the clock positions and is the row exchanged by upload and download.
	 */
	final byte[][] statModifiers = new byte[2][56];

	byte[] statTable = new byte[72], statData = new byte[28], extraTable;

	/**
	 * Each item record starts with a type byte 0..4 that fixed its length when loaded.
	 */
	byte[][] items;

	short[] itemValues;

	byte[] valueTable;

	byte[][] textTable, entryTexts;

	/**
	 * State of the linear congruential generator in random; saved and restored with the state
	 * record.
	 */
	long randomSeed = System.currentTimeMillis();

	boolean waiting;

	short[] shortTable = new short[160];

	/**
	 * Nine groups of four bytes: a skill followed by up to three alternatives, with negative
	 * values marking unused places.
	 */
	byte[] skillGroups = new byte[36];

	/**
	 * Every file of chunk kind 0, held in memory at maxFileSize bytes each, so loadChunk copies
	 * instead of reading a resource.
	 */
	public byte[][] preloadedFiles;

	/**
	 * -1 yields 2, any other out-of-range slot yields 12, and a valid slot yields its stored value
	 * plus one, so a stored 4 gives 5.
	 */
	public int entryValue(int slot) {
		if (slot == -1)
			return 2;
		else if (slot < 0 || slot >= entryCount)
			return 12;
		return entryValues[slot] + 1;
	}

	public void appendStatus(TextFlowWriter view) {
		for (int i = 0; i < statusPairs.length; i += 2)
			if (variables[statusPairs[i]] != 0)
				view.writeBytesLine(text(statusPairs[i + 1]));
	}

	/**
	 * The symbol is taken as unsigned, so (byte)-56 reads textTable[200]; the table's own array is
	 * returned, not a copy.
	 */
	byte[] text(byte symbol) {
		return textTable[symbol & 0xFF];
	}

	boolean hasFlag(int bit) {
		return (flagBits & (1 << bit)) != 0;
	}

	/**
	 * Clears the bit and then ORs in the new value; setFlag(9, true) sets the 512 bit and leaves
	 * the others unchanged.
	 */
	void setFlag(int bit, boolean flag) {
		flagBits = (flagBits & ~(1 << bit)) | ((flag ? 1 : 0) << bit);
	}

	/**
	 * Advances a linear congruential generator and scales bits 16..31 into 0..limit-1; with those
	 * bits at 32768 and limit 6, the result is 32768*6/65536 = 3.
	 */
	public int random(int limit) {
		randomSeed = randomSeed * 1091289595L + 2542161L;
		return (int) (((randomSeed >> 16) & 0xffff) * limit / 65536);
	}

	public void startApp() throws MIDletStateChangeException {
		// display is null only on the first start, so resuming after a pause does not create a
		// second canvas or worker thread.
		if (display == null) {
			canvas = new DSACanvas(this);
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			firstRun = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		// Clearing thread ends the run loop at its next while test.
		thread = null;
		canvas = null;
		textView = null;
		closeStore();
		System.gc();
		notifyDestroyed();
	}

	void enterName() {
		TextBox tb = new TextBox(STRINGS[17], STRINGS[18], 12, TextField.EMAILADDR);
		tb.setCommandListener(this);
		tb.addCommand(canvas.selectCommand);
		display.setCurrent(tb);
		// Blocks the worker until a command arrives and repeats while encodeChars rejects the
		// text; the first character is then mapped back and the rest forward.
		do
			waitForCommand();
		while ((characterName = TextFlowWriter.encodeChars(tb.getString())) == null);
		for (int i = 0; i < characterName.length; i++)
			if (i == 0)
				characterName[i] = TextFlowWriter.mapCodeBack(characterName[i]);
			else
				characterName[i] = TextFlowWriter.mapCodeForward(characterName[i]);
		display.setCurrent(canvas);
	}

	/**
	 * Clears all visited flags, then fills each equipment slot with the first inventory slot whose
	 * item type byte equals that equipment slot's index.
	 */
	void resetEquipment() {
		byte[] bs;
		for (int i = 0; i < visitedFlags.length; i++)
			visitedFlags[i] = 0;
		for (int i = 0; i < equipped.length; i++) {
			equipped[i] = -1;
			for (byte slot = 0; slot < 20; slot++)
				if ((bs = item(slot)) != null && bs[0] == i) {
					equipped[i] = slot;
					break;
				}
		}
	}

	void chooseTemplate() {
		try {
			// Bit 9 is chosen by chooseVariant before this runs and must survive the template's
			// flag bytes overwriting flagBits.
			boolean bit9 = hasFlag(9);
			byte menu = textView.layoutBlock(PHRASES[61]);
			textView.reset();
			textView.hyphenEnabled = false;
			int count = templates.length / 72;
			for (short s = 0; s < count; s++)
				textView.startSegment(s, templateName(s));
			templateIndex = (byte) textView.runSelectionLoop(1, null, menu);
			flagBits = 0;
			for (int i1 = 0; i1 < 4; i1++)
				flagBits = (flagBits << 8) | (templates[templateIndex * 72 + i1] & 0xFF);
			setFlag(9, bit9);
			System.arraycopy(templates, templateIndex * 72 + 4 + 48, inventory, 0, 20);
			for (int i1 = 0; i1 < statModifiers[0].length; i1++) {
				statModifiers[0][i1] = 0;
				statModifiers[1][i1] = 0;
			}
			experiencePoints = improvementPoints = 0;
			// Starts the clock at level cubed at position 2 (tens); level 3 adds 27, which
			// addClock stores as 2 at position 1 and 7 at position 2.
			int level = stat(8);
			addClock(2, level * level * level);
			resetEquipment();
		}
		catch (Exception e) {
		}
	}

	public void chooseVariant() {
		byte menu = textView.layoutBlock(PHRASES[62]);
		textView.reset();
		textView.startSegment((short) 0, PHRASES[63]);
		textView.startSegment((short) 1, PHRASES[64]);
		// Option 0 sets bit 9, which later picks the first name of each template pair and the
		// first value of opcode 1.
		setFlag(9, textView.runSelectionLoop(1, null, menu) == 0);
	}

	void newCharacter(short page) {
		try {
			// Variant comes first because chooseTemplate keeps bit 9 and its menu names depend on
			// it; exceptions end the steps early, but currentPage is still set.
			chooseVariant();
			chooseTemplate();
			enterName();
			showCharacter(textView, (byte) 0);
		}
		catch (Exception ex) {
		}
		currentPage = page;
	}

	void askLogin(String title) {
		loginForm.setTitle(title);
		display.setCurrent(loginForm);
		// Both fields are cleared and re-read after each command until both encode; each encoded
		// byte is then mapped forward.
		do {
			userId = password = null;
			System.gc();
			waitForCommand();
			userId = TextFlowWriter.encodeChars(idField.getString());
			password = TextFlowWriter.encodeChars(passwordField.getString());
		} while (userId == null || password == null);
		for (int i = 0; i < userId.length; i++)
			userId[i] = TextFlowWriter.mapCodeForward(userId[i]);
		for (int i = 0; i < password.length; i++)
			password[i] = TextFlowWriter.mapCodeForward(password[i]);
		display.setCurrent(canvas);
	}

	/**
	 * wait needs this object's monitor, and commandAction, also synchronized on this, calls notify
	 * to release the worker.
	 */
	public synchronized void waitForCommand() {
		waiting = true;
		try {
			wait();
		}
		catch (Exception ex) {
		}
		waiting = false;
	}

	public void run() {
		try {
			// Two-byte state passed to the selection loop, reset to zero each time a new page is
			// entered.
			byte[] bs = new byte[2];
			if (firstRun) {
				init();
				canvas.animateSequence();
				firstRun = false;
			}
			while (thread != null) {
				System.gc();
				canvas.drawArea();
				if (loadedPage != currentPage && enterPage(currentPage)) {
					loadedPage = currentPage;
					bs[0] = bs[1] = 0;
				}
				if (characterName != null)
					canvas.addCommand(canvas.closeCommand);
				canvas.runScript(textView.runSelectionLoop(0, bs, (byte) 0));
			}
		}
		catch (Exception ex) {
		}
	}

	byte[] equippedItem(byte slot) {
		return item(equipped[slot]);
	}

	// Substitutes the best rated skill of the same group when this one's rating is zero.
	byte bestSkill(byte symbol) {
		// Because symbol is reassigned as better ones are found, each later alternative must beat
		// the best so far, and ties keep the earlier choice.
		if (DSACanvas.lowBits(stat(symbol)) == 0) {
			for (int i = 0; i < 9; i++)
				if (skillGroups[i * 4] == symbol) {
					for (int i1 = 1; i1 < 4; i1++)
						if (skillGroups[i * 4 + i1] >= 0
								&& (DSACanvas.lowBits(stat(skillGroups[i * 4 + i1])) > DSACanvas
										.lowBits(stat(symbol))))
							symbol = skillGroups[i * 4 + i1];
					return symbol;
				}
			return symbol;
		}
		else
			return symbol;
	}

	/**
	 * Skill codes for which the slot-2 item adds no combat values in computeCombatValues; the
	 * no-weapon skill -1 is not among them.
	 */
	boolean ignoresThirdSlot(int code) {
		switch (code) {
		case 11:
		case 15:
		case 19:
		case 20:
		case 21:
		case 22:
			return true;
		}
		return false;
	}

	/**
	 * Fills bs[0..8] (bs must hold at least nine bytes): 1 weapon item index or -1, 2 a value from
	 * stat 50, 3 attack, 4 parry, 5 stat 9, 6 and 8 item values. An exception leaves the rest
	 * unfilled.
	 */
	void computeCombatValues(byte[] bs) {
		try {
			bs[0] = -1;
			bs[2] = (byte) stat(50);
			byte attack = (byte) stat(48);
			byte parry = (byte) stat(49);
			bs[8] = 0;
			bs[5] = (byte) stat(9);
			bs[6] = 0;
			byte skill;
			byte[] bs1 = equippedItem((byte) 0);
			if (bs1 != null) {
				bs[1] = inventory[equipped[0]];
				skill = bestSkill(bs1[8]);
				// Fighting with a substitute skill costs 2 attack and 3 parry.
				if (skill != bs1[8]) {
					attack -= 2;
					parry -= 3;
				}
				byte attackTotal = (byte) (attack + DSACanvas.highPart(stat(skill))), parryTotal = (byte) (parry + DSACanvas
						.lowPart(stat(skill)));
				attack = (byte) (attackTotal + bs1[5]);
				parry = (byte) (parryTotal + bs1[6]);
				bs[2] += bs1[7];
				bs[8] = bs1[2];
				// One extra point of bs[8] per bs1[4] points of stat 7 above bs1[3]; stat 7 of 16,
				// threshold 14 and step 2 give +1, and values at or below the threshold add
				// nothing.
				int i = (stat(7) - bs1[3]) / bs1[4];
				if (i > 0)
					bs[8] += i;
			}
			else {
				bs[1] = -1;
				bs[8] = 32;
				skill = -1;
			}
			byte[] bs2 = equippedItem((byte) 1);
			if (bs2 != null) {
				bs[2] -= canvas.computeBonus(false);
				bs[6] += bs2[2];
			}
			byte[] bs3 = equippedItem((byte) 2);
			if (bs3 != null && !ignoresThirdSlot(skill)) {
				bs[2] += bs3[4];
				// Parry is rebuilt from stat 49 plus the slot-2 value, with one more point if the
				// earlier parry had reached 15.
				int i = parry >= 15 ? 1 : 0;
				attack += bs3[2];
				parry = (byte) (i + (stat(49) + bs3[3]));
				if (hasFlag(3))
					++parry;
				if (hasFlag(7))
					parry += 2;
				if (hasFlag(8))
					parry += 2;
			}
			byte penalty = canvas.computeSkill(skill, false);
			// The penalty is split with parry taking the rounded-up half: a penalty of 5 costs
			// attack 2 and parry 3.
			byte attackValue = (byte) (attack - penalty / 2), parryValue = (byte) (parry - (penalty + 1) / 2);
			bs[3] = attackValue;
			bs[4] = parryValue;
		}
		catch (Exception ex) {
		}
	}

	public int baseStat(int i) {
		// Reads byte 4+i of the current template row, so i must stay below 48.
		int i1 = templates[templateIndex * 72 + 4 + i];
		// Stats 9 and 10 add derived amounts; with stat 6 at 12 and stat 7 at 13, stat 9 gains
		// (24+13+1)/2 = 19.
		if (i == 9)
			i1 += (stat(6) * 2 + stat(7) + 1) / 2;
		else if (i == 10)
			i1 += (stat(0) + stat(6) + baseStat(5) + 1) / 2;
		return i1;
	}

	/**
	 * Indices below 48 come from the template, 48 to 50 are rounded fifths of sums, 51 is the
	 * level and others start at 0; modifiers of both rows are added for every index below 56.
	 */
	int stat(int i) {
		int i1;
		if (i >= 0 && i < 48)
			i1 = baseStat(i);
		else
			switch (i) {
			case 48:
				i1 = roundedDivide(stat(0) + stat(5) + stat(7), 5);
				break;
			case 49:
				i1 = roundedDivide(stat(2) + stat(5) + stat(7), 5);
				break;
			case 50:
				i1 = roundedDivide(stat(0) * 2 + stat(2) + stat(5), 5);
				break;
			case 51:
				i1 = 1;
				// The level rises while (level+1)*level*50 fits in experience: 300 points pass 100
				// and 300 but not 600, giving level 3.
				while ((i1 + 1) * i1 * 50 <= experiencePoints)
					++i1;
				break;
			default:
				i1 = 0;
				break;
			}
		if (i < statModifiers[0].length)
			i1 += statModifiers[0][i] + statModifiers[1][i];
		return i1;
	}

	/**
	 * Weighs positions 52 to 55 by 1000, 100, 10 and 1, each taken as unsigned; positions 1 = 2
	 * and 2 = 7 give 270.
	 */
	int clockValue() {
		int value = 0;
		for (int i2 = 55, multiplier = 1; i2 >= 52; i2--, multiplier *= 10)
			value += (stat(i2) & 0xFF) * multiplier;
		return value;
	}

	int statOrClock(int i) {
		// Keeps only the leading positions up to the one asked for: with clock 270, index 53 gives
		// 2, 54 gives 27 and 55 gives 270.
		if (i >= 52 && i < 56) {
			int value = clockValue();
			for (int i1 = 3; i1 > i - 52; i1--)
				value /= 10;
			return value;
		}
		return stat(i);
	}

	public static byte[] newBitSet(int count) {
		// One byte per eight bits, rounded up: 8 gives 1 byte, 9 gives 2, and 0 still gives 1
		// because -1/8 truncates to 0.
		return new byte[(count - 1) / 8 + 1];
	}

	public static byte[][] readBlobs(int count, DataInputStream stream)
			throws IOException {
		byte[][] blobs = new byte[count][];
		// Each blob is prefixed by an unsigned length byte, so none can exceed 255 bytes.
		for (int i1 = 0; i1 < blobs.length; i1++) {
			blobs[i1] = new byte[stream.readUnsignedByte()];
			stream.readFully(blobs[i1]);
		}
		return blobs;
	}

	/**
	 * Fields are read in the exact order of the resource layout, so any change must match the data
	 * file; an exception leaves later tables null.
	 */
	void loadData() {
		try {
			DataInputStream stream = openResource(STRINGS[19]);
			try {
				System.gc();
				stream.read();
				dataFlags = stream.readByte();
				variables = new byte[stream.readUnsignedByte()];
				statusPairs = new byte[stream.readUnsignedByte() * 2];
				for (int i = 0; i < statusPairs.length; i++)
					statusPairs[i] = stream.readByte();
				visitedFlags = newBitSet(stream.readUnsignedByte());
				int readUnsignedByte = stream.readUnsignedByte();
				templates = new byte[readUnsignedByte * 72];
				templateNames = new byte[readUnsignedByte * 2];
				for (int i = 0; i < readUnsignedByte; i++) {
					stream.readFully(templateNames, i * 2, 2);
					stream.readFully(templates, i * 72, 72);
				}
				extraTable = new byte[stream.readUnsignedByte() * 7];
				stream.readFully(extraTable);
				items = new byte[stream.readUnsignedByte()][];
				itemValues = new short[items.length];
				byte[] bs = { 9, 4, 5, 3, 2 };
				// The type byte picks the record length, type byte included, from bs: type 1 gives
				// 4 bytes, the type plus three read.
				for (int i1 = 0; i1 < items.length; i1++) {
					byte readByte = stream.readByte();
					itemValues[i1] = stream.readShort();
					byte size = bs[readByte];
					items[i1] = new byte[size];
					items[i1][0] = readByte;
					stream.readFully(items[i1], 1, items[i1].length - 1);
				}
				stream.readFully(headerTable);
				textTable = readBlobs(stream.readUnsignedByte(), stream);
				maxFileSize = stream.readShort();
				stringOffset = stream.readByte();
				// With i ranging 0..2 the mode is always 2, so every chunk size is read as an
				// unsigned short.
				for (int i = 0; i < 3; i++) {
					fileStarts[i] = new short[stream.readUnsignedByte()];
					chunkEnds[i] = new short[stream.readUnsignedShort()];
					chunkBuffers[i] = new byte[readChunkSizes(i, i < 3 ? 2 : 1, stream)];
				}
				entryCount = stream.readByte();
				entryValues = new byte[entryCount];
				stream.read(entryValues);
				// The entry text table has three more blobs than entries.
				entryTexts = readBlobs(entryCount + 3, stream);
				stream.readFully(statTable);
				stream.readFully(statData);
				stream.read(skillGroups);
				for (int i = 0; i < shortTable.length; i++)
					shortTable[i] = stream.readShort();
				valueTable = new byte[stream.readUnsignedByte()];
				stream.readFully(valueTable);
			}
			finally {
				if (stream != null)
					stream.close();
			}
		}
		catch (Exception ex) {
		}
	}

	// Chunks are packed into files of at most maxFileSize bytes; each chunk's end offset
	// within its file is recorded, and the largest chunk size is returned.
	public int readChunkSizes(int i, int mode, DataInputStream stream) throws IOException {
		int files = 0, total = 0, largest = 0;
		for (int chunk = 0; chunk < chunkEnds[i].length; chunk++) {
			int size = (mode == 2) ? stream.readUnsignedShort() : stream
					.readUnsignedByte();
			if (size > largest)
				largest = size;
			total += size;
			// With maxFileSize 1000 and sizes 600, 300, 200, the ends are 600 and 900 in file 0,
			// then the running total 1100 opens file 1 at chunk 2 with end 200.
			if (chunk == 0 || total > maxFileSize) {
				total = size;
				fileStarts[i][files++] = (short) chunk;
			}
			chunkEnds[i][chunk] = (short) total;
		}
		return largest;
	}

	/**
	 * Loads every file of kind 0 into its own buffer; a file that fails to open leaves its buffer
	 * zero-filled.
	 */
	void preloadChunks() {
		preloadedFiles = new byte[fileStarts[0].length][];
		for (int i = 0; i < fileStarts[0].length; i++) {
			preloadedFiles[i] = new byte[maxFileSize];
			InputStream resourceAsStream = null;
			try {
				resourceAsStream = getClass().getResourceAsStream(
						FILE_PREFIXES[0] + i + STRINGS[20]);
				// A read may return fewer bytes than asked; reading goes on until the file ends.
				for (int read = 0, n; (n = resourceAsStream.read(preloadedFiles[i], read,
						maxFileSize - read)) > 0; read += n)
					;
			}
			catch (Exception ex) {
			}
			finally {
				closeQuietly(resourceAsStream);
			}
		}
	}

	public boolean init() {
		System.gc();
		try {
			// loadData must run first because preloadChunks needs fileStarts and maxFileSize, and
			// loadState needs the variable and visited-flag arrays sized to restore into.
			loadData();
			preloadChunks();
			canvas.initLayout();
			System.gc();
			textView = new TextFlowWriter(this, canvas, 1000);
			System.gc();
			if (!loadState())
				currentPage = 0;
			loadedPage = -1;
			loginForm = new Form(STRINGS[18]);
			idField = new TextField(STRINGS[21], STRINGS[18], 12, TextField.EMAILADDR);
			passwordField = new TextField(STRINGS[22], STRINGS[18], 12,
					TextField.EMAILADDR | TextField.PASSWORD);
			loginForm.append(idField);
			loginForm.append(passwordField);
			loginForm.setCommandListener(this);
			loginForm.addCommand(canvas.selectCommand);
			System.gc();
			return true;
		}
		catch (Exception ex) {
		}
		return false;
	}

	void setVariable(int i, byte value) {
		variables[i] = value;
	}

	/**
	 * Writes the low four bits as one upper-case hex digit; appendHexByte thus turns -1 into "FF".
	 */
	public static void appendHexDigit(StringBuffer buffer, int i) {
		i = i & 0x0F;
		if (i < 10)
			buffer.append((char) ('0' + i));
		else
			buffer.append((char) ('A' + i - 10));
	}

	public static void appendHexByte(StringBuffer buffer, int i) {
		appendHexDigit(buffer, i >> 4);
		appendHexDigit(buffer, i);
	}

	public static void appendHexShort(StringBuffer buffer, int i) {
		appendHexByte(buffer, i >> 8);
		appendHexByte(buffer, i);
	}

	public static void appendHexInt(StringBuffer buffer, int i) {
		appendHexShort(buffer, i >> 16);
		appendHexShort(buffer, i);
	}

	public static void appendHexBytes(StringBuffer buffer, byte[] bs) {
		for (int i = 0; i < bs.length; i++)
			appendHexByte(buffer, bs[i]);
	}

	/**
	 * Only the first response byte is read and shown; 0 means success, and an empty response gives
	 * -1 and false.
	 */
	public boolean request(String url) throws Exception {
		HttpConnection connection = null;
		InputStream stream = null;
		int i = -1;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			stream = connection.openInputStream();
			i = stream.read();
			canvas.showLabel(i);
		}
		finally {
			if (stream != null)
				stream.close();
			if (connection != null)
				connection.close();
		}
		return i == 0;
	}

	void appendHexField(StringBuffer buffer, byte[] bs) {
		appendHexByte(buffer, bs.length);
		appendHexBytes(buffer, bs);
	}

	/**
	 * Sends up to five requests and stops at the first failure: the login and character header,
	 * three modifier groups, then the inventory.
	 */
	boolean upload() throws Exception {
		askLogin(STRINGS[23]);
		canvas.showMessage(STRINGS[24]);
		canvas.showMessage(STRINGS[25]);
		// Request parameters are appended to the server URL as hex digits.
		StringBuffer buffer = new StringBuffer(SERVER_URL);
		// Each fixed-size value is preceded by its byte length: 1 before the template, 4 before
		// the flags and 2 before each counter.
		appendHexByte(buffer, 0);
		appendHexField(buffer, userId);
		appendHexField(buffer, password);
		appendHexByte(buffer, 2);
		appendHexByte(buffer, 2);
		appendHexByte(buffer, 1);
		appendHexField(buffer, characterName);
		appendHexByte(buffer, 1);
		appendHexByte(buffer, templateIndex);
		appendHexByte(buffer, 4);
		appendHexInt(buffer, flagBits);
		appendHexByte(buffer, 2);
		appendHexShort(buffer, improvementPoints);
		appendHexByte(buffer, 2);
		appendHexShort(buffer, experiencePoints);
		if (!request(buffer.toString()))
			return false;
		int length = statModifiers[1].length;
		// Requests 4, 5 and 6 cover row-1 indices 0–19, 20–39 and 40–55; only nonzero entries go
		// out as (index, value) pairs after a byte count, so indices 3 and 7 send "04" then two
		// pairs.
		for (int i1 = 0; i1 < 3; i1++) {
			canvas.showMessage(STRINGS[26] + (i1 + 2) + STRINGS[27]);
			int i2 = i1 * 20;
			buffer = new StringBuffer(SERVER_URL);
			appendHexByte(buffer, 4 + i1);
			appendHexField(buffer, userId);
			int min = Math.min(20, length - i2);
			int i3 = 0;
			for (int i4 = 0; i4 < min; i4++)
				if (statModifiers[1][i2 + i4] != 0)
					i3++;
			appendHexByte(buffer, i3 * 2);
			for (int i4 = 0; i4 < min; i4++) {
				int i5 = i2 + i4;
				if (statModifiers[1][i5] != 0) {
					appendHexByte(buffer, i5);
					appendHexByte(buffer, statModifiers[1][i5]);
				}
			}
			if (!request(buffer.toString()))
				return false;
		}
		canvas.showMessage(STRINGS[28]);
		buffer = new StringBuffer(SERVER_URL);
		appendHexByte(buffer, 7);
		appendHexField(buffer, userId);
		int i1 = 0;
		// The count covers occupied slots only, but all 20 slots follow, empty ones as FF.
		for (int i2 = 0; i2 < 20; i2++)
			if (inventory[i2] >= 0)
				i1++;
		appendHexByte(buffer, i1);
		for (int i3 = 0; i3 < 20; i3++)
			appendHexByte(buffer, inventory[i3]);
		if (!request(buffer.toString()))
			return false;
		return true;
	}

	/**
	 * Sends request 1 with the same login header as upload and returns true only when the reply's
	 * first byte is 0.
	 */
	boolean download() throws Exception {
		askLogin(STRINGS[29]);
		HttpConnection connection = null;
		DataInputStream stream = null;
		canvas.showMessage(STRINGS[30]);
		int i = 0;
		try {
			StringBuffer buffer = new StringBuffer(SERVER_URL);
			appendHexByte(buffer, 1);
			appendHexField(buffer, userId);
			appendHexField(buffer, password);
			appendHexByte(buffer, 2);
			appendHexByte(buffer, 2);
			appendHexByte(buffer, 1);
			connection = (HttpConnection) Connector
					.open(buffer.toString());
			connection.setRequestMethod(HttpConnection.GET);
			stream = new DataInputStream(connection.openInputStream());
			canvas.showLabel((i = stream.readByte()));
			if (i == 0) {
				// On success both modifier rows and the inventory are cleared before the reply is
				// read, so missing entries stay zero or empty.
				for (int i1 = 0; i1 < statModifiers[0].length; i1++) {
					statModifiers[0][i1] = 0;
					statModifiers[1][i1] = 0;
				}
				for (int i1 = 0; i1 < inventory.length; i1++)
					inventory[i1] = -1;
				characterName = new byte[stream.readUnsignedByte()];
				stream.read(characterName);
				// The length bytes in front of each fixed-size value are read and discarded.
				stream.readByte();
				templateIndex = stream.readByte();
				stream.readByte();
				flagBits = stream.readInt();
				stream.readByte();
				improvementPoints = stream.readShort();
				stream.readByte();
				experiencePoints = stream.readShort();
				for (int i1 = 0; i1 < 3; i1++) {
					// Each group starts with its byte count, so halving it gives the number of
					// (index, value) pairs.
					int i2 = stream.readUnsignedByte() / 2;
					for (int i3 = 0; i3 < i2; i3++) {
						int readUnsignedByte = stream.readUnsignedByte();
						statModifiers[1][readUnsignedByte] = stream.readByte();
					}
				}
				int readUnsignedByte = stream.readUnsignedByte();
				for (int i1 = 0; i1 < readUnsignedByte; i1++) {
					inventory[i1] = stream.readByte();
				}
			}
		}
		finally {
			if (stream != null)
				stream.close();
			if (connection != null)
				connection.close();
		}
		return i == 0;
	}

	byte[] templateName(int i) {
		int i1 = i * 2;
		// Names come in pairs per template; with bit 9 set the even one is used, otherwise the odd
		// one.
		if (!hasFlag(9))
			i1++;
		return text(templateNames[i1]);
	}

	byte[] item(byte slot) {
		byte index;
		// Returns null for a negative slot or an empty inventory slot.
		if (slot >= 0 && (index = inventory[slot]) >= 0)
			return items[index];
		return null;
	}

	void showCharacter(TextFlowWriter view, byte mode) {
		view.reset();
		view.hyphenEnabled = false;
		view.writeBytes(characterName);
		view.writeBytes(PHRASES[65]);
		byte[] bs = templateName(templateIndex);
		// text returns the table's own array, so the first byte is mapped only for writing and put
		// back at once to keep the table unchanged.
		byte first = bs[0];
		bs[0] = TextFlowWriter.mapCodeForward(first);
		view.writeBytes(bs);
		bs[0] = first;
		view.newLine();
		view.newLine();
		for (byte slot = 0; slot < equipped.length; slot++) {
			byte[] bs1 = equippedItem(slot);
			if (bs1 != null) {
				view.writeBytes(slotLabels[slot]);
				view.writeBytes(PHRASES[25]);
				view.writeEncoded(bs1[1]);
				view.newLine();
			}
		}
		view.runSelectionLoop(0, null, mode);
	}

	int readData(DataInputStream stream, int kind) throws IOException {
		// One operand byte is always read, even for kind 2, so the stream stays aligned with the
		// encoding.
		byte readByte = stream.readByte();
		switch (kind) {
		case 0:
			return variables[readByte];
		case 1:
			return statOrClock(readByte);
		case 2:
			return canvas.actionCount;
		case 3:
			if (canvas.entries != null)
				return canvas.entries[readByte * 12 + 5];
			break;
		}
		return 0;
	}

	int readRandom(DataInputStream stream, byte kind) throws IOException {
		switch (kind) {
		case 0: // roll d6
			return rollD6();
		case 1: // roll d20
			return rollD20();
		case 2:
			// The nested expression chooses an index into valueTable.
			return valueTable[eval(stream)];
		}
		return 0;
	}

	int evalUnary(DataInputStream stream, int op) throws IOException {
		int operand = eval(stream);
		switch (op) {
		case 0: // not
			return (operand == 0) ? 1 : 0;
		case 1: // negate
			return -operand;
		}
		return 0;
	}

	int evalBinary(DataInputStream stream, int op) throws IOException {
		// Operands are read in prefix order, left before right.
		int left = eval(stream), right = eval(stream);
		switch (op) {
		case 2: // mult
			return left * right;
		case 3: // div
			return left / right;
		case 4: // add
			return left + right;
		case 5: // sub
			return left - right;
		case 6: // <
			return (left < right) ? 1 : 0;
		case 7: // >
			return (left > right) ? 1 : 0;
		case 8: // ==
			return (left == right) ? 1 : 0;
		case 9: // <=
			return (left <= right) ? 1 : 0;
		case 10: // >=
			return (left >= right) ? 1 : 0;
		case 11: // !=
			return (left == right) ? 0 : 1;
		case 12: // and
			return (left != 0 && right != 0) ? 1 : 0;
		case 13: // or
			return (left == 0 && right == 0) ? 0 : 1;
		}
		return 0;
	}

	// An even byte is a literal in its upper seven bits; an odd byte holds an
	// operator code in bits 1-4 and an argument in bits 5-7.
	int eval(DataInputStream stream) throws IOException {
		// Literals range 0..127, so 0x0A gives 5; 0x09 is operator 4 (add) and reads two operands;
		// 0x3F is operator 15 with argument 1, reading a stat or clock value.
		int code = stream.readUnsignedByte();
		int i = 0;
		if ((code & 1) == 0)
			i = (byte) (code >> 1);
		else {
			int i1 = (code >> 1) & 0x0F;
			if (i1 >= 0 && i1 <= 1) // unop
				i = evalUnary(stream, i1);
			if (i1 >= 2 && i1 <= 13) // binop
				i = evalBinary(stream, i1);
			if (i1 == 14) // random
				i = readRandom(stream, (byte) (code >>> 5));
			if (i1 == 15) // data
				i = readData(stream, (byte) (code >>> 5));
		}
		return i;
	}

	void modifyStat(int i, int i1) {
		// The low bit picks the row and the rest the index: 19 adds to row 1, index 9.
		addModifier(i & 1, i >> 1, i1);
	}

	void addModifier(int i, int i1, int i2) {
		// Clock indices go to addClock so amounts spread across positions; row 0 index 9 may fall
		// but never rise above zero.
		if (i1 >= 52 && i1 < 56)
			addClock(i1 - 52, i2);
		else {
			statModifiers[i][i1] += i2;
			if (i == 0 && i1 == 9 && statModifiers[i][i1] > 0)
				statModifiers[i][i1] = 0;
		}
	}

	/**
	 * Applies as much of amount i2 at position i as fits at position i1 (value 0..255) and returns
	 * what remains. addClock(2, 27) from zero puts 0 at position 0, 2 at position 1 with 7 left,
	 * then 7 at position 2.
	 */
	public int addClockDigit(int i, int i1, int i2) {
		int i3 = i1, i4 = i2, i5 = statModifiers[1][52 + i1] & 0xFF;
		for (int i6 = i1; i6 < 3; i6++)
			i5 *= 10;
		for (int i6 = i; i6 < 3; i6++)
			i4 *= 10;
		int i6 = i5 + i4, i7;
		for (i7 = 3; i7 > i1; i7--)
			i6 /= 10;
		if (i6 < 0)
			i6 = 0;
		if (i6 > 255)
			i6 = 255;
		int i8 = i6 - (statModifiers[1][52 + i1] & 0xFF);
		statModifiers[1][52 + i1] = (byte) i6;
		while (i7 > i) {
			i8 /= 10;
			i7--;
		}
		for (; i7 < i; i7++)
			i8 *= 10;
		return i2 - i8;
	}

	void addClock(int i, int i1) {
		// Spreads the amount from position 0 through 3; positions outside 0..3 are ignored, and
		// any remainder after position 3 is dropped.
		if (i >= 0 && i < 4)
			for (int i2 = 0; i2 < 4; i2++)
				i1 = addClockDigit(i, i2, i1);
	}

	/**
	 * A positive count adds that many d6 rolls and a negative count subtracts them; the sum is a
	 * byte, so it wraps beyond ±127.
	 */
	int applyRoll(int i) {
		byte total = 0;
		for (int i1 = 0; i1 < i; i1++)
			total += rollD6();
		for (int i1 = 0; i1 > i; i1--)
			total -= rollD6();
		int before = stat(9);
		addModifier(0, 9, total);
		// Returns the real change after the cap at zero: row-0 value -2 plus a roll of 5 becomes
		// 0, so 2 is returned.
		return Math.abs(stat(9) - before);
	}

	void clearModifier(int i) {
		statModifiers[0][i] = 0;
	}

	long timestamp(byte[] bs) {
		long l = 0;
		// Bytes 2..9 of a save record hold the time big-endian, after the two-byte page.
		for (int i = 2; i < 10; i++)
			l = (l << 8) | (bs[i] & 0xFF);
		return l;
	}

	public int compare(byte[] bs, byte[] bs1) {
		long time = timestamp(bs), otherTime = timestamp(bs1);
		// Larger times come first, so saves are listed newest first.
		if (time > otherTime)
			return RecordComparator.PRECEDES;
		else if (time < otherTime)
			return RecordComparator.FOLLOWS;
		return RecordComparator.EQUIVALENT;
	}

	/**
	 * Field order must match serializeState; a save record keeps the current seed, name and
	 * template and skips its time field, and a short record leaves later fields unchanged.
	 */
	void restore(byte[] bs, boolean saveRecord) {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
				bs));
		try {
			currentPage = stream.readShort();
			if (saveRecord)
				stream.readLong();
			else {
				randomSeed = stream.readLong();
				characterName = new byte[stream.readUnsignedByte()];
				stream.readFully(characterName);
				templateIndex = stream.readByte();
			}
			stream.readFully(visitedFlags);
			flagBits = stream.readInt();
			experiencePoints = stream.readShort();
			improvementPoints = stream.readShort();
			stream.readFully(inventory);
			stream.readFully(statModifiers[0]);
			stream.readFully(statModifiers[1]);
			stream.readFully(equipped);
			stream.readFully(variables);
			stream.close();
		}
		catch (IOException ex) {
		}
	}

	void closeEnumeration() {
		// Called before each open; a null enumeration or store throws and is ignored.
		try {
			recordEnumeration.destroy();
			recordEnumeration = null;
		}
		catch (Exception ex) {
		}
	}

	void closeStore() {
		closeEnumeration();
		try {
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception ex) {
		}
	}

	void openStore(String name, boolean create) {
		try {
			closeStore();
			recordStore = RecordStore.openRecordStore(name, create);
		}
		catch (Exception ex) {
		}
	}

	void enumerate(RecordFilter filter, RecordComparator comparator) {
		try {
			closeEnumeration();
			recordEnumeration = recordStore.enumerateRecords(filter, comparator, false);
		}
		catch (Exception ex) {
		}
	}

	byte[] readRecord(int i, RecordFilter filter, RecordComparator comparator) {
		try {
			enumerate(filter, comparator);
			byte[] record;
			try {
				// Skips i records in the enumeration's order and returns the next; any failure
				// gives null.
				for (; i > 0; i--)
					recordEnumeration.nextRecordId();
				record = recordStore.getRecord(recordEnumeration.nextRecordId());
				return record;
			}
			catch (Exception ex) {
			}
			finally {
				closeEnumeration();
			}
		}
		catch (Exception ex) {
		}
		return null;
	}

	byte[] readState() {
		try {
			// Opens without creating, so a missing store yields null and loadState reports no
			// state.
			openStore(STATE_STORE, false);
			try {
				return readRecord(0, null, null);
			}
			catch (Exception ex) {
			}
			finally {
				closeStore();
			}
		}
		catch (Exception ex) {
		}
		return null;
	}

	void clearStore(String name) {
		try {
			openStore(name, false);
			enumerate(null, null);
			try {
				// Deletes every record, leaving the store itself in place.
				while (recordEnumeration.hasNextElement())
					recordStore.deleteRecord(recordEnumeration.nextRecordId());
			}
			catch (Exception ex) {
			}
			finally {
				closeEnumeration();
				closeStore();
			}
		}
		catch (Exception ex) {
		}
	}

	void deleteStore(String name) {
		clearStore(name);
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ex) {
		}
	}

	void reset() {
		currentPage = 0;
		characterName = null;
		deleteStore(SAVE_STORE);
		deleteStore(STATE_STORE);
	}

	void exit() {
		destroyApp(false);
	}

	boolean loadState() {
		byte[] bs = readState();
		if (bs != null) {
			restore(bs, false);
			return true;
		}
		return false;
	}

	public boolean matches(byte[] bs) {
		// Record filter for saveGame: a record matches when its first two bytes, big-endian, equal
		// currentPage.
		return (((bs[0] & 0xFF) << 8) | (bs[1] & 0xFF)) == currentPage;
	}

	void saveGame() {
		byte[] bs = toSaveRecord(readState());
		openStore(SAVE_STORE, true);
		try {
			// Removes earlier saves of the same page before adding, so each page holds at most one
			// save.
			enumerate(this, null);
			try {
				while (recordEnumeration.hasNextElement())
					recordStore.deleteRecord(recordEnumeration.nextRecordId());
			}
			catch (Exception ex) {
			}
			finally {
				closeEnumeration();
			}
			recordStore.addRecord(bs, 0, bs.length);
		}
		catch (Exception ex) {
			showAlert(STRINGS[31], ex.toString());
		}
		finally {
			closeStore();
		}
		System.gc();
	}

	boolean loadGame(TextFlowWriter view) {
		short s = -1;
		byte menu = view.layoutBlock(PHRASES[66]);
		try {
			openStore(SAVE_STORE, true);
			// Records are listed with this object as comparator, newest first, and readRecord uses
			// the same order so the chosen index maps to the same record.
			enumerate(null, this);
			view.reset();
			try {
				for (s = 0; recordEnumeration.hasNextElement(); s++) {
					int id = recordEnumeration.nextRecordId();
					view.recordSegment(s);
					view.breakLine();
					view.writeTimestamp(timestamp(recordStore.getRecord(id)));
					view.markSegment((byte) 0);
				}
			}
			finally {
				closeEnumeration();
			}
			if ((s = view.runSelectionLoop(1, null, menu)) >= 0)
				restore(readRecord(s, null, this), true);
		}
		catch (Exception ex) {
		}
		finally {
			closeStore();
		}
		System.gc();
		return s >= 0;
	}

	// Replaces the seed, name and template of a state record with the current time.
	byte[] toSaveRecord(byte[] bs) {
		long time = System.currentTimeMillis();
		// The state layout is page(2), seed(8), name length(1), name, template(1); with a 5-byte
		// name the copy starts at offset 17, and the output is page(2), time(8), then the rest.
		int i = 10, i1 = i + (2 + bs[i]);
		int i2 = bs.length - i1;
		byte[] bs1 = new byte[10 + i2];
		System.arraycopy(bs, 0, bs1, 0, 2);
		for (int i3 = 0; i3 < 8; i3++) {
			bs1[9 - i3] = (byte) time;
			time >>= 8;
		}
		System.arraycopy(bs, i1, bs1, 10, i2);
		return bs1;
	}

	/**
	 * Writes fields in the order restore reads them; the state record has the name and seed that
	 * save records omit.
	 */
	byte[] serializeState() {
		byte[] bs = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			stream1.writeShort(currentPage);
			stream1.writeLong(randomSeed);
			stream1.writeByte(characterName.length);
			stream1.write(characterName);
			stream1.writeByte(templateIndex);
			stream1.write(visitedFlags);
			stream1.writeInt(flagBits);
			stream1.writeShort(experiencePoints);
			stream1.writeShort(improvementPoints);
			stream1.write(inventory);
			stream1.write(statModifiers[0]);
			stream1.write(statModifiers[1]);
			stream1.write(equipped);
			stream1.write(variables);
			bs = stream.toByteArray();
			stream1.close();
		}
		catch (IOException ex) {
		}
		return bs;
	}

	void storeState() {
		// Clearing first keeps one record in the store, which readState reads as record 0.
		clearStore(STATE_STORE);
		openStore(STATE_STORE, true);
		try {
			byte[] bs = serializeState();
			recordStore.addRecord(bs, 0, bs.length);
		}
		catch (Exception ex) {
			showAlert(STRINGS[32], ex.toString());
		}
		finally {
			closeStore();
		}
	}

	public static boolean isBitSet(byte[] bs, int i) {
		// Bit i lives in byte i/8 at bit i%8, lowest bit first; bit 11 is bit 3 of byte 1.
		return ((bs[i / 8] >> (i % 8)) & 1) == 1;
	}

	public static void setBit(byte[] bs, int i) {
		bs[i / 8] |= 1 << (i % 8);
	}

	/**
	 * Returns the last file whose first chunk is at or below the chunk index: with starts {0, 2},
	 * chunk 1 is in file 0 and chunk 3 in file 1.
	 */
	int fileIndex(int i, int i1) {
		int i2;
		for (i2 = 0; i2 < fileStarts[i].length; i2++)
			if (i1 < fileStarts[i][i2])
				break;
		return i2 - 1;
	}

	String fileName(int i, int i1) {
		return FILE_PREFIXES[i] + fileIndex(i, i1) + STRINGS[20];
	}

	boolean loadChunk(int i, int i1) {
		// Kind 0 is copied from preloaded memory; other kinds reopen their file and skip to the
		// chunk's start.
		if (i == 0) {
			short start = chunkStart(i, i1);
			chunkLengths[i] = (short) (chunkEnds[i][i1] - start);
			System.arraycopy(preloadedFiles[fileIndex(i, i1)], start, chunkBuffers[i], 0, chunkLengths[i]);
		}
		else {
			DataInputStream stream = openResource(fileName(i, i1));
			try {
				short start = chunkStart(i, i1);
				stream.skipBytes(start);
				chunkLengths[i] = (short) (chunkEnds[i][i1] - start);
				stream.readFully(chunkBuffers[i], 0, chunkLengths[i]);
			}
			catch (Exception ex) {
				return false;
			}
			finally {
				closeQuietly(stream);
				System.gc();
			}
		}
		return true;
	}

	boolean enterPage(short s) {
		int i;
		try {
			// Page 0 clears every game variable.
			if (s == 0) {
				for (i = 0; i < variables.length; i++)
					variables[i] = 0;
			}
			// Grants the rewards listed for the current page, each only once.
			for (i = 0; i < rewardCount; i += 3)
				if (pageRewards[i] == currentPage) {
					if (isBitSet(visitedFlags, pageRewards[i + 1]))
						break;
					addExperience(pageRewards[i + 2]);
					setBit(visitedFlags, pageRewards[i + 1]);
				}
			// State is stored before the new page is loaded, with currentPage already set to the
			// new page.
			if (characterName != null)
				storeState();
			System.gc();
			textView.reset();
			skipDepth = 0;
			if (!loadChunk(2, s))
				return false;
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
					chunkBuffers[2], 0, chunkLengths[2]));
			textView.streamBase = chunkLengths[2];
			int i1 = chunkLengths[2];
			rewardCount = stream.readUnsignedByte() * 3;
			for (i = 0; i < rewardCount; i++)
				pageRewards[i] = stream.readShort();
			// Statements run only at skip depth 0, but each opcode's operands are always consumed
			// so the stream stays aligned.
			while (stream.available() > 0) {
				canvas.updateProgress(0, i1 - stream.available(), i1);
				switch (stream.readUnsignedByte()) {
				case 0: {
					int text = stream.readUnsignedShort();
					if (skipDepth == 0)
						textView.decodeWithTables(text);
					break;
				}
				case 3: {
					int string = stream.readUnsignedByte();
					if (skipDepth == 0)
						textView.writeEncoded((byte) (stringOffset + string));
					break;
				}
				case 1: {
					byte first = stream.readByte();
					byte second = stream.readByte();
					if (skipDepth == 0)
						textView.writeInt(hasFlag(9) ? first : second);
					break;
				}
				case 11: {
					int value = eval(stream);
					if (skipDepth == 0)
						textView.writeInt(value);
					break;
				}
				case 7: {
					int modifier = stream.readUnsignedByte(), value = eval(stream);
					if (skipDepth == 0)
						modifyStat(modifier, value);
					break;
				}
				case 6: {
					int variable = stream.readUnsignedByte(), value = eval(stream);
					if (skipDepth == 0)
						setVariable(variable, (byte) value);
					break;
				}
				// If a false test or a test inside a skipped block deepens the skip, else (9)
				// flips only between depths 0 and 1, and end (10) leaves one level: if-false at 0
				// goes to 1, a nested if to 2, its end back to 1, and the else to 0.
				case 8:
					if (eval(stream) == 0 || skipDepth > 0)
						++skipDepth;
					break;
				case 9:
					if (skipDepth == 0 || skipDepth == 1)
						skipDepth ^= 1;
					break;
				case 10:
					if (skipDepth > 0)
						--skipDepth;
					break;
				case 12: {
					short points = stream.readShort();
					if (skipDepth == 0)
						addExperience(points);
					break;
				}
				case 13: {
					byte item = stream.readByte();
					if (skipDepth == 0)
						pendingItems[pendingItemCount++] = item;
					break;
				}
				case 16:
					break;
				case 14:
					canvas.drawCenteredBytes(24, PHRASES[67]);
					if (skipDepth == 0)
						saveGame();
					break;
				// Choice opcodes record their position for the text view and then skip their
				// operands here; the choice itself runs later in the selection loop.
				case 2:
				case 17:
				case 18:
					if (skipDepth == 0)
						textView.recordStreamPosition(stream);
					stream.skip(2);
					break;
				case 4:
					if (skipDepth == 0)
						textView.recordStreamPosition(stream);
					stream.skip(1);
					eval(stream);
					stream.skip(4);
					break;
				case 5:
					if (skipDepth == 0)
						textView.recordStreamPosition(stream);
					stream.skipBytes(stream.readUnsignedByte() * 2);
					stream.skipBytes(7);
					if (stream.readShort() >= 0)
						eval(stream);
					break;
				case 15:
				case 19:
					if (skipDepth == 0)
						textView.recordStreamPosition(stream);
					break;
				case 20: {
					int value = eval(stream);
					if (skipDepth == 0)
						textView.writeInt(applyRoll(value));
					break;
				}
				case 21: {
					int stat = stream.readUnsignedByte();
					if (skipDepth == 0)
						clearModifier(stat);
					break;
				}
				case 22:
					if (skipDepth == 0)
						textView.recordStreamPosition(stream);
					eval(stream);
					eval(stream);
					stream.skip(2 + canvas.flags.length);
					break;
				}
			}
			textView.markSegment((byte) 0);
			textView.streamBase = 0;
			stream.close();
			stream = null;
			// Counts free slots; when fewer than the queued items, processSlots is given the
			// shortfall, then queued entries other than -1 are added.
			int i2 = 0;
			for (i = 0; i < 20; i++)
				if (inventory[i] == -1)
					i2++;
			if (i2 < pendingItemCount)
				canvas.processSlots(pendingItemCount - i2);
			for (i = 0; i < pendingItemCount; i++)
				if (pendingItems[i] != -1)
					addItem(pendingItems[i]);
			pendingItemCount = 0;
			System.gc();
			return true;
		}
		catch (Exception ex) {
		}
		return true;
	}

	void showAlert(String title, String message) {
		Alert alert = new Alert(title, message, null, null);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
		waitForCommand();
	}

	static void closeQuietly(InputStream stream) {
		try {
			if (stream != null)
				stream.close();
		}
		catch (IOException ex) {
		}
	}

	public DataInputStream openResource(String name) {
		InputStream resourceAsStream = getClass().getResourceAsStream(
				STRINGS[33] + name);
		if (resourceAsStream == null) {
			showAlert(STRINGS[34], name + STRINGS[35]);
			exit();
			return null;
		}
		return new DataInputStream(resourceAsStream);
	}

	/**
	 * Flag 11 shortens the pause from 2000 to 500 ms; pauseBriefly skips its wait entirely with
	 * that flag.
	 */
	public void pause() {
		if (hasFlag(11))
			sleep(500);
		else
			sleep(2000);
	}

	public void pauseBriefly() {
		if (!hasFlag(11))
			sleep(500);
	}

	public void sleep(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException ex) {
		}
	}

	/**
	 * Raises both counters by the same amount; each is a short and wraps past 32767.
	 */
	public void addExperience(short score) {
		experiencePoints += score;
		improvementPoints += score;
	}

	int rollD6() {
		return random(6) + 1;
	}

	int rollD20() {
		return random(20) + 1;
	}

	void setPage(short page) {
		currentPage = page;
	}

	/**
	 * Rounds half up for non-negative sums: 37/5 gives 7 and 38/5 gives 8.
	 */
	byte roundedDivide(int i, int i1) {
		return (byte) ((((i << 1) / i1) + 1) >> 1);
	}

	/**
	 * Fills the first empty slot and returns false when all 20 are taken.
	 */
	boolean addItem(byte item) {
		int i;
		for (i = 0; i < 20; i++)
			if (inventory[i] == -1) {
				inventory[i] = item;
				break;
			}
		return i < 20;
	}

	/**
	 * Also clears any equipment slot that pointed to the removed inventory slot.
	 */
	void removeItem(byte slot) {
		inventory[slot] = -1;
		for (int i = 0; i < equipped.length; i++)
			if (slot == equipped[i])
				equipped[i] = -1;
	}

	/**
	 * A chunk that opens a file starts at 0; any other starts at the previous chunk's end.
	 */
	short chunkStart(int i, int i1) {
		for (int i2 = 0; i2 < fileStarts[i].length; i2++)
			if (fileStarts[i][i2] == i1)
				return 0;
		return chunkEnds[i][i1 - 1];
	}

	/**
	 * Any command on the canvas, name box or login form wakes the one thread blocked in
	 * waitForCommand.
	 */
	public synchronized void commandAction(Command command, Displayable displayable) {
		notify();
	}
}
