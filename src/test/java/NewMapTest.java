import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewMapTest {
	@Test
	public void theChosenThemeAndSizeOpenInTheEditor() throws Exception {
		Phone phone = Phone.start();
		// Slot 1 is empty: a new map. Theme, width 60, height 80, create.
		phone.press(5, 5, 8, 5, 8, 5, 5, 8, 5);
		assertEquals(1, phone.screen.currentScreen);
		assertEquals(60, phone.screen.editor.map.mapWidth);
		assertEquals(80, phone.screen.editor.map.mapHeight);
		// The second theme's first tile, snow, fills the cells.
		assertEquals(0xE6EEF5, phone.pixel(50, 55));
	}
}
