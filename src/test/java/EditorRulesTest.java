import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EditorRulesTest {
	@Test
	public void theCursorStopsAtTheEdgesAndBackUndoesTheAreaFirst() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		byte[][] tiles = phone.screen.tileMap;
		// Left and up stay at (0, 0); a held 6 runs to the last column, where the view stops.
		phone.press(4, 2, 3, 5);
		assertEquals(1, tiles[0][0]);
		phone.hold(6, 6000).press(5);
		assertEquals(1, tiles[0][39]);
		assertEquals(34, phone.screen.editor.map.viewCol);
		// With an area copied, the first # drops it and only the second opens the menu.
		phone.hold(5, 800).press(4, 5, Phone.POUND);
		assertEquals(1, phone.screen.currentScreen);
		phone.press(0);
		assertEquals(1, phone.screen.currentScreen);
		phone.press(Phone.POUND);
		assertEquals(0, phone.screen.currentScreen);
		assertEquals(1, phone.screen.editor.screenId);
	}
}
