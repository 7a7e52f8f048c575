/*
 * Brings the MIDlet to the main menu once for the whole class, answering the sound question with
 * the right soft key, then checks Help, About and the text wrapper. In Help, one key press scrolls
 * by one step, a 50 px drag moves scrollX by -50, and a tap on the down arrow scrolls one more
 * font line. Each screen test ends back in menu state 2, so the next one starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help (3), scrolled by key, drag and arrow button, and About (7) with the MIDlet-Version. */
public class MenusHelpAboutTest {
	static GameCore g;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		g = MenusStartTest.start();
		Host.toMainMenu(g, Host.SOFT_RIGHT);
	}

	@Test
	public void helpScrollsAndBackReturnsToTheMenu() throws Exception {
		MenusStartTest.choose(g, 6);
		Host.waitState(g, 3, 2000);
		assertEquals(g.fontSet.getString(19), g.dialog.text);
		Host.key(Host.DOWN);
		assertEquals(1, g.scrollIndex);
		Host.drag(120, 250, 200);
		assertEquals("dragged 50 px up", -50, g.scrollX);
		Host.tap((g.screenWidth >> 1) - g.barWidth / 2, g.barTop + g.barHeight / 2);
		assertEquals("down arrow", -50 - g.textRenderer.font.getHeight(), g.scrollX);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}

	@Test(timeout = 5000)
	public void aGlyphWiderThanTheLineStandsOnALineOfItsOwn() {
		// With a 1 px line, each 'W' is wider than the line and gets a line of its own, which
		// gives 2. The timeout fails the test if wrap never returns.
		assertEquals(2, new TextBlock(g).wrap(g.textRenderer.font, "WW", 1));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MenusStartTest.choose(g, 7);
		Host.waitState(g, 7, 2000);
		assertTrue(g.dialog.text, g.dialog.text.indexOf("Version 1.0.0") >= 0);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
	}
}
