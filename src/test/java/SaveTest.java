/*
 * Places one tile on a new map, takes the menu path that lands on editor screen 7, and checks both
 * stored records.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
	@Test
	public void theMapAndTheSettingsAreStored() throws Exception {
		Phone phone = Phone.start();
		phone.newMap().press(3, 5);
		phone.press(Phone.POUND, 8, 8, 8, 5);
		assertEquals(7, phone.screen.editor.screenId);
		byte[] map = Phone.record("aowme212");
		assertEquals(40, map[0]);
		assertEquals(40, map[1]);
		assertEquals(1, map[13]);
		DataInputStream settings = new DataInputStream(new ByteArrayInputStream(Phone.record("aowme211")));
		// The settings record leads with the profile id as an int, then a flag byte that is 1
		// after this first save.
		assertEquals(phone.screen.editor.profileId, settings.readInt());
		assertEquals(1, settings.readByte());
	}
}
