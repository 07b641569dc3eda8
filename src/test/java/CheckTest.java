/*
 * Drives a warrior's and then a mage's checks through check. check fixes the random seed before
 * each choice so the roll can be repeated, then presses FIRE until page 7 (success) or page 8
 * (failure) is entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CheckTest {
	@Test
	public void attributeSkillAndSpellChecksLeadToTheirSuccessOrFailurePage() throws Exception {
		Player player = Player.withHero();
		player.fast();
		player.choose(3);
		check(player, 0, 3L, 8); // Mut fails
		Matcher lost = Pattern.compile("Du stürzt und verlierst (\\d+) Lebenspunkte").matcher(player.flat());
		assertTrue(lost.find());
		// The fall's text names the points lost, and life (stat 9) starts at 30, so it must be 30
		// less exactly that number.
		assertEquals(30 - Integer.parseInt(lost.group(1)), player.stat(9));
		player.choose(0);
		check(player, 1, 1L, 7); // Hiebwaffen succeeds
		assertEquals(50, player.number("experiencePoints")); // the path's reward
		player.choose(1);
		player.choose(3);
		check(player, 0, 1L, 7); // Mut succeeds
		assertEquals(50, player.number("experiencePoints")); // granted once
		player.choose(1);
		player.choose(3);
		check(player, 1, 3L, 8); // Hiebwaffen fails

		player.choose(0);
		player.choose(3);
		player.choose(6);
		player.newHero(1); // a mage
		player.fast();
		player.choose(3);
		check(player, 2, 1L, 7); // Lichtfunke succeeds
		player.choose(1);
		player.choose(3);
		check(player, 2, 2L, 8); // Lichtfunke fails
	}

	static void check(Player player, int option, long seed, int page) throws Exception {
		// The seed must be set before the option is taken, so the roll that choice starts is the
		// one fixed here.
		Player.set(player.midlet, "randomSeed", seed);
		player.choose(option);
		player.fireUntil(7, 8);
		assertEquals(page, player.number("loadedPage"));
	}
}
