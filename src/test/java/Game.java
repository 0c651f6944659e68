/*
 * Launches MIDlets headless through MicroEmulator and drives King's Main from JUnit by reading and
 * setting its fields directly. launch builds the emulator's command line. start waits until King
 * has published a Main showing the menu, then caches it with its Display. The key helpers post
 * events through Display.callSerially and poll until they have run. Every wait goes through
 * waitFor, which checks its condition every 2 ms and fails the test after 20 seconds. The helpers
 * need start to have run first, because main and display are null until then.
 */
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts King the way MicroEmulator starts it, headless, and drives Main with the default skin's
 * key codes. King and Main keep static state, so each test class runs in a JVM of its own.
 */
abstract class Game {
	/** How long a finger stays on a key after the game has reacted to it. */
	static final long TAP_HOLD = 40;
	static Main main;
	static Display display;

	static void launch(String midlet, String... options) {
		// The options go between the class-loader setting and the MIDlet's class name, which the
		// emulator takes last.
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
		args.addAll(Arrays.asList(options));
		args.add(midlet);
		Headless.main(args.toArray(new String[0]));
	}

	/** Starts King and waits for its main menu. */
	static void start(String... options) {
		launch("King", options);
		// King.main is checked for null before gameStatus is read, because King fills both in on
		// its own thread while this loop polls.
		waitFor(() -> King.main != null && King.main.gameStatus == Main.STATUS_MENU);
		main = King.main;
		display = Display.getDisplay(King.king);
	}

	/** Keeps the record store in files under a new home folder of the test's own. */
	static String newHome() throws IOException {
		String home = Files.createTempDirectory("king").toString();
		// Set before start, so the file record store that the emulator opens afterwards lands in
		// the new folder.
		System.setProperty("user.home", home);
		return home;
	}

	static void waitFor(BooleanSupplier condition) {
		// The deadline is absolute: a condition still false 20000 ms after the first check makes
		// fail throw an AssertionError out of the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			pause(2);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a key event on the emulator's event thread, as the phone's keys arrive. */
	static void onEventThread(Runnable event) {
		AtomicBoolean done = new AtomicBoolean();
		// callSerially queues the event behind the ones already pending on the event thread. The
		// AtomicBoolean lets the test thread see when it has run before going on.
		display.callSerially(() -> {
			event.run();
			done.set(true);
		});
		waitFor(done::get);
	}

	/** A key that Main handles in keyPressed itself. */
	static void key(int key) {
		onEventThread(() -> {
			main.keyPressed(key);
			main.keyReleased(key);
		});
	}

	/** A key that the game thread acts on while it is held: held until the game has acted. */
	static void tap(int key, BooleanSupplier acted) {
		// The order matters: press, wait until the game thread has seen the key held, hold it a
		// little longer, then release.
		onEventThread(() -> main.keyPressed(key));
		waitFor(acted);
		pause(TAP_HOLD);
		onEventThread(() -> main.keyReleased(key));
	}

	/** A move that is refused: the man steps in place, and the step is waited out. */
	static void blockedTap(int key) {
		// A refused move changes man_status for the step in place and then restores it, so both
		// the change and the return are waited for.
		int status = main.man_status;
		tap(key, () -> main.man_status != status);
		waitFor(() -> main.man_status == status);
	}

	/** Chooses a main-menu item. */
	static void choose(int item) {
		// Jumps straight to the item instead of stepping through the menu with up and down.
		main.current_menu = item;
		key(Main.KEY_OK);
	}

	/** From the menu's first item or the level-select screen, loads level n. */
	static void openLevel(int n) {
		if (main.gameStatus == Main.STATUS_MENU) {
			key(Main.KEY_OK);
		}
		// current_select counts from 0, so level 1 needs no down presses once the select screen
		// shows index 0.
		while (main.current_select != n - 1) {
			key(Main.KEY_DOWN);
		}
		key(Main.KEY_OK);
		waitFor(() -> main.gameStatus == Main.STATUS_GAME);
	}
}
