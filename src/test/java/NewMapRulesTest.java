import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewMapRulesTest {
	@Test
	public void sizesCycleAndANewMapStartsFromDefaults() throws Exception {
		Phone phone = Phone.start();
		ActorSimulator map = phone.screen.editor.map;
		// Width 60, 80, 100, then back to 40; the theme and a height of 60 are dropped on Back.
		phone.press(5, 8, 5, 5, 5);
		assertEquals(100, map.mapWidth);
		phone.press(5);
		assertEquals(40, map.mapWidth);
		phone.press(2, 5, 8, 8, 5, Phone.POUND, 5, 8, 8, 8, 5);
		assertEquals(40, map.mapHeight);
		assertEquals(0x3C8C28, phone.pixel(50, 55));
	}
}
