/*
 * Calls the MIDlet's expression evaluator, money clock, level costs, skill packing and combat
 * values by reflection on one warrior made once for the class. eval wraps the bytes in a stream
 * for the MIDlet's own eval. An even byte reads as a number, half its unsigned value; an odd byte
 * is an operator or a data code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the page jobs rest on, through the MIDlet's own classes, for a fresh warrior. */
public class RulesTest {
	static Player player;

	@BeforeClass
	public static void hero() throws Exception {
		player = Player.withHero();
	}

	/**
	 * 254 becomes the byte 0xFE, which eval reads unsigned as 127.
	 */
	static int eval(int... bytes) throws Exception {
		byte[] bs = new byte[bytes.length];
		for (int i = 0; i < bs.length; i++)
			bs[i] = (byte) bytes[i];
		return (Integer) Player.call(player.midlet, "eval", new DataInputStream(new ByteArrayInputStream(bs)));
	}

	/**
	 * The low bit marks an operator, with its code above it: op(2) is 5.
	 */
	static int op(int code) {
		return 1 | code << 1;
	}

	/**
	 * Code 15 with the kind from bit 5 up; kind 0 reads a variable and kind 1 a stat by the index
	 * that follows, as the asserts show.
	 */
	static int data(int kind) {
		return 1 | 15 << 1 | kind << 5;
	}

	@Test
	public void expressionOperators() throws Exception {
		assertEquals(127, eval(254));
		assertEquals(1, eval(op(0), 0));
		assertEquals(-5, eval(op(1), 10));
		int[] expected = { 42, 3, 8, -2, 1, 0, 1, 0, 1, 0, 0, 1 };
		int[][] operands = { { 6, 7 }, { 7, 2 }, { 5, 3 }, { 3, 5 }, { 3, 5 }, { 3, 5 }, { 4, 4 }, { 5, 4 }, { 5, 5 },
				{ 4, 4 }, { 1, 0 }, { 0, 2 } };
		for (int code = 2; code <= 13; code++)
			assertEquals("operator " + code, expected[code - 2], eval(op(code), operands[code - 2][0] << 1,
					operands[code - 2][1] << 1));
		assertEquals(5, eval(op(4), op(2), 4, 6, op(1), 2)); // 2 * 3 + -1, nested
		((byte[]) player.game("variables"))[2] = 9;
		assertEquals(9, eval(data(0), 2));
		assertEquals(13, eval(data(1), 0));
		assertEquals(2, eval(1 | 14 << 1 | 2 << 5, 6));
		for (int i = 0; i < 200; i++) {
			// Code 14 rolls 1 to 6 with kind 0 and 1 to 20 with kind 1; two hundred rounds test
			// both ranges.
			int d6 = eval(1 | 14 << 1), d20 = eval(1 | 14 << 1 | 1 << 5);
			assertTrue(d6 >= 1 && d6 <= 6 && d20 >= 1 && d20 <= 20);
		}
	}

	@Test
	public void moneyDigitsCarryAndBorrowAndStopAtZero() throws Exception {
		// A warrior of standing 7 starts with 7 * 7 * 7 Heller: 3 Dukaten, 4 Silbertaler, 3 Heller.
		assertEquals(3430, Player.call(player.midlet, "statOrClock", 55));
		assertEquals(34, eval(data(1), 53));
		// The digits are Dukaten, Silbertaler, Heller and Kreuzer; 4 - 9 Silbertaler borrows a
		// Dukat, 3430 to 2530.
		Player.call(player.midlet, "addClock", 1, -9);
		assertEquals(2530, Player.call(player.midlet, "statOrClock", 55));
		// 31 Kreuzer taken from 0 borrow across two digits: 2530 - 31 = 2499, whose Heller digit 9
		// is stat 54.
		Player.call(player.midlet, "addClock", 3, -31);
		assertEquals(2499, Player.call(player.midlet, "statOrClock", 55));
		assertEquals(9, player.stat(54));
		Player.call(player.midlet, "addClock", 2, 2);
		// 9 + 2 Heller carries into the Silbertaler: 2499 + 20 = 2519.
		assertEquals(2519, Player.call(player.midlet, "statOrClock", 55));
		Player.call(player.midlet, "addClock", 0, -5);
		// 2 - 5 Dukaten would go below zero, so the whole value stops at 0.
		assertEquals(0, Player.call(player.midlet, "statOrClock", 55));
	}

	@Test
	public void levelCostsComeFromTheTableByCategoryAndStopAtTheLimit() throws Exception {
		Object canvas = player.canvas();
		assertEquals(75, Player.call(canvas, "levelCost", 0)); // Mut 13 to 14, category 4
		assertEquals(33, Player.call(canvas, "levelCost", 17)); // Schwerter 9 to 10, category 2
		assertEquals(6, Player.call(canvas, "levelCost", 25)); // a spell not learnt: the level's row
		assertEquals(10, Player.call(canvas, "levelCost", 9)); // life: its first raise
		byte[][] modifiers = (byte[][]) player.game("statModifiers");
		modifiers[1][8] = 3; // Sozialstatus 10, at its limit of half again 7
		// A stat at its limit costs -1: it cannot be raised further.
		assertEquals(-1, Player.call(canvas, "levelCost", 8));
		modifiers[1][8] = 0;
	}

	@Test
	public void skillHalvesPackIntoOneByteAndBack() throws Exception {
		Object canvas = player.canvas();
		int[][] halves = { { 6, 4 }, { 2, 2 }, { 1, 0 }, { 5, 9 }, { 0, 0 } };
		for (int[] h : halves) {
			byte packed = (Byte) Player.call(canvas, "combine", (byte) h[0], (byte) h[1]);
			assertEquals(h[0], (byte) Player.call(canvas, "highPart", (int) packed));
			assertEquals(h[1], (byte) Player.call(canvas, "lowPart", (int) packed));
			// lowBits of the packed byte gives the sum of the halves, the skill's value.
			assertEquals(h[0] + h[1], (byte) Player.call(canvas, "lowBits", (int) packed));
		}
		assertEquals((byte) 106, Player.call(canvas, "combine", (byte) 6, (byte) 4));
	}

	@Test
	public void fightValuesFollowTheEquipment() throws Exception {
		byte[] values = new byte[12];
		Player.call(player.midlet, "computeCombatValues", values);
		// initiative, attack, parry, life, protection, damage (1W+4) with sword, leather and shield
		assertEquals("[8, 12, 10, 30, 2, 36]", row(values));
		byte[] equipped = (byte[]) player.game("equipped");
		// Emptying slot 2 raises initiative and attack by one and parry by two, from [8, 12, 10]
		// to [9, 13, 12].
		equipped[2] = -1;
		Player.call(player.midlet, "computeCombatValues", values);
		assertEquals("[9, 13, 12, 30, 2, 36]", row(values));
		equipped[0] = -1;
		Player.call(player.midlet, "computeCombatValues", values);
		assertEquals("[9, 7, 6, 30, 2, 32]", row(values)); // bare-handed: encumbrance 3
		// Both slots are restored because the warrior is shared with the other tests.
		equipped[0] = 0;
		equipped[2] = 2;
	}

	static String row(byte[] v) {
		return "[" + v[2] + ", " + v[3] + ", " + v[4] + ", " + v[5] + ", " + v[6] + ", " + v[8] + "]";
	}
}
