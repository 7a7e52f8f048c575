import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest {
	/** Starts the MIDlet, answers yes to sound and goes through the title to the main menu. */
	static GameCore menu(boolean cheat) throws Exception {
		HashMap<String, String> jad = new HashMap<String, String>();
		// JAD properties are strings, so the flag is written as "true" or "false".
		jad.put("Cheat-Enabled", "" + cheat);
		GameCore g = Host.start(jad);
		Host.toMainMenu(g, Host.SOFT_LEFT);
		return g;
	}

	/** From a level's message panel (loading or shown) into play; returns when the key went down. */
	static long play(GameCore g) throws Exception {
		Host.waitFor(() -> g.currentState == 10 && g.subState < 2, 15000);
		Thread.sleep(300);
		long pressed = System.currentTimeMillis();
		Host.key('5');
		// The time is taken before the key is sent, so measured durations include the key's
		// handling.
		Host.waitFor(() -> g.subState == 2 && g.counterRunning, 2000);
		return pressed;
	}

	/** The sound channel whose JSR-135 player is started (4..6 level music, 1..3 jingles), or -1. */
	static int playing(GameCore g) throws Exception {
		Field player = SoundPlayer.class.getDeclaredField("currentPlayer"), index = SoundPlayer.class.getDeclaredField("currentIndex");
		player.setAccessible(true);
		index.setAccessible(true);
		Player p = (Player) player.get(g.soundPlayer);
		// A player that exists but is not started also gives -1.
		return p != null && p.getState() == Player.STARTED ? index.getInt(g.soundPlayer) : -1;
	}

	static int kills(BattleLevel b) {
		int n = 0;
		// Sums every unit type. killCounts[0] holds planes and killCounts[1] paratroopers.
		for (int k : b.layout.killCounts)
			n += k;
		return n;
	}

	@Test
	public void newGameKillsAnEnemySurvivesTheClockAndGoesOnToTheSavedNextLevel() throws Exception {
		GameCore g = menu(true);
		BattleLevel b = g.playScreen;
		assertEquals("NULL", g.savedGames.readSlot(1));
		Host.key('5');
		Host.waitState(g, 5, 2000);
		Host.waitState(g, 10, 15000);
		assertEquals("new game briefing", 0, g.subState);
		Host.drag(120, 250, 200);
		assertEquals("text follows the finger", -50, g.scrollX);
		long start = play(g);
		assertEquals(15, g.timeLeft);
		Host.waitFor(() -> playing(g) == 4, 2000);

		// Keys turn the gun in 5 degree steps within 0..90
		int angle = b.cannonAngle;
		// LEFT and '4' each add 5 and '6' takes 5 away, for a net gain of +5.
		Host.key(Host.LEFT);
		Host.key('4');
		Host.key('6');
		assertEquals(angle + 5, b.cannonAngle);
		b.cannonAngle = 90;
		Host.key('4');
		assertEquals(90, b.cannonAngle);
		b.cannonAngle = 0;
		Host.key(Host.RIGHT);
		assertEquals(0, b.cannonAngle);

		// A tap on a unit standing in place aims there and fires; a kill scores its points
		Host.waitFor(() -> {
			// Stops tapping as soon as one kill is counted. The 600 ms wait gives each shot time
			// to arrive.
			for (int i = 1; i < b.objects.length && kills(b) == 0; i++) {
				int[] o = b.objects[i], r = b.objectBounds[i];
				if (o[0] == 2 && o[10] == 0) {
					Host.tap(o[2] + r[0] + r[2] / 2, o[3] + r[1] + r[3] / 2);
					Thread.sleep(600);
				}
			}
			return kills(b) > 0;
		}, 11000);
		// 6 points a paratrooper, 10 a plane
		Host.waitFor(() -> g.playerProgress.totalScore == 6 * b.layout.killCounts[1] + 10 * b.layout.killCounts[0], 1000);

		Host.waitFor(() -> g.subState == 3, 18000);
		long played = System.currentTimeMillis() - start;
		// The clock is 15 s. The window allows for start-up and polling delay.
		assertTrue("clock ran " + played + " ms", played > 14000 && played < 17000);
		int score = g.playerProgress.totalScore;
		Host.waitFor(() -> playing(g) == 3, 2000);

		Thread.sleep(300);
		Host.key('5');
		Host.waitState(g, 5, 2000);
		play(g);
		// Winning the first level (index 0) leaves level index 1 saved, whose clock is 20 s.
		assertEquals(1, g.savedLevel);
		assertEquals(20, g.timeLeft);
		assertEquals(score, g.playerProgress.totalScore);
	}
}
