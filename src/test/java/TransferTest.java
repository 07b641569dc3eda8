/*
 * Runs the transfer server in its own JVM on port 8765 for the whole class and goes through the
 * game's login forms for one round trip. A stat is raised first so the hero differs from a new
 * one. The hero is then uploaded, the game restarted and the hero downloaded, and his name,
 * modifiers, flags, points, experience and inventory are compared with copies taken before the
 * upload. Finally a wrong password must be refused with the hero left as he was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Upload and download of the hero through the stand-in transfer server. */
public class TransferTest {
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/server/TransferServer.java", "8765").redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which it does only after binding the
		// port, so no test connects too early.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * The current screen must be a Form whose first two items are the id and password text fields;
	 * SOFT2 submits it.
	 */
	static void login(Player player, String id, String password) throws Exception {
		Form form = (Form) player.current();
		((TextField) form.get(0)).setString(id);
		((TextField) form.get(1)).setString(password);
		player.press("SOFT2");
	}

	@Test
	public void anUploadedHeroComesBackWithADownloadAndAWrongPasswordIsRefused() throws Exception {
		Player player = Player.withHero();
		player.choose(2); // +100 points
		player.choose(1);
		player.press("SOFT2");
		player.press("RIGHT", 4);
		player.press("SELECT"); // Steigern
		player.press("SELECT");
		player.press("RIGHT");
		player.press("SELECT"); // Lebensenergie
		player.press("SOFT2", 3);
		// Clones keep the uploaded values fixed even if the game later writes into the same
		// arrays.
		byte[] name = ((byte[]) player.game("characterName")).clone();
		byte[] modifiers = ((byte[][]) player.game("statModifiers"))[1].clone();
		int flags = player.number("flagBits"), points = player.number("improvementPoints");
		assertEquals(1, modifiers[9]);

		player.choose(5);
		player.choose(0); // Den Helden übertragen
		player.press("SELECT");
		// An empty password is not accepted and the form comes back.
		login(player, "Alrik", "");
		assertTrue(player.current() instanceof Form); // asked again
		login(player, "Alrik", "Geheim");
		assertTrue(player.menu(), player.menu().contains("Held übertragen."));
		player.press("SELECT");
		assertNull(player.game("thread")); // the game resets and ends

		player.restart();
		player.press("SELECT");
		assertEquals(0, player.number("loadedPage"));
		assertNull(player.game("characterName"));
		player.choose(1); // Einen Helden vom Server holen
		// The lowercase spelling of id and password is expected to reach the hero uploaded as
		// Alrik with Geheim.
		login(player, "alrik", "geheim");
		player.press("SELECT");
		assertEquals(1, player.number("loadedPage"));
		assertArrayEquals(name, (byte[]) player.game("characterName"));
		assertArrayEquals(modifiers, ((byte[][]) player.game("statModifiers"))[1]);
		assertEquals(flags, player.number("flagBits"));
		assertEquals(points, player.number("improvementPoints"));
		assertEquals(100, player.number("experiencePoints"));
		// The inventory comes back compacted: the filled slots in order, then -1.
		assertArrayEquals(new byte[] { 0, 5, 7, 8, 9, 11, 8, -1 }, java.util.Arrays.copyOf((byte[]) player.game("inventory"), 8));
		assertEquals(0, ((byte[]) player.game("equipped"))[0]);

		player.choose(6);
		player.choose(1);
		login(player, "alrik", "falsch");
		assertTrue(player.menu(), player.menu().contains("Falsches Passwort"));
		assertArrayEquals(modifiers, ((byte[][]) player.game("statModifiers"))[1]); // the hero stays as he was
		assertEquals(0, ((byte[]) player.game("inventory"))[0]);
	}
}
