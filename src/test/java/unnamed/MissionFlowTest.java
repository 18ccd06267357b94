/*
 * Tests the mission flow: menu entry to a mission, pausing, restarting, quitting, losing and
 * winning every level, and saving progress. The static helpers are shared with other test classes.
 * `inMission` waits for a mission and clears its opening messages. `hit` and `destroy` damage
 * entities through the game's own `takeHit` by reflection. `forces` counts the living entities of
 * one side, and `pixels` counts screen colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class MissionFlowTest {
	/** Waits for the mission to run, then reads its messages away with fire, as a player does. */
	static Phone inMission(Phone phone) throws Exception {
		// Polls up to 200 ticks for gameState 5; then 40 more ticks let the opening message appear
		// before it is answered.
		for (int i = 0; i < 200 && phone.intOf("GameEngine", "gameState") != 5; i++) {
			phone.tick(1);
		}
		assertEquals("the mission runs", 5, phone.intOf("GameEngine", "gameState"));
		phone.tick(40);
		// HUD state 4 is an open message; each fire, after five ticks of delay, closes or pages
		// it.
		for (int i = 0; i < 40 && phone.intOf("SkirmishScreen", "curState") == 4; i++) {
			phone.tick(5).tap(Phone.FIRE);
		}
		assertEquals("free play", 1, phone.intOf("SkirmishScreen", "curState"));
		return phone;
	}

	/** The living units and buildings of a side (0 player, 1 enemy). */
	static int forces(Phone phone, int side) throws Exception {
		// Kinds 5 and 6 are counted for types 0 to 7, and kind 5 also for types 8 and 9.
		int n = 0;
		for (int i = 0; i < 8; i++) {
			n += count(phone, 5, i, side) + count(phone, 6, i, side);
		}
		return n + count(phone, 5, 8, side) + count(phone, 5, 9, side);
	}

	private static int count(Phone phone, int kind, int type, int side) throws Exception {
		Class<?> i = int.class;
		// `countEntities` takes three ints, so the parameter types must be given for the
		// reflective call.
		return ((Number) phone.call("GameWorld", "countEntities", new Class<?>[] { i, i, i }, kind, type, side)).intValue();
	}

	/** Hits the unit or building in a slot through the game's own damage; returns its health. */
	static int hit(Phone phone, int slot, int hits) throws Exception {
		Object entity = ((Object[]) phone.get("GameWorld", "entities"))[slot];
		// `takeHit` is looked up on the game's `Actor` class and made accessible, so the damage
		// runs through the game's own rules.
		Method takeHit = phone.gameClass("Actor").getDeclaredMethod("takeHit", int.class, int.class, int.class);
		takeHit.setAccessible(true);
		takeHit.invoke(entity, hits, 0, -1);
		// Reading health straight after the hit lets `hit(phone, slot, 0)` serve as a plain health
		// read.
		return ((Number) Phone.read(entity, "health")).intValue();
	}

	/** Destroys every unit and building of a side (0 player, 1 enemy), then lets the mission end. */
	static Phone destroy(Phone phone, int side) throws Exception {
		Object[] entities = (Object[]) phone.get("GameWorld", "entities");
		byte[] active = (byte[]) phone.get("GameWorld", "entityActive");
		// Scans the 48 entity slots; slots below 24 store their side in a field named team, the
		// rest in side.
		for (int i = 0; i < 48; i++) {
			if (active[i] == 1 && ((Number) Phone.read(entities[i], i < 24 ? "team" : "side")).intValue() == side) {
				// 32000 points of damage are taken as enough to destroy any entity.
				hit(phone, i, 32000);
			}
		}
		// Ticks until the game leaves state 5, at most 200 ticks, so the mission's result has been
		// reached.
		for (int i = 0; i < 200 && phone.intOf("GameEngine", "gameState") == 5; i++) {
			phone.tick(1);
		}
		return phone;
	}

	/**
	 * Counts the pixels of a frame whose RGB, with alpha masked off, equals the given colour.
	 */
	private static int pixels(int[] frame, int rgb) {
		int n = 0;
		for (int p : frame) {
			n += (p & 0xffffff) == rgb ? 1 : 0;
		}
		return n;
	}

	@Test
	public void playOffersOnlyUnlockedLevelsAndShowsTheMission() throws Exception {
		Phone phone = Phone.toMainMenu().choose(146);
		assertEquals(1, phone.menu());
		phone.tap(Phone.DOWN);
		assertEquals("campaign B is locked", 169, phone.item());
		phone.choose(169).tap(Phone.DOWN).tap(Phone.UP);
		assertEquals(5, phone.menu());
		assertEquals("the locked levels are not offered", 0, phone.cursor());
		inMission(phone.tap(Phone.FIRE)).tick(2);
		assertEquals(0, phone.intOf("GameWorld", "currentLevel"));
		int[] frame = phone.frame();
		// More than 240 * 100 green pixels means at least the area of 100 full screen rows shows
		// the map.
		assertTrue("the map", pixels(frame, 0x008800) > 240 * 100);
		assertTrue("the HUD's top bar", pixels(frame, 0x203060) > 240 * 15);
		assertTrue("the player's buildings", pixels(frame, 0x4060b0) > 1000);
		assertTrue("the player's soldiers", pixels(frame, 0x50b050) > 50);
	}

	@Test
	public void continueIsHiddenUntilSavedThenLoadsTheNextMission() throws Exception {
		Phone phone = Phone.toMainMenu();
		for (int i = 0; i < 8; i++) {
			assertTrue("nothing saved, no Continue", phone.tap(Phone.DOWN).item() != 149);
		}
		// Destroying the enemy wins level 0, which saves level 1; right soft then leaves the
		// result screen for the main menu.
		destroy(inMission(phone.choose(146).choose(169).tap(Phone.FIRE)), 1).tap(Phone.RIGHT_SOFT).tick(5);
		assertEquals(0, phone.menu());
		phone = phone.restart().passIntro();
		inMission(phone.choose(149));
		assertEquals("the mission after the one won", 1, phone.intOf("GameWorld", "currentLevel"));
	}

	@Test
	public void pauseResumesRestartsAndQuitsAfterAsking() throws Exception {
		Phone phone = inMission(Phone.toMainMenu().choose(146).choose(169).tap(Phone.FIRE)).tick(30);
		// The frame counter is snapshot here to prove the pause stops the world's clock.
		int time = phone.intOf("GameWorld", "frameCounter");
		phone.tap(Phone.RIGHT_SOFT).tick(20);
		assertEquals(6, phone.intOf("GameEngine", "gameState"));
		assertEquals(7, phone.menu());
		assertEquals("the mission stands still", time, phone.intOf("GameWorld", "frameCounter"));
		phone.choose(156).tick(1);
		assertEquals(5, phone.intOf("GameEngine", "gameState"));
		assertTrue(phone.intOf("GameWorld", "frameCounter") > time);
		phone.tap(Phone.RIGHT_SOFT).choose(157);
		assertEquals(11, phone.menu());
		// Item 12 answers no on the restart prompt (menu 11), and item 11 answers yes.
		phone.choose(12);
		assertEquals("no goes back to the pause menu", 7, phone.menu());
		assertTrue("the yard is hit", hit(phone, 24, 100) < 800);
		phone.choose(157).choose(11);
		inMission(phone);
		// Health back to its starting 800 shows the restart rebuilt the mission.
		assertEquals("the mission starts again", 800, hit(phone, 24, 0));
		phone.tap(Phone.RIGHT_SOFT).choose(158);
		assertEquals(9, phone.menu());
		phone.choose(11).tick(5);
		assertEquals(4, phone.intOf("GameEngine", "gameState"));
		assertEquals(0, phone.menu());
	}

	@Test
	public void everyLevelIsLostAndRetriedThenWonAndLeadsOn() throws Exception {
		Phone phone = inMission(Phone.toMainMenu().choose(146).choose(169).tap(Phone.FIRE));
		// Each of the 8 levels is lost once, retried, then won; winning level 3 or 7 shows a
		// campaign ending.
		for (int level = 0; level < 8; level++) {
			assertEquals(level, phone.intOf("GameWorld", "currentLevel"));
			assertTrue(forces(phone, 0) > 0 && forces(phone, 1) > 0);
			destroy(phone, 0);
			assertEquals("lost: the mission's result in level " + level, 7, phone.intOf("GameEngine", "gameState"));
			assertEquals("defeat", 18, phone.menu());
			inMission(phone.tap(Phone.LEFT_SOFT));
			assertEquals("retry", level, phone.intOf("GameWorld", "currentLevel"));
			destroy(phone, 1);
			assertEquals("won: the mission's result", 7, phone.intOf("GameEngine", "gameState"));
			assertEquals("victory", 17, phone.menu());
			// The saved level stops at 7, the last one.
			assertEquals("the next mission is saved", Math.min(level + 1, 7), phone.intOf("GameEngine", "lastLevel"));
			if (level < 7) {
				// Wins before level 3 advance campaign A's best level; from level 3 on the value
				// lands in campaign B's.
				assertEquals("and open", level + 1, phone.intOf("GameEngine", level < 3 ? "bestLevelA" : "bestLevelB"));
			}
			phone.tap(Phone.LEFT_SOFT);
			if (level == 3 || level == 7) {
				// Level 3's ending (menu 12) is left with left soft and level 7's (menu 13) with
				// right soft.
				assertEquals("the campaign's ending", level == 3 ? 12 : 13, phone.menu());
				phone.tap(level == 3 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
			}
			// After level 7 there is no next mission; the game returns to the main menu.
			if (level < 7) {
				inMission(phone);
			}
		}
		assertEquals(4, phone.intOf("GameEngine", "gameState"));
		phone.choose(146).choose(170).tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		assertEquals("campaign B is open, all of it", 3, phone.cursor());
	}
}
