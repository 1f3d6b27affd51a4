/*
 * Routes HTTP through a local socket that accepts and never answers, then checks that the report
 * form holds during the send and ends on page 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ReportFailureTest {
	@Test
	public void aSendingFormRefusesCommandsAndAFailureSaysNoConnection() throws Exception {
		// A proxy that takes the connection and never answers.
		ServerSocket silent = new ServerSocket(0);
		// accept() below blocks until the send connects here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + silent.getLocalPort());
		Phone phone = Phone.start();
		GameScreen2 editor = phone.screen.editor;
		phone.newMap().press(Phone.POUND, 8, 8, 8, 8, 5);
		Form form = (Form) Phone.current();
		phone.display().commandAction(editor.sendCommand, form);
		// A first Send with an empty model only asks for the model.
		assertEquals("Введите модель телефона", editor.reportStatus.getText());
		editor.modelField.setString("N6600");
		editor.descriptionField.setString("bug");
		phone.display().commandAction(editor.sendCommand, form);
		Socket connection = silent.accept();
		// Back pressed while the send is pending must not leave the form: the status stays on
		// sending, and the form is still current after a pause.
		phone.display().commandAction(editor.backCommand, form);
		assertEquals("Идет отправка", editor.reportStatus.getText());
		Thread.sleep(300);
		assertSame(form, Phone.current());
		connection.close();
		silent.close();
		// The task's last step moves the status page on.
		phone.waitFor(() -> editor.pageId != 4);
		phone.display().commandAction(editor.backCommand, form);
		phone.waitFor(() -> Phone.current() == phone.screen);
		// Page 4 was "sending"; 6 says there was no connection.
		assertEquals(6, editor.pageId);
	}
}
