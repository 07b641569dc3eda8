/*
 * Opens each entry of the hero's menu on one hero shared by all tests, built once in hero with 300
 * points from three visits to the herb woman. Each test reaches its entry with open. backToThePage
 * presses SOFT2 until no back command is current and checks that page 1 is loaded, so each test
 * starts from the same page in whatever order JUnit runs them. The tests still change the hero:
 * points are spent and a potion is drunk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The entries of the hero's menu, opened with the right soft key on a page. */
public class MenuTest {
	/**
	 * Shared by every test of the class; nothing resets it between them.
	 */
	static Player player;

	@BeforeClass
	public static void hero() throws Exception {
		player = Player.withHero();
		for (int visit = 0; visit < 3; visit++) {
			player.choose(2); // the herb woman: 100 points each visit
			// The first two visits leave at once by option 1; the third takes option 0, whose page
			// the next choice leaves.
			player.choose(visit < 2 ? 1 : 0);
		}
		player.choose(0); // after her tea, which costs life
	}

	static int points() throws Exception {
		return player.number("improvementPoints");
	}

	/** Opens the hero's menu and chooses this entry. */
	static void open(int entry) throws Exception {
		player.press("SOFT2");
		// RIGHT counts steps from the first entry, so open(0) selects the first one.
		player.press("RIGHT", entry);
		player.press("SELECT");
	}

	@After
	public void backToThePage() throws Exception {
		player.idle();
		// Each SOFT2 goes one level back; the loop stops once the canvas's current command is no
		// longer its back command.
		while (Player.get(player.canvas(), "currentCommand") == Player.get(player.canvas(), "backCommand"))
			player.press("SOFT2");
		assertEquals(1, player.number("loadedPage"));
	}

	@Test
	public void summary() throws Exception {
		open(0);
		assertTrue(player.menu(), player.menu().startsWith("Alrik der krieger\n\nWaffe : Schwert\n"));
		player.press("SELECT");
	}

	@Test
	public void valuesListAttributesSkillsSpellsAndAbilities() throws Exception {
		open(1);
		player.press("SELECT");
		String text = player.menu();
		assertTrue(text, text.startsWith("Lebensenergie " + player.stat(9) + "\n")
				&& text.contains("\nAttacke " + player.stat(48) + "\n") && text.contains("\nMut " + player.stat(0) + "\n"));
		player.press("SOFT2");
		player.press("RIGHT");
		player.press("SELECT");
		java.util.regex.Matcher skill = java.util.regex.Pattern.compile("\nSchwerter (\\d+)\n AT (\\d+) PA (\\d+)\n").matcher(player.menu());
		assertTrue(player.menu(), skill.find());
		// A skill's value is the sum of the attack and parry halves that the list shows under it.
		assertEquals(Integer.parseInt(skill.group(1)), Integer.parseInt(skill.group(2)) + Integer.parseInt(skill.group(3)));
		player.press("SOFT2");
		player.press("RIGHT", 2);
		player.press("SELECT");
		assertTrue(player.menu(), player.menu().startsWith("Wuchtschlag\n"));
	}

	@Test
	public void equipmentFollowsOnTheSheetSuppliesHealAndStatusIsListed() throws Exception {
		player.choose(2); // poisoned
		int life = player.stat(9);
		open(2);
		player.press("SELECT"); // Waffe
		byte[] sheet = (byte[]) Player.get(player.canvas(), "statBytes");
		// The test holds this one array and reads it after each change, so the sheet is rewritten
		// in place.
		assertEquals(12, sheet[3]);
		assertTrue(player.menu(), player.menu().startsWith("[0] Zurück\n[1]+ Schwert\n"));
		player.press("RIGHT");
		player.press("SELECT"); // unequips
		assertEquals(-1, ((byte[]) player.game("equipped"))[0]);
		assertEquals(6, sheet[3]); // bare-handed, with the shield
		player.press("SELECT"); // equips again
		assertEquals(12, sheet[3]);
		player.press("SOFT2");
		player.press("RIGHT", 3);
		player.press("SELECT"); // Vorräte
		player.press("RIGHT");
		player.press("SELECT"); // a healing potion
		// The potion heals 10 but never beyond 30, and its inventory slot is emptied to -1.
		assertEquals(Math.min(30, life + 10), player.stat(9));
		assertEquals(-1, ((byte[]) player.game("inventory"))[3]);
		player.press("SOFT2");
		player.press("RIGHT");
		player.press("SELECT"); // Zustand
		assertTrue(player.menu(), player.menu().endsWith("Schatzkarte\nVergiftet\n"));
		player.press("SOFT2", 3);
		// Leaves the herb woman's page for page 1, as the setup's visits do.
		player.choose(1);
	}

	@Test
	public void timeAndMoney() throws Exception {
		open(3);
		// The four money digits of the warrior's clock value 3430, one to a line.
		assertEquals("Dukaten 3\nSilbertaler 4\nHeller 3\nKreuzer 0\n", player.menu());
		player.press("SELECT");
	}

	@Test
	public void improvementSpendsPointsAndBuysAbilities() throws Exception {
		// The setup's points pay for Finte at 100 and for the raises below.
		assertTrue(points() >= 300);
		byte[][] modifiers = (byte[][]) player.game("statModifiers");
		open(4);
		player.press("RIGHT", 3);
		player.press("SELECT"); // Sonderfertigkeiten
		String text = player.menu();
		assertTrue(text, text.contains("[1] Finte 100\n"));
		assertTrue(text, text.contains("Rüstungsgewöhnung II 120\nEs fehlt:\nRüstungsgewöhnung\n"));
		int before = points();
		player.press("RIGHT");
		player.press("SELECT");
		assertTrue((Boolean) Player.call(player.midlet, "hasFlag", 1));
		assertEquals(before - 100, points());
		int points = points();
		player.press("SOFT2");

		player.press("LEFT", 3);
		player.press("SELECT"); // Eigenschaften
		int life = player.stat(9), mut = player.stat(0), cost = 0;
		// The costs are summed before any raise, because levelCost prices the next level from the
		// current value. Astralenergie is counted too, though only life and Mut are checked.
		for (int value : new int[] { 9, 10, 0 })
			cost += (Integer) Player.call(player.canvas(), "levelCost", value);
		player.press("RIGHT");
		player.press("SELECT"); // Lebensenergie
		assertEquals(life + 1, player.stat(9));
		player.press("RIGHT");
		player.press("SELECT"); // Astralenergie
		player.press("RIGHT");
		player.press("SELECT"); // Mut
		assertEquals(mut + 1, player.stat(0));
		assertEquals(points - cost, points());
		player.press("SOFT2");

		player.press("RIGHT");
		player.press("SELECT"); // Talente
		player.press("RIGHT", 13);
		player.press("SELECT"); // Schwerter's attack half
		assertEquals(6, (byte) Player.call(player.canvas(), "highPart", player.stat(17)));
		player.press("LEFT", 13);
		player.press("RIGHT", 17);
		for (int i = 0; i < 4; i++)
			player.press("SELECT"); // Stäbe's attack half, up to 5 above the parry half
		// Four presses, yet the half stops at 5, since it may stand at most 5 above the parry half
		// of 0.
		assertEquals(5, (byte) Player.call(player.canvas(), "highPart", player.stat(19)));
		assertTrue(player.menu(), player.menu().matches("(?s).*\nStäbe \\d+\n AT 5 \\[17\\]PA 0\n.*"));
		player.press("RIGHT", 8);
		player.press("SELECT"); // Schusswaffen
		assertEquals(4, player.stat(23));
		player.press("SOFT2");

		points = points();
		cost = (Integer) Player.call(player.canvas(), "levelCost", 25);
		player.press("RIGHT");
		player.press("SELECT"); // Zauber
		player.press("RIGHT", 2);
		// Buying a spell not yet learnt leaves stat 25 at 0, sets its entry in the second modifier
		// row to 1 and charges levelCost(25).
		player.press("SELECT"); // Lichtfunke, not learnt yet
		assertEquals(0, player.stat(25));
		assertEquals(points - cost, points());
		assertEquals(1, modifiers[1][25]);
	}

	@Test
	public void optionsToggleTheFastDice() throws Exception {
		boolean fast = (Boolean) Player.call(player.midlet, "hasFlag", 11);
		open(5);
		assertTrue(player.menu(), player.menu().startsWith(fast ? "[0]+ Schnelle Würfel" : "[0]- Schnelle Würfel"));
		player.press("SELECT");
		// The first SELECT flips flag 11 and the second flips it back, so the shared hero keeps
		// its dice setting.
		assertFalse(fast == (Boolean) Player.call(player.midlet, "hasFlag", 11));
		player.press("SELECT");
		assertEquals(fast, Player.call(player.midlet, "hasFlag", 11));
	}
}
