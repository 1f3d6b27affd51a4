/*
 * Performs a single HTTP request each time run is called: the caller sets mode and editor, runs
 * it, then reads status and, for a download, downloadedData. The connection and streams sit in
 * fields so the finally block can close whatever was opened before a failure and clear them for
 * the next run. That block also moves editor.pageId and sets editor.redrawNeeded, which is how the
 * result reaches the screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP exchange per run: mode 0 posts editor.reportBuffer, mode 1 downloads a file. status is
 * 1 while connected, 0 on success, -1 on a security refusal, -2 when no connection exists, -5
 * otherwise. editor must be set before run, as the finally block uses it.
 */
public final class NetworkTask implements Runnable {
	public final void run() {
		try {
			if(mode == 0) {
				connection = (HttpConnection)Connector.open("http://studio.example/mantis/gg_submit.php");
				status = 1;
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("User-Agent", userAgent());
				String s = Integer.toString(editor.bufferPos);
				// Must equal the bytes written below, editor.bufferPos.
				connection.setRequestProperty("Content-Length", s);
				outputStream = connection.openOutputStream();
				outputStream.write(editor.reportBuffer, 0, editor.bufferPos);
				inputStream = connection.openInputStream();
				// Reads up to three bytes and may get fewer; only responseHeader[0] is checked
				// later. Mode 1 never writes this array, so a download sees the byte left by an
				// earlier post, or 0 if none ran.
				inputStream.read(responseHeader, 0, 3);
			}
			else if(mode == 1) {
				// Both parts come from the constant 0, padded to two and seven digits, so the URL
				// always ends in "00_0000000.txt".
				StringBuffer h = new StringBuffer(String.valueOf(0));
				if(h.length() == 1) h.insert(0, '0');
				StringBuffer n = new StringBuffer(String.valueOf(0));
				while(n.length() < 7) n.insert(0, '0');
				String s = "http://studio.example/mantis/data/" + h.toString() + "_" + n.toString() + ".txt";
				connection = (HttpConnection)Connector.open(s);
				status = 1;
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("User-Agent", userAgent());
				inputStream = connection.openInputStream();
				long length = connection.getLength();
				// getLength returns -1 when the server sends no length; that throws and ends as
				// status -5.
				if(length < 0 || length > Integer.MAX_VALUE) throw new IOException("Invalid content length");
				int contentLength = (int)length;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] chunk = new byte[512];
				int remaining = contentLength;
				// Reads in 512-byte chunks capped by what remains: a length of 1200 reads 512,
				// 512, then 176. An early end of stream leaves downloadedData shorter than the
				// stated length.
				while(remaining > 0) {
					int count = inputStream.read(chunk, 0, remaining < chunk.length ? remaining : chunk.length);
					if(count < 0) break;
					data.write(chunk, 0, count);
					remaining -= count;
				}
				downloadedData = data.toByteArray();
			}
			
			status = 0;
		} catch(SecurityException ex) {
			status = -1;
			ex.printStackTrace();
		} catch(ConnectionNotFoundException ex) {
			status = -2;
			ex.printStackTrace();
		} catch(IOException ex) {
			status = -5;
			ex.printStackTrace();
		} catch(Exception ex) {
			status = -5;
			ex.printStackTrace();
		} finally {
			try {
				if(inputStream != null) inputStream.close();
				if(outputStream != null) outputStream.close();
				if(connection != null) connection.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			connection = null;
			inputStream = null;
			outputStream = null;
			// pageId rises by 1 on success when the first response byte is 1, by 3 on other
			// successes, by 2 on failure.
			if(status == 0) {
				editor.pageId++;
				if(responseHeader[0] != 1) editor.pageId+=2;
			} else editor.pageId+=2;
			editor.redrawNeeded = true;
		}

	}

	private static String userAgent() {
		String property;
		if((property = System.getProperty("microedition.platform")) != null) {
			return property + " " + "aow21";
		}
		return "aow21";
	}
	
	private HttpConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * A mode other than 0 or 1 opens nothing and still ends with status 0.
	 */
	byte mode, status;
	private byte[] responseHeader = new byte[3];
	byte[] downloadedData;
	GameScreen2 editor;
	
	public NetworkTask() {
	}
}
