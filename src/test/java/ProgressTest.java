/*
 * Checks that exiting saves progress. The test starts King with a file record store under a fresh
 * home folder, turns sound off, unlocks level 5 and exits from the menu. It then runs this class's
 * main in a second JVM on the same home and reads back the line that main prints beginning with
 * "saved:".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ProgressTest extends Game {

	@Test
	public void exitSavesLevelsAndSoundForTheNextStart() throws Exception {
		String home = newHome();
		start("--rms", "file");
		choose(3);
		assertFalse(Main.soundon);
		Main.can_select[4] = 1;
		// Item 4, one below sound, exits the game, which hands the emulator back to its Launcher.
		key(Main.KEY_DOWN);
		key(Main.KEY_OK);
		assertFalse(main.gameRun);
		assertNull(main.imgs);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		// The tunes are freed, but their data stays for the next Music.
		assertNotNull(Music.menu_data);

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child gets the same home folder and class path, so it opens the same record store.
		Process next = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), "ProgressTest").redirectErrorStream(true).start();
		String saved = null;
		BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("saved:")) {
				saved = line;
			}
		}
		assertEquals(0, next.waitFor());
		// Expected: sound off, level 5 unlocked, and level 1 left at 0 because it was never
		// finished.
		assertEquals("saved: false 1 0", saved);
	}

	/** The next start, in a JVM of its own on the same record store. */
	public static void main(String[] args) {
		start("--rms", "file");
		System.out.println("saved: " + Main.soundon + " " + Main.can_select[4] + " " + Main.can_select[0]);
		System.exit(0);
	}
}
