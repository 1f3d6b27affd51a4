import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OverviewTest {
	@Test
	public void theOverviewShowsReachAndJumps() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		// Water, a marked tile, at (0, 0); a first-group unit at (2, 0).
		phone.press(3, 5, Phone.POUND, 5, Phone.POUND, 6, 6, 5);
		phone.press(Phone.STAR);
		assertEquals(2, phone.screen.currentScreen);
		// At zoom 2 the 40 by 40 map is 80 px wide, from x 48 and y 64.
		assertEquals(0x3C6EDC, phone.pixel(49, 65));
		assertEquals(0xDC2828, phone.pixel(53, 65));
		assertEquals(0x285A28, phone.pixel(59, 75));
		phone.press(1);
		assertEquals(1, phone.screen.editor.zoom);
		// From the view's centre (3, 5) the camera goes to (5, 6); 5 jumps there.
		phone.press(3, 6, 6, 8, 5);
		assertEquals(1, phone.screen.currentScreen);
		phone.press(5);
		assertEquals(133, phone.screen.unitMap[6][5]);
	}
}
