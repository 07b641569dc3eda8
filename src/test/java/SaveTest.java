import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
	@Test
	public void savePointsAreListedByDateAndOneIsRestored() throws Exception {
		Player player = Player.withHero();
		player.choose(1); // the chapel saves
		player.choose(1);
		player.choose(2); // the herb woman: +100 experience, +2 Mut
		player.choose(1);
		player.choose(3);
		Player.set(player.midlet, "randomSeed", 1L);
		player.choose(0);
		player.fireUntil(7); // the tower saves
		assertEquals(150, player.number("experiencePoints"));
		player.choose(1);
		player.choose(6);
		player.choose(2); // Einen Spielstand laden
		String menu = player.menu();
		assertTrue(menu, menu.matches("(?s)\\[0\\] \\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n\\[1\\] \\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
		player.press("RIGHT");
		player.press("SELECT"); // the older one, in the chapel
		assertEquals(3, player.number("loadedPage"));
		assertEquals(0, player.number("experiencePoints"));
		assertEquals(13, player.stat(0));
	}
}
