/*
 * Starts the game with no JAD settings and checks the path through the sound question and the
 * title to the main menu, then that menu keys move the selection.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughLoadingSoundQuestionAndTitleToMainMenu() throws Exception {
		GameCore game = Host.start(new HashMap<String, String>());
		Host.waitState(game, 18, 15000);
		assertEquals("the sound question", 0, game.screenTimer);
		// The right soft key answers no, so music stays off.
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(game, 1, 5000);
		assertEquals(false, game.audioPlayer.musicEnabled);
		Host.key('5');
		Host.waitState(game, 2, 5000);
		int first = game.infoPanel.selected;
		Host.key(Host.DOWN);
		Host.waitFor(() -> game.infoPanel.selected != first, 2000);
		// '2' moves the selection back up to where it started.
		Host.key('2');
		Host.waitFor(() -> game.infoPanel.selected == first, 2000);
	}
}
