import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void keysMoveChooseGoBackAndScrollText() throws Exception {
		Phone phone = Phone.start();
		GameScreen2 menu = phone.screen.editor;
		phone.press(8);
		assertEquals(1, menu.selectedIndex);
		phone.press(2);
		assertEquals(0, menu.selectedIndex);
		// An empty slot opens a new map; back returns to the slots.
		phone.press(5);
		assertEquals(3, menu.screenId);
		phone.press(Phone.POUND);
		assertEquals(0, menu.screenId);
		// The left key chooses too: the help text, which 8 and 2 scroll.
		phone.press(8, 8, 8, 8, Phone.STAR);
		assertEquals(6, menu.screenId);
		phone.press(8);
		assertEquals(1, menu.textRenderer.firstLine);
		phone.press(2);
		assertEquals(0, menu.textRenderer.firstLine);
		phone.press(Phone.POUND);
		assertEquals(0, menu.screenId);
		assertEquals(4, menu.selectedIndex);
	}
}
