/*
 * Reaches GameScreen's private music player by reflection, checks it starts and its media time
 * advances, then that a host pause clears the field and closes the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MusicTest {
	@Test
	public void theMusicPlaysAndStopsOnPause() throws Exception {
		Phone phone = Phone.start();
		Field field = GameScreen.class.getDeclaredField("music");
		field.setAccessible(true);
		Player player = ((MusicPlayer) field.get(phone.screen)).player;
		assertEquals(Player.STARTED, player.getState());
		// The sequencer really runs: its position moves on.
		phone.waitFor(() -> player.getMediaTime() > 0);
		// The pause comes through the emulator's bridge, as a host's would.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertNull(field.get(phone.screen));
		assertEquals(Player.CLOSED, player.getState());
	}
}
