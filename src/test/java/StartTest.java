/*
 * Starts the phone and checks that both menu screens read 0, the version code is 1000 and the
 * profile id has nine digits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuWithAProfileId() throws Exception {
		Phone phone = Phone.start();
		GameScreen2 editor = phone.screen.editor;
		assertEquals(0, phone.screen.currentScreen);
		assertEquals(0, editor.screenId);
		assertEquals(1000, phone.screen.versionCode);
		assertEquals(9, Integer.toString(editor.profileId).length());
	}
}
