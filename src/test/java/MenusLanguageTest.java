/*
 * Starts with Locale multi, so the language menu (21) comes first, and confirms it with SELECT. It
 * then picks Language in Options, moves down three entries, and checks that it returns to Options
 * on the Language entry, with text 2 now taken from string table 16386 and different from before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MenusLanguageTest {
	@Test
	public void languageFromOptionsSwitchesTheTexts() throws Exception {
		GameCore g = MenusStartTest.start("Locale", "multi");
		Host.waitState(g, 21, 15000);
		Host.key(Host.SELECT);
		Host.toMainMenu(g, Host.SOFT_RIGHT);
		String play = g.fontSet.getString(2);
		MenusStartTest.choose(g, 5);
		Host.waitState(g, 15, 3000);
		MenusStartTest.choose(g, 12);
		Host.waitState(g, 21, 3000);
		for (int i = 0; i < 3; i++)
			Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(g, 15, 3000);
		assertEquals("back on the Language entry", 12, g.infoPanel.getEntryId(g.infoPanel.selected));
		assertEquals(ResourceLoader.openReader(16386).getString(2), g.fontSet.getString(2));
		assertNotEquals(play, g.fontSet.getString(2));
	}
}
