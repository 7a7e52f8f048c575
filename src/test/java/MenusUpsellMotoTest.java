/*
 * Starts with Moto-Keys, which swaps the soft keys, so the left soft key answers no to sound. It
 * also turns on upsell and checks that the game name from the JAD is shown in capitals. In the
 * more-games dialog (state 18, screenTimer 7), the right soft key hands the URL to
 * platformRequest; then the Exit dialog (screenTimer 6) closes the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** JAD Moto-Keys (soft keys swapped) and upsell: more games (18/7) -> platformRequest; then Exit (18/6). */
public class MenusUpsellMotoTest {
	@Test
	public void moreGamesOpensTheUrlAndExitQuits() throws Exception {
		Vector<String> shown = new Vector<String>();
		// Every emulator message is collected, so the URL passed to platformRequest can be found
		// among them.
		Message.addListener((level, title, text, t) -> shown.add(text));
		GameCore g = MenusStartTest.start("Moto-Keys", "true", "Upsell-Enabled", "true", "Wap-Type", "2",
				"Upsell-URL", "http://127.0.0.1/more", "More-Game-Name", "Super Tank");
		Host.waitState(g, 18, 15000);
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 1, 5000);
		assertFalse("the left key says no", g.audioPlayer.musicEnabled);
		Host.key('5');
		Host.waitState(g, 2, 5000);
		assertEquals("SUPER TANK", g.moreGameName);
		MenusStartTest.choose(g, 3);
		Host.waitState(g, 18, 2000);
		assertEquals(7, g.screenTimer);
		// With the keys swapped, the right soft key accepts the dialog.
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(g, 2, 2000);
		Host.waitFor(() -> shown.toString().indexOf("http://127.0.0.1/more") >= 0, 2000);
		Host.key(Host.SOFT_LEFT);
		Host.waitState(g, 18, 2000);
		assertEquals(6, g.screenTimer);
		Host.key(Host.SOFT_RIGHT);
		// The MIDlet counts as closed once the emulator's current MIDlet is no longer this game.
		Host.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BorderWar_DefencePatrolMIDlet), 3000);
	}
}
