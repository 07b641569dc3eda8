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
		byte[] modifiers = ((byte[][]) player.game("statModifiers"))[0];
		modifiers[48] = -30; // a hero who neither hits nor is hit
		modifiers[49] = 30;
		player.choose(0);
		player.fireUntilShown("Fliehen");
		Player.set(player.canvas(), "actionCount", 11); // as if eleven rounds were fought
		player.press("SELECT");
		player.fireUntilShown("Kampf abbrechen"); // once more than twelve rounds are fought, while the robber stands
		assertEquals(13, Player.get(player.canvas(), "actionCount"));
		assertFalse(player.menu().contains("Fliehen"));
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));

		modifiers[48] = modifiers[49] = 0;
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

		player.choose(0);
		player.choose(4);
		modifiers[48] = 30; // a hero who always hits
		byte[] script = ((byte[][]) player.game("chunkBuffers"))[2];
		for (int i = 0; i < script.length - 4; i++)
			if (script[i] == 0x10 && script[i + 2] == 10 && script[i + 4] == 11)
				script[i] = 0x17; // the fight opens at a distance of 7: the hero's free turns, one a round
		player.choose(0);
		player.fireUntil(10);
		assertEquals(30, player.stat(9)); // the foes fell in the free turns, and the hero never struck himself
	}
}
