/*
 * Drives the game through Phone by tapping, pressing and releasing keys and ticking, and reads
 * engine fields by class and field name, to check the build panel of a campaign level: tabs opened
 * with 0, * and #, placing buildings, training units into groups and aiming the Air Strike. The
 * helpers first bring a level into play (toLevel, closeMessage, toTutorial), then read the HUD
 * state, panel mode, funds, pooled actors and frame pixels. Some tests write cooldown arrays
 * directly to disable a building for one action. The expected costs, item lists and positions come
 * from the level data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The build panel and what it orders: tabs, constructing, training and the superweapon, on the levels' data. */
public class BuildPanelTest {
	/** Starts level n of campaign A from the main menu (the 1234 cheat unlocks the levels past 0). */
	static Phone toLevel(int level) throws Exception {
		Phone phone = level == 0 ? Phone.toMainMenu()
				: Phone.startWithJad("Enable-Cheats", "ON").passIntro().type("1234");
		phone.choose(146).choose(169);
		// The level list starts on level 0, so level DOWN taps select level n before FIRE starts
		// it.
		for (int i = 0; i < level; i++) {
			phone.tap(Phone.DOWN);
		}
		phone.tap(Phone.FIRE);
		// Waits at most 400 ticks for gameState 5; the assert turns a level that never starts into
		// one clear failure.
		for (int i = 0; i < 400 && phone.intOf("GameEngine", "gameState") != 5; i++) {
			phone.tick(1);
		}
		assertEquals(5, phone.intOf("GameEngine", "gameState"));
		return phone;
	}

	/** Waits for the next mission message and reads it to its end with fire, as the box allows. */
	static Phone closeMessage(Phone phone) throws Exception {
		// HUD state 4 is what this helper treats as a message on screen; waiting up to 1500 ticks
		// allows for messages that appear late.
		for (int i = 0; i < 1500 && hud(phone) != 4; i++) {
			phone.tick(1);
		}
		assertEquals("a message is shown", 4, hud(phone));
		// messageDelay is read again on each round, and the helper ticks one past it before each
		// fire, repeating until the HUD leaves state 4.
		while (hud(phone) == 4) {
			phone.tick(phone.intOf("SkirmishScreen", "messageDelay") + 1).tap(Phone.FIRE);
		}
		return phone;
	}

	/** Level 0 after its briefing and the first tutorial message. */
	static Phone toTutorial() throws Exception {
		return closeMessage(closeMessage(toLevel(0)));
	}

	static int hud(Phone phone) throws Exception {
		return phone.intOf("SkirmishScreen", "curState");
	}

	static int panel(Phone phone) throws Exception {
		return phone.intOf("SkirmishScreen", "subMode");
	}

	static int funds(Phone phone) throws Exception {
		return phone.intOf("GameWorld", "playerFunds");
	}

	/** Moves the cursor with the arrow keys until it is within 2 pixels of (x, y). */
	static Phone cursorTo(Phone phone, int x, int y) throws Exception {
		// Each step moves along the axis with the larger gap, for at most 300 steps.
		for (int i = 0; i < 300; i++) {
			int dx = x - phone.intOf("CameraController", "cursorX");
			int dy = y - phone.intOf("CameraController", "cursorY");
			if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
				return phone;
			}
			// E.g. dx = 50, dy = -10 gives RIGHT, held 3 ticks because 50 > 30; within 30 the key
			// is held 1 tick, and 4 ticks follow each release before the position is read again.
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
			phone.press(key).tick(Math.max(Math.abs(dx), Math.abs(dy)) > 30 ? 3 : 1).release(key).tick(4);
		}
		throw new AssertionError("the cursor does not reach " + x + "," + y);
	}

	/** The pooled actors in slots [from, to) that are alive. */
	static List<Object> actors(Phone phone, int from, int to) throws Exception {
		// entities and entityActive are parallel arrays, and a slot counts only when its byte is
		// 1.
		Object[] entities = (Object[]) phone.get("GameWorld", "entities");
		byte[] active = (byte[]) phone.get("GameWorld", "entityActive");
		List<Object> list = new ArrayList<Object>();
		for (int i = from; i < to; i++) {
			if (active[i] == 1) {
				list.add(entities[i]);
			}
		}
		return list;
	}

	static int field(Object actor, String name) throws Exception {
		return ((Number) Phone.read(actor, name)).intValue();
	}

	/** The player's (side 0) or the enemy's (side 1) buildings of a type. */
	static List<Object> buildings(Phone phone, int side, int type) throws Exception {
		List<Object> list = new ArrayList<Object>();
		// Buildings are taken from pool slots 24-47 and units from slots 0-23, the split these
		// helpers rely on.
		for (Object b : actors(phone, 24, 48)) {
			if (field(b, "side") == side && field(b, "type") == type) {
				list.add(b);
			}
		}
		return list;
	}

	/** Units of a side (TacticalUnit.team) and kind. */
	static List<Object> units(Phone phone, int side, int kind) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Object u : actors(phone, 0, 24)) {
			// Units hold their side in team, not side.
			if (field(u, "team") == side && field(u, "unitType") == kind) {
				list.add(u);
			}
		}
		return list;
	}

	/** Pixels of one colour in a rectangle of the frame. */
	static int pixels(Phone phone, int rgb, int x0, int y0, int x1, int y1) throws Exception {
		int[] frame = phone.frame();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				// The frame is read as 240 pixels per row; alpha is masked off so that only RGB is
				// compared.
				if ((frame[y * 240 + x] & 0xFFFFFF) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	static final int RED = 0xFF0000, GREEN = 0x00FF00;

	/** Red text in the label box beside the panel: the mark of an item that cannot be had now. */
	static boolean markedRed(Phone phone) throws Exception {
		return pixels(phone, RED, 60, 31, 210, 200) > 0;
	}

	static String label(Phone phone, String field) throws Exception {
		return phone.get("SkirmishScreen", field).toString();
	}

	static byte[] items(Phone phone, int tab) throws Exception {
		// An itemIds row can hold more ids than the tab's slotCount, so only the first slotCount
		// are kept and compared as text such as [0, 52, 51].
		byte[] all = ((byte[][]) phone.get("SkirmishScreen", "itemIds"))[tab];
		byte[] list = new byte[((byte[]) phone.get("SkirmishScreen", "slotCount"))[tab]];
		System.arraycopy(all, 0, list, 0, list.length);
		return list;
	}

	static short[][] cooldowns(Phone phone) throws Exception {
		return (short[][]) phone.get("GameWorld", "teamCooldowns");
	}

	@Test
	public void zeroStarAndHashOpenTheirTabsWithCostsAndMarks() throws Exception {
		Phone phone = toTutorial();
		phone.tap('0');
		assertEquals(2, hud(phone));
		assertEquals(0, phone.intOf("SkirmishScreen", "currentTab"));
		assertEquals("the level locks the tower, silo and storm tower", "[0, 1, 2, 3, 4]",
				java.util.Arrays.toString(items(phone, 0)));
		assertEquals("Construction Yard", label(phone, "nameLabel"));
		assertEquals("Cost: 1500", label(phone, "detailLabel"));
		assertTrue("affordable", !markedRed(phone));
		phone.tap('0');
		assertEquals("0 again closes the panel", 1, hud(phone));

		phone.tap('*');
		assertEquals(1, phone.intOf("SkirmishScreen", "currentTab"));
		assertEquals("Rocket Soldier needs a Refinery, the Heavy Tank is locked", "[0, 52, 51]",
				java.util.Arrays.toString(items(phone, 1)));
		assertEquals("Rifleman", label(phone, "nameLabel"));
		assertEquals("Cost: 100", label(phone, "detailLabel"));
		phone.tap(Phone.DOWN);
		assertEquals("Rocket Soldier", label(phone, "nameLabel"));
		assertEquals("Requires: Refinery", label(phone, "detailLabel"));
		assertTrue(markedRed(phone));
		// Fire on an item marked red leaves subMode at 0, so nothing opens.
		phone.tap(Phone.FIRE);
		assertEquals("an item that needs a building is refused", 0, panel(phone));
		// LEFT is held two ticks and released, with one more tick, rather than tapped.
		phone.press(Phone.LEFT).tick(2).release(Phone.LEFT).tick(1);
		assertEquals("left steps to the building tab", 0, phone.intOf("SkirmishScreen", "currentTab"));
		phone.tap(Phone.CLEAR);
		assertEquals(1, hud(phone));

		// fire on the player's own Barracks and Construction Yard
		Object barracks = buildings(phone, 0, 3).get(0);
		// Fire on a Barracks opens the unit tab (1) and fire on a Construction Yard the building
		// tab (0).
		cursorTo(phone, field(barracks, "posX"), field(barracks, "posY")).tap(Phone.FIRE);
		assertEquals(2, hud(phone));
		assertEquals(1, phone.intOf("SkirmishScreen", "currentTab"));
		// LEFT_SOFT leaves the panel; the tests use it before moving the cursor or switching tabs.
		phone.tap(Phone.LEFT_SOFT);
		Object yard = buildings(phone, 0, 0).get(0);
		cursorTo(phone, field(yard, "posX"), field(yard, "posY")).tap(Phone.FIRE);
		assertEquals(2, hud(phone));
		assertEquals(0, phone.intOf("SkirmishScreen", "currentTab"));
	}

	@Test
	public void constructPlacesTheFootprintAndTakesTheCost() throws Exception {
		Phone phone = toTutorial();
		phone.tap('0').tap(Phone.DOWN);
		assertEquals("Power Plant", label(phone, "nameLabel"));
		phone.tap(Phone.FIRE);
		assertEquals("placing", 2, panel(phone));
		// While placing, the footprint follows the cursor; at (120, 400) it is green, counted as
		// over 200 green pixels below y 31.
		cursorTo(phone, 120, 400);
		assertTrue("a green footprint", pixels(phone, GREEN, 0, 31, 240, 320) > 200);
		phone.tap(Phone.FIRE);
		assertEquals(0, panel(phone));
		// Funds start at 2500 here and a Power Plant costs 300.
		assertEquals(2500 - 300, funds(phone));
		assertEquals(4, phone.intOf("GameWorld", "playerBuildings"));
		// Index 1 is the new plant, after the level's own; it must lie within 6 pixels of the
		// target.
		Object plant = buildings(phone, 0, 1).get(1);
		assertTrue(Math.abs(field(plant, "posX") - 120) <= 6 && Math.abs(field(plant, "posY") - 400) <= 6);
		assertEquals("a second Power Plant doubles the supply", 200, phone.intOf("GameWorld", "playerPowerSupply"));

		// Three DOWN taps from the Power Plant reach the War Factory, cost 900: 2200 - 900 = 1300.
		phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.FIRE);
		assertEquals("War Factory", label(phone, "nameLabel"));
		cursorTo(phone, 60, 420).tap(Phone.FIRE);
		assertEquals(2200 - 900, funds(phone));
		assertEquals(5, phone.intOf("GameWorld", "playerBuildings"));
		assertEquals("the factory takes power", 60, phone.intOf("GameWorld", "playerPowerDemand"));
		// The unit tab's third item changes from 51 to 1 once a War Factory stands.
		assertEquals("the factory offers the Light Tank", "[0, 52, 1]", java.util.Arrays.toString(items(phone, 1)));
	}

	@Test
	public void constructIsRefusedOffGroundOrWithTheYardDisabledAndNothingIsHadWithoutFunds() throws Exception {
		Phone phone = toTutorial();
		phone.tap('0').tap(Phone.FIRE);
		assertEquals("Construction Yard", label(phone, "nameLabel"));
		// (171, 369) lies on rocks, so the footprint turns red and fire neither places nor
		// charges.
		cursorTo(phone, 171, 369);
		assertTrue("a red footprint on the rocks", pixels(phone, RED, 0, 31, 240, 320) > 200);
		phone.tap(Phone.FIRE);
		assertEquals("still placing", 2, panel(phone));
		assertEquals(2500, funds(phone));
		cursorTo(phone, 120, 400);
		// Row 0 is the player and column 0 building type 0, the same type numbers the buildings
		// helper uses; placing is refused while it is nonzero.
		cooldowns(phone)[0][0] = 100; // a spy has shut the Construction Yard down
		phone.tap(Phone.FIRE);
		assertEquals(2, panel(phone));
		assertEquals(3, phone.intOf("GameWorld", "playerBuildings"));
		cooldowns(phone)[0][0] = 0;
		phone.tap(Phone.FIRE);
		// A second Construction Yard costs 1500: 2500 - 1500 = 1000.
		assertEquals(1000, funds(phone));
		assertEquals(2, buildings(phone, 0, 0).size());

		// The selection stays on the Construction Yard after placing, so four DOWN taps reach the
		// War Factory; 1000 - 900 leaves 100.
		phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		assertEquals("War Factory", label(phone, "nameLabel"));
		phone.tap(Phone.FIRE);
		cursorTo(phone, 60, 420).tap(Phone.FIRE);
		assertEquals(100, funds(phone));
		phone.tap(Phone.UP).tap(Phone.UP);
		assertEquals("Refinery", label(phone, "nameLabel"));
		assertTrue("too dear", markedRed(phone));
		phone.tap(Phone.FIRE);
		assertEquals("not placed without the funds", 0, panel(phone));
		assertEquals(5, phone.intOf("GameWorld", "playerBuildings"));
		// The first fire opens the group picker and the second trains; a Rifleman costs 100, so
		// funds reach 0 and units go from 5 to 6.
		phone.tap(Phone.LEFT_SOFT).tap('*').tap(Phone.FIRE).tap(Phone.FIRE);
		assertEquals("the last 100 train a Rifleman", 0, funds(phone));
		phone.tap(Phone.FIRE);
		assertEquals("no group picker without the funds", 0, panel(phone));
		assertEquals(6, phone.intOf("GameWorld", "playerUnits"));
	}

	@Test
	public void trainPutsTheUnitInTheChosenGroupAtItsProducer() throws Exception {
		Phone phone = toTutorial();
		phone.tap('*').tap(Phone.FIRE);
		assertEquals("the group picker", 1, panel(phone));
		// selectedGroup reads 2 after one DOWN in the picker.
		phone.tap(Phone.DOWN);
		assertEquals(2, phone.intOf("SkirmishScreen", "selectedGroup"));
		phone.tap(Phone.FIRE);
		assertEquals(0, panel(phone));
		assertEquals(2400, funds(phone));
		assertEquals(6, phone.intOf("GameWorld", "playerUnits"));
		// The level's three Riflemen come first in slot order, so the new one is taken as the
		// fourth.
		List<Object> riflemen = units(phone, 0, 0);
		assertEquals(4, riflemen.size());
		Object rookie = riflemen.get(3);
		assertEquals("in group 2", 2, field(rookie, "group"));
		Object barracks = buildings(phone, 0, 3).get(0);
		// Only the vertical distance to the Barracks is checked, within 30 pixels.
		assertTrue("at the Barracks", Math.abs(field(rookie, "posY") - field(barracks, "posY")) < 30);

		phone.tap(Phone.LEFT_SOFT);
		cursorTo(phone, field(barracks, "posX"), field(barracks, "posY")).tap(Phone.FIRE);
		// Fire opens the picker, UP changes the group and fire trains: 2400 - 100 = 2300.
		phone.tap(Phone.FIRE).tap(Phone.UP).tap(Phone.FIRE);
		assertEquals(2300, funds(phone));
		riflemen = units(phone, 0, 0);
		assertEquals(5, riflemen.size());
		assertEquals("in group 1", 1, field(riflemen.get(4), "group"));
	}

	@Test
	public void trainIsRefusedWithoutAWorkingProducerOrPastTheUnitLimit() throws Exception {
		Phone phone = toTutorial();
		phone.tap('*');
		cooldowns(phone)[0][3] = 100; // a spy has shut the Barracks down
		// With the Barracks disabled, two fires neither train nor charge: units stay 5 and funds
		// 2500.
		phone.tap(Phone.FIRE).tap(Phone.FIRE);
		assertEquals(5, phone.intOf("GameWorld", "playerUnits"));
		assertEquals(2500, funds(phone));
		cooldowns(phone)[0][3] = 0;
		// Seven more Riflemen at 100 each: 5 + 7 = 12 units and 2500 - 700 = 1800, the unit limit
		// this test expects.
		for (int i = 0; i < 7; i++) {
			phone.tap(Phone.FIRE).tap(Phone.FIRE);
		}
		assertEquals(12, phone.intOf("GameWorld", "playerUnits"));
		assertEquals(1800, funds(phone));
		// Red pixels at x 150-239, y 0-13 mark the HUD unit count at its limit.
		assertTrue("the HUD unit count is red", pixels(phone, RED, 150, 0, 240, 14) > 0);
		phone.tap(Phone.FIRE);
		assertEquals("no group picker at the unit limit", 0, panel(phone));
		phone.tap(Phone.FIRE);
		assertEquals(12, phone.intOf("GameWorld", "playerUnits"));
		assertEquals(1800, funds(phone));
	}

	@Test
	public void airStrikeChargesThenAimsAndFires() throws Exception {
		// Level 3 has the player's Missile Silo (type 6) and the enemy's Storm Tower (side 1, type
		// 7).
		Phone phone = closeMessage(toLevel(3));
		phone.tap('#');
		assertEquals(2, phone.intOf("SkirmishScreen", "currentTab"));
		assertEquals("Air Strike", label(phone, "nameLabel"));
		assertTrue("still charging", markedRed(phone));
		phone.tap(Phone.FIRE);
		assertEquals("refused while it charges", 0, panel(phone));
		phone.tap(Phone.LEFT_SOFT);
		// This is the charge left, and it drops by exactly 24 over 24 ticks.
		int charge = cooldowns(phone, 0);
		assertTrue(charge > 1000);
		phone.tick(24);
		assertEquals(charge - 24, cooldowns(phone, 0));
		// White pixels in x 150-239, y 60-109 are taken as the shown countdown.
		assertTrue("the cooldown shows", pixels(phone, 0xFFFFFF, 150, 60, 240, 110) > 0);

		closeMessage(phone); // "The Air Strike is ready", once it is
		Object silo = buildings(phone, 0, 6).get(0);
		cursorTo(phone, field(silo, "posX"), field(silo, "posY")).tap(Phone.FIRE);
		assertEquals("fire on the silo opens the specials", 2, phone.intOf("SkirmishScreen", "currentTab"));
		// Twelve ticks pass before the fire that enters aiming (subMode 3).
		phone.tick(12).tap(Phone.FIRE);
		assertEquals("aiming", 3, panel(phone));
		closeMessage(phone); // how to launch it
		Object spire = buildings(phone, 1, 7).get(0);
		cursorTo(phone, field(spire, "posX"), field(spire, "posY")).tap(Phone.FIRE);
		assertEquals(1, hud(phone));
		// Launching puts the charge back above 1000; 60 ticks later the Storm Tower's health must
		// be below 600.
		assertTrue("charging again", cooldowns(phone, 0) > 1000);
		phone.tick(60);
		assertTrue("the strike hit the Storm Tower", field(spire, "health") < 600);
	}

	/** Places the item under the panel's selection at (x, y). */
	static Phone place(Phone phone, int x, int y) throws Exception {
		// Both asserts make a refused placement fail here instead of in a later check.
		phone.tap(Phone.FIRE);
		assertEquals("placing", 2, panel(phone));
		cursorTo(phone, x, y).tap(Phone.FIRE);
		assertEquals("placed", 0, panel(phone));
		return phone;
	}

	@Test
	public void lowPowerStopsTrainingAndTheAirStrikeAndTheLimitsHold() throws Exception {
		Phone phone = closeMessage(toLevel(3));
		phone.tap('0').tap(Phone.DOWN).tap(Phone.DOWN);
		place(phone, 40, 420); // Refinery
		phone.tap(Phone.DOWN).tap(Phone.DOWN).tap(Phone.DOWN);
		assertEquals("Guard Tower", label(phone, "nameLabel"));
		// Two Guard Towers at x 80 and 110, then a Missile Silo at x 150, all on y 420.
		place(place(phone, 80, 420), 110, 420);
		phone.tap(Phone.DOWN);
		assertEquals("Missile Silo", label(phone, "nameLabel"));
		place(phone, 150, 420);
		assertEquals(10, phone.intOf("GameWorld", "playerBuildings"));
		// Demand 210 now exceeds supply 200, the low-power case the next steps test.
		assertEquals(210, phone.intOf("GameWorld", "playerPowerDemand"));
		assertEquals(200, phone.intOf("GameWorld", "playerPowerSupply"));

		phone.tap(Phone.LEFT_SOFT).tap('*');
		assertEquals("Rifleman", label(phone, "nameLabel"));
		assertTrue("no power", markedRed(phone));
		phone.tap(Phone.FIRE);
		assertEquals("no group picker on low power", 0, panel(phone));
		// The charge is unchanged after 24 ticks, while with enough power it fell by 24.
		int charge = cooldowns(phone, 0);
		phone.tick(24);
		assertEquals("the Air Strike stops charging on low power", charge, cooldowns(phone, 0));

		phone.tap(Phone.LEFT_SOFT).tap('0').tap(Phone.DOWN);
		assertEquals("Power Plant", label(phone, "nameLabel"));
		// Two Power Plants at x 190 and 230 restore power and reach 12 buildings, the limit
		// checked next.
		place(place(phone, 190, 420), 230, 420);
		assertEquals(12, phone.intOf("GameWorld", "playerBuildings"));
		assertTrue("at the building limit", markedRed(phone));
		// The building count is drawn in the row below the unit count, y 14-29.
		assertTrue("the HUD count is red", pixels(phone, RED, 150, 14, 240, 30) > 0);
		phone.tap(Phone.FIRE);
		assertEquals("no placing past the limit", 0, panel(phone));

		phone.tap(Phone.LEFT_SOFT).tap('*').tap(Phone.FIRE);
		assertEquals("power is back: the group picker opens", 1, panel(phone));
		phone.tap(Phone.LEFT_SOFT);
		assertTrue("and the Air Strike charges again", cooldowns(phone, 0) < charge);
		// After the next message, '#', 12 ticks and fire enter aiming again.
		closeMessage(phone).tap('#').tick(12).tap(Phone.FIRE);
		assertEquals("until it can be aimed", 3, panel(phone));
	}

	/**
	 * An overload of cooldowns that reads SkirmishScreen's per-special charge, unlike the other,
	 * which returns GameWorld's teamCooldowns.
	 */
	static int cooldowns(Phone phone, int special) throws Exception {
		return ((int[]) phone.get("SkirmishScreen", "cooldowns"))[special];
	}
}
