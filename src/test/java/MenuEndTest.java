import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's menu entries that load a save, start anew and end the game. */
public class MenuEndTest {
	@Test
	public void loadASaveThenStartANewGameThenExit() throws Exception {
		Player player = Player.withHero();
		player.choose(1); // the chapel saves
		player.choose(1);
		player.choose(2);
		player.choose(1);
		assertEquals(100, player.number("experiencePoints"));
		player.press("SOFT2");
		player.press("RIGHT", 6);
		player.press("SELECT"); // Laden
		assertTrue(player.menu(), player.menu().matches("(?s)\\[0\\] \\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n\\s*"));
		player.press("SELECT");
		assertEquals(3, player.number("loadedPage"));
		assertEquals(0, player.number("experiencePoints"));

		player.press("SOFT2");
		player.press("RIGHT", 7);
		player.press("SELECT"); // Neues Spiel
		assertEquals(0, player.number("loadedPage"));
		assertNull(player.game("characterName"));
		assertNull(Player.call(player.midlet, "readState"));
		player.press("SOFT2"); // no hero, no menu
		assertEquals(0, player.number("loadedPage"));

		player.newHero(0);
		player.press("SOFT2");
		player.press("RIGHT", 8);
		player.press("SELECT"); // Ende
		assertNull(player.game("thread"));
		assertNull(player.game("canvas"));
	}
}
