import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
	@Test
	public void aFightOffersItsRoundMenuAndEndsInVictoryWithLootOrInDefeat() throws Exception {
		Player player = Player.withHero();
		player.fast();
		player.choose(4); // am Seeufer: a robber with a club and a wolf with its teeth
		player.choose(0);
		player.fireUntilShown("Fliehen");
		String menu = player.menu();
		assertTrue(menu, menu.contains("Weiter\n") && !menu.contains("abbrechen"));
		player.press("RIGHT");
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));

		player.choose(4);
		Player.set(player.midlet, "randomSeed", 1L);
		player.choose(0);
		player.fireUntilShown("Kampf abbrechen"); // after the fourth round, while the robber stands
		assertFalse(player.menu().contains("Fliehen"));
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));

		Player.call(player.midlet, "clearModifier", 9);
		player.choose(4);
		Player.set(player.midlet, "randomSeed", 5L);
		player.choose(0);
		player.fireUntilShown("Wuchtschlag"); // the fight options of the hero's turn, after the choice of target
		player.press("RIGHT");
		player.press("SELECT");
		player.press("UP"); // a value of 2
		player.press("SELECT");
		player.fireUntil(10); // the loot: the robber's club, taken with FIRE
		assertEquals(2, ((byte[]) player.game("inventory"))[6]);
		assertEquals(50, player.number("experiencePoints"));
		assertTrue(player.stat(9) < 30);

		player.choose(0);
		player.choose(4);
		((byte[][]) player.game("statModifiers"))[0][9] = -24; // the hero comes wounded
		Player.set(player.midlet, "randomSeed", 6L);
		player.choose(0);
		player.fireUntil(11);
		assertEquals(30, player.stat(9)); // nursed back to health
	}
}
