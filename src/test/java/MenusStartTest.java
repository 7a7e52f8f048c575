import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Start variants from the JAD; also the helpers the other menu tests share. */
public class MenusStartTest {
	/** Starts the MIDlet with these JAD properties (name, value, ...) and a record store of its own. */
	static GameCore start(String... props) throws Exception {
		// Each start gets its own user.home, so record stores from earlier tests are not seen.
		System.setProperty("user.home", Files.createTempDirectory("menus").toString());
		Map<String, String> jad = new HashMap<String, String>();
		for (int i = 0; i < props.length; i += 2)
			jad.put(props[i], props[i + 1]);
		return Host.start(jad);
	}

	/** Moves the selection down to the menu entry showing text id and selects it. */
	static void choose(GameCore g, int id) throws Exception {
		Thread.sleep(200); // the menu builds its entries on its first frames
		// At most ten steps down; the assert then fails if the entry is not on the menu.
		for (int i = 0; i < 10 && g.infoPanel.getEntryId(g.infoPanel.selected) != id; i++)
			Host.key(Host.DOWN);
		assertEquals(id, g.infoPanel.getEntryId(g.infoPanel.selected));
		Host.key(Host.SELECT);
	}

	@Test
	public void startNoteThenLanguageMenuThenSplashThenSoundQuestion() throws Exception {
		// Expected order: start note 23, language menu 21, splash 0, sound question 18, title 1,
		// main menu 2.
		GameCore g = start("Zapak-Logo-Enabled", "true", "Start-Note", "true", "Start-Note-Text", "Hello from the JAD",
				"Locale", "multi");
		Host.waitState(g, 23, 15000);
		assertEquals("Hello from the JAD", g.dialog.text);
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 21, 3000);
		// One step down picks French, so the sound question must be text 53 of reader 16385.
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(g, 0, 3000);
		long shown = System.currentTimeMillis();
		assertNotNull("the Zapak logo", g.splashScreen.image);
		Host.waitState(g, 18, 5000);
		// Checks for more than 2 s rather than 2.5 s, because the splash is noticed only after
		// polling.
		assertTrue("splash shown for 2.5 s", System.currentTimeMillis() - shown > 2000);
		// Screen timer 0 marks the sound question among the state-18 dialogs.
		assertEquals(0, g.screenTimer);
		assertEquals("the sound question in French", ResourceLoader.openReader(16385).getString(53), g.dialog.text);
		// The left soft key answers yes and turns the music on.
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 1, 5000);
		assertTrue("music on", g.audioPlayer.musicEnabled);
		Host.key('5');
		Host.waitState(g, 2, 5000);
	}
}
