import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the studio's report server, which can't be had here. It answers the MIDlet's
 * NetworkTask: POST /mantis/gg_submit.php takes a bug report as GameScreen2.sendReport encodes
 * it, decodes and checks it, prints it and answers 1 when it is sound, 0 when it is not;
 * /mantis/data/NAME serves the file NAME of a folder with its length. The MIDlet reaches it
 * through the JVM's http.proxyHost and http.proxyPort, so its fixed host stays as it is.
 *
 * Usage: java stubs/ReportServer.java [port, 8080] [data folder, the current one]
 */
public class ReportServer {
	/** The 64 characters of the report's encoding, in the order of their 6-bit values. */
	static final String CHARS = "Hd2_bcGrVEDRfuzPIWB8NY-qQ6mxLKZj4lOn5yJiMAtsaUXCT9powF1hgS0e3kv7";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : ".");
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mantis/gg_submit.php", exchange -> {
			byte[] body = readAll(exchange.getRequestBody());
			String report = check(body);
			System.out.println(report);
			answer(exchange, 200, new byte[] { (byte) (report.startsWith("report ") ? 1 : 0) });
		});
		server.createContext("/mantis/data/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/mantis/data/".length()));
			if (file.getName().isEmpty() || !file.isFile()) {
				answer(exchange, 404, new byte[0]);
				return;
			}
			System.out.println("sent " + file.getName());
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
		});
		server.start();
		System.out.println("report server on port " + port);
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int count; (count = in.read(chunk)) > 0;) {
			out.write(chunk, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes the report: "d=", then every 4 characters carry 3 bytes (a last group of
	 * n + 1 characters carries n). Returns "report ..." with what it holds, or "refused: why".
	 */
	static String check(byte[] body) {
		if (body.length < 2 || body[0] != 'd' || body[1] != '=') {
			return "refused: no d= field";
		}
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		for (int group = 2; group < body.length; group += 4) {
			int chars = Math.min(4, body.length - group);
			if (chars < 2) {
				return "refused: a group of one character";
			}
			int bits = 0;
			for (int c = 0; c < chars; c++) {
				int value = CHARS.indexOf(body[group + c]);
				if (value < 0) {
					return "refused: character " + (char) body[group + c];
				}
				bits |= value << 18 - 6 * c;
			}
			for (int b = 0; b < chars - 1; b++) {
				decoded.write(bits >> 16 - 8 * b);
			}
		}
		byte[] data = decoded.toByteArray();
		try {
			return read(data);
		} catch (IndexOutOfBoundsException e) {
			return "refused: too short";
		}
	}

	/** The fields of sendReport, from its fixed head to the checksum. */
	static String read(byte[] data) {
		if (data[0] != 3 || data[1] != 0 || data[2] != 1) {
			return "refused: head";
		}
		int profile = number(data, 3, 4), slot = data[7], version = number(data, 8, 4);
		int pos = 12;
		String model = text(data, pos + 1, data[pos] & 0xFF);
		pos += 1 + (data[pos] & 0xFF);
		int descriptionLength = number(data, pos, 2);
		String description = text(data, pos + 2, descriptionLength);
		pos += 2 + descriptionLength;
		int block = number(data, pos, 4);
		pos += 4;
		int width = data[pos], height = data[pos + 1], theme = data[pos + 2];
		int units = number(data, pos + 3 + width * height, 2);
		if (block != 3 + width * height + 2 + 4 * units) {
			return "refused: map block of " + block + " bytes";
		}
		pos += block;
		if (number(data, pos, 4) != pos) {
			return "refused: closing length";
		}
		byte sum = 0;
		for (int i = 0; i < pos + 4; i++) {
			sum ^= data[i];
		}
		if (data[pos + 4] != sum || data.length != pos + 5) {
			return "refused: checksum";
		}
		return "report profile " + profile + " slot " + slot + " version " + version + " model \"" + model
				+ "\" description \"" + description + "\" map " + width + "x" + height + " theme " + theme + " units "
				+ units;
	}

	static int number(byte[] data, int pos, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = value << 8 | data[pos + i] & 0xFF;
		}
		return value;
	}

	static String text(byte[] data, int pos, int length) {
		try {
			return new String(data, pos, length, "windows-1251");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
