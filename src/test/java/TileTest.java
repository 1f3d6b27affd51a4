import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileTest {
	@Test
	public void tilesArePlacedPickedAndErased() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		byte[][] tiles = phone.screen.tileMap;
		// Water at (0, 0), sand at (1, 0); 7 picks the water up again for (2, 0).
		phone.press(3, 5, 6, 3, 5, 4, 7, 6, 6, 5);
		assertEquals(1, tiles[0][0]);
		assertEquals(2, tiles[0][1]);
		assertEquals(1, tiles[0][2]);
		assertEquals(0x2850B4, phone.pixel(80, 55));
		phone.press(4, 0);
		assertEquals(0, tiles[0][1]);
		// The cursor shows the chosen water over the erased grass until 9 hides it.
		assertEquals(0x2850B4, phone.pixel(50, 55));
		phone.press(9);
		assertEquals(0x3C8C28, phone.pixel(50, 55));
		// The view follows the cursor to the right.
		phone.press(6, 6, 6, 6, 6, 6);
		assertEquals(3, phone.screen.editor.map.viewCol);
	}
}
