import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ReportTest {
	@Test
	public void theFormSendsAReportTheServerAccepts() throws Exception {
		BufferedReader server = Phone.reportServer(new File("."));
		Phone phone = Phone.start();
		GameScreen2 editor = phone.screen.editor;
		phone.newMap().press(3, 5, Phone.POUND, 5, Phone.POUND, 6, 5);
		// The menu's report row shows the form over status screen 9.
		phone.press(Phone.POUND, 8, 8, 8, 8, 5);
		Form form = (Form) Phone.current();
		assertEquals(9, editor.screenId);
		editor.modelField.setString("Nokia 6600");
		phone.display().commandAction(editor.sendCommand, form);
		assertEquals("Введите описание бага", editor.reportStatus.getText());
		editor.descriptionField.setString("Юнит пропал");
		phone.display().commandAction(editor.sendCommand, form);
		assertEquals("report profile " + editor.profileId + " slot 1 version 1000 model \"Nokia 6600\" description "
				+ "\"Юнит пропал\" map 40x40 theme 0 units 1", server.readLine());
		// The task's last step moves the status page on.
		phone.waitFor(() -> editor.pageId != 4);
		phone.display().commandAction(editor.backCommand, form);
		phone.waitFor(() -> Phone.current() == phone.screen);
		// Page 4 was "sending"; 5 says the report was sent.
		assertEquals(5, editor.pageId);
	}
}
