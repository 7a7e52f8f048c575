/*
 * Checks that a phone interruption during play opens the pause menu (8) and that SELECT goes back
 * to play, which then stays in substate 2. Also checks that a 320x240 canvas shows the rotate text
 * in state 9, and that going back to 240x320 returns to the earlier screen and clears sizeChanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Phone interruptions (pauseApp/startApp -> hideNotify/showNotify) and a canvas that is not 240x320. */
public class MenusInterruptTest {
	static GameCore g;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		g = MenusStartTest.start();
		Host.toMainMenu(g, Host.SOFT_RIGHT);
	}

	@Test
	public void interruptInPlayOpensThePauseMenuAndPlayResumes() throws Exception {
		MenusStartTest.choose(g, 2);
		Host.waitFor(() -> g.currentState == 10 && g.subState == 0, 10000);
		// Up to five right soft key presses step past the screens before play, to substate 2.
		for (int i = 0; i < 5 && g.subState != 2; i++)
			Host.key(Host.SOFT_RIGHT);
		assertEquals("playing", 2, g.subState);
		// pauseApp makes the emulator hide the canvas, and the test expects the pause menu and the
		// interrupted flag.
		MIDletBridge.getMIDletAccess().pauseApp();
		Host.waitState(g, 8, 2000);
		assertTrue(g.interrupted);
		MIDletBridge.getMIDletAccess().startApp();
		Host.waitFor(() -> !g.interrupted, 2000);
		Host.key(Host.SELECT);
		Host.waitState(g, 10, 2000);
		Thread.sleep(300);
		assertEquals("stays in play", 10, g.currentState);
		assertEquals(2, g.subState);
	}

	@Test
	public void otherCanvasSizeShowsTheRotateText() throws Exception {
		// This is where the resize should lead back: the pause menu if play was in progress,
		// otherwise the current state.
		int back = g.currentState == 10 && g.subState == 2 ? 8 : g.currentState;
		resize(320, 240);
		Host.waitState(g, 9, 2000);
		assertEquals(g.fontSet.getString(71), g.dialog.text);
		resize(240, 320);
		Host.waitState(g, back, 2000);
		assertFalse(g.sizeChanged);
	}

	static void resize(int w, int h) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
		Host.display().sizeChanged();
	}
}
