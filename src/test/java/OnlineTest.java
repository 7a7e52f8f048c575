import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Online scores as a player gets them: name entry, submit, the board, against the leaderboard stand-in. */
public class OnlineTest {
	@Test
	public void submitsAScoreAndShowsItFromTheServer() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("bw-online").toString()); // a fresh RMS
		// Port 0 lets the server pick a free port.
		LeaderboardServer server = new LeaderboardServer(0);
		try {
			String base = "http://127.0.0.1:" + server.getPort();
			Map<String, String> jad = new HashMap<String, String>();
			jad.put("Leaderboard-Enabled", "true");
			jad.put("Leaderboard-URL", base + "/leaderboard");
			jad.put("MIDN-url", base + "/midn");
			jad.put("gameid", "borderwar");
			GameCore game = Host.start(jad);
			Host.toMainMenu(game, Host.SOFT_RIGHT);

			submit(game, 120, "56"); // J, M
			assertArrayEquals(new String[] { "JM" }, game.playerProgress.names);

			// Main menu > Scores > Online: 16 -> 20 -> 17, the same board
			Host.key(Host.SOFT_RIGHT);
			Host.waitState(game, 2, 3000);
			// names is cleared, so the board seen next must come from the server.
			game.playerProgress.names = null;
			Host.key(Host.DOWN);
			Host.key(Host.SELECT);
			Host.waitState(game, 16, 3000);
			Host.key(Host.DOWN);
			Host.key(Host.SELECT);
			Host.waitState(game, 17, 5000);
			assertArrayEquals(new String[] { "JM" }, game.playerProgress.names);

			// the id the first reply gave in its cookie is the one kept: the cookie went back every time
			assertTrue(new String(BaseScreen.loadBytes(-6), "UTF-8").contains(game.midn));
		} finally {
			// Stopped in finally, so a failed step does not leave the port held.
			server.stop();
		}
	}

	/** What the end of a game does with a score, then the name typed on the keypad and "yes" to sending it. */
	private static void submit(GameCore game, int score, String keys) throws Exception {
		game.playerProgress.currentScore = score;
		// A score that makes the table opens the name entry, state 13.
		game.playerProgress.checkHighScore();
		Host.waitState(game, 13, 3000);
		for (int i = 0; i < keys.length(); i++)
			Host.key(keys.charAt(i));
		Host.key(Host.SOFT_LEFT);
		// Screen timer 2 marks the question whether to submit online.
		Host.waitState(game, 18, 3000);
		assertEquals("submit online?", 2, game.screenTimer);
		// Yes sends the score. Reply text 75 means it was accepted, and the left key then opens
		// the board.
		Host.key(Host.SOFT_LEFT);
		Host.waitState(game, 22, 5000);
		assertEquals("score sent", 75, game.replyTextId);
		Host.key(Host.SOFT_LEFT);
		Host.waitState(game, 17, 5000);
	}
}
