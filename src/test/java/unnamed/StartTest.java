/*
 * Walks a fresh start through the logo and sound prompt: a key the prompt ignores leaves it up,
 * and the left soft key answers yes. After loading, the game is in state 4 with menu 0 on top and
 * item 146 under the cursor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoSoundPromptLoadingThenMainMenu() throws Exception {
		Phone phone = Phone.start().tick(30);
		assertTrue(phone.is("GameEngine", "showPrompt"));
		phone.tap('5').tick(5);
		assertTrue("a key the prompt does not take changes nothing", phone.is("GameEngine", "showPrompt"));
		phone.tap(Phone.LEFT_SOFT);
		assertFalse(phone.is("GameEngine", "showPrompt"));
		assertTrue("yes turns the music on", phone.is("GameEngine", "musicEnabled"));
		phone.passIntro();
		assertEquals(4, phone.intOf("GameEngine", "gameState"));
		assertEquals(0, phone.menu());
		assertEquals(146, phone.item());
	}
}
