/*
 * Checks the enemy side's behaviour on level 0 by sampling `GameWorld` fields tick by tick. The
 * first test follows one freshly trained Conscript. It is born near the Training Camp, is taken
 * into wave group 5 and marches toward the player's Construction Yard. Training repeats until the
 * credits fall below a Conscript's cost. The second test shows that a script changing a building's
 * side carries its power supply over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BuildPanelTest.field;
import static unnamed.BuildPanelTest.toTutorial;

import java.util.List;

import org.junit.Test;

/** The enemy side as level 0's scripts run it: it trains at its Training Camp and sends waves at the base. */
public class EnemyTest {
	/**
	 * The enemy's credits, which pay for the units it trains.
	 */
	static int credits(Phone phone) throws Exception {
		return phone.intOf("GameWorld", "enemyFunds");
	}

	@Test
	public void enemyTrainsConscriptsAndSendsThemAtTheBaseUntilItsCreditsRunOut() throws Exception {
		Phone phone = toTutorial();
		assertEquals(500, credits(phone));
		assertEquals(4, phone.intOf("GameWorld", "enemyUnits"));
		// Ticks one at a time, for at most 600 ticks, until the enemy's unit count changes from
		// its starting 4.
		for (int i = 0; i < 600 && phone.intOf("GameWorld", "enemyUnits") == 4; i++) {
			phone.tick(1);
		}
		assertEquals("a Conscript", 5, phone.intOf("GameWorld", "enemyUnits"));
		// One Conscript costs 80 credits.
		assertEquals(500 - 80, credits(phone));
		Object camp = BuildPanelTest.buildings(phone, 1, 3).get(0);
		List<Object> conscripts = BuildPanelTest.units(phone, 1, 6);
		// The newest Conscript is taken to be the last one listed for side 1, type 6.
		Object rookie = conscripts.get(conscripts.size() - 1);
		assertTrue("at the Training Camp", Math.abs(field(rookie, "posY") - field(camp, "posY")) < 30);

		// Waits up to 1500 ticks for the rookie to be put in group 5, the wave group.
		for (int i = 0; i < 1500 && field(rookie, "group") != 5; i++) {
			phone.tick(1);
		}
		assertEquals("the wave takes it", 5, field(rookie, "group"));
		assertTrue("the clock counts down to the next wave", phone.intOf("SkirmishScreen", "clock") > 12 * 90);
		Object yard = BuildPanelTest.buildings(phone, 0, 0).get(0);
		// Distance before marching; after 60 more ticks it must have shrunk by over 30 px.
		int far = Math.abs(field(rookie, "posY") - field(yard, "posY"));
		phone.tick(60);
		assertTrue("it marches at the Construction Yard", Math.abs(field(rookie, "posY") - field(yard, "posY")) < far - 30);

		for (int i = 0; i < 2400 && credits(phone) >= 80; i++) {
			phone.tick(1);
		}
		// Six Conscripts at 80 each bring 500 down to 20, below one more Conscript's cost.
		assertEquals("six Conscripts spent the credits", 20, credits(phone));
		phone.tick(12 * 40);
		assertEquals("no more are trained without them", 20, credits(phone));
	}

	/** A script that hands the player's Power Plant to the enemy moves its supply with it. */
	@Test
	public void aPowerPlantThatAScriptHandsOverTakesItsSupplyAcross() throws Exception {
		Phone phone = toTutorial();
		Object plant = BuildPanelTest.buildings(phone, 0, 1).get(0);
		int ours = phone.intOf("GameWorld", "playerPowerSupply"), theirs = phone.intOf("GameWorld", "enemyPowerSupply");
		// The plant is tagged 88 so that the script call below, which names tag 88, addresses it.
		Phone.write(plant, "tag", Integer.valueOf(88));
		UnitOrdersTest.act(phone, "ScriptVM", "writeProperty", 0, 88, 7, 1);
		assertEquals(1, field(plant, "side"));
		// The plant's 100 units of supply leave the player's total and join the enemy's.
		assertEquals(ours - 100, phone.intOf("GameWorld", "playerPowerSupply"));
		assertEquals(theirs + 100, phone.intOf("GameWorld", "enemyPowerSupply"));
	}
}
