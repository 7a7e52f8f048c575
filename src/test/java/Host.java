import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host at 240x320 and drives it by key and pointer. */
final class Host {
	/**
	 * Negative codes are the soft and direction keys; keypad keys are passed as their characters.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCore start(Map<String, String> jad) throws Exception {
		// The JAD properties go through a temporary file that the host reads with --propertiesjad.
		File f = File.createTempFile("borderwar", ".jad");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("MIDlet-Version: 1.0.0\n");
			for (Map.Entry<String, String> e : jad.entrySet())
				w.write(e.getKey() + ": " + e.getValue() + "\n");
		}
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", f.getPath(), "BorderWar_DefencePatrolMIDlet" });
		// Returns only once the MIDlet has made its GameCore and that has a gameView.
		waitFor(() -> BaseScreen.instance != null && ((GameCore) BaseScreen.instance).gameView != null, 10000);
		return (GameCore) BaseScreen.instance;
	}

	/** Answers the sound question with that soft key, then goes through the title to the main menu. */
	static void toMainMenu(GameCore g, int soundAnswer) throws Exception {
		// State 18 is the sound question, 1 the title (left with key 5), and 2 the main menu.
		waitState(g, 18, 15000);
		key(soundAnswer);
		waitState(g, 1, 5000);
		key('5');
		waitState(g, 2, 5000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key press as the phone delivers it, held for a few frames. */
	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(160);
		display().keyReleased(code);
		Thread.sleep(160);
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		Thread.sleep(160);
		display().pointerReleased(x, y);
		Thread.sleep(160);
	}

	/** A finger put down at (x, y0) and dragged up or down to y1 in 10 px steps. */
	static void drag(int x, int y0, int y1) throws InterruptedException {
		display().pointerPressed(x, y0);
		// y1 - y0 must be a multiple of 10, or y never equals y1 and the loop does not end.
		for (int y = y0, step = y1 < y0 ? -10 : 10; y != y1;) {
			Thread.sleep(100);
			display().pointerDragged(x, y += step);
		}
		display().pointerReleased(x, y1);
		Thread.sleep(200);
	}

	interface Cond {
		boolean holds() throws Exception;
	}

	static void waitFor(Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			// Throws AssertionError, so a timeout fails the test like an assertion.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	static void waitState(GameCore g, int state, long ms) throws Exception {
		try {
			waitFor(() -> g.currentState == state, ms);
		} catch (AssertionError e) {
			// Gives the state and screen timer it stayed in, which shows which dialog was up.
			throw new AssertionError("state " + g.currentState + "/" + g.screenTimer + " instead of " + state);
		}
	}
}
