/*
 * Reads the herb woman's page, whose text is built by page commands from numbers, variables,
 * modifiers and dice, then checks the tea's life loss and the visit count. A second test fills the
 * inventory from the tower's and the cellar's finds until the rest must be left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PageTest {
	@Test
	public void pageCommandsWriteTextNumbersVariablesModifiersAndRolls() throws Exception {
		Player player = Player.withHero();
		player.choose(2);
		String text = player.flat();
		assertTrue(text, text.contains("Willkommen, Fremder. Setz dich ans Feuer."));
		assertTrue(text, text.contains("verlangt 3 Heller"));
		assertTrue(text, text.contains("Du bist zum 1. Mal bei ihr. Sie mustert dich lange"));
		assertFalse(text, text.contains("ewig kennen"));
		assertTrue(text, text.contains("Sie schätzt deinen Mut auf 13. "));
		assertTrue(text, text.contains("zehn durch zwei macht 7."));
		Matcher dice = Pattern.compile("Würfel zeigen (\\d+) und (\\d+), ihre Karte zeigt die 2.").matcher(text);
		assertTrue(text, dice.find());
		assertTrue(Integer.parseInt(dice.group(1)) <= 6 && Integer.parseInt(dice.group(2)) <= 20);
		assertTrue(text, text.contains("Sie sieht deine 34 Silbertaler"));
		assertFalse(text, text.contains("ungelesen") || text.contains("Auch dieser"));
		// The visit adds 2 to Mut and 100 to both experience and improvement points.
		assertEquals(15, player.stat(0));
		assertEquals(100, player.number("experiencePoints"));
		assertEquals(100, player.number("improvementPoints"));

		player.press("SOFT2");
		player.press("RIGHT", 2); // Ausrüstung
		player.press("SELECT");
		player.press("RIGHT", 4); // Zustand
		player.press("SELECT");
		assertTrue(player.menu(), player.menu().contains("Vergiftet"));
		player.press("SOFT2", 3);

		player.choose(0); // der bittere Tee
		Matcher lost = Pattern.compile("Du verlierst (\\d+) Lebenspunkte").matcher(player.flat());
		assertTrue(lost.find());
		// Life starts at 30, so the points the text names are the only life taken.
		assertEquals(30 - Integer.parseInt(lost.group(1)), player.stat(9));
		assertEquals(13, player.stat(0));
		assertEquals(0, ((byte[]) player.game("variables"))[1]);

		player.choose(0);
		player.choose(2);
		assertTrue(player.flat().contains("Du bist zum 2. Mal bei ihr. Sie nickt dir zu, als würde sie dich schon ewig kennen."));
	}

	@Test
	public void foundItemsFillTheInventoryAndTheRestAskWhatStaysBehind() throws Exception {
		Player player = Player.withHero();
		player.choose(3);
		Player.set(player.midlet, "randomSeed", 1L);
		player.choose(0);
		// With seed 1 the tower's check succeeds, and FIRE leads on to page 7.
		player.fireUntil(7);
		player.choose(0);
		byte[] inventory = (byte[]) player.game("inventory");
		assertEquals(16, filled(inventory));
		assertEquals(11, inventory[6]); // the map, found first
		player.choose(0); // ten more in the cellar, for four free slots
		player.idle();
		assertTrue(player.menu(), player.menu().startsWith("[0] Lederwams\n[1] Holzschild\n"));
		// Sixteen filled slots plus ten finds overflow twenty slots by six, so six SELECTs decide
		// what stays behind until all twenty are filled.
		player.press("SELECT", 6);
		assertEquals(20, filled(inventory));
		assertEquals(0, inventory[0]);
		assertEquals(14, player.number("loadedPage"));
	}

	/**
	 * Counts the taken slots; an empty slot holds a negative value, -1 after the potion is drunk.
	 */
	static int filled(byte[] inventory) {
		int count = 0;
		for (byte slot : inventory)
			if (slot >= 0)
				count++;
		return count;
	}
}
