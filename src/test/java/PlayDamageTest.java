import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PlayDamageTest {
	/**
	 * Counts units standing in place (kind 2, state 0). Index 0 holds the gun, so the scan starts
	 * at 1.
	 */
	static int standing(BattleLevel b) {
		int n = 0;
		for (int i = 1; i < b.objects.length; i++)
			if (b.objects[i][0] == 2 && b.objects[i][10] == 0)
				n++;
		return n;
	}

	/** An enemy shell or bomb bursting: with no shot fired, it has hit the gun. */
	static boolean impact(BattleLevel b) {
		for (int i = 1; i < b.objects.length; i++)
			if (b.objects[i][0] == 3 && b.objects[i][10] == 5)
				return true;
		return false;
	}

	@Test
	public void armourShieldBarrageLivesAndGameOver() throws Exception {
		GameCore g = PlayTest.menu(false);
		BattleLevel b = g.playScreen;
		HighScoreTable p = g.playerProgress;
		Host.key('5');
		Host.waitState(g, 5, 2000);
		g.savedLevel = 4; // level 5, loaded from its 22nd frame on
		// With one life, the first gun explosion spends the last life and the next one ends the
		// game.
		p.lives = 1;
		PlayTest.play(g);

		// From level 5 armour (100) takes the hits first
		Host.waitFor(() -> p.armour < 100, 10000);
		assertTrue("armour took the hit", p.armour > 0);
		assertEquals(200, p.energy);

		// A crate's force field: for 5 s impacts do no damage
		Method crate = BattleLevel.class.getDeclaredMethod("activatePowerUp");
		crate.setAccessible(true);
		// Both crate openings below start from this pickup index: the first raises the shield and
		// the second sets off the barrage.
		b.pickupIndex = TextTables.pickupTimes[4].length;
		crate.invoke(b);
		long up = System.currentTimeMillis();
		Thread.sleep(500); // a hit the game thread was applying as the crate opened has landed
		int armour = p.armour;
		// Waits until a burst is seen while the shield is up, so the shield is known to have met a
		// hit.
		Host.waitFor(() -> impact(b) && b.shieldActive, 4000);
		int held = armour, energy = 200;
		// Values read on one pass are stored only on the next pass, after shieldActive is checked
		// again. A hit that lands as the shield drops is therefore never counted as taken under
		// it.
		for (int a = armour, e = energy; b.shieldActive; a = p.armour, e = p.energy) {
			held = a; // read while the shield was still up
			energy = e;
			Thread.sleep(20);
		}
		long lasted = System.currentTimeMillis() - up;
		// The shield is meant to last 5 s. The window allows for the 500 ms wait and polling
		// slack.
		assertTrue("shield lasted " + lasted, lasted > 4800 && lasted < 6000);
		assertEquals(armour, held);
		assertEquals(200, energy);

		// Then hits land again: the last of the armour first, energy takes the rest
		p.armour = 1;
		// Armour is set to 1, so the next hit spends it and the remainder must come off energy.
		Host.waitFor(() -> p.armour == 0, 10000);
		// Gives the energy deduction from the same hit time to land after armour reads 0.
		Thread.sleep(50);
		assertTrue("energy took the rest of the hit", p.energy < 200);

		// The other crate's sonic barrage destroys the units on the field, and they score
		Host.waitFor(() -> standing(b) > 0, 10000);
		int standing = standing(b), kills = PlayTest.kills(b), score = p.totalScore;
		crate.invoke(b);
		assertTrue(b.barrageActive);
		Host.waitFor(() -> !b.barrageActive, 3000);
		// The check is at least, not equal, because other kills during the barrage also count.
		assertTrue(PlayTest.kills(b) - kills >= standing);
		assertTrue(p.totalScore > score);
		g.countdowns.setValue(0, 30);
		p.energy = 1;

		// On its last energy the gun explodes (time set so the level lasts), then a life is spent on a new gun and play goes on
		Host.waitFor(() -> b.objects[0][10] == 5, 10000);
		Host.waitFor(() -> b.objects[0][10] == 0, 5000);
		assertEquals(0, p.lives);
		assertEquals(200, p.energy);
		assertEquals(2, g.subState);

		// No life left: game over, its jingle, then name entry for a score that makes the table
		p.energy = 1;
		// Energy 1 again: with no lives left, the next hit ends the game.
		Host.waitFor(() -> g.subState == 4, 10000);
		Host.waitFor(() -> PlayTest.playing(g) == 2, 2000);
		assertEquals(0, g.countdowns.getValue(0));
		Thread.sleep(300);
		Host.key('5');
		Host.waitState(g, 13, 2000);
		// Name entry is offered the final total score.
		assertEquals(p.totalScore, p.currentScore);
	}

	/** A host leaving its slot, not the last one, leaves the others packed; rect arrays come back whole. */
	@Test
	public void slotsStayPackedAndRectArraysHaveNoGaps() throws Exception {
		// Built with no game, since only the slot and rect code is used here.
		BattleLevel b = new BattleLevel(null);
		int[] free = { -1, -1, -1, -1, -1 };
		// Each row starts with the host's id. -1 fills unused places and whole free rows.
		b.slots = new int[][] { { 10, 1, 20, -1, -1 }, { 11, 2, 21, 23, -1 }, { 12, 1, 22, -1, -1 }, free.clone(), free.clone() };
		b.slotCount = 3;
		Method remove = BattleLevel.class.getDeclaredMethod("removeSlot", int.class);
		remove.setAccessible(true);
		// Host 10 is in the first row, so the rows after it shift up and the freed last row is all
		// -1.
		remove.invoke(b, 10);
		assertEquals(2, b.slotCount);
		assertArrayEquals(new int[][] { { 11, 2, 21, 23, -1 }, { 12, 1, 22, -1, -1 }, free, free, free }, b.slots);

		// The array grows from null to 2 and then to 4. Every element, old or new, must be a real
		// Rect.
		Rect[] rects = Rect.ensureCapacity(Rect.ensureCapacity(null, 2), 4);
		for (Rect r : rects)
			assertNotNull(r);
	}
}
