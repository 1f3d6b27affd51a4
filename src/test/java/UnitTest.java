import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitTest {
	@Test
	public void unitsArePlacedPickedErasedAndHidden() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		short[][] units = phone.screen.unitMap;
		// The menu switches to the unit layer.
		phone.press(Phone.POUND, 5, Phone.POUND);
		phone.press(5, 3, 6, 5);
		// Unit cells hold 128 + the theme's 5 tiles + the unit's index.
		assertEquals(133, units[0][0]);
		assertEquals(134, units[0][1]);
		phone.press(4, 7, 6, 6, 6, 5);
		assertEquals(133, units[0][3]);
		phone.press(0);
		assertEquals(0, units[0][3]);
		assertEquals(0xD02020, phone.pixel(15, 50));
		// Back on the tile layer with units hidden, the grass under the unit shows.
		phone.press(Phone.POUND, 5, 8, 5, Phone.POUND);
		assertEquals(0x3C8C28, phone.pixel(15, 50));
	}
}
