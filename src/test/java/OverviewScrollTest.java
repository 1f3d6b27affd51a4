import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverviewScrollTest {
	@Test
	public void theWindowStaysOnTheMapAtEitherEdge() throws Exception {
		Phone phone = Phone.start();
		GameScreen2 overview = phone.screen.editor;
		// A 100 by 40 map: at zoom 2 the overview shows 80 columns, its window from 0 to 20.
		phone.press(5, 8, 5, 5, 5, 8, 8, 5, Phone.STAR);
		for (int edge = 4; edge <= 6; edge += 2) {
			while (overview.cameraCol < 45) {
				phone.hold(6, 300);
			}
			// Zoom 2 again redraws with the window centred on the camera, off the 20-column steps.
			phone.press(3);
			assertTrue(overview.scrollX > 0 && overview.scrollX < 20);
			phone.hold(edge, 4000);
			assertEquals(edge == 4 ? 0 : 20, overview.scrollX);
		}
		phone.press(1);
		assertEquals(1, overview.zoom);
	}
}
