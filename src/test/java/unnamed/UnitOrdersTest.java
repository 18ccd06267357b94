/*
 * Plays missions through the phone's keys and checks the results by reading game fields through
 * reflection: cursor movement, selection, move and attack orders, spies and saboteurs, and edge
 * cases forced by changing the tile map or filling the effect slots. The helpers split the world's
 * entity array by slot, with units in 0 to 23, buildings in 24 to 47 and effects from 48 on. Each
 * test starts a mission, waits out its briefings, then alternates taps with ticks and asserts on
 * fields. One tick is 83 ms of the phone's clock, so tick counts stand for game time; for example,
 * 12 ticks are about one second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Jobs J19-J23 inside a mission: cursor, select, move, attack and the special units, played through the keys. */
public class UnitOrdersTest {
	/** Starts a level of campaign A as a new user (later levels opened by the unlock cheat) and reads the briefings. */
	static Phone mission(int level) throws Exception {
		return readMessages(BuildPanelTest.toLevel(level));
	}

	/** Closes each mission message with fire once it takes keys, until none has come for four seconds. */
	static Phone readMessages(Phone phone) throws Exception {
		// quiet counts iterations spent outside the message state. At 83 ms a tick, 48 quiet ticks
		// are the four seconds. The 900 cap bounds the whole wait.
		for (int quiet = 0, i = 0; i < 900 && quiet < 48; i++) {
			// State 4 is the message state; every other state counts toward quiet.
			if (phone.intOf("SkirmishScreen", "curState") != 4) {
				quiet++;
				phone.tick(1);
			} else if (phone.intOf("SkirmishScreen", "messageDelay") > 0) {
				quiet = 0;
				phone.tick(1);
			} else {
				phone.tap(Phone.FIRE);
			}
		}
		// If messages never stop coming within 900 iterations, the state is not 1 and the test
		// fails here.
		assertEquals("free play", 1, phone.intOf("SkirmishScreen", "curState"));
		return phone;
	}

	/** Lets the game run, closing each mission message as it comes. */
	static Phone play(Phone phone, int ticks) throws Exception {
		for (int i = 0; i < ticks; i++) {
			// A tap runs three ticks but counts as one step, so play(phone, n) can run more than n
			// ticks when messages arrive.
			if (phone.intOf("SkirmishScreen", "curState") == 4 && phone.intOf("SkirmishScreen", "messageDelay") <= 0) {
				phone.tap(Phone.FIRE);
			} else {
				phone.tick(1);
			}
		}
		return phone;
	}

	static int cursorX(Phone phone) throws Exception {
		return phone.intOf("CameraController", "cursorX");
	}

	static int cursorY(Phone phone) throws Exception {
		return phone.intOf("CameraController", "cursorY");
	}

	/** Steers the cursor onto (x, y) with the direction keys: holds a key as long as the way allows, then lets go. */
	static Phone pointAt(Phone phone, int x, int y) throws Exception {
		for (int i = 0; i < 60; i++) {
			// An open message would swallow the direction keys, so it is closed first, within up
			// to 200 play steps.
			for (int t = 0; t < 200 && phone.intOf("SkirmishScreen", "curState") == 4; t++) {
				play(phone, 1);
			}
			int dx = x - cursorX(phone), dy = y - cursorY(phone);
			// The cursor counts as on the point within 2 pixels on each axis.
			if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
				return phone;
			}
			// The x error is closed before y is touched; each round moves along one axis only.
			boolean across = Math.abs(dx) > 2;
			int way = Math.abs(across ? dx : dy);
			int key = across ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
			int ticks = 1;
			// This picks the hold length: the largest count up to 8 whose bound (t+1)(t+2)+2(t+1)
			// still fits in the distance. For a distance of 30, t=1 gives 10, t=2 gives 18 and t=3
			// gives 28, all within 30, so ticks reaches 4. There t=4 gives 40, which exceeds 30,
			// so the loop stops at 4. Distances under 10 get 1 tick, and 88 or more get the cap of
			// 8.
			while (ticks < 8 && (ticks + 1) * (ticks + 2) + 2 * (ticks + 1) <= way) {
				ticks++;
			}
			// The key is held for the chosen ticks, then six ticks pass before the next reading.
			// The loop gives up after 60 rounds.
			phone.press(key).tick(ticks).release(key).tick(6);
		}
		throw new AssertionError("the cursor did not reach " + x + "," + y);
	}

	static Object entity(Phone phone, int slot) throws Exception {
		return ((Object[]) phone.get("GameWorld", "entities"))[slot];
	}

	static boolean active(Phone phone, int slot) throws Exception {
		return ((byte[]) phone.get("GameWorld", "entityActive"))[slot] == 1;
	}

	static int num(Phone phone, int slot, String name) throws Exception {
		Object v = Phone.read(entity(phone, slot), name);
		// Booleans are read as 1 or 0 and other numbers as int, so selected and health go through
		// the same helper.
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** The slots of the live units of one side and type, in slot order. */
	static int[] units(Phone phone, int team, int type) throws Exception {
		// Only slots 0 to 23 are scanned. Units with health 0 are skipped even while their slot is
		// still active. copyOf trims the result so its length is the count found.
		int[] found = new int[24];
		int n = 0;
		for (int slot = 0; slot < 24; slot++) {
			if (active(phone, slot) && num(phone, slot, "team") == team && num(phone, slot, "unitType") == type
					&& num(phone, slot, "health") > 0) {
				found[n++] = slot;
			}
		}
		return java.util.Arrays.copyOf(found, n);
	}

	/** The slot of the first building of one side and type, or -1. */
	static int building(Phone phone, int side, int type) throws Exception {
		// Buildings are matched on their side and type fields, not on the team and unitType fields
		// that units use.
		for (int slot = 24; slot < 48; slot++) {
			if (active(phone, slot) && num(phone, slot, "side") == side && num(phone, slot, "type") == type) {
				return slot;
			}
		}
		return -1;
	}

	static Phone pointAt(Phone phone, int slot) throws Exception {
		return pointAt(phone, num(phone, slot, "posX"), num(phone, slot, "posY"));
	}

	/** What fire would do now, as the cursor shows it: 1 select, 2 refused, 3 move, 4 attack, 5/6 special. */
	static int cursorShows(Phone phone) throws Exception {
		// getCursorAction is a static method of CameraController that takes no arguments.
		return ((Number) phone.call("CameraController", "getCursorAction", new Class<?>[0])).intValue();
	}

	static boolean selected(Phone phone, int slot) throws Exception {
		return num(phone, slot, "selected") == 1;
	}

	/**
	 * Holding 6 for 5 ticks moves the cursor more than 30 pixels right. Holding RIGHT for 40 ticks
	 * pins it at mapPixelWidth. The view is 240 wide, so it stops at width - 240. Holding 2 for 60
	 * ticks reaches the top, where cursorY and viewY are 0.
	 */
	@Test
	public void digitAndDirectionKeysMoveTheCursorAndTheViewFollowsToTheEdges() throws Exception {
		Phone phone = mission(1);
		int x = cursorX(phone), y = cursorY(phone);
		phone.press('6').tick(5).release('6').tick(6);
		assertTrue("6 moves the cursor right", cursorX(phone) > x + 30);
		assertEquals(y, cursorY(phone));
		phone.press(Phone.RIGHT).tick(40).release(Phone.RIGHT).tick(6);
		int width = phone.intOf("GameWorld", "mapPixelWidth");
		assertEquals("the cursor stops at the map's edge", width, cursorX(phone));
		assertEquals("the view follows to the map's edge", width - 240, phone.intOf("CameraController", "viewX"));
		phone.press('2').tick(60).release('2').tick(6);
		assertEquals(0, cursorY(phone));
		assertEquals(0, phone.intOf("CameraController", "viewY"));
		// At the right edge, screenX would be 240, one past the frame's last column. Stepping left
		// first keeps the pixel index inside the row.
		phone.press(Phone.LEFT).tick(6).release(Phone.LEFT).tick(6).press(Phone.DOWN).tick(6).release(Phone.DOWN).tick(6);
		int screenX = cursorX(phone) - phone.intOf("CameraController", "viewX");
		// The cursor's row in the frame is its y within the view plus 31. Masking off the alpha
		// compares only the colour with white.
		int screenY = 31 + cursorY(phone) - phone.intOf("CameraController", "viewY");
		assertEquals("the cursor is drawn where it points", 0xFFFFFF, phone.frame()[screenY * 240 + screenX] & 0xFFFFFF);
	}

	/**
	 * Mission 2 gives three riflemen (type 0) and two tanks (type 1). Selecting the riflemen drops
	 * the tank chosen before.
	 */
	@Test
	public void fireSelectsOneUnitAndADoubleTapAllOfItsType() throws Exception {
		Phone phone = mission(2);
		int[] riflemen = units(phone, 0, 0), tanks = units(phone, 0, 1);
		assertEquals(3, riflemen.length);
		assertEquals(2, tanks.length);
		pointAt(phone, tanks[1]);
		assertEquals(1, cursorShows(phone));
		phone.tap(Phone.FIRE);
		assertTrue(selected(phone, tanks[1]));
		assertFalse(selected(phone, tanks[0]));
		assertFalse(selected(phone, riflemen[0]));
		// Two taps back to back, three ticks apart, select every unit of the pointed unit's type.
		pointAt(phone, riflemen[1]).tap(Phone.FIRE).tap(Phone.FIRE);
		for (int slot : riflemen) {
			assertTrue(selected(phone, slot));
		}
		assertFalse(selected(phone, tanks[1]));
		assertFalse("a rocket soldier is of another type", selected(phone, units(phone, 0, 2)[0]));
		// Eight extra ticks between the taps make them two single taps, which leave only the
		// pointed rifleman selected.
		phone.tap(Phone.FIRE).tick(8).tap(Phone.FIRE);
		assertTrue("two slow taps select only the one unit", selected(phone, riflemen[1]));
		assertFalse(selected(phone, riflemen[0]));
	}

	/**
	 * A double tap on a tank selects both tanks. After 150 ticks (about 12.5 s), each tank must be
	 * within 40 pixels, as the sum of its x and y distances, of (300, 400). A rifleman not
	 * selected keeps its x. A fire that the cursor shows as refused leaves the tank where it was
	 * through 60 ticks.
	 */
	@Test
	public void fireOnOpenGroundSendsTheSelectionThereAndBlockedGroundNothing() throws Exception {
		Phone phone = mission(2);
		int[] tanks = units(phone, 0, 1), riflemen = units(phone, 0, 0);
		pointAt(phone, tanks[0]).tap(Phone.FIRE).tap(Phone.FIRE);
		int riflemanX = num(phone, riflemen[0], "posX");
		pointAt(phone, 300, 400);
		assertEquals("move", 3, cursorShows(phone));
		phone.tap(Phone.FIRE).tick(150);
		for (int slot : tanks) {
			assertTrue("the tank went there",
					Math.abs(num(phone, slot, "posX") - 300) + Math.abs(num(phone, slot, "posY") - 400) < 40);
		}
		assertEquals("units not selected stay", riflemanX, num(phone, riflemen[0], "posX"));
		pointAt(phone, 180, 297);
		assertEquals("water: refused", 2, cursorShows(phone));
		int x = num(phone, tanks[0], "posX"), y = num(phone, tanks[0], "posY");
		phone.tap(Phone.FIRE).tick(60);
		assertEquals(x, num(phone, tanks[0], "posX"));
		assertEquals(y, num(phone, tanks[0], "posY"));
	}

	/** Selects one unit and walks it along a way, each point a move order; fails if it does not get there. */
	static void walk(Phone phone, int slot, int... way) throws Exception {
		// A single tap selects only this unit. Each waypoint then waits up to 400 play steps for
		// the unit to come within 8 pixels, as the sum of its x and y distances.
		pointAt(phone, slot).tap(Phone.FIRE);
		for (int i = 0; i < way.length; i += 2) {
			pointAt(phone, way[i], way[i + 1]).tap(Phone.FIRE);
			for (int t = 0; t < 400 && Math.abs(num(phone, slot, "posX") - way[i])
					+ Math.abs(num(phone, slot, "posY") - way[i + 1]) > 8; t++) {
				play(phone, 1);
			}
		}
		// Only the x of the last point is checked, with a tolerance of 8.
		assertEquals(way[way.length - 2], num(phone, slot, "posX"), 8);
	}

	static int handle(Phone phone, int slot) throws Exception {
		// keyHigh fills the upper 16 bits and keyLow the lower ones. For example, keyHigh 3 and
		// keyLow 5 give 3 * 65536 + 5 = 196613.
		return num(phone, slot, "keyHigh") << 16 | num(phone, slot, "keyLow");
	}

	static boolean alive(Phone phone, int handle) throws Exception {
		// A null result from findEntityByHandle means no live entity carries that handle.
		return phone.call("GameWorld", "findEntityByHandle", new Class<?>[] { int.class }, handle) != null;
	}

	static int disabledTicks(Phone phone, int side, int type) throws Exception {
		// teamCooldowns is indexed by side, then by building type.
		return ((short[][]) phone.get("GameWorld", "teamCooldowns"))[side][type];
	}

	/**
	 * Mission 0 pits the two tanks against type 6 enemies of team 1. After the double tap, both
	 * tanks are selected, and an attack order sets tanks[1]'s targetId to the enemy's handle. The
	 * kill, the removal of the body within 60 steps, and the plant's destruction, which drops the
	 * enemy's building count by one and its power supply to 0, are each checked by waiting on a
	 * field.
	 */
	@Test
	public void fireOnAnEnemyAttacksItTheEnemyFightsBackAndTheDeadAreRemoved() throws Exception {
		Phone phone = mission(0);
		int[] tanks = units(phone, 0, 1), enemies = units(phone, 1, 6);
		int plant = building(phone, 1, 1), enemyUnits = phone.intOf("GameWorld", "enemyUnits");
		int enemyBuildings = phone.intOf("GameWorld", "enemyBuildings");
		pointAt(phone, tanks[0]).tap(Phone.FIRE).tap(Phone.FIRE);
		pointAt(phone, enemies[0]);
		assertEquals("attack", 4, cursorShows(phone));
		int target = handle(phone, enemies[0]);
		phone.tap(Phone.FIRE);
		assertEquals(target, num(phone, tanks[1], "targetId"));
		for (int t = 0; t < 600 && num(phone, enemies[0], "health") > 0; t++) {
			play(phone, 1);
		}
		assertEquals(0, num(phone, enemies[0], "health"));
		assertTrue("the enemy fired back", num(phone, tanks[0], "health") < 200);
		play(phone, 2);
		for (int slot : tanks) {
			assertTrue("no fire at the dead", num(phone, slot, "targetId") != target);
		}
		play(phone, 60);
		assertFalse("the corpse frees its slot", alive(phone, target));
		assertTrue(phone.intOf("GameWorld", "enemyUnits") < enemyUnits);
		pointAt(phone, plant);
		assertEquals(4, cursorShows(phone));
		phone.tap(Phone.FIRE);
		for (int t = 0; t < 1200 && active(phone, plant); t++) {
			play(phone, 1);
		}
		assertFalse("the building is destroyed and removed", active(phone, plant));
		assertEquals(enemyBuildings - 1, phone.intOf("GameWorld", "enemyBuildings"));
		assertEquals("its power is gone", 0, phone.intOf("GameWorld", "enemyPowerSupply"));
	}

	@Test
	public void aSpyDisablesAnEnemyBuildingForAWhileButNotATowerNorTwice() throws Exception {
		Phone phone = mission(2);
		// Slot 30 is used directly as the enemy plant in mission 2. The waypoints lead the spy
		// round to the plant.
		int spy = units(phone, 0, 4)[0], plant = 30, tower = building(phone, 1, 5);
		pointAt(phone, units(phone, 0, 5)[0]).tap(Phone.FIRE);
		walk(phone, spy, 100, 330, 40, 260, 20, 80); // west of the enemy's guard
		pointAt(phone, tower);
		assertEquals("no spy on a tower", 2, cursorShows(phone));
		phone.tap(Phone.FIRE).tick(12);
		assertEquals(-1, num(phone, spy, "targetId"));
		pointAt(phone, plant);
		assertEquals(6, cursorShows(phone));
		phone.tap(Phone.FIRE);
		// Up to 200 steps pass for the spy to reach the plant; the cooldown for side 1, type 1
		// becomes non-zero once it does.
		for (int t = 0; t < 200 && disabledTicks(phone, 1, 1) == 0; t++) {
			play(phone, 1);
		}
		int left = disabledTicks(phone, 1, 1);
		assertTrue("the enemy's power plants are out", left > 200);
		assertEquals("already disabled", 2, cursorShows(phone));
		phone.tap(Phone.FIRE).tick(12);
		assertTrue(num(phone, spy, "mode") != 5);
		// The count only falls with time, so a second spy visit would have raised it again.
		assertTrue("the spy was not sent again", disabledTicks(phone, 1, 1) < left);
		// Playing as many steps as were left brings the cooldown back to 0.
		play(phone, left);
		assertEquals("for a while", 0, disabledTicks(phone, 1, 1));
	}

	@Test
	public void aSaboteurDestroysAnEnemyBuildingButNotATower() throws Exception {
		Phone phone = mission(2);
		int saboteur = units(phone, 0, 5)[0], plant = 30, tower = building(phone, 1, 5);
		int enemyBuildings = phone.intOf("GameWorld", "enemyBuildings");
		walk(phone, saboteur, 100, 330, 40, 260, 20, 80);
		pointAt(phone, tower);
		assertEquals("no saboteur on a tower", 2, cursorShows(phone));
		phone.tap(Phone.FIRE).tick(12);
		assertEquals(-1, num(phone, saboteur, "targetId"));
		pointAt(phone, plant);
		assertEquals(5, cursorShows(phone));
		phone.tap(Phone.FIRE);
		for (int t = 0; t < 300 && active(phone, plant); t++) {
			play(phone, 1);
		}
		assertFalse("destroyed and removed", active(phone, plant));
		assertEquals(enemyBuildings - 1, phone.intOf("GameWorld", "enemyBuildings"));
	}

	/** Calls a method of an actor, or of a game class when actor is a class name, with int arguments. */
	static Object act(Phone phone, Object actor, String method, int... args) throws Exception {
		// Each argument is passed as a primitive int, so the method must declare int parameters in
		// the same order. A String actor makes this a static call on that game class; any other
		// actor is searched up its class chain.
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		return actor instanceof String ? phone.call((String) actor, method, types, values)
				: Phone.invoke(actor, method, types, values);
	}

	/** The live effect of a kind, in the effect slots (48 on). */
	static Object effect(Phone phone, int kind) throws Exception {
		// The first effect whose kind field matches is returned, or null if none does.
		for (Object effect : BuildPanelTest.actors(phone, 48, 112)) {
			if (BuildPanelTest.field(effect, "kind") == kind) {
				return effect;
			}
		}
		return null;
	}

	/**
	 * With every effect slot taken, as in a long battle, attacks, impacts, storms, deaths and dialogs go on without
	 * their effects: none of these steps may throw.
	 */
	@Test
	public void withEveryEffectSlotTakenTheFightGoesOnWithoutItsEffects() throws Exception {
		// The shell (kind 103) and the storm (kind 115) are picked up before the slots fill, so
		// they can still be driven by calling think on them afterwards.
		Phone phone = mission(0);
		int[] tanks = units(phone, 0, 1), enemies = units(phone, 1, 6);
		Object tank = entity(phone, tanks[0]), enemy = entity(phone, enemies[0]);
		int target = handle(phone, enemies[0]), x = num(phone, enemies[0], "posX"), y = num(phone, enemies[0], "posY");
		act(phone, tank, "fireAttack", 0, 1, 20, target, x, y - 60);
		act(phone, "GameWorld", "spawnStorm", 1, x, y);
		Object shell = effect(phone, 103), storm = effect(phone, 115);
		// The tag 77 is the last argument of the openDialogLinked call below.
		Phone.write(enemy, "tag", Integer.valueOf(77));
		// allocEntity returns null once no slot is free, so this fills every slot.
		while (act(phone, "GameWorld", "allocEntity", 2) != null) {
			// sparks and explosions take every slot
		}
		int health = num(phone, enemies[0], "health");
		act(phone, tank, "fireAttack", 0, 9, 10, target, x, y - 60);
		assertTrue("the chain still hits", num(phone, enemies[0], "health") < health);
		health = num(phone, enemies[0], "health");
		act(phone, tank, "fireAttack", 0, 11, 10, target, x, y - 60);
		assertTrue("the arc still hits", num(phone, enemies[0], "health") < health);
		// params[11] turns 1 when the shell strikes; up to 80 think calls are allowed.
		for (int i = 0; i < 80 && ((short[]) Phone.read(shell, "params"))[11] == 0; i++) {
			act(phone, shell, "think");
		}
		assertEquals("the shell struck", 1, ((short[]) Phone.read(shell, "params"))[11]);
		for (int i = 0; i < 80 && ((Number) Phone.read(storm, "phase")).intValue() < 2; i++) {
			act(phone, storm, "think");
		}
		assertEquals("the storm ran its course", 2, ((Number) Phone.read(storm, "phase")).intValue());
		// The air strike finds no free slot, so the charge read before it must be unchanged.
		int charge = BuildPanelTest.cooldowns(phone, 0);
		act(phone, "GameWorld", "spawnAirStrike", 0, x, y);
		assertEquals("no air strike, so none spent", charge, BuildPanelTest.cooldowns(phone, 0));
		act(phone, "GameEngine", "openDialogLinked", 1, 0, 0, -1, 77);
		act(phone, "GameEngine", "updateDialogs");
		// These two calls have no assertion: the test passes only if they throw nothing.
		act(phone, entity(phone, tanks[1]), "onStateChange", 3);
		act(phone, entity(phone, building(phone, 1, 1)), "onStateChange", 2);
	}

	/** Turns to rock the map's tiles r tiles round the tile of (x, y), every step-th of them. */
	static void rock(Phone phone, int x, int y, int r, int step) throws Exception {
		// Tiles are 6 pixels on a side, so (x, y) maps to tile (x/6, y/6), and the map is stored
		// row by row. Only tiles whose larger offset equals r, the square ring, are changed. With
		// r=2 and step=2, dx and dy range over -2, 0 and 2, giving 8 ring tiles. With r=5 and
		// step=1, the ring is the full 40 tiles. The ring must lie inside the map for the index to
		// stay in range.
		byte[] map = (byte[]) phone.get("GameWorld", "tileMap");
		int wide = phone.intOf("GameWorld", "mapTilesWide");
		for (int dy = -r; dy <= r; dy += step) {
			for (int dx = -r; dx <= r; dx += step) {
				if (Math.max(Math.abs(dx), Math.abs(dy)) == r) {
					map[(y / 6 + dy) * wide + x / 6 + dx] = 14;
				}
			}
		}
	}

	/** A move order that no way leads to ends, the unit stays, and it takes the next order. */
	@Test
	public void aWalledInUnitOrderedOutStaysAndTakesTheNextOrder() throws Exception {
		// A full ring of radius 5 tiles walls the tank in. 24 play steps give it about two seconds
		// to fail the path. The later walk to y - 20, about three tiles, stays inside the ring and
		// shows that the unit still takes orders.
		Phone phone = mission(2);
		int tank = units(phone, 0, 1)[0], x = num(phone, tank, "posX"), y = num(phone, tank, "posY");
		rock(phone, x, y, 5, 1);
		pointAt(phone, tank).tap(Phone.FIRE);
		pointAt(phone, 300, 400);
		assertEquals(3, cursorShows(phone));
		phone.tap(Phone.FIRE);
		play(phone, 24);
		assertEquals("no way out: it stays", x, num(phone, tank, "posX"));
		assertTrue("and waits for no path", num(phone, tank, "phase") != 5);
		walk(phone, tank, x, y - 20);
	}

	/** A unit that comes to rest beside another with rough ground all round it stays there. */
	@Test(timeout = 30000)
	public void aUnitWithNoRoomToStepAsideStaysWhereItStopped() throws Exception {
		// The rifleman is sent to (243, 423) inside a sparse ring of 8 rock tiles. The tank is
		// walked one tile diagonally next to it. After 200 more steps, the rifleman must still be
		// exactly where it stopped. The 30 s timeout ends the test if the game loops instead.
		Phone phone = mission(2);
		int rifleman = units(phone, 0, 0)[0], tank = units(phone, 0, 1)[0];
		int x = 243, y = 423;
		rock(phone, x, y, 2, 2);
		pointAt(phone, rifleman).tap(Phone.FIRE);
		pointAt(phone, x, y).tap(Phone.FIRE);
		walk(phone, tank, x + 6, y + 6);
		play(phone, 200);
		assertEquals("the rifleman came to rest beside the tank", x, num(phone, rifleman, "posX"));
		assertEquals(y, num(phone, rifleman, "posY"));
	}
}
