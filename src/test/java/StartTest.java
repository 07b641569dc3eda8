/*
 * Starts the game from nothing and dismisses the title overlay, then checks page 0's text. It
 * checks that scrolling down and back up restores the exact picture, and that making a hero and
 * taking option 0 loads page 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheTitleThenPageZeroAndChoosingAnOptionLeadsToItsPage() throws Exception {
		Player player = Player.start();
		player.idle();
		assertNotNull(Player.get(player.canvas(), "overlayImage"));
		player.press("SELECT");
		assertNull(Player.get(player.canvas(), "overlayImage"));
		assertEquals(0, player.number("loadedPage"));
		String text = player.text();
		assertTrue(text, text.startsWith("Das Dorf am Nebelsee\n"));
		assertTrue(text, text.contains("[0]Einen neuen Helden\nerschaffen\n[1]Einen Helden vom Server"));

		BufferedImage top = player.area();
		assertTrue(Player.darkPixels(top) > 500);
		player.press("DOWN", 3);
		BufferedImage scrolled = player.area();
		// Three rows down must change the picture, and three rows back must restore it pixel for
		// pixel.
		assertTrue(differs(top, scrolled));
		player.press("UP", 3);
		assertTrue(!differs(top, player.area()));

		player.newHero(0);
		player.choose(0);
		assertEquals(2, player.number("loadedPage"));
		assertTrue(player.text().startsWith("Am Brunnen\n"));
	}

	/**
	 * Stops at the first differing pixel; b must be at least as large as a in both dimensions, or
	 * getRGB throws.
	 */
	static boolean differs(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return true;
		return false;
	}
}
