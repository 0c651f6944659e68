/*
 * Checks King's main menu in a single emulator that uses an in-memory record store. All tests
 * share the one Main. @After puts current_menu back to 0, and any test that leaves the menu comes
 * back to it with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Game {

	@BeforeClass
	public static void startGame() {
		start("--rms", "memory");
	}

	@After
	public void backToTheFirstItem() {
		main.current_menu = 0;
	}

	@Test
	public void startShowsTheMenuWithEveryPictureLoaded() {
		assertEquals(Main.STATUS_MENU, main.gameStatus);
		assertNotNull(main.imgs[41]);
		assertNotNull(main.mans[7]);
		assertNotNull(main.menu);
	}

	@Test
	public void upAndDownWrapRoundTheFiveItems() {
		key(Main.KEY_UP);
		// Five items, 0 to 4: up from the first item wraps to the last.
		assertEquals(4, main.current_menu);
		key(Main.KEY_DOWN);
		assertEquals(0, main.current_menu);
		key(Main.KEY_DOWN);
		assertEquals(1, main.current_menu);
		key(Main.KEY_UP);
		assertEquals(0, main.current_menu);
	}

	@Test
	public void soundItemTurnsSoundOffAndOn() {
		// Item 3 is sound. This test relies on sound being on when it starts, since choosing the
		// item turns it off.
		choose(3);
		assertFalse(Main.soundon);
		key(Main.KEY_NUM5);
		assertTrue(Main.soundon);
	}

	@Test
	public void helpAnimatesThreePagesAndReturns() {
		choose(1);
		assertEquals(Main.STATUS_HELP, main.gameStatus);
		// Help pages animate on another thread, so each page is awaited by its first picture
		// rather than asserted at once.
		waitFor(() -> main.helpPage == 0 && main.helps[0][0] == 37);
		key(Main.KEY_RIGHT_SOFT);
		waitFor(() -> main.helpPage == 1 && main.helps[0][0] == 35);
		key(Main.KEY_RIGHT_SOFT);
		waitFor(() -> main.helpPage == 2 && main.helps[0][0] == 42);
		key(Main.KEY_RIGHT_SOFT);
		// Right soft on the last page keeps the page at 2.
		assertEquals(2, main.helpPage);
		key(Main.KEY_LEFT_SOFT);
		assertEquals(Main.STATUS_MENU, main.gameStatus);
	}

	@Test
	public void aboutReturnsOnTheLeftSoftKey() {
		choose(2);
		assertEquals(Main.STATUS_ABOUT, main.gameStatus);
		key(Main.KEY_OK);
		assertEquals(Main.STATUS_ABOUT, main.gameStatus);
		key(Main.KEY_LEFT_SOFT);
		assertEquals(Main.STATUS_MENU, main.gameStatus);
	}
}
