import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaySaveTest {
	/**
	 * Opens the pause menu (state 8), moves down entry rows, picks one and confirms. Entry 1
	 * restarts the level and entry 4 quits to the menu.
	 */
	static void pauseMenu(GameCore g, int entry) throws Exception {
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 8, 1000);
		for (int i = 0; i < entry; i++)
			Host.key(Host.DOWN);
		Host.key('5');
		Host.waitState(g, 18, 1000);
		Host.key(Host.SOFT_LEFT);
	}

	@Test
	public void continueOrNotRestartLevelAndGameComplete() throws Exception {
		GameCore g = PlayTest.menu(true);
		HighScoreTable p = g.playerProgress;

		// "Continue?" no: a new game at level 1, the saved one deleted; then quit to the menu
		g.savedGames.writeSlot(1, "10,500,150,1,0");
		Host.key('5');
		Host.waitState(g, 18, 2000);
		// Soft right answers no to "Continue?". Soft left below answers yes.
		Host.key(Host.SOFT_RIGHT);
		PlayTest.play(g);
		assertEquals(0, g.savedLevel);
		assertEquals(0, p.totalScore);
		assertEquals(200, p.energy);
		assertEquals(2, p.lives);
		assertEquals("NULL", g.savedGames.readSlot(1));
		pauseMenu(g, 4);
		Host.waitState(g, 2, 1000);

		// Yes: the game goes on at the level after the saved one, with its score, energy and lives
		g.savedGames.writeSlot(1, "10,500,150,1,0");
		Host.key('5');
		Host.waitState(g, 18, 2000);
		Host.key(Host.SOFT_LEFT);
		PlayTest.play(g);
		// The save was written with level 10, 500 points, 150 energy and 1 life, so play resumes
		// at level 11 with the rest unchanged.
		assertEquals(11, g.savedLevel);
		assertEquals(500, p.totalScore);
		assertEquals(150, p.energy);
		assertEquals(1, p.lives);
		assertEquals(100, p.armour);

		// Restarting the level mid-second gives its clock back in full, whole seconds
		int left = g.countdowns.getValue(0);
		Host.waitFor(() -> g.countdowns.getValue(0) < left, 1500);
		// Moves about half a second into the next tick, so the restart falls mid-second.
		Thread.sleep(500);
		pauseMenu(g, 1);
		long start = PlayTest.play(g);
		assertEquals(70, g.timeLeft);
		Host.waitFor(() -> g.countdowns.getValue(0) < 70, 1500);
		// More than 900 ms before the first tick shows that the restarted clock began on a whole
		// second.
		assertTrue("first second " + (System.currentTimeMillis() - start), System.currentTimeMillis() - start > 900);

		// Level 12 won: the armour bonus (20 for full armour) is added and the game saved; then game complete deletes it
		g.countdowns.setValue(0, 1);
		Host.waitFor(() -> g.subState == 3, 2500);
		// 520 = 500 + 20 for full armour (100). The stored level is 11.
		assertEquals("11,520,150,1,0", g.savedGames.readSlot(1));
		Thread.sleep(300);
		Host.key('5');
		Host.waitState(g, 11, 1000);
		Host.waitFor(() -> PlayTest.playing(g) == 3, 2000);
		Host.key('5');
		Host.waitState(g, 13, 1000);
		assertEquals("NULL", g.savedGames.readSlot(1));
		assertEquals(520, p.currentScore);
	}
}
