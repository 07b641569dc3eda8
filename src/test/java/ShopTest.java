/*
 * Drives a hero through the shop with simulated key presses. It checks money, inventory and
 * equipped entries after a purchase, a sale and a change of weapon, then checks that three backs
 * return to page 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyWithinTheMoneySellAtHalfPriceEquipAndLeave() throws Exception {
		Player player = Player.withHero();
		player.choose(0);
		player.choose(0);
		String menu = player.menu();
		assertTrue(menu, menu.contains("Kaufen\n") && menu.contains("Verkaufen\n") && menu.contains("Ausrüstung\n"));

		player.press("SELECT"); // Kaufen, with 34 Silbertaler
		menu = player.menu();
		// Only wares priced within the 34 Silbertaler get a choice number: Dolch 9 and Holzschild
		// 14 do, Schwert 36 does not.
		assertTrue(menu, menu.startsWith("Schwert 36\n[0] Dolch 9\nStreitaxt 48\nKettenhemd 72\n[1] Holzschild 14\n"));
		player.press("SELECT");
		// 34 - 9 = 25 after the Dolch is bought.
		assertEquals(25, Player.call(player.midlet, "statOrClock", 53));
		assertEquals(1, ((byte[]) player.game("inventory"))[6]);
		player.press("SOFT2");

		player.press("RIGHT");
		player.press("SELECT"); // Verkaufen
		assertTrue(player.menu(), player.menu().startsWith("[0] Schwert 15\n"));
		player.press("SELECT");
		// 25 + 15 = 40; selling the Schwert empties inventory slot 0 and the equipped entry 0 that
		// pointed at it.
		assertEquals(40, Player.call(player.midlet, "statOrClock", 53));
		assertEquals(-1, ((byte[]) player.game("inventory"))[0]);
		assertEquals(-1, ((byte[]) player.game("equipped"))[0]);
		player.press("SOFT2");

		player.press("RIGHT", 2);
		player.press("SELECT"); // Ausrüstung
		player.press("SELECT"); // Waffe
		assertTrue(player.menu(), player.menu().contains("[0] Zurück\n[1]- Dolch\n"));
		player.press("RIGHT");
		player.press("SELECT");
		// 6 is the inventory index that the purchase filled.
		assertEquals(6, ((byte[]) player.game("equipped"))[0]);
		player.press("SOFT2", 3);
		assertEquals(1, player.number("loadedPage"));
	}
}
