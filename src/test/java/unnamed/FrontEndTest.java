/*
 * Drives the front-end menus: options, language, help, about, More Games, exit and progress reset.
 * Input goes through the key helpers of `Phone`, and the results are read back from `GameEngine`
 * fields. Several tests restart the phone to prove that settings and progress were saved.
 * `playFirstMissionAndQuit` and `offered` prepare and inspect saved progress. `offered` moves the
 * menu cursor as it searches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrontEndTest {
	/**
	 * The text ids of one menu's items; the options menu toggles an item's text between two ids to
	 * show a setting's state.
	 */
	private static short[] items(Phone phone, int menu) throws Exception {
		return ((short[][]) phone.get("GameEngine", "menuItems"))[menu];
	}

	@Test
	public void optionsFlipVibrationAndMusicAndKeepThem() throws Exception {
		Phone phone = Phone.toMainMenu().choose(150);
		assertEquals(2, phone.menu());
		assertEquals(171, items(phone, 2)[0]);
		// 174 rather than 173 is expected because the sound prompt at start-up was answered no, so
		// music starts off.
		assertEquals("the prompt was answered no", 174, items(phone, 2)[1]);
		// Key 1 is not a menu key here, so the item's text stays 171.
		phone.tap('1');
		assertEquals(171, items(phone, 2)[0]);
		phone.tap(Phone.FIRE);
		assertEquals(172, items(phone, 2)[0]);
		assertFalse(phone.is("GameEngine", "vibrationOn"));
		phone.tap(Phone.DOWN).tap(Phone.FIRE);
		assertEquals(173, items(phone, 2)[1]);
		assertTrue(phone.is("GameEngine", "musicEnabled"));
		phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, phone.menu());
		phone.choose(150);
		assertEquals(172, items(phone, 2)[0]);
		assertEquals(173, items(phone, 2)[1]);
	}

	@Test
	public void languageListChangesTheTextsAndIsSaved() throws Exception {
		Phone phone = Phone.toMainMenu();
		assertEquals("Play", phone.text(146));
		phone.choose(147);
		assertEquals(15, phone.menu());
		assertEquals(2, phone.intOf("GameEngine", "languageCount"));
		// DOWN picks the second of the two languages, and left soft confirms it.
		phone.tap(Phone.DOWN).tap(Phone.LEFT_SOFT);
		assertEquals(0, phone.menu());
		assertEquals("\u5f00\u59cb\u6e38\u620f", phone.text(146));
		// A restart reloads from saved data, so the Chinese text proves the choice was stored.
		phone = phone.restart().passIntro();
		assertEquals("\u5f00\u59cb\u6e38\u620f", phone.text(146));
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		Phone phone = Phone.toMainMenu().choose(151);
		assertEquals(3, phone.menu());
		assertTrue("the help text is longer than the page",
				phone.intOf("GameEngine", "totalLines") > phone.intOf("GameEngine", "visibleLines"));
		// Holding 8 for three ticks scrolls three lines, one per tick.
		phone.press('8').tick(3).release('8').tick(1);
		assertEquals(3, phone.intOf("GameEngine", "scrollOffset"));
		// Holding 2 for five ticks would go to -2; the offset is clamped at 0.
		phone.press('2').tick(5).release('2').tick(1);
		assertEquals("scrolling stops at the top", 0, phone.intOf("GameEngine", "scrollOffset"));
		phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, phone.menu());
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		Phone phone = Phone.toMainMenu().choose(152);
		assertEquals(4, phone.menu());
		assertTrue(phone.get("GameEngine", "menuText").toString().endsWith("Version 1.0.0"));
		phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, phone.menu());
	}

	@Test
	public void backFromMoreGamesAnyNumberOfTimesLeavesNothingArmedAndExitStillAsks() throws Exception {
		Phone phone = Phone.toMainMenu();
		// Repeating the round trip eight times shows that each visit leaves no extra menu level or
		// pending action behind.
		for (int i = 0; i < 8; i++) {
			phone.choose(148);
			assertEquals(16, phone.menu());
			phone.tap(Phone.RIGHT_SOFT);
			assertEquals(4, phone.intOf("GameEngine", "gameState"));
			assertEquals("the stack holds the main menu alone", 0, phone.intOf("GameEngine", "menuDepth"));
		}
		phone.tap(Phone.DOWN);
		assertTrue("the cursor still moves", phone.cursor() > 0);
		phone.tap(Phone.UP);
		// The two extra ticks give a deferred action, such as opening a URL, time to happen, so
		// the null check below means none was armed.
		phone.tap(Phone.LEFT_SOFT).tick(2);
		assertEquals("the left soft key selects Play", 1, phone.menu());
		assertNull(phone.requestedUrl);
		assertFalse(phone.destroyed());
		// The first right soft key backs out of the Play menu; the second asks to exit.
		phone.tap(Phone.RIGHT_SOFT).tap(Phone.RIGHT_SOFT);
		assertEquals("exit asks to confirm", 10, phone.menu());
	}

	@Test
	public void moreGamesOpensTheUrlAndEnds() throws Exception {
		Phone phone = Phone.toMainMenu().choose(148).tap(Phone.LEFT_SOFT).tick(2);
		assertEquals("http://localhost:8080/games", phone.requestedUrl);
		assertTrue(phone.destroyed());
	}

	@Test
	public void exitConfirmedShowsTheMoreGamesPageThenEnds() throws Exception {
		Phone phone = Phone.toMainMenu().tap(Phone.RIGHT_SOFT);
		assertEquals(10, phone.menu());
		// DOWN moves to no, and fire answers it.
		phone.tap(Phone.DOWN).tap(Phone.FIRE);
		assertEquals("no goes back", 0, phone.menu());
		// This time fire answers yes, which shows the More Games page before the app ends without
		// opening a URL.
		phone.tap(Phone.RIGHT_SOFT).tap(Phone.FIRE);
		assertTrue(phone.is("GameEngine", "moreGamesOpen"));
		phone.tap(Phone.RIGHT_SOFT).tick(2);
		assertNull(phone.requestedUrl);
		assertTrue(phone.destroyed());
	}

	/** Plays the first mission of campaign A until it runs, then quits it to the main menu. */
	private static Phone playFirstMissionAndQuit(Phone phone) throws Exception {
		phone.choose(146).choose(169).tap(Phone.FIRE);
		// Waits up to 60 ticks for gameState 5, the running mission.
		for (int i = 0; i < 60 && phone.intOf("GameEngine", "gameState") != 5; i++) {
			phone.tick(1);
		}
		// Right soft pauses the mission, item 158 quits, and fire confirms; gameState 4 is the
		// main menu.
		phone.tick(5).tap(Phone.RIGHT_SOFT).choose(158).tap(Phone.FIRE);
		for (int i = 0; i < 60 && phone.intOf("GameEngine", "gameState") != 4; i++) {
			phone.tick(1);
		}
		return phone.tick(2);
	}

	/**
	 * Walks the cursor down one item at a time, for at most 10 steps, and leaves it on the item if
	 * found.
	 */
	private static boolean offered(Phone phone, int item) throws Exception {
		for (int i = 0; i < 10; i++) {
			if (phone.item() == item) {
				return true;
			}
			phone.tap(Phone.DOWN);
		}
		return false;
	}

	@Test
	public void resetProgressAsksThenClearsLevelsAndSavedMission() throws Exception {
		// After quitting level 0 and typing 1234, the saved level is 0 and campaign B is open up
		// to level 7.
		Phone phone = playFirstMissionAndQuit(Phone.startWithJad("Enable-Cheats", "ON").passIntro()).type("1234");
		assertEquals(0, phone.intOf("GameEngine", "lastLevel"));
		assertEquals(7, phone.intOf("GameEngine", "bestLevelB"));
		phone.choose(150).choose(154);
		assertEquals(8, phone.menu());
		// DOWN then fire answers no on the reset prompt (menu 8), and the menu returns to the
		// options.
		phone.tap(Phone.DOWN).tap(Phone.FIRE);
		assertEquals("no keeps the progress", 0, phone.intOf("GameEngine", "lastLevel"));
		assertEquals(7, phone.intOf("GameEngine", "bestLevelB"));
		// Fire on the default answer confirms the reset: campaign A goes back to 0, and the saved
		// level and campaign B go back to -1.
		phone.choose(154).tap(Phone.FIRE);
		assertEquals(2, phone.menu());
		assertEquals(-1, phone.intOf("GameEngine", "lastLevel"));
		assertEquals(0, phone.intOf("GameEngine", "bestLevelA"));
		assertEquals(-1, phone.intOf("GameEngine", "bestLevelB"));
		phone = phone.restart().passIntro();
		assertEquals(-1, phone.intOf("GameEngine", "lastLevel"));
		assertFalse("continue is hidden", offered(phone, 149));
		phone.choose(146);
		assertFalse("campaign B is locked again", offered(phone, 170));
	}

	@Test
	public void savedProgressIsReadBackOnRestart() throws Exception {
		// Item 150 opens the options, whose first item is the cursor's, so fire turns vibration
		// off.
		Phone phone = playFirstMissionAndQuit(Phone.toMainMenu()).choose(150).tap(Phone.FIRE);
		assertFalse(phone.is("GameEngine", "vibrationOn"));
		phone = phone.restart().passIntro();
		assertEquals(0, phone.intOf("GameEngine", "lastLevel"));
		assertFalse("vibration stays off", phone.is("GameEngine", "vibrationOn"));
		assertTrue("continue is offered", offered(phone, 149));
	}
}
