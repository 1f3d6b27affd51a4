import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the resources the MIDlet loads into the folder given as its argument (the build runs it
 * before packaging): /a and /d (GameScreen.loadResources), /d0 (loadTables), /ml
 * (loadThemes), /i0 (loadImages), /0/s0, /0/t0, /0/d0 (TextLayout.loadTable) and /s0
 * (MusicPlayer). Tiles, units, panels and markers are built from the primitive sprites 44 to 47
 * in Palette's colours; the font images and the music are blank placeholders.
 */
public class ResourceMaker {
	// Palette indices (Palette.colors in the MIDlet).
	static final int BLACK = 0, WHITE = 1, YELLOW = 2, RED = 3, GREY = 4, GRASS = 5, WATER = 6, SAND = 7,
			FOREST = 8, ROCK = 9, SNOW = 10, ICE = 11, PINE = 12, BLUE = 13, MENU = 14, PANEL = 15, GRID = 16,
			GREEN = 17, ORANGE = 18, PURPLE = 19;
	static final int LINE = 44, FRAME = 45, BOX = 46;

	/** Sprites: image (or primitive), x, y, width, height, colour. */
	static List<int[]> sprites = new ArrayList<>();
	/** Layers: parts of sprite (or nested layer), x, y, nested. */
	static TreeMap<Integer, List<int[]>> layers = new TreeMap<>();
	/** Objects: parts of sprite, x, y, kind (0 sprite, 1 layer), pass (2: widget), widget type. */
	static TreeMap<Integer, List<int[]>> objects = new TreeMap<>();
	/** Object footprints in cells: width, height. */
	static TreeMap<Integer, int[]> footprints = new TreeMap<>();
	/** Animations: frames of sprite, x, y, layer flag. */
	static TreeMap<Integer, List<int[]>> animations = new TreeMap<>();

	static int sprite(int image, int x, int y, int w, int h, int colour) {
		sprites.add(new int[] { image, x, y, w, h, colour });
		return sprites.size() - 1;
	}

	static void layer(int id, int... parts) {
		List<int[]> list = new ArrayList<>();
		for (int i = 0; i < parts.length; i += 3) {
			list.add(new int[] { parts[i], parts[i + 1], parts[i + 2], 0 });
		}
		layers.put(id, list);
	}

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		new File(out, "0").mkdirs();
		write(new File(out, "d0"), tables());
		write(new File(out, "ml"), themes());
		write(new File(out, "a"), strings());
		write(new File(out, "d"), new byte[33 + 32 + 92]);
		write(new File(out, "i0"), images());
		write(new File(out, "0/s0"), texts(LABELS));
		write(new File(out, "0/t0"), texts(PAGES));
		write(new File(out, "0/d0"), texts(new String[] { "" }));
		write(new File(out, "s0"), music());
	}

	// Tile layers per theme: colour and a mark colour.
	static final int[][] TILES = {
		{ GRASS, GRASS }, { WATER, WHITE }, { SAND, SAND }, { FOREST, BLACK }, { ROCK, GREY },
		{ SNOW, SNOW }, { ICE, WHITE }, { WATER, WHITE }, { ROCK, GREY }, { PINE, BLACK }, { SNOW, PINE },
	};
	// Units: object id, width, height in cells, colour.
	static final int[][] UNITS = {
		{ 15, 1, 1, RED }, { 16, 2, 2, RED }, { 17, 1, 1, ORANGE }, { 18, 2, 1, ORANGE },
		{ 19, 1, 1, BLUE }, { 20, 2, 2, BLUE }, { 21, 1, 1, PURPLE }, { 22, 1, 1, YELLOW }, { 23, 2, 2, PURPLE },
	};
	// Per theme: first tile layer, tile count, first unit, unit count, units of the first group,
	// the tile range the overview marks.
	static final int[][] THEMES = { { 1, 5, 0, 4, 2, 1, 2 }, { 6, 6, 4, 5, 3, 1, 3 } };

	static byte[] themes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(THEMES.length);
		for (int[] theme : THEMES) {
			data.writeShort(theme[1] + theme[3]);
			for (int i = 0; i < theme[1]; i++) {
				data.writeShort(theme[0] + i);
			}
			for (int i = 0; i < theme[3]; i++) {
				data.writeShort(UNITS[theme[2] + i][0]);
			}
			short[] ranges = new short[30];
			ranges[4] = (short) theme[5];
			ranges[5] = (short) theme[6];
			ranges[14] = (short) theme[1];
			ranges[15] = (short) (theme[1] + theme[4]);
			ranges[16] = (short) (theme[1] + theme[3]);
			for (short range : ranges) {
				data.writeShort(range);
			}
		}
		return bytes.toByteArray();
	}

	static byte[] tables() throws IOException {
		int none = sprite(BOX, 0, 0, 0, 0, BLACK);
		// Tiles: a 30 by 20 cell with a mark, framed so the grid shows.
		int cellFrame = sprite(FRAME, 0, 0, 29, 19, GREY);
		for (int i = 0; i < TILES.length; i++) {
			layer(1 + i, sprite(BOX, 0, 0, 30, 20, TILES[i][0]), 0, 0, sprite(BOX, 4 + 2 * i, 4 + i, 6, 4, TILES[i][1]), 0, 0,
					cellFrame, 0, 0);
		}
		// Units: a box over their footprint, drawn in pass 1.
		for (int[] unit : UNITS) {
			List<int[]> parts = new ArrayList<>();
			parts.add(new int[] { sprite(BOX, 4, 3, 30 * unit[1] - 8, 20 * unit[2] - 6, unit[3]), 0, 0, 0, 1, 0 });
			parts.add(new int[] { sprite(FRAME, 4, 3, 30 * unit[1] - 9, 20 * unit[2] - 7, BLACK), 0, 0, 0, 1, 0 });
			objects.put(unit[0], parts);
			footprints.put(unit[0], new int[] { unit[1], unit[2] });
		}
		// Menus: the background of screens 0, 2, 3, 6 and the panel over the map.
		layer(2180, sprite(BOX, 0, 0, 176, 208, MENU), 0, 0, sprite(FRAME, 4, 4, 167, 199, GRID), 0, 0);
		layer(2179, sprite(BOX, 8, 12, 160, 188, PANEL), 0, 0, sprite(FRAME, 8, 12, 159, 187, YELLOW), 0, 0);
		// The selection bar, one per width step of the chosen row (drawn at -2, 60 px above it).
		for (int k = 0; k < 15; k++) {
			int width = Math.min(58 + 10 * k, 156);
			layer(1971 + k, sprite(FRAME, 0, 0, width, 11, YELLOW), 90 - width / 2, 55);
		}
		// The list or text area: title, top left without and with a title, bottom right.
		List<int[]> area = new ArrayList<>();
		area.add(new int[] { none, 0, -84, 0, 2, 0 });
		area.add(new int[] { none, -76, -80, 0, 2, 1 });
		area.add(new int[] { none, -76, -66, 0, 2, 1 });
		area.add(new int[] { none, 76, 84, 0, 2, 2 });
		objects.put(139, area);
		// The soft keys: choose on the left, back on the right.
		layer(2170, sprite(BOX, 0, 0, 10, 6, GREEN), 0, 0);
		layer(2171, sprite(BOX, 0, 0, 10, 6, RED), 0, 0);
		List<int[]> keys = new ArrayList<>();
		keys.add(new int[] { 2170, 3, -8, 1, 2, 0 });
		keys.add(new int[] { 2171, 163, -8, 1, 2, 1 });
		objects.put(143, keys);
		// The marked area: edges and corners of its cells.
		layer(2085, sprite(LINE, 0, 0, 29, 0, YELLOW), 0, 0);
		layer(2086, sprite(LINE, 0, 19, 29, 19, YELLOW), 0, 0);
		layer(2087, sprite(LINE, 0, 0, 0, 19, YELLOW), 0, 0);
		layer(2088, sprite(LINE, 29, 0, 29, 19, YELLOW), 0, 0);
		layer(2061, sprite(BOX, 0, 0, 5, 5, YELLOW), 0, 0);
		layer(2062, sprite(BOX, 25, 0, 5, 5, YELLOW), 0, 0);
		layer(2063, sprite(BOX, 0, 15, 5, 5, YELLOW), 0, 0);
		layer(2064, sprite(BOX, 25, 15, 5, 5, YELLOW), 0, 0);
		// The overview: camera mark (drawn 200 px up and left), frame edges, 20 px grid.
		layer(2108, sprite(FRAME, 0, 0, 6, 6, WHITE), 197, 197);
		int across = sprite(LINE, 0, 0, 19, 0, WHITE), down = sprite(LINE, 0, 0, 0, 19, WHITE);
		layer(2113, across, 90, 59);
		layer(2114, down, 90, 60);
		layer(2115, across, 90, 60);
		layer(2116, down, 89, 60);
		layer(2117, sprite(LINE, 0, 0, 19, 0, GRID), 0, 0, sprite(LINE, 0, 0, 0, 19, GRID), 0, 0);
		// The hidden cursor blinks.
		List<int[]> blink = new ArrayList<>();
		blink.add(new int[] { sprite(FRAME, 2, 2, 25, 15, YELLOW), 0, 0, 0 });
		blink.add(new int[] { none, 0, 0, 0 });
		animations.put(250, blink);

		byte[][] a = new byte[26][0];
		short[][] b = new short[18][0];
		a[0] = new byte[sprites.size()];
		for (int i = 1; i <= 5; i++) {
			a[i] = new byte[sprites.size()];
		}
		for (int s = 0; s < sprites.size(); s++) {
			for (int i = 0; i < 6; i++) {
				a[i][s] = (byte) sprites.get(s)[i];
			}
		}
		b[0] = empty(layers.lastKey() + 1);
		b[1] = new short[b[0].length];
		List<int[]> layerParts = flatten(layers, b[0], b[1]);
		b[2] = column(layerParts, 0);
		b[3] = column(layerParts, 1);
		b[4] = column(layerParts, 2);
		a[6] = bytes(column(layerParts, 3));
		b[5] = new short[animations.lastKey() + 1];
		b[6] = new short[b[5].length];
		List<int[]> frames = flatten(animations, b[5], b[6]);
		b[7] = column(frames, 0);
		a[7] = bytes(column(frames, 1));
		a[8] = bytes(column(frames, 2));
		a[9] = bytes(column(frames, 3));
		a[18] = new byte[objects.lastKey() + 1];
		a[19] = new byte[a[18].length];
		for (Integer id : footprints.keySet()) {
			a[18][id] = (byte) footprints.get(id)[0];
			a[19][id] = (byte) footprints.get(id)[1];
		}
		b[14] = empty(a[18].length);
		b[15] = new short[b[14].length];
		List<int[]> objectParts = flatten(objects, b[14], b[15]);
		b[16] = column(objectParts, 0);
		b[17] = column(objectParts, 1);
		a[20] = bytes(column(objectParts, 2));
		a[23] = bytes(column(objectParts, 3));
		a[24] = bytes(column(objectParts, 4));
		a[25] = bytes(column(objectParts, 5));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (byte[] table : a) {
			data.writeShort(table.length);
			data.write(table);
		}
		for (short[] table : b) {
			data.writeShort(table.length);
			for (short value : table) {
				data.writeShort(value);
			}
		}
		return bytes.toByteArray();
	}

	/** Ranges that hold no part: first 1, last 0. */
	static short[] empty(int length) {
		short[] firsts = new short[length];
		Arrays.fill(firsts, (short) 1);
		return firsts;
	}

	/** Lists every id's parts in one table and records each id's first and last part. */
	static List<int[]> flatten(TreeMap<Integer, List<int[]>> map, short[] firsts, short[] lasts) {
		List<int[]> all = new ArrayList<>();
		for (Integer id : map.keySet()) {
			firsts[id] = (short) all.size();
			all.addAll(map.get(id));
			lasts[id] = (short) (all.size() - 1);
		}
		return all;
	}

	static short[] column(List<int[]> rows, int index) {
		short[] values = new short[rows.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = (short) rows.get(i)[index];
		}
		return values;
	}

	static byte[] bytes(short[] values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	/** /0/s0: the labels of the menus and the editor's HUD (28 to 36). */
	static final String[] LABELS = {
		"Карта 1", "Карта 2", "Карта 3", "Карта 4", "Помощь", "Загрузить", "Новая карта",
		"Тема: лето", "Тема: зима", "Ширина: 40", "Ширина: 60", "Ширина: 80", "Ширина: 100",
		"Высота: 40", "Высота: 60", "Высота: 80", "Высота: 100", "Создать",
		"Слой: тайлы", "Слой: юниты", "Юниты: скрыты", "Юниты: видны", "Продолжить", "Сохранить",
		"Отчёт об ошибке", "Помощь", "Выход", "Стереть",
		"X:", "Y:", "N:", "Слой:", "Юниты:", "тайлы", "юниты", "скрыты", "видны",
		"Карты", "Меню", "Карта", "Сохранение", "Область", "Отчёт",
	};
	/** /0/t0: the pages of the text screens. */
	static final String[] PAGES = {
		"Редактор. 2, 4, 6, 8 - курсор, карта прокручивается за ним. 1 и 3 - выбор тайла или юнита. "
				+ "5 - поставить. 0 - стереть. 7 - взять то, что под курсором. 9 - скрыть или показать курсор.\n"
				+ "Область: держите 5, пока не появится угол, ведите курсор, 5 - копировать, "
				+ "ведите копию, 5 - вставить. 0 при скопированной области - стереть её.\n"
				+ "* - обзор карты: 1 и 3 - масштаб, стрелки - камера, 5 - перейти туда, # - назад.\n"
				+ "# - меню: слой тайлов или юнитов, показ юнитов, сохранение, отчёт об ошибке, выход.",
		"Редактор карт. Выберите ячейку: пустая открывает новую карту, сохранённая - загрузку или "
				+ "новую карту.\nНовая карта: 5 меняет тему, ширину и высоту от 40 до 100, затем Создать.\n"
				+ "В меню 2 и 8 - выбор, 5 или левая клавиша - выполнить, # или правая - назад. "
				+ "В текстах 2 и 8 прокручивают страницу.\nКарта сохраняется в свою ячейку вместе с "
				+ "настройками, и её можно загрузить после нового запуска.",
		"Карта сохранена.",
		"Стереть скопированную область на текущем слое?\n5 - стереть, # - назад.",
		"Отправка отчёта...",
		"Отчёт отправлен. Спасибо!",
		"Нет соединения. Отчёт не отправлен.",
		"Сервер не принял отчёт.",
	};

	/** Label ids of each menu screen's rows; titles, pages, back and return rows per screen. */
	static final int[][] ROWS = { { 0, 1, 2, 3, 4 }, { 18, 20, 22, 23, 24, 25, 26 }, { 5, 6 }, { 7, 9, 13, 17 }, {}, {}, {},
			{}, { 27 }, {} };
	static final int[] TITLES = { 37, 38, 39, 6, -1, 4, 4, 40, 41, 42 };
	static final int[] SCREEN_PAGES = { -1, -1, -1, -1, -1, 0, 1, 2, 3, 4 };
	static final int[] BACK = { -1, -2, 0, 0, -1, 1, 0, 1, -2, 1 };
	/** The action of each label: a screen to open, or -2 to -13; -1 is none. */
	static final int[] ACTIONS = new int[LABELS.length];
	static {
		Arrays.fill(ACTIONS, -1);
		int[][] actions = { { 0, 2 }, { 1, 2 }, { 2, 2 }, { 3, 2 }, { 4, 6 }, { 5, -2 }, { 6, 3 }, { 7, -8 }, { 9, -9 },
				{ 13, -10 }, { 17, -5 }, { 18, -11 }, { 20, -12 }, { 22, -6 }, { 23, -3 }, { 24, -7 }, { 25, 5 },
				{ 26, -4 }, { 27, -13 } };
		for (int[] action : actions) {
			ACTIONS[action[0]] = action[1];
		}
	}

	/** /a: 132 entries with a little-endian length, then 9 counted groups of shorts. */
	static byte[] strings() throws IOException {
		byte[][] entries = new byte[132][0];
		// Overview: the frame moves 2 * 20 px per scroll (left, right, up, down).
		entries[12] = new byte[] { 2, 0, -2, 0, 0, 2, 0, -2 };
		// Overview colours per level: ground, marked tiles, second unit group, first unit group.
		int[][] levels = { { 40, 90, 40 }, { 60, 110, 220 }, { 240, 200, 40 }, { 220, 40, 40 } };
		for (int c = 0; c < 3; c++) {
			entries[73 + c] = new byte[15];
			for (int level = 0; level < 15; level++) {
				entries[73 + c][level] = (byte) levels[Math.min(level, 3)][c];
			}
		}
		entries[79] = new byte[15];
		for (int level = 0; level < 15; level++) {
			entries[79][level] = (byte) Math.min(level, 3);
		}
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		entries[81] = new byte[ROWS.length + 1];
		for (int screen = 0; screen < ROWS.length; screen++) {
			entries[81][screen] = (byte) rows.size();
			for (int label : ROWS[screen]) {
				rows.write(label);
			}
		}
		entries[81][ROWS.length] = (byte) rows.size();
		entries[80] = rows.toByteArray();
		entries[82] = bytes(TITLES);
		entries[83] = bytes(ACTIONS);
		entries[84] = bytes(SCREEN_PAGES);
		entries[85] = bytes(BACK);
		entries[86] = new byte[ROWS.length];
		entries[121] = new byte[16];
		Arrays.fill(entries[121], (byte) 3);
		// Glyphs: a code (image 35 + high 4 bits, font row in the low 4 bits) and a glyph (its
		// index in the row) for each byte. Image 35 is blank and clear, so the space shows as a gap.
		entries[128] = new byte[256];
		entries[129] = new byte[256];
		for (int c = 0; c < 256; c++) {
			int code = 0x10, glyph = 0;
			if (c == ' ') {
				code = 0x01;
				glyph = 10;
			} else if (c == '\n') {
				code = -1;
			} else if (c >= '0' && c <= '9') {
				code = 0x13;
				glyph = c - '0';
			} else if (c >= 'a' && c <= 'z' || c >= 0xE0 || c == 0xB8) {
				code = 0x14;
				glyph = c % 20;
			} else if (".,:;!?-()'\"".indexOf(c) >= 0) {
				code = 0x12;
				glyph = 12 + ".,:;!?-()'\"".indexOf(c) % 5;
			} else {
				glyph = c % 16;
			}
			entries[128][c] = (byte) code;
			entries[129][c] = (byte) glyph;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] entry : entries) {
			out.write(entry.length);
			out.write(entry.length >> 8);
			out.write(entry);
		}
		// Group 3: the overview's thresholds for the reach values 0, 124, 125 and 126.
		short[][] groups = new short[9][0];
		groups[3] = new short[] { 0, 124, 125, 126, 32767, 32767, 32767, 32767, 32767, 32767, 32767, 32767, 32767, 32767,
				32767 };
		for (short[] group : groups) {
			out.write(group.length);
			out.write(group.length >> 8);
			for (short value : group) {
				out.write(value);
				out.write(value >> 8);
			}
		}
		return out.toByteArray();
	}

	static byte[] bytes(int[] values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	/** Entries in windows-1251, each ended by '|'. */
	static byte[] texts(String[] entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String entry : entries) {
			out.write(entry.getBytes("windows-1251"));
			out.write('|');
		}
		return out.toByteArray();
	}

	/** /i0: images 0 to 34 empty; 35 and 36 the fonts' blank placeholders, 35 clear by its mask. */
	static byte[] images() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int entry = 0; entry < 70; entry++) {
			image(out, null);
		}
		image(out, png(0xFFFFFF));
		image(out, png(0x000000));
		image(out, png(0xF0F0C8));
		image(out, null);
		out.write(0xFF);
		return out.toByteArray();
	}

	/** Wide and tall enough for every font row of TextLayout. */
	static byte[] png(int colour) throws IOException {
		BufferedImage image = new BufferedImage(112, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 112; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void image(ByteArrayOutputStream out, byte[] data) throws IOException {
		int length = data == null ? 0 : data.length;
		out.write(length >> 16);
		out.write(length >> 8);
		out.write(length);
		if (data != null) {
			out.write(data);
		}
	}

	/** A silent MIDI file: one track that only waits a minute, then ends. */
	static byte[] music() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				(byte) 0xDA, 0x00, (byte) 0xFF, 0x2F, 0x00 };
	}

	static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
