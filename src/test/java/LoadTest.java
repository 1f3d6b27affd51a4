/*
 * Saves a map in slot 2, exits, and after a restart checks that loading that slot restores its
 * water tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadTest {
	@Test
	public void aSavedMapLoadsAfterARestart() throws Exception {
		Phone phone = Phone.start();
		// Slot 2, a new 40 by 40 map, water at (1, 0), saved, exit.
		phone.press(8, 5, 8, 8, 8, 5).press(3, 6, 5);
		phone.press(Phone.POUND, 8, 8, 8, 5, Phone.POUND, 8, 8, 8, 5);
		phone.waitFor(() -> !(Phone.current() instanceof GameScreen));

		phone = Phone.start();
		// A saved slot opens screen 2, which offers loading before a new map.
		phone.press(8, 5);
		assertEquals(2, phone.screen.editor.screenId);
		phone.press(5);
		assertEquals(1, phone.screen.currentScreen);
		assertEquals(1, phone.screen.tileMap[0][1]);
	}
}
