/*
 * Tests mission control groups, mostly on mission 2. A LEFT_SOFT tap moves to the next non-empty
 * group and selects its units. A double tap also centres the camera on the group's leader. Holding
 * the key for 18 ticks opens the group selector (HUD state 3), where UP and DOWN pick a group and
 * FIRE or CLEAR answer it. The eight-tick pauses between taps keep two taps from being read as a
 * double tap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BuildPanelTest.field;
import static unnamed.UnitOrdersTest.mission;
import static unnamed.UnitOrdersTest.num;
import static unnamed.UnitOrdersTest.pointAt;
import static unnamed.UnitOrdersTest.selected;
import static unnamed.UnitOrdersTest.units;

import org.junit.Test;

/** Jobs J24 and J25: the left soft key cycles the control groups, centres on a leader and assigns groups. */
public class GroupsTest {
	/**
	 * The group whose units are selected.
	 */
	static int group(Phone phone) throws Exception {
		return phone.intOf("GameWorld", "currentGroup");
	}

	/**
	 * The HUD state: 1 is free play and 3 the group selector, as asserted below.
	 */
	static int hud(Phone phone) throws Exception {
		return phone.intOf("SkirmishScreen", "curState");
	}

	@Test
	public void leftSoftKeyCyclesTheGroupsAndADoubleTapCentresOnTheLeader() throws Exception {
		Phone phone = mission(2);
		int[] riflemen = units(phone, 0, 0), tanks = units(phone, 0, 1);
		assertEquals(1, group(phone));
		assertTrue(selected(phone, riflemen[0]));
		phone.tap(Phone.LEFT_SOFT).tick(8);
		assertEquals(2, group(phone));
		assertTrue(selected(phone, tanks[0]) && selected(phone, tanks[1]));
		assertFalse(selected(phone, riflemen[0]));
		phone.tap(Phone.LEFT_SOFT).tick(8);
		assertEquals(1, group(phone));
		assertFalse(selected(phone, tanks[0]));
		pointAt(phone, 300, 100);
		// The camera's x is the leader's x less 120, half the 240 px screen; its y stops where the
		// map ends.
		phone.tap(Phone.LEFT_SOFT).tap(Phone.LEFT_SOFT).tick(40);
		assertEquals(2, group(phone));
		assertEquals("centred on the leader", num(phone, tanks[0], "posX") - 120, phone.intOf("CameraController", "viewX"));
		assertEquals("as far as the map goes", phone.intOf("GameWorld", "mapPixelHeight") - 289,
				phone.intOf("CameraController", "viewY"));
	}

	@Test
	public void holdingLeftSoftKeyAssignsTheSelectionToAGroupAndEmptyGroupsAreSkipped() throws Exception {
		Phone phone = mission(2);
		int[] riflemen = units(phone, 0, 0), tanks = units(phone, 0, 1);
		int spy = units(phone, 0, 4)[0];
		pointAt(phone, spy).tap(Phone.FIRE);
		// An 18-tick hold opens the selector instead of cycling groups.
		phone.press(Phone.LEFT_SOFT).tick(18).release(Phone.LEFT_SOFT).tick(1);
		assertEquals("the group selector", 3, hud(phone));
		// CLEAR cancels, so the spy keeps group 0.
		phone.tap(Phone.DOWN).tap(Phone.CLEAR);
		assertEquals("cancelled", 1, hud(phone));
		assertEquals(0, num(phone, spy, "group"));
		phone.tick(8).press(Phone.LEFT_SOFT).tick(18).release(Phone.LEFT_SOFT).tick(1);
		// DOWN from the current group picks group 2, and FIRE moves the selected spy into it.
		phone.tap(Phone.DOWN).tap(Phone.FIRE).tick(8);
		assertEquals(1, hud(phone));
		assertEquals(2, num(phone, spy, "group"));
		// Two taps spaced eight ticks apart cycle twice, from 1 to 2 and back to 1, and then on to
		// 2, where the spy now sits with the tanks.
		phone.tap(Phone.LEFT_SOFT).tick(8).tap(Phone.LEFT_SOFT).tick(8);
		assertEquals(2, group(phone));
		assertTrue(selected(phone, spy) && selected(phone, tanks[0]));
		phone.press(Phone.LEFT_SOFT).tick(18).release(Phone.LEFT_SOFT).tick(1);
		// UP picks group 1, and the whole selection, tanks and spy, is moved there, which empties
		// group 2.
		phone.tap(Phone.UP).tap(Phone.FIRE).tick(8);
		assertEquals("group 2 joined group 1", 1, num(phone, tanks[1], "group"));
		phone.tap(Phone.LEFT_SOFT).tick(8);
		assertEquals(1, group(phone));
		assertTrue(selected(phone, riflemen[0]) && selected(phone, spy));
		phone.tap(Phone.LEFT_SOFT).tick(8);
		assertEquals("the empty group 2 is skipped", 1, group(phone));
	}

	/** Units that a script brings in no group (-1) join a group through the keys, and die like any other. */
	@Test
	public void unitsThatAScriptBringsInNoGroupJoinOneAndDieLikeOthers() throws Exception {
		Phone phone = mission(2);
		// Parameter types for the reflective call to `spawnUnit`; the last, a byte, is the unit's
		// group.
		Class<?>[] types = { int.class, int.class, int.class, int.class, int.class, byte.class };
		Object rifleman = phone.call("GameWorld", "spawnUnit", types, 0, 300, 400, 0, 0, (byte) -1);
		Object tank = phone.call("GameWorld", "spawnUnit", types, 1, 330, 400, 0, 0, (byte) -1);
		assertEquals(-1, field(rifleman, "group"));
		pointAt(phone, field(tank, "posX"), field(tank, "posY")).tap(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT).tick(18).release(Phone.LEFT_SOFT).tick(1);
		phone.tap(Phone.DOWN).tap(Phone.FIRE).tick(8);
		assertEquals("the tank joined group 2", 2, field(tank, "group"));
		// 9999 points of damage exceed any health, so the rifleman dies, and dying resets its
		// group from -1 to 0.
		UnitOrdersTest.act(phone, rifleman, "takeHit", 9999, 0, -1);
		assertEquals(0, field(rifleman, "health"));
		assertEquals(0, field(rifleman, "group"));
	}
}
