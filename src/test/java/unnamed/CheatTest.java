/*
 * Tests the cheat codes that the Enable-Cheats application attribute switches on. Each code is
 * typed as digits, either from the main menu or inside level one. Each test then checks the
 * effect: campaign B unlocked, the mission lost or won, or player buildings spared from damage.
 * The `lit` helper decodes the on-screen cheat list from the frame's pixels, so each check also
 * confirms which entries the list draws as active.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	/**
	 * Starts a phone whose JAD sets Enable-Cheats to ON and carries it past the intro to the main
	 * menu.
	 */
	private static Phone withCheats() throws Exception {
		return Phone.startWithJad("Enable-Cheats", "ON").passIntro();
	}

	/**
	 * Picks Play (146), then campaign A (169), fires on its first level and waits in
	 * `MissionFlowTest.inMission` until free play.
	 */
	private static Phone levelOne(Phone phone) throws Exception {
		return MissionFlowTest.inMission(phone.choose(146).choose(169).tap(Phone.FIRE));
	}

	/**
	 * The entries of the cheat list drawn lit, in white, a bit each, or -1 when the list is not shown. The list is
	 * drawn from (3, 5), 20 px a line, the entries that are off in red.
	 */
	private static int lit(Phone phone) throws Exception {
		int[] frame = phone.frame();
		int lit = 0;
		for (int i = 0; i < 5; i++) {
			boolean white = false, red = false;
			// Each entry is scanned 12 rows tall and 57 px wide; entry 2, for example, covers rows
			// 45 to 56.
			for (int y = 5 + 20 * i; y < 17 + 20 * i; y++) {
				for (int x = 3; x < 60; x++) {
					// The mask drops the alpha byte so only the RGB value is compared.
					white |= (frame[y * 240 + x] & 0xffffff) == 0xffffff;
					red |= (frame[y * 240 + x] & 0xffffff) == 0xff0000;
				}
			}
			// An entry with neither colour at all means no list is on screen, so the scan stops
			// there.
			if (!white && !red) {
				return -1;
			}
			// An entry counts only when it shows white and no red, so with entries 1 and 2 lit the
			// result is 2 + 4 = 6.
			lit |= white && !red ? 1 << i : 0;
		}
		return lit;
	}

	@Test
	public void unlockAllLevelsOpensBothCampaigns() throws Exception {
		Phone phone = withCheats().type("1234");
		assertEquals(1, lit(phone));
		// With campaign B unlocked, three DOWN presses move the cursor in its level list (menu 6)
		// to index 3 instead of stopping on the first level.
		phone.choose(146).choose(170).tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		assertEquals(6, phone.menu());
		assertEquals(3, phone.cursor());
	}

	@Test
	public void loseAndWinCodesEndTheMission() throws Exception {
		// 3456 ends the mission at once: gameState 7 with the defeat menu.
		Phone phone = levelOne(withCheats()).type("3456");
		assertEquals(7, phone.intOf("GameEngine", "gameState"));
		assertEquals("defeat", 18, phone.menu());
		assertEquals(1 << 2, lit(phone));
		// Left soft on the defeat menu retries the level; 2345 then wins it, and 3456's entry
		// stays lit beside the new one.
		MissionFlowTest.inMission(phone.tap(Phone.LEFT_SOFT)).type("2345");
		assertEquals(7, phone.intOf("GameEngine", "gameState"));
		assertEquals("victory", 17, phone.menu());
		assertEquals(1 << 1 | 1 << 2, lit(phone));
	}

	@Test
	public void godModeSparesThePlayersBuildingsAndTheLastCodeOnlyLightsItsEntry() throws Exception {
		Phone phone = levelOne(withCheats());
		int health = MissionFlowTest.hit(phone, 24, 100);
		assertTrue("the yard is hit", health < 800);
		// 1337 turns on god mode, after which the same 100-point hit leaves the yard's health
		// unchanged.
		phone.type("1337");
		assertEquals("the first entry lies under the HUD's top bar", 1 << 3, lit(phone) & ~1);
		assertEquals("spared", health, MissionFlowTest.hit(phone, 24, 100));
		phone.type("4567");
		assertEquals(1 << 3 | 1 << 4, lit(phone) & ~1);
		// 4567 only lights its entry, so the mission keeps running in state 5.
		assertEquals(5, phone.intOf("GameEngine", "gameState"));
	}

	@Test
	public void withoutTheAttributeTheDigitsDoNothing() throws Exception {
		Phone phone = Phone.toMainMenu().type("1234");
		assertEquals(-1, lit(phone));
		phone.choose(146).tap(Phone.DOWN);
		assertEquals("campaign B stays locked", 169, phone.item());
		// Even the win and lose codes, followed by five ticks, leave the mission running and no
		// list drawn.
		MissionFlowTest.inMission(phone.choose(169).tap(Phone.FIRE)).type("2345").type("3456").tick(5);
		assertEquals(5, phone.intOf("GameEngine", "gameState"));
		assertEquals(-1, lit(phone));
	}
}
