/*
 * Saves in one start, starts again, picks the empty third slot, saves there, and checks the
 * settings flag byte.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SlotRulesTest {
	@Test
	public void savedSlotsAddUpAcrossStarts() throws Exception {
		Phone phone = Phone.start();
		phone.newMap().press(Phone.POUND, 8, 8, 8, 5, Phone.POUND, 8, 8, 8, 5);
		phone.waitFor(() -> !(Phone.current() instanceof GameScreen));
		phone = Phone.start();
		phone.press(8, 8, 5);
		// Slot 3 is empty: a new map, saved as well.
		assertEquals(3, phone.screen.editor.screenId);
		phone.press(8, 8, 8, 5, Phone.POUND, 8, 8, 8, 5);
		DataInputStream settings = new DataInputStream(new ByteArrayInputStream(Phone.record("aowme211")));
		settings.readInt();
		// Each saved slot sets its own bit: 1 from the first start, and 4 for slot 3, since 1 <<
		// (3 - 1) is 4.
		assertEquals(1 | 4, settings.readByte());
	}
}
