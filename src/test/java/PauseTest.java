import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void pauseWaitsResumeGoesOnAndExitEnds() throws Exception {
		Phone phone = Phone.start();
		GameScreen2 editor = phone.screen.editor;
		phone.newMap();
		MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
		// A pause in the editor opens the menu over it, and the loop waits.
		host.pauseApp();
		phone.waitFor(() -> phone.screen.currentScreen == 0 && editor.screenId == 1);
		phone.display().keyPressed('8');
		phone.display().keyReleased('8');
		Thread.sleep(500);
		assertEquals(0, editor.selectedIndex);
		host.startApp();
		phone.waitFor(() -> editor.selectedIndex == 1);
		// Exit, the menu's last row, ends the MIDlet.
		phone.press(8, 8, 8, 8, 8, 5);
		phone.waitFor(() -> !(Phone.current() instanceof GameScreen));
		// So does the host's destroyApp.
		Phone again = Phone.start();
		MIDletBridge.getMIDletAccess(again.midlet).destroyApp(true);
		again.waitFor(() -> !(Phone.current() instanceof GameScreen));
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof aow2);
	}
}
