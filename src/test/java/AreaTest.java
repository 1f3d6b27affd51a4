import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AreaTest {
	@Test
	public void anAreaIsCopiedPastedAndErased() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		byte[][] tiles = phone.screen.tileMap;
		phone.press(3, 5, 6, 3, 5, 4);
		// Holding 5 anchors the area at (0, 0); 5 copies it to (1, 0), 5 pastes it two rows down.
		phone.hold(5, 800).press(6, 5, 8, 8, 5);
		assertEquals(1, tiles[2][0]);
		assertEquals(2, tiles[2][1]);
		assertEquals(1, tiles[0][0]);
		// Copied again, 0 asks to erase the copied area and 5 does.
		phone.hold(5, 800).press(6, 5, 0);
		assertEquals(8, phone.screen.editor.screenId);
		phone.press(5);
		assertEquals(1, phone.screen.currentScreen);
		assertEquals(0, tiles[2][0]);
		assertEquals(0, tiles[2][1]);
	}
}
