import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverviewScrollTest {
	@Test
	public void theWindowScrollsAndStaysOnTheMap() throws Exception {
		Phone phone = Phone.start();
		GameScreen2 overview = phone.screen.editor;
		// A 100 by 40 map with water, a marked tile, at (0, 0): at zoom 2 the overview shows 80
		// columns, its window from 0 to 20.
		phone.press(5, 8, 5, 5, 5, 8, 8, 5, 3, 5, Phone.STAR);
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
		// A 20-column step left, then right, shows what the overview reopened at that camera shows.
		for (int edge = 4; edge <= 6; edge += 2) {
			int scrollX = overview.scrollX;
			while (overview.scrollX == scrollX) {
				phone.hold(edge, 300);
			}
			int[] stepped = window(overview);
			phone.press(5, Phone.STAR);
			assertArrayEquals(window(overview), stepped);
		}
		phone.press(1);
		assertEquals(1, overview.zoom);
	}

	/** The overview's window and the frame line around it. */
	private static int[] window(GameScreen2 overview) {
		int width = overview.viewWidth + 2, height = overview.viewHeight + 2;
		int[] rgb = new int[width * height];
		overview.screen.frameImages[0].getRGB(rgb, 0, width, 14 + overview.offsetX + overview.viewX,
				9 + overview.offsetY + overview.viewY, width, height);
		return rgb;
	}
}
