/*
 * Creates a warrior through the title screen and checks the rule and template lists, the name rule
 * and the summary. It then restarts the MIDlet and checks that the stored hero is resumed on page
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class HeroTest {
	@Test
	public void createAHeroThenARestartReturnsToHisPage() throws Exception {
		Player player = Player.start();
		player.press("SELECT");
		player.press("SELECT"); // scrolls the first option into view
		player.press("SELECT"); // Einen neuen Helden erschaffen
		String text = player.text();
		assertTrue(text, text.contains("[0] Grundregeln\n[1] Erweiterte Regeln"));
		player.press("RIGHT");
		player.press("SELECT");
		text = player.text();
		assertTrue(text, text.contains("[0] Schwertkämpfer\n[1] Gildenmagier\n[2] Landstreicher"));
		player.press("SELECT");
		// A blank name is not accepted: the text box stays on screen.
		player.type("  ");
		assertTrue(player.current() instanceof TextBox);
		player.type("alrik Sohn "); // spaces are left out
		String summary = player.text();
		// The typed name loses its spaces, and the summary shows only its first letter as a
		// capital.
		assertTrue(summary, summary.startsWith("Alriksohn der\nschwertkämpfer\n\nWaffe : Schwert\nRüstung : Lederwams\nSchild : Holzschild\n"));
		assertEquals(0, player.number("templateIndex"));
		assertEquals(8, player.stat(48));
		assertEquals(34, Player.call(player.midlet, "statOrClock", 53));
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));
		assertTrue(player.text().startsWith("Am Dorfplatz\n"));

		// The record stores outlive the restart, so one SELECT on the title brings back the hero's
		// page and name.
		player.restart();
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));
		assertEquals("Alriksohn", Player.glyphs((byte[]) player.game("characterName")));
	}
}
