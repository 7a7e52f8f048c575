/*
 * Starts the MIDlet once for the class, with the sound question answered by the right soft key, so
 * sound starts off. It then flips sound on and off in Options and erases the saved data through
 * the dialog at state 18, screenTimer 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options (15): sound on/off and erase data (18/5). */
public class MenusOptionsTest {
	static GameCore g;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		g = MenusStartTest.start();
		Host.toMainMenu(g, Host.SOFT_RIGHT);
	}

	@Test
	public void soundEntryFlipsOnAndOff() throws Exception {
		MenusStartTest.choose(g, 5);
		Host.waitState(g, 15, 3000);
		// The right soft key answered no at start, so entry 0 has type 1.
		assertEquals("shows OFF", 1, g.infoPanel.getEntryType(0));
		MenusStartTest.choose(g, 9);
		Host.waitFor(() -> g.infoPanel.getEntryType(0) == 0, 2000);
		assertTrue(g.audioPlayer.musicEnabled);
		Host.key(Host.SELECT);
		Host.waitFor(() -> g.infoPanel.getEntryType(0) == 1, 2000);
		assertFalse(g.audioPlayer.musicEnabled);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}

	@Test
	public void eraseDataEmptiesBothSlotsAndGreysTheEntry() throws Exception {
		// Both slots are filled first, so erasing has something to remove.
		g.savedGames.writeSlot(0, "#AB,10#");
		g.playerProgress.saveGame();
		MenusStartTest.choose(g, 5);
		Host.waitState(g, 15, 3000);
		MenusStartTest.choose(g, 11);
		Host.waitState(g, 18, 2000);
		assertEquals(5, g.screenTimer);
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 15, 2000);
		assertEquals("NULL", g.savedGames.readSlot(0));
		assertEquals("NULL", g.savedGames.readSlot(1));
		// Type 2 is the look the erase entry takes once there is nothing left to erase.
		Host.waitFor(() -> g.infoPanel.getEntryType(1) == 2, 2000);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}
}
