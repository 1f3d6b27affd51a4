/*
 * Checks that the tick record appears only once the screen's tick count passes 300, and that it
 * then starts with 300.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class ProgressTest {
	@Test
	public void theEditorSavesItsTickEveryThirtySeconds() throws Exception {
		Phone phone = Phone.start();
		phone.newMap();
		try {
			// A missing store throws, which is the expected outcome this early.
			Phone.record("aow213");
			throw new AssertionError("saved before 300 ticks");
		} catch (RecordStoreNotFoundException expected) {
		}
		phone.waitFor(() -> phone.screen.tickCount > 300);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(Phone.record("aow213")));
		assertEquals(300, record.readInt());
	}
}
