/*
 * Uses up the trial's launches on a fresh file record store with UseUp, then starts King on that
 * store. The test expects King to show a Form and never create Main.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

public class TrialTest extends Game {

	/** Uses the trial's launches up before King starts. */
	public static class UseUp extends MIDlet {
		static volatile boolean done = false;

		protected void startApp() {
			// Counts launches until the check reports expired. The bound of 1000 ends the loop
			// even if it never does.
			for (int i = 0; i < 1000 && !TrialOnLaunches.expirationOnLaunches(this); i++) {
			}
			done = true;
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	@Test
	public void noGameOnceTheLaunchesAreUsedUp() throws Exception {
		newHome();
		launch("TrialTest$UseUp", "--rms", "file");
		waitFor(() -> UseUp.done);
		launch("King", "--rms", "file");
		waitFor(() -> King.king != null && Display.getDisplay(King.king).getCurrent() instanceof Form);
		assertNull(King.main);
	}
}
