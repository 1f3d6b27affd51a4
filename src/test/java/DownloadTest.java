/*
 * Checks that a mode-1 network task, run on the test thread, reads back exactly the file the
 * report server serves, and ends with status 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTest {
	@Test
	public void modeOneReadsTheServedFile() throws Exception {
		File folder = Files.createTempDirectory("data").toFile();
		byte[] body = new byte[1500];
		for (int i = 0; i < body.length; i++) {
			// The cast wraps, giving 0 to 255 repeated, so any dropped or shifted byte fails the
			// comparison.
			body[i] = (byte) i;
		}
		Files.write(new File(folder, "00_0000000.txt").toPath(), body);
		Phone.reportServer(folder);
		Phone phone = Phone.start();
		NetworkTask task = new NetworkTask();
		task.editor = phone.screen.editor;
		task.mode = 1;
		task.run();
		assertEquals(0, task.status);
		assertArrayEquals(body, task.downloadedData);
	}
}
