/*
 * Tests level 0's mission messages, tutorial hints and HUD top bar. `hint` scans the engine's
 * dialog slots for an open hint of one type. `topBar` and `changed` compare the first 31 rows of
 * two frames region by region, so a HUD value is checked by whether its part of the bar was
 * redrawn differently. The tutorial test must run its steps in order, because each closed hint
 * leads to the next message and hint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BuildPanelTest.closeMessage;
import static unnamed.BuildPanelTest.cursorTo;
import static unnamed.BuildPanelTest.hud;
import static unnamed.BuildPanelTest.pixels;
import static unnamed.BuildPanelTest.toLevel;
import static unnamed.BuildPanelTest.toTutorial;

import java.util.Arrays;

import org.junit.Test;

/** Mission messages, the tutorial's hints and the HUD, on level 0. */
public class MissionHudTest {
	/** True while a tutorial hint of this type is open (0 keys, 1 go here, 2 attack, 3 build, 5 train). */
	static boolean hint(Phone phone, int type) throws Exception {
		// A slot whose first value is 1 is open; its second value holds the hint type.
		for (int[] slot : (int[][]) phone.get("GameEngine", "dialogSlots")) {
			if (slot[0] == 1 && slot[1] == type) {
				return true;
			}
		}
		return false;
	}

	static int[] topBar(Phone phone) throws Exception {
		// The top bar is the first 31 rows of the 240 px wide frame, hence 240 * 31 pixels.
		return Arrays.copyOf(phone.frame(), 240 * 31);
	}

	/** Whether the top bar differs between two frames inside a rectangle. */
	static boolean changed(int[] before, int[] after, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if (before[y * 240 + x] != after[y * 240 + x]) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void briefingPagesWithTwoAndEightAndFireGoesOn() throws Exception {
		Phone phone = toLevel(0);
		// Waits up to 50 ticks for the opening message (HUD state 4).
		for (int i = 0; i < 50 && hud(phone) != 4; i++) {
			phone.tick(1);
		}
		assertEquals(4, hud(phone));
		// The open message pauses the world once; the count returns to 0 when play resumes.
		assertEquals(1, phone.intOf("GameWorld", "pauseCount"));
		assertEquals(2, phone.intOf("SkirmishScreen", "pageCount"));
		assertTrue("the box", pixels(phone, 0x182848, 0, 100, 240, 220) > 5000);
		phone.tap(Phone.FIRE);
		assertEquals("keys wait for the message's delay", 0, phone.intOf("SkirmishScreen", "currentPage"));
		// After twelve ticks the delay has passed and key 8 moves to the next page.
		phone.tick(12).tap('8');
		assertEquals(1, phone.intOf("SkirmishScreen", "currentPage"));
		assertEquals("2/2", phone.get("SkirmishScreen", "pageLabel").toString());
		phone.tap('8');
		assertEquals("no page past the last", 1, phone.intOf("SkirmishScreen", "currentPage"));
		phone.tap('2');
		assertEquals(0, phone.intOf("SkirmishScreen", "currentPage"));
		assertEquals("1/2", phone.get("SkirmishScreen", "pageLabel").toString());
		phone.tap(Phone.FIRE);
		assertEquals(1, phone.intOf("SkirmishScreen", "currentPage"));
		assertEquals(4, hud(phone));
		phone.tap(Phone.FIRE);
		assertEquals("fire on the last page goes on to play", 1, hud(phone));
		assertEquals(0, phone.intOf("GameWorld", "pauseCount"));
	}

	@Test
	public void tutorialHintsCloseWhenThePlayerDoesWhatTheyAsk() throws Exception {
		Phone phone = closeMessage(toLevel(0));
		assertTrue("the key hint", hint(phone, 0));
		// Red pixels below the top bar before any key is held, as a baseline for the lit key box.
		int lit = pixels(phone, 0xC30000, 0, 31, 240, 320);
		phone.press(Phone.RIGHT).tick(1);
		assertTrue("a held key lights its box", pixels(phone, 0xC30000, 0, 31, 240, 320) > lit);
		phone.release(Phone.RIGHT);

		closeMessage(phone); // go here
		assertTrue(hint(phone, 1));
		cursorTo(phone, 90, 300).tap(Phone.FIRE); // the selected group 1 walks there
		closeMessage(phone); // train a Rifleman, once the group is there
		assertFalse("the go-here marker closes", hint(phone, 1));
		assertFalse("the key hint has closed by itself", hint(phone, 0));
		assertTrue(hint(phone, 5));

		// The star key and fire go through the group picker's step before training.
		phone.tap('*').tap(Phone.FIRE);
		closeMessage(phone).tap(Phone.FIRE); // what the group picker does, then train
		closeMessage(phone); // build a Refinery
		assertFalse("the train hint closes", hint(phone, 5));
		assertTrue(hint(phone, 3));
		assertEquals("the panel shows the building tab", 0, phone.intOf("SkirmishScreen", "currentTab"));
		phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.FIRE);
		closeMessage(phone); // where to place it
		cursorTo(phone, 140, 390).tap(Phone.FIRE);
		closeMessage(phone); // attack the Power Plant
		assertFalse("the build hint closes", hint(phone, 3));
		assertTrue(hint(phone, 2));

		// Looks up the Power Plant the hint asks the player to attack, by its kind and number.
		Object plant = phone.call("GameWorld", "findEntity", new Class<?>[] { int.class, int.class }, 6, 50);
		phone.tap(Phone.LEFT_SOFT);
		cursorTo(phone, BuildPanelTest.field(plant, "posX"), BuildPanelTest.field(plant, "posY")).tap(Phone.FIRE);
		assertFalse("the attack marker closes", hint(phone, 2));
		closeMessage(phone); // well done
		assertEquals(1, hud(phone));
	}

	@Test
	public void hudFollowsFundsPowerBuildingsAndTheClock() throws Exception {
		Phone phone = toTutorial();
		int clock = phone.intOf("SkirmishScreen", "clock");
		assertTrue("the clock counts down to the first wave", clock > 0);
		// The clock falls by exactly one per tick.
		phone.tick(12);
		assertEquals(clock - 12, phone.intOf("SkirmishScreen", "clock"));
		assertTrue("the clock shows", pixels(phone, 0xFFFFFF, 100, 31, 140, 55) > 0);

		int[] shown = topBar(phone);
		// Key 0 opens the build panel; four DOWN presses reach the War Factory.
		phone.tap('0').tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		BuildPanelTest.place(phone, 60, 420); // a War Factory
		phone.tap(Phone.UP).tap(Phone.UP);
		BuildPanelTest.place(phone, 120, 420).tap(Phone.LEFT_SOFT); // a Refinery
		int[] after = topBar(phone);
		// The regions are funds at the bar's top left, power below them, units at the top right
		// and buildings below the units.
		assertTrue("funds", changed(shown, after, 0, 0, 64, 15));
		assertTrue("buildings", changed(shown, after, 150, 15, 240, 30));
		assertFalse("units", changed(shown, after, 150, 0, 240, 15));
		assertFalse("power still covers the demand", changed(shown, after, 0, 15, 64, 30));
		// War Factory and Refinery together demand 90 power, still within the supply.
		assertEquals(90, phone.intOf("GameWorld", "playerPowerDemand"));

		phone.tap('0').tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		BuildPanelTest.place(phone, 170, 420).tap(Phone.LEFT_SOFT); // a Barracks: more demand than supply
		// The Barracks adds 20, taking demand to 110 and past the supply.
		assertEquals(110, phone.intOf("GameWorld", "playerPowerDemand"));
		assertTrue("the power bar shows the shortfall", changed(after, topBar(phone), 0, 15, 64, 30));
		assertTrue("bars beyond the supply in their own colour", pixels(phone, 0x803030, 0, 15, 64, 30) > 0);
	}
}
