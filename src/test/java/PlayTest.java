/*
 * Plays King's levels through the level-select screen. @BeforeClass goes from the menu to level
 * select, and each test opens a level with openLevel. @After leaves back to select, so every test
 * starts there. Moves are made with tap, each waiting on the position, direction or map cells that
 * the game thread changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest extends Game {

	@BeforeClass
	public static void startGame() {
		start("--rms", "memory");
		key(Main.KEY_OK);
	}

	@After
	public void backToLevelSelect() {
		// A finished level is already back at select after its end screen, so the left soft key is
		// pressed only from a level still in play.
		if (main.gameStatus != Main.STATUS_SELECT) {
			key(Main.KEY_LEFT_SOFT);
		}
		assertEquals(Main.STATUS_SELECT, main.gameStatus);
	}

	static void face(int key, int dir) {
		// Taps only when the man faces another way. A tap on a new direction turns him without
		// moving him.
		if (main.man_dir != dir) {
			tap(key, () -> main.man_dir == dir);
		}
	}

	static void walkTo(int key, int x, int y) {
		// x and y are in man_x and man_y's own units; in these levels one step changes man_x by 2.
		tap(key, () -> main.man_x == x && main.man_y == y);
	}

	@Test
	public void levelSelectWrapsAndReturnsToTheMenu() {
		main.current_select = 0;
		key(Main.KEY_UP);
		// Forty levels, 0 to 39: up from the first wraps to the last.
		assertEquals(39, main.current_select);
		key(Main.KEY_DOWN);
		assertEquals(0, main.current_select);
		key(Main.KEY_LEFT_SOFT);
		assertEquals(Main.STATUS_MENU, main.gameStatus);
		// Returns from the menu to select, so the @After check holds.
		key(Main.KEY_OK);
	}

	@Test
	public void levelOnePlaysToTheDoor() {
		openLevel(1);
		assertEquals(7, main.map_wid);
		assertEquals(5, main.map_height);
		assertEquals(0, main.man_x);
		assertEquals(4, main.man_y);
		assertEquals(1, main.maps[2][2]);
		assertEquals(1, main.maps[5][2]);
		assertEquals(10, main.maps[6][2]);
		assertEquals(30, main.maps[5][1]);

		// A tap on a new direction only turns the man.
		face(Main.KEY_UP, 1);
		// The tap on down only turns the man (direction 3), and his row stays 4.
		tap(Main.KEY_DOWN, () -> main.man_dir == 3);
		assertEquals(4, main.man_y);

		face(Main.KEY_RIGHT, 2);
		walkTo(Main.KEY_RIGHT, 2, 4);
		walkTo(Main.KEY_RIGHT, 4, 4);
		assertEquals(1, main.maps[3][2]);
		// The tile pushed from column 3 to 4 meets the equal 1 in column 5, and both cells become
		// 0.
		tap(Main.KEY_RIGHT, () -> main.man_x == 6 && main.maps[5][2] == 0);
		assertEquals(0, main.maps[4][2]);
		walkTo(Main.KEY_RIGHT, 8, 4);
		walkTo(Main.KEY_RIGHT, 10, 4);
		tap(Main.KEY_RIGHT, () -> main.gameStatus == Main.STATUS_END);
		// Finishing the level does not yet unlock it in can_select; that happens on 5 at the end
		// screen.
		assertEquals(0, Main.can_select[0]);

		key(Main.KEY_NUM5);
		assertEquals(1, Main.can_select[0]);
		assertEquals(Main.STATUS_SELECT, main.gameStatus);
	}

	@Test
	public void undoViewAndLeave() {
		openLevel(1);
		face(Main.KEY_RIGHT, 2);
		walkTo(Main.KEY_RIGHT, 2, 4);
		walkTo(Main.KEY_RIGHT, 4, 4);
		key(Main.KEY_LEFT_SOFT);
		assertEquals(Main.STATUS_SELECT, main.gameStatus);

		// A new start of the level has nothing to undo.
		openLevel(1);
		// Undo on a freshly opened level changes nothing.
		key(Main.KEY_RIGHT_SOFT);
		assertEquals(0, main.man_x);
		assertEquals(1, main.maps[2][2]);

		walkTo(Main.KEY_RIGHT, 2, 4);
		walkTo(Main.KEY_RIGHT, 4, 4);
		// One undo takes back the last push: the man goes from 4 to 2 and the tile from column 3
		// back to 2.
		key(Main.KEY_RIGHT_SOFT);
		assertEquals(2, main.man_x);
		assertEquals(1, main.maps[2][2]);
		assertEquals(0, main.maps[3][2]);

		key(Main.KEY_OK);
		assertEquals(Main.STATUS_VIEW, main.gameStatus);
		// In view mode the keys move view_y, while the man stays at row 4.
		tap(Main.KEY_DOWN, () -> main.view_y == 5);
		assertEquals(4, main.man_y);
		assertEquals(2, main.view_x);
		key(Main.KEY_OK);
		assertEquals(Main.STATUS_GAME, main.gameStatus);

		// Eleven turns: undo takes back the last ten, then nothing.
		for (int i = 0; i < 11; i++) {
			int dir = i % 2 == 0 ? 1 : 3;
			tap(dir == 1 ? Main.KEY_UP : Main.KEY_DOWN, () -> main.man_dir == dir);
		}
		for (int i = 0; i < 11; i++) {
			key(Main.KEY_RIGHT_SOFT);
		}
		assertEquals(1, main.man_dir);
		assertEquals(2, main.man_x);
		assertEquals(1, main.maps[2][2]);

		// After a pair vanishes there is nothing to undo.
		face(Main.KEY_RIGHT, 2);
		walkTo(Main.KEY_RIGHT, 4, 4);
		tap(Main.KEY_RIGHT, () -> main.man_x == 6 && main.maps[5][2] == 0);
		// The vanished pair ends the undo history: the man stays at 6 and column 4 stays empty.
		key(Main.KEY_RIGHT_SOFT);
		assertEquals(6, main.man_x);
		assertEquals(0, main.maps[4][2]);
	}

	@Test
	public void pushesAgainstTheEdgeTilesAndUnmovableTiles() {
		openLevel(2);
		assertEquals(2, main.man_y);
		face(Main.KEY_UP, 1);
		// Level 2 starts the man on row 2; up is refused at the edge, and the tile at [0][0] stays
		// 2.
		blockedTap(Main.KEY_UP);
		assertEquals(2, main.man_y);
		assertEquals(2, main.maps[0][0]);

		// The pushed 4 lands between an equal 4 and an unmovable 31 above: it turns into a 31.
		face(Main.KEY_RIGHT, 2);
		tap(Main.KEY_RIGHT, () -> main.man_x == 2 && main.maps[2][1] == 31);
		// Undo after the tile turned into 31 leaves both the man and the emptied cell [1][1] as
		// they are.
		key(Main.KEY_RIGHT_SOFT);
		assertEquals(2, main.man_x);
		assertEquals(0, main.maps[1][1]);

		// A push against the 31 is refused, and the 4 beyond it at column 3 stays put.
		blockedTap(Main.KEY_RIGHT);
		assertEquals(2, main.man_x);
		assertEquals(31, main.maps[2][1]);
		assertEquals(4, main.maps[3][1]);
	}
}
