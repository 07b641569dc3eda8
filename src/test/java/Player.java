import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the packaged MIDlet in MicroEmulator in-process, as org.microemu.app.Headless does (RMS in
 * memory), and plays it with the device's buttons.
 */
final class Player {
	static final String GLYPHS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,./";

	MIDlet midlet;
	/** The game's thread as last seen, to see it stop once the game has ended. */
	Thread gameThread;

	static Player start() throws Exception {
		Headless.main(new String[] { "--quiet", "--appclasspath",
				System.getProperty("standin.jar") + File.pathSeparator + System.getProperty("midlet.jar"), "DSAMidlet" });
		Player player = new Player();
		player.midlet = MIDletBridge.getCurrentMIDlet();
		return player;
	}

	/** Starts the game and creates a warrior named Alrik under the basic rules; he stands on page 1. */
	static Player withHero() throws Exception {
		return withHero(0);
	}

	/** Starts the game and creates a hero of this template under the basic rules, on page 1. */
	static Player withHero(int template) throws Exception {
		Player player = start();
		player.press("SELECT");
		player.newHero(template);
		return player;
	}

	/** On page 0: creates a hero of this template under the basic rules, who goes to page 1. */
	void newHero(int template) throws Exception {
		press("SELECT", 3);
		press("RIGHT", template);
		press("SELECT");
		type("Alrik");
		press("SELECT");
	}

	/** The page's text with its rows joined again. */
	String flat() throws Exception {
		return text().replace('\n', ' ');
	}

	/** Chooses the page's option with this index (counting from 0) and confirms it with FIRE. */
	void choose(int option) throws Exception {
		if (option == 0) {
			press("RIGHT");
			press("LEFT");
		}
		press("RIGHT", option);
		press("SELECT");
	}

	/** Ends the MIDlet and starts it again in the same emulator, whose record stores stay. */
	void restart() throws Exception {
		call(midlet, "destroyApp", Boolean.TRUE);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (; type != null; type = type.getSuperclass())
			for (Field field : type.getDeclaredFields())
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	Object game(String name) throws Exception {
		return get(midlet, name);
	}

	Object canvas() throws Exception {
		return game("canvas");
	}

	Object writer() throws Exception {
		return game("textView");
	}

	int number(String name) throws Exception {
		return ((Number) game(name)).intValue();
	}

	int stat(int index) throws Exception {
		return ((Number) call(midlet, "stat", index)).intValue();
	}

	/**
	 * Waits until the game's thread has waited for the player for a while (see waitsForPlayer), or,
	 * once the game has ended, until its last thread has stopped running.
	 */
	void idle() throws Exception {
		long end = System.currentTimeMillis() + 20000, since = 0;
		while (System.currentTimeMillis() < end) {
			Thread thread = (Thread) game("thread");
			if (thread == null && gameThread != null && gameThread.getState() != Thread.State.RUNNABLE)
				return;
			if (thread != null && waitsForPlayer(gameThread = thread)) {
				if (since == 0)
					since = System.currentTimeMillis();
				else if (System.currentTimeMillis() - since > 150)
					return;
			}
			else
				since = 0;
			Thread.sleep(20);
		}
		throw new AssertionError("the game did not wait for the player");
	}

	/** Whether the thread waits for a key (on the canvas), for a command (on the MIDlet) or rolls a die until FIRE. */
	static boolean waitsForPlayer(Thread thread) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId(), 8);
		if (info == null)
			return false;
		for (StackTraceElement frame : info.getStackTrace())
			if (frame.getMethodName().matches("animate(Value|Token)"))
				return true;
		LockInfo lock = info.getLockInfo();
		return info.getThreadState() == Thread.State.WAITING && lock != null && lock.getClassName().matches("DSA(Canvas|Midlet)");
	}

	/** Waits until the display has run the events queued so far (a key, a new screen), or the game has ended with it. */
	void flush() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		((Display) game("display")).callSerially(done::countDown);
		long end = System.currentTimeMillis() + 20000;
		while (!done.await(20, TimeUnit.MILLISECONDS) && game("thread") != null)
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the display did not run its events");
	}

	/** Waits until the display has taken what is queued and the game, having acted on it, waits for the player. */
	void settle() throws Exception {
		flush();
		idle();
		flush();
	}

	/** Presses and releases a device button: UP, DOWN, LEFT, RIGHT, SELECT (FIRE), SOFT1, SOFT2. */
	void press(String button) throws Exception {
		idle();
		tap(button);
		settle();
	}

	/** Presses a button at once, without waiting: FIRE stops a rolling die. */
	void tap(String button) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			if (b.getName().equals(button)) {
				input.buttonPressed(b, '\0');
				input.buttonReleased(b, '\0');
				return;
			}
		}
		throw new IllegalArgumentException(button);
	}

	interface Goal {
		boolean reached() throws Exception;
	}

	/** Presses FIRE whenever the game waits for a key or rolls a die, until it enters one of these pages. */
	void fireUntil(int... pages) throws Exception {
		fireUntil("a page", () -> {
			for (int page : pages)
				if (number("loadedPage") == page && number("currentPage") == page)
					return true;
			return false;
		});
	}

	/** Presses FIRE whenever the game waits for a key or rolls a die, until a list with this text waits. */
	void fireUntilShown(String entry) throws Exception {
		fireUntil(entry, () -> menu().contains(entry));
	}

	/** Presses FIRE until the game has waited for a key for a while with the goal reached. */
	void fireUntil(String goal, Goal reached) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			Thread thread = (Thread) game("thread");
			if (thread.getState() == Thread.State.WAITING) {
				Thread.sleep(150);
				if (thread.getState() == Thread.State.WAITING && reached.reached())
					return;
			}
			if (waitsForPlayer(thread) && !reached.reached()) {
				tap("SELECT");
				flush();
			}
			Thread.sleep(150);
		}
		throw new AssertionError("the game did not reach " + goal);
	}

	/** Turns the fast dice on in the hero's options. */
	void fast() throws Exception {
		press("SOFT2");
		press("RIGHT", 5);
		press("SELECT");
		press("SELECT");
		press("SOFT2", 2);
	}

	void press(String button, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(button);
	}

	Displayable current() throws Exception {
		settle();
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Types into the text box on screen and confirms it with the OK soft key. */
	void type(String text) throws Exception {
		((TextBox) current()).setString(text);
		press("SOFT2");
	}

	static String glyphs(byte[] codes) {
		StringBuilder text = new StringBuilder();
		for (byte code : codes)
			text.append(GLYPHS.charAt(code));
		return text.toString();
	}

	/** The rows that the text writer laid out, as text; a break shows as a space, an option as [n]. */
	String text() throws Exception {
		return text(writer());
	}

	/** The rows of the canvas's own writer: menus, lists, the shop. */
	String menu() throws Exception {
		return text(get(canvas(), "script"));
	}

	String text(Object writer) throws Exception {
		idle();
		byte[] buffer = (byte[]) get(writer, "buffer");
		short[] rows = (short[]) get(writer, "wordStarts");
		int count = (Integer) get(writer, "wordCount"), glyphs = number("entryCount"), start = 0;
		StringBuilder text = new StringBuilder();
		for (int r = 0; r < count; r++) {
			for (int i = start; i < rows[r]; i++) {
				int code = buffer[i] & 0xFF;
				text.append(code == 255 ? " " : code < glyphs ? "" + GLYPHS.charAt(code) : "[" + (code - glyphs) + "]");
			}
			start = Math.abs(rows[r]);
			text.append('\n');
		}
		return text.toString();
	}

	/** A copy of what the canvas drew in its text area. */
	BufferedImage area() throws Exception {
		idle();
		BufferedImage image = (BufferedImage) call(get(canvas(), "bufferImage"), "getImage");
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	static int darkPixels(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 0x80)
					count++;
		return count;
	}
}
