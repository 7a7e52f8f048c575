/*
 * Covers name entry (13) and the score table kept in slot 0 as "#name,score#" entries. endGameWith
 * empties the table and calls checkHighScore, as the end of a game does, so any score opens the
 * name entry. Names are typed with on-screen buttons and keypad keys, and each test leaves the
 * screen with the right soft key or by storing a name, so the next test starts at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry (13) and the local score table (19), kept in RMS slot 0. */
public class MenusScoresTest {
	static GameCore g;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		g = MenusStartTest.start();
		Host.toMainMenu(g, Host.SOFT_RIGHT);
	}

	/** What the end of a game does: a qualifying score opens the name entry. */
	static void endGameWith(int score) throws Exception {
		// With an empty table, any score qualifies for a name.
		g.savedGames.deleteSlot(0);
		g.playerProgress.currentScore = score;
		g.playerProgress.checkHighScore();
		Host.waitState(g, 13, 2000);
	}

	static void tapButton(int i) throws Exception {
		Host.tap(g.buttonPositions[i][0] + g.buttonWidth / 2, g.buttonPositions[i][1] + g.buttonHeight / 2);
	}

	static String name() {
		return g.gameView.textEntry.text.toString();
	}

	@Test
	public void nameEnteredOnTheKeypadIsStoredAndListed() throws Exception {
		endGameWith(1200);
		tapButton(1);
		tapButton(5);
		assertEquals("AM", name());
		// '#' takes back the last letter, so tapping button 7 then gives "AT".
		Host.key('#');
		tapButton(7);
		assertEquals("AT", name());
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 2, 2000);
		assertEquals("#AT,1200#", g.savedGames.readSlot(0));
		MenusStartTest.choose(g, 4);
		Host.waitState(g, 19, 2000);
		assertTrue(g.gameView.hasScores);
		assertEquals("AT", g.playerProgress.names[0]);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}

	@Test
	public void emptyAndBannedNamesAreRefused() throws Exception {
		endGameWith(500);
		Host.key(Host.SOFT_LEFT);
		assertTrue("text 65 shown", g.gameView.textEntry.showingInvalidName);
		// The test expects these multi-tap presses to spell "ADMIN", a name the game refuses.
		for (char c : "23644466".toCharArray())
			Host.key(c);
		assertEquals("ADMIN", name());
		Host.key(Host.SOFT_LEFT);
		assertTrue(g.gameView.textEntry.showingInvalidName);
		// A refused name also clears the text; the screen stays in state 13 and nothing is stored.
		assertEquals("", name());
		assertEquals(13, g.currentState);
		assertEquals("NULL", g.savedGames.readSlot(0));
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}

	@Test
	public void multiTapCyclesTheLettersOfAKey() throws Exception {
		endGameWith(100);
		// Three presses of 2 give C; pressing a different key commits it and starts D.
		Host.key('2');
		Host.key('2');
		Host.key('2');
		Host.key('3');
		assertEquals("CD", name());
		// Waiting until blinkCounter reaches 30 commits the pending letter, so pressing 3 again
		// starts a new D instead of cycling.
		Host.waitFor(() -> g.gameView.textEntry.blinkCounter >= 30, 5000);
		Host.key('3');
		assertEquals("CDD", name());
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}

	@Test
	public void tableKeepsTheTenHighestInOrder() throws Exception {
		g.savedGames.deleteSlot(0);
		// 50 gets in while the table is still short and is pushed out later; 10 comes last, below
		// all ten entries, so no name is asked for.
		int[] scores = { 300, 100, 500, 200, 900, 50, 700, 400, 800, 600, 1000, 10 };
		for (int s : scores) {
			g.playerProgress.currentScore = s;
			g.playerProgress.checkHighScore();
			if (g.currentState == 13) {
				// The name is set directly and recordScore is called, instead of typing on the
				// keypad.
				g.gameView.textEntry.text = new StringBuffer("P" + s);
				g.playerProgress.recordScore();
			}
		}
		assertEquals("not asked for a name below the tenth", 2, g.currentState);
		assertEquals("#P1000,1000#P900,900#P800,800#P700,700#P600,600#P500,500#P400,400#P300,300#P200,200#P100,100#",
				g.savedGames.readSlot(0));
	}
}
