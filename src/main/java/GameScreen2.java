/*
 * Runs a map editor on the shared game state. update() takes screen.lastKey once per tick and
 * routes it by screen.currentScreen to the menu list (0), the map editor (1) or the overview map
 * (2). render() draws the editor and paint() draws the overview. Tile and unit layers, state
 * tables and graphics are GameScreen's own arrays, so edits change the game's data directly. Maps
 * go to one RecordStore per slot, and the bug report form packs, checksums and encodes the map
 * before starting the NetworkTask thread. map, textRenderer and task are not set by the
 * constructor and must be assigned before use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Второй экран для редактора уровней
 */
public final class GameScreen2 implements CommandListener {
	GameScreen screen; //!< Основная игра
	/**
	 * Source of the view window (viewCol, viewRow, viewRows), the map size and the cell tables
	 * used by dialog 135. The editor view is 6 columns wide throughout the code below.
	 */
	ActorSimulator map;
	TextLayout textRenderer;             //!< Вывод текста
	NetworkTask task;           //!< Задача отправки данных
	/**
	 * Stored as an int by saveSettings, and as bytes 5 to 8 of the bug report, high byte first.
	 */
	int profileId;
	/**
	 * Bit n is set by saveMap once slot n holds a map. saveSettings writes the mask with
	 * writeByte, so only bits 0 to 7 are kept.
	 */
	int unlockedSlots;        //!< Битовая маска сохраненных карт

	private int viewOffsetX = 0;
	/**
	 * Tick count at the last periodic save. saveProgress writes it followed by an int 0.
	 */
	private int recordValue;

	int frameCount = 0;

	byte selectedItem = -1;

	/**
	 * dataTable holds many byte tables end to end. offsets[n] is where table n starts, so
	 * dataTable[offsets[n] + i] is entry i of table n. itemValues and valueOffsets work the same
	 * way for short values.
	 */
	private byte[] dataTable;
	private short[] offsets;
	private short[] itemValues;
	private short[] valueOffsets;
	/**
	 * -1 means the view was fully drawn. One scroll from -1 records its direction (0 left, 1
	 * right, 2 up, 3 down) so only a strip is redrawn. A second scroll before the next draw raises
	 * the value to 4.
	 */
	byte scrollState = 4; //!< Направление прокрутки (4 - полная перерисовка)

	private byte cursorX; //!< Позиция курсора по X в редакторе
	private byte cursorY; //!< Позиция курсора по Y в редакторе
	private byte dwellTimer;
	/**
	 * Number the open dialog works on. Per-number stateTable rows are read at a base minus this
	 * value, e.g. stateTable[6868 - heldValue].
	 */
	private short heldValue;
	/**
	 * Animation id timed by dwellTimer; when it ends, update swaps it for a follow-up id.
	 */
	private short targetId;
	private byte cooldownTimer;
	private byte activeUnit;
	private boolean inRange;
	private short targetIndex;
	Graphics[] buffers;
	byte bufferIndex; //!< Текущий буфер для рисования
	/**
	 * -1 while no dialog is open; otherwise the dialog id (135, 137 or 144) that handleDialogKeys
	 * serves.
	 */
	private short openDialog;
	/**
	 * Dialog hidden while the menu is shown, with savedHeld and savedSelected keeping its value
	 * and selection; -1 when none.
	 */
	private short queuedDialog;
	byte animFrame;
	boolean showsText = false;
	/**
	 * -1 when idle. Otherwise holds the running screen animation: 270 when a menu or dialog opens,
	 * 271 when one closes. update() advances animFrame and clears this field once the animation's
	 * frames are used up; editor and menu input wait meanwhile.
	 */
	short activeAnimation = -1;
	/**
	 * Width in pixels that drawSpriteAt uses for sprites 1527 to 1532 instead of their stored
	 * width. It is set just before each such draw.
	 */
	private int clipWidth;
	private short stashedValue;
	/**
	 * Each entry is -1 when idle. Once started at 0 it counts ticks up to its limit in dataTable
	 * table 121, then returns to -1. Drawing code plays animations from these counters.
	 */
	byte[] cooldowns = new byte[16]; //!< Счетчики времени для состояний
	private byte[] cursorCell = new byte[6];
	int selectedIndex; //!< Индекс выбранного пункта
	private int listSize; //!< Количество пунктов в списке
	int listY; //!< Позиция Y для начала списка
	int scrollOffset; //!< Позиция первой строки в списке
	private int visibleRows; //!< Видимое количество строк в списке
	/**
	 * Pixel width of the highlighted list row, eased toward the row's text width while the list
	 * slides.
	 */
	int highlightWidth;
	private int savedScreen = -1; //!< Экран для возврата
	private int savedIndex = -1; //!< Пункт для возврата
	private int savedScroll = 0; //!< Позиция прокрутки для возврата
	/**
	 * Holds +1 or -1 for one tick after a list move when animateLists is on. handleInputState
	 * consumes that tick, and drawListRow shifts the two affected rows by it meanwhile.
	 */
	int scrollDelta = 0; //!< Сдвиг для плавного движения курсора
	private int savedHeld;
	private int savedSelected;
	/**
	 * Per-row amounts for dialog 135. Key 2 raises the selected row up to dataTable[offsets[125]],
	 * key 8 lowers it to 0, and confirming turns the non-zero rows into occupied cells.
	 */
	private byte[] counts = new byte[5];
	int screenId = 0; //!< Текущий экран меню
	/**
	 * When true, drawListRow recomputes the list box, its size and its centring. setScreen sets it
	 * on every screen change.
	 */
	private boolean dirty = true;
	/**
	 * Bit n lets toolbar type 0 draw on menu screen n whatever blocked is. 1007 has bits 0 to 3
	 * and 5 to 9 set and bit 4 clear.
	 */
	private long flagMask = 1007;
	boolean blocked;
	/**
	 * Map size is 40 + 20 * step cells, so steps 0 to 3 give 40, 60, 80 and 100. The menu cycles
	 * the step with % 4.
	 */
	private byte widthStep; //!< Шаг ширины карты
	private byte heightStep; //!< Шаг высоты карты
	/**
	 * Chooses the sprite tables only in resetState and loadMap; changing it alone leaves spriteIds
	 * as they are.
	 */
	private byte themeIndex; //!< Текущая тема карты
	/**
	 * 0 edits tileMap and 1 edits unitMap; cursorIndex counts within the range of the layer in
	 * use.
	 */
	private byte mapMode; //!< Режим редактирования (тайлы/юниты)
	/**
	 * 1 draws units over the tiles in tile mode and 0 hides them. Menu action -12 toggles it, and
	 * the value is added to the menu label id.
	 */
	private byte showUnits;
	boolean redrawNeeded = true; //!< Флаг перерисовки
	/**
	 * Corner of a text box, taken from one widget part; a later part sets boxWidth and boxHeight
	 * from its own position before text is wrapped into the box.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	int pageId;
	private byte[][] tileMap; //!< Тайлы карты
	private short[][] unitMap; //!< Объекты карты
	/**
	 * Overview value per cell, built by editor key 10: 0 for empty cells, 124 for tiles in the
	 * spriteRanges[4] to [5] range, and 126 or 125 under unit footprints. paint() colours each
	 * cell by the first of 15 levels whose threshold is at least the value.
	 */
	private short[][] reachMap = new short[128][128];
	/**
	 * Per-theme tables. spriteIds maps a tile byte, or a unit value minus 128, to a sprite id.
	 * Tile entries are 0 to spriteRanges[14] - 1, and unit entries run from spriteRanges[14] to
	 * spriteRanges[16] - 1.
	 */
	private short[] spriteIds;
	private short[] spriteRanges;
	/**
	 * Flat byte table laid out in rows of 101 entries. Base 2323 is row 23, 5252 is row 52 and
	 * 6868 is row 68; an index is added to the base. Shared with GameScreen.
	 */
	private byte[] stateTable;
	/**
	 * Row 0 lists unit numbers, and unitLists[0][50] holds how many of them are in use.
	 */
	private byte[][] unitLists;
	/**
	 * Marked corner of an area; -1 when no area is being marked. Together with the cursor it spans
	 * a rectangle whose corners may come in either order.
	 */
	private byte cornerX; //!< Угол выделяемой области по X
	private byte cornerY; //!< Угол выделяемой области по Y
	private byte unitCount;
	private int encounterCount;
	private byte[][] unitStats;
	/**
	 * effectGrid is 13 rows by 9 columns aligned with the visible cells. effectSlots has 50
	 * entries: row 1 is -1 for a free entry, rows 2 and 3 hold the column and row inside that
	 * window, and rows 1 and 6 are both set to -1 when an entry leaves it.
	 */
	private byte[][] effectSlots;
	private byte[][] effectGrid;
	private byte pendingDir;
	private byte[] offsetTable = new byte[7];
	private byte[] unitCosts = new byte[16];
	byte[] resources = new byte[2];
	/**
	 * True only while render draws the editor. When it is false, drawLayer skips ids 2273 and up,
	 * drawSpriteAt skips ids 2025 and up, and the shake offset is subtracted from positions.
	 */
	boolean drawing = false;
	/**
	 * Added to every drawSpriteAt position. render sets them for the map edges and the top bar,
	 * then sets them back to zero.
	 */
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Size in pixels and top-left corner of the overview window inside the 176 by 208 area; paint
	 * recomputes them on a full draw.
	 */
	int viewWidth;
	int viewHeight;
	int viewX;
	int viewY;
	/**
	 * First map column and row shown in the overview; they move in steps of 20 cells.
	 */
	int scrollX;
	int scrollY;
	/**
	 * Overview cursor cell; confirming copies it to the editor cursor.
	 */
	int cameraCol;
	int cameraRow;
	/**
	 * Pixels per cell in the overview; keys 1 and 3 choose 1 or 2.
	 */
	int zoom = 2; //!< Масштаб обзорной карты
	/**
	 * When true, the next full paint puts the overview cursor at the centre of the editor view. It
	 * is set each time the overview is left.
	 */
	private boolean centerPending = true;
	/**
	 * Radius in cells for the inRange test; resetState sets it to 20.
	 */
	private byte selectRange;
	/**
	 * -1 when no menu request is pending; any value of 0 or more makes update open the menu.
	 */
	private byte lastSelect;
	private byte selectStep;
	/**
	 * Tick of the last unit layer redraw; drawWidget type 4 redraws at most once every 10 ticks.
	 */
	int lastTurn;
	/**
	 * After sendReport, bufferPos holds the encoded length plus the two head bytes left in place.
	 */
	byte[] reportBuffer; //!< Буфер отправки данных
	int bufferPos;
	private String phoneModel = ""; //!< Марка телефона
	private String bugDescription = ""; //!< Описание ошибки
	private byte[] sendBuffer = new byte[12];
	private long lastPress;
	/**
	 * In tile mode this is the tile byte that gets painted. In unit mode it is an offset from
	 * spriteRanges[14], so the painted unit value is 128 + spriteRanges[14] + cursorIndex.
	 */
	private int cursorIndex; //!< Выбранный тайл или объект
	/**
	 * When false, the cursor preview is hidden and drawSelection draws animation 250 at the cursor
	 * instead.
	 */
	private boolean cursorVisible;
	private byte selStartX;   //!< Начальная позиция скопированной области
	private byte selStartY;
	private byte selEndX; //!< Конечная позиция скопированной области
	private byte selEndY;
	/**
	 * Set from the menu selection when screen 0 is left; chooses the record store and the
	 * unlockedSlots bit.
	 */
	private byte slot; //!< Номер сохранения
	/**
	 * Indexed by absolute map cells, so copied data keeps the coordinates it came from, and paste
	 * applies the offset.
	 */
	private short[][] clipboard = new short[128][128]; //!< Буфер копирования
	/**
	 * Half counts of radar cells, set from the x and y of part 0 of widget type 3. The radar loops
	 * cover twice these counts.
	 */
	private int radarHalfWidth;
	private int radarHalfHeight;
	/**
	 * Reused by every save and load method; each one opens and closes it.
	 */
	RecordStore store;
	private DataOutputStream outStream;
	DataInputStream inStream;
	private boolean running = false;
	/**
	 * -1000 turns scaling off in drawSpriteAt; any larger value is the x around which sprites are
	 * scaled. drawSprite sets it only for sprite 59.
	 */
	private int highlightPos = -1000;
	private byte highlightSlot = 0;
	private Form reportForm; //!< Форма отчета об ошибке
	TextField modelField;
	TextField descriptionField;
	StringItem reportStatus;
	Command sendCommand;
	Command backCommand;

	/**
	 * Takes the tables, graphics and map layers from the game screen by reference. Also builds the
	 * report form with this object as its command listener.
	 */
	public GameScreen2(GameScreen screen) {
		byte[] prefixBytes = {115, 109, 115, 58, 47, 47};
		// Сохранить указатель на основную игру
		this.screen = screen;

		dataTable = screen.dataTable;
		offsets = screen.offsets;
		itemValues = screen.itemValues;
		valueOffsets = screen.valueOffsets;

		// The report is built in place. With the largest 100 by 100 map, the tile block alone
		// takes 10000 bytes, plus 4 bytes per unit cell.
		reportBuffer = new byte[50000];

		buffers = screen.frameGraphics;

		stateTable = screen.stateTable;
		unitLists = screen.unitLists;
		effectSlots = screen.effectSlots;
		effectGrid = screen.effectGrid;
		unitStats = screen.unitStats;
		tileMap = screen.tileMap;
		unitMap = screen.unitMap;

		// -1 marks every timer idle until something starts it at 0.
		for (int i = 0; i < cooldowns.length; ++i)
			cooldowns[i] = -1;

		byte[] keyOffsets = {0, 2, 5, 13, 21, 29, 37, 45, 54, 62, 71};
		byte[] glyphMap = {
				48,32,49,46,44,-32,-31,-30,-29,50,97,98,99,-28,-27,-26,-25,
				51,100,101,102,-24,-23,-22,-21,52,103,104,105,-20,-19,-18,-17,
				53,106,107,108,-16,-15,-14,-13,54,109,110,111,-12,-11,-10,-9,
				55,112,113,114,115,-8,-7,-6,-5,56,116,117,118,-4,-3,-2,-1,
				57,119,120,121,122
		};

		reportForm = new Form("Отчёт об ошибке");
		// The model is limited to 30 characters and the description to 1000. sendReport stores
		// their lengths in one and two bytes.
		reportForm.append(modelField = new TextField("Модель телефона", "", 30, TextField.ANY));
		reportForm.append(descriptionField = new TextField("Описание ошибки", "", 1000, TextField.ANY));
		reportForm.append(reportStatus = new StringItem(null, ""));
		reportForm.addCommand(sendCommand = new Command("Отправить", Command.OK, 1));
		reportForm.addCommand(backCommand = new Command("Назад", Command.BACK, 2));
		reportForm.setCommandListener(this);
	}

	/**
	 * Обработка команд формы отчета об ошибке
	 * @param c команда
	 * @param disp экран
	 */
	public final void commandAction(Command c, Displayable disp) {
		// While a send is running (status 1 or more), any command only shows a busy message.
		// sendReport sets status 2 before it starts the thread.
		if (task.status >= 1 && c != null) {
			reportStatus.setText("Идет отправка");
			return;
		}
		if (c == sendCommand) {
			phoneModel = modelField.getString();
			bugDescription = descriptionField.getString();
			// Both fields must be non-empty; each empty one stops the send with its own message.
			if (phoneModel.equals("")) {
				reportStatus.setText("Введите модель телефона");
				return;
			}
			if (bugDescription.equals("")) {
				reportStatus.setText("Введите описание бага");
				return;
			}
			this.sendReport();
			return;
		}
		if (c == backCommand) {
			// Back from the form returns to the game screen. Unless the menu is already shown, it
			// comes back at screen 1 with a full redraw.
			if (screen.currentScreen != 0) {
				screen.currentScreen = 0;
				screenId = 1;
				scrollState = 4;
			}
			screen.midlet.display.setCurrent(screen);
		}
	}

	/**
	 * Prepares an empty map. Clears timers, dialogs, marks and the pending request, resets the
	 * budget, the cursor index, the layer mode and the view to 0, and picks the theme's sprite
	 * tables. Runs before a new map and before loadMap.
	 */
	private void resetState() {
		targetIndex = -1;
		dwellTimer = -1;
		targetId = -1;
		heldValue = 0;
		encounterCount = 0;
		openDialog = -1;
		activeAnimation = -1;
		activeUnit = -1;
		// centerView runs here with the cursor taken from stateTable, which also shifts the effect
		// grid by the change in view.
		cursorX = stateTable[5253];
		cursorY = stateTable[5354];
		centerView();
		selStartX = -1;
		cornerX = -1;
		for (int i = 0; i < cooldowns.length; ++i) {
			cooldowns[i] = -1;
		}
		stashedValue = 0;
		pendingDir = -1;
		// Budget that dialog 137 spends from; each choice costs its value in itemValues table 7.
		screen.counters[0][4] = 1000;
		lastSelect = -1;
		queuedDialog = -1;
		selectRange = 20;
		cursorIndex = 0;
		mapMode = 0;
		showUnits = 1;
		cursorVisible = true;
		cursorY = 0;
		cursorX = 0;
		map.viewRow = 0;
		map.viewCol = 0;
		// Clears all 128 by 128 cells whatever the map size, so a map enlarged later shows empty
		// cells at its new edge.
		for (int col = 0; col < 128; ++col) {
			for (int row = 0; row < 128; ++row) {
				tileMap[row][col] = 0;
				unitMap[row][col] = 0;
			}
		}
		spriteIds = screen.themeSpriteIds[themeIndex];
		spriteRanges = screen.themeSpriteRanges[themeIndex];
	}

	/**
	 * Обновление состояния второго экрана
	 */
	final void update() {
		// pendingAction counts down by one each tick from 3 to 0; the value 4 is left for
		// toggleMark to clear.
		if (screen.pendingAction > 0 && screen.pendingAction < 4) {
			--screen.pendingAction; }

		/* Обработка анимации экрана */
		if (activeAnimation >= 0) {
			++animFrame;
			// An animation runs from frame tableB[5] to tableB[6]. For frames 10 to 14 the span is
			// 4, so it ends on the tick animFrame reaches 5.
			if (animFrame > screen.tableB[6][activeAnimation] - screen.tableB[5][activeAnimation]) {
				// When the closing animation 271 ends over the menu, the editor is shown again,
				// and a queued dialog is reopened with its saved value and selection.
				if (screen.currentScreen == 0 && activeAnimation == 271) {
					screen.currentScreen = 1;
					scrollState = 4;

					if (queuedDialog >= 0) {
						if (screen.animateMenus) {
							activeAnimation = 270;
							animFrame = 0;
						}
						openDialog = queuedDialog;
						queuedDialog = -1;
						heldValue = (short)savedHeld;
						selectedIndex = savedSelected;
					}
				}
				activeAnimation = -1; }
		}

		/* Периодическое сохранение */
		if (screen.currentScreen == 1 && screen.tickCount % 300 == 0) { recordValue = screen.tickCount; saveProgress(); }

		/* Обработка счетчиков времени */
		for (int i = 10; i < cooldowns.length; ++i)
			if (cooldowns[i] >= 0) {
				++cooldowns[i];
				if (cooldowns[i] >= dataTable[offsets[121] + i]) {
					cooldowns[i] = -1; }
			}

		switch (screen.currentScreen) {
			case 0:
				this.handleInputState();
				break;

			case 1:
				// Times the animation started by setTargetIndex and clears it after its frame
				// span.
				if (targetIndex >= 0) {
					++cooldownTimer;
					if (cooldownTimer > screen.tableB[6][targetIndex] - screen.tableB[5][targetIndex]) {
						targetIndex = -1;
					}
				}

				// Once started at 0, pendingDir counts up and ends after five ticks.
				if (pendingDir >= 0) {
					++pendingDir;
					if (pendingDir >= 5) {
						pendingDir = -1;
					}
				}

				for (int i = 0; i < 10; ++i) {
					if (cooldowns[i] >= 0) {
						++cooldowns[i];
						if (cooldowns[i] >= dataTable[offsets[121] + i]) {
							cooldowns[i] = -1;
						}
					}
				}

				// When the dwell animation ends, the id moves on: with heldValue above 0 it goes
				// to the id 4 lower; otherwise 261 becomes 2061 and any other id becomes 2069.
				if (dwellTimer >= 0 && targetId >= 0) {
					++dwellTimer;
					if (dwellTimer > screen.tableB[6][targetId] - screen.tableB[5][targetId]) {
						dwellTimer = -1;
						targetId = (short)(heldValue > 0 ? targetId - 4 : targetId == 261 ? 2061 : 2069);
					}
				}

				// A menu request first queues the open dialog with its value and selection so it
				// can come back, then opens the menu. With animateMenus false no animation starts,
				// so both steps finish in the same tick.
				if (lastSelect >= 0) {
					if (activeAnimation < 0 && openDialog >= 0) {
						queuedDialog = openDialog;
						savedHeld = heldValue;
						savedSelected = selectedIndex;
						if (screen.animateMenus) {
							activeAnimation = 271;
							animFrame = 0;
						}
						openDialog = -1;
					}

					if (activeAnimation < 0 && openDialog < 0) {
						screen.currentScreen = 0;
						screenId = -1;
						if (screen.animateMenus) {
							activeAnimation = 270;
							animFrame = 0;
						}
						redrawNeeded = true;
					}
					screen.lastKey = -1;
					break;
				}

				// Editor keys are ignored while an animation runs.
				if (activeAnimation >= 0) {
					break;
				}

				// An open dialog takes all keys.
				if (openDialog != -1) {
					handleDialogKeys();
					break;
				}

				switch (screen.lastKey) {
					case -1:
						break;

					case 0:
						// Key 0 erases the cursor cell in the current layer. With a copied area,
						// it opens menu screen 8 instead.
						if (selStartX < 0) {
							if (mapMode == 0) {
								tileMap[cursorY][cursorX] = 0;
							} else {
								unitMap[cursorY][cursorX] = 0;
							}
						} else {
							screen.currentScreen = 0;
							screenId = -1;
							setScreen(8, true);
						}
						break;
					case 1:
						// A held key acts on its first tick and again from the third tick on.
						// Skipping ticks 1 and 2 makes a tap move one step.
						if (screen.keyHoldTicks >= 1 && screen.keyHoldTicks <= 2) {
							break;
						}
						cursorIndex--;
						if (cursorIndex < 0) {
							// Wraps to the last entry of the layer's range: with spriteRanges[14]
							// = 20, tile mode goes from 0 to 19.
							cursorIndex = mapMode == 0 ? spriteRanges[14] - 1 : spriteRanges[16] - spriteRanges[14] - 1;
						}
						break;
					case 2:
						moveUp();
						break;
					case 3:
						if (screen.keyHoldTicks >= 1 && screen.keyHoldTicks <= 2) {
							break;
						}
						cursorIndex++;
						// Wraps past the last entry back to 0, using the same range as key 1.
						if (cursorIndex >= (mapMode == 0 ? (int) spriteRanges[14] : spriteRanges[16] - spriteRanges[14])) {
							cursorIndex = 0;
						}
						break;
					case 4:
						moveLeft();
						break;
					case 5:
						toggleMark();
						break;
					case 6:
						moveRight();
						break;
					case 7:
						// Key 7 picks up the cell under the cursor. Tile mode takes the unsigned
						// tile byte. Unit mode takes the unit only if its entry lies past
						// spriteRanges[14]: with 20 there, value 150 gives 150 - 128 - 20 = 2,
						// while an empty cell (0) leaves cursorIndex unchanged.
						cursorIndex = mapMode == 0 ? tileMap[cursorY][cursorX] & 0xFF
								: unitMap[cursorY][cursorX] - 128 >= spriteRanges[14] ?
								unitMap[cursorY][cursorX] - 128 - spriteRanges[14] : cursorIndex;
						screen.lastKey = -1;
						break;

					case 8:
						moveDown();
						break;

					case 9:
						cursorVisible = !cursorVisible;
						screen.lastKey = -1;
						break;

					case 10:
						// Key 10 opens the overview. reachMap is first cleared over the current
						// map size, then filled from both layers.
						for (int row = 0; row < map.mapHeight; ++row) {
							for (int col = 0; col < map.mapWidth; ++col) {
								reachMap[row][col] = 0;
							}
						}

						for (int row = 0; row < map.mapHeight; ++row) {
							for (int col = 0; col < map.mapWidth; ++col) {
								if (tileMap[row][col] >= spriteRanges[4] && tileMap[row][col] < spriteRanges[5]
										&& reachMap[row][col] == 0) {
									reachMap[row][col] = 124;
								}

								// A unit marks its whole footprint, tableA[18] columns by
								// tableA[19] rows, clipped to the map. A 3-wide unit at column 38
								// of a 40-wide map marks columns 38 and 39. Entries before
								// spriteRanges[15] get 126 and later ones 125.
								if (unitMap[row][col] >= 128) {
									short unit = unitMap[row][col];
									for (int cx = col; cx < Math.min(col + screen.tableA[18][spriteIds[unit - 128]], map.mapWidth); ++cx) {
										for (int cy = row; cy < Math.min(row + screen.tableA[19][spriteIds[unit - 128]], map.mapHeight); ++cy) {
											reachMap[cy][cx] = (short)(unit - 128 < spriteRanges[15] ? 126 : 125);
										}
									}
								}
							}
						}
						// The overview needs a full draw, so scrollState is set to 4.
						screen.currentScreen = 2;
						scrollState = 4;
						screen.lastKey = -1;
						break;

					case 11:
						handleBack();
						screen.lastKey = -1;
						break;
				}

				// After a move with an active unit, inRange becomes true when any of entries 1 to
				// 50 that pass the filters lies within selectRange of the footprint centre.
				// Squared distances are compared: offsets 3 and 4 give 25, inside a range of 20
				// (400).
				if (activeUnit >= 0 && (screen.lastKey == 4 || screen.lastKey == 6 || screen.lastKey == 2 || screen.lastKey == 8)) {
					inRange = false;
					for (int k = 1; k <= 50 && !inRange; ++k) {
						// (v + 1 & 0xFF) > 1 skips only the byte values -1 and 0, since -1 gives 0
						// and 0 gives 1.
						if ((stateTable[k + 5454] + 1 & 0xFF) > 1
								&& dataTable[offsets[89] + stateTable[k + 5656]] % 3 == 0) {
							inRange = (cursorX + screen.tableA[18][activeUnit] / 2 - stateTable[k + 5252]) * (cursorX + screen.tableA[18][activeUnit] / 2 - stateTable[k + 5252])
									+ (cursorY + screen.tableA[19][activeUnit] / 2 - stateTable[k + 5353]) * (cursorY + screen.tableA[19][activeUnit] / 2 - stateTable[k + 5353])
									<= selectRange * selectRange;
						}
					}
				}
				break;
			case 2:
				this.handleScroll();
				break;
		}

		/* Сброс нажатой клавиши */
		if (screen.lastKey != -1) {
			// keyHoldTicks grows while the key stays set. When keyIdle is set, the key is dropped
			// after one tick.
			++screen.keyHoldTicks;
			if (screen.keyIdle) {
				screen.lastKey = -1;
			}
		}
	}

	/**
	 * Undoes one level per press. First a stashed dialog 135 is reopened with its value; next an
	 * active unit is dropped; next marks, the copy area and the unit list are cleared. Only when
	 * none of these is left does the menu open at screen 1.
	 */
	private void handleBack() {
		if (stashedValue != 0) { heldValue = stashedValue; stashedValue = 0; openDialog = 135; if(screen.animateMenus){activeAnimation = 270;animFrame=0;} return; }
		if (activeUnit >= 0) { activeUnit = -1; return; }
		if (cornerX >= 0 || selStartX >= 0 || unitLists[0][50] > 0) { selStartX = -1; cornerX = -1; clearReachable(0); return; }
		screen.currentScreen = 0; screenId = -1; setScreen(1, true); if(screen.animateMenus){activeAnimation = 270;animFrame=0;}
	}

	/**
	 * The view keeps a one-column margin left of the cursor. When it scrolls, the 9 by 13 effect
	 * grid and the effect positions shift one column with it. The new column is marked -1 and
	 * effects leaving the window are cleared.
	 */
	private void moveLeft() {
		if (cursorX <= 0) {
			return;
		}

		cursorX--;
		// While a copied area exists, the far corner moves with the cursor, so the paste
		// rectangle keeps its size.
		if (selStartX >= 0) {
			cornerX--;
		}

		// With viewCol 5 and the cursor moving to column 5, viewCol becomes 4. At viewCol 0 the
		// cursor moves alone, up to the map edge.
		if (cursorX < map.viewCol + 1 && map.viewCol > 0) {
			map.viewCol--;

			// Columns are copied right to left so each source is read before it is overwritten.
			for (int col = 8; col > 0; --col) {
				for (int row = 0; row < 13; ++row) {
					effectGrid[row][col] = effectGrid[row][col - 1]; }
			}

			for (int row = 0; row < 13; ++row) {
				effectGrid[row][0] = -1; }

			for (int k = 0; k < 50; ++k) {
				if (effectSlots[1][k] != -1) {
					// Effects keep their map cell, so their window column grows by one; column 9
					// lies outside the 9-column window.
					effectSlots[2][k]++;
					if (effectSlots[2][k] >= 9) {
						effectSlots[6][k] = effectSlots[1][k] = -1; }
				}
			}
			// In fast mode the shake offset is set in the direction of the scroll.
			if (screen.fastMode) { screen.shakeX = -15; }
			scrollState = scrollState == -1 ? (byte)0 : (byte)4;
		}
	}

	private void moveRight() {
		// The right edge is checked for the whole footprint of an active unit: a 3-wide unit on a
		// 40-wide map stops with cursorX at 37.
		if (cursorX + (activeUnit >= 0 ? screen.tableA[18][activeUnit] - 1 : 0) >= map.mapWidth - 1) return;
		++cursorX; if (selStartX >= 0) { ++cornerX; }
		// The 6-column view scrolls when the footprint's right edge reaches its last column
		// (viewCol + 5) and the map has columns beyond it. With viewCol 0, cursorX reaching 5
		// gives viewCol 1.
		if (cursorX + (activeUnit >= 0 ? screen.tableA[18][activeUnit] - 1 : 0) >= map.viewCol + 6 - 1 && map.viewCol + 6 < map.mapWidth) {
			++map.viewCol;
			for (int col = 0; col < 8; ++col) {
				// Columns are copied left to right and the new right column is marked -1. Effects
				// move one column left and are dropped below 0.
				for (int row = 0; row < 13; ++row) { effectGrid[row][col] = effectGrid[row][col + 1]; } }
			for (int row = 0; row < 13; ++row) { effectGrid[row][8] = -1; }
			for (int k = 0; k < 50; ++k) {
				if (effectSlots[1][k] != -1) {
					--effectSlots[2][k];
					if (effectSlots[2][k] < 0) { effectSlots[6][k] = effectSlots[1][k] = -1; } }
			}
			if(screen.fastMode){screen.shakeX = 15;}
			scrollState = scrollState == -1 ? (byte)1 : (byte)4;
		}
	}

	/**
	 * Keeps three rows between the cursor and the top of the view. On scrolling, the effect grid
	 * moves down one row and its top row becomes -1.
	 */
	private void moveUp() {
		if (cursorY <= 0) return;
		// cornerY follows the cursor while a copied area exists, as cornerX does in moveLeft.
		--cursorY; if (selStartX >= 0) { --cornerY; }
		if (cursorY < map.viewRow + 3 && map.viewRow > 0) {
			--map.viewRow;
			for (int col = 0; col < 9; ++col) {
				// Rows are copied bottom to top so each source is read before it is overwritten.
				for (int row = 12; row > 0; --row) { effectGrid[row][col] = effectGrid[row - 1][col]; } }
			for (int col = 0; col < 9; ++col) { effectGrid[0][col] = -1; }
			for (int k = 0; k < 50; ++k) {
				if (effectSlots[1][k] != -1) {
					++effectSlots[3][k];
					if (effectSlots[3][k] >= 13) { effectSlots[6][k] = effectSlots[1][k] = -1; } }
			}
			if(screen.fastMode){screen.shakeY = -10;}
			scrollState = scrollState == -1 ? (byte)2 : (byte)4;
		}
	}

	private void moveDown() {
		// Same footprint check as moveRight, using the unit's height tableA[19].
		if (cursorY + (activeUnit >= 0 ? screen.tableA[19][activeUnit] - 1 : 0) >= map.mapHeight - 1) return;
		++cursorY; if (selStartX >= 0) { ++cornerY; }
		// Keeps two rows below the footprint. With viewRows 10 and viewRow 0, reaching row 8
		// scrolls down one row if the map has rows below the view.
		if (cursorY + (activeUnit >= 0 ? screen.tableA[19][activeUnit] - 1 : 0) >= map.viewRow + map.viewRows - 2 && map.viewRow + map.viewRows < map.mapHeight) {
			++map.viewRow;
			for (int col = 0; col < 9; ++col) {
				for (int row = 0; row < 12; ++row) { effectGrid[row][col] = effectGrid[row + 1][col]; } }
			for (int col = 0; col < 9; ++col) { effectGrid[12][col] = -1; }
			for (int k = 0; k < 50; ++k) {
				if (effectSlots[1][k] != -1) {
					--effectSlots[3][k];
					if (effectSlots[3][k] < 0) { effectSlots[6][k] = effectSlots[1][k] = -1; } }
			}
			if(screen.fastMode){screen.shakeY = 10;}
			scrollState = scrollState == -1 ? (byte)3 : (byte)4;
		}
	}

	/**
	 * Keys for the dialog named by openDialog (135, 137 or 144). Hold ticks 1 and 2 are
	 * skipped, as in the editor.
	 */
	private void handleDialogKeys() {
		if (screen.keyHoldTicks < 1 || screen.keyHoldTicks > 2) {
			switch (screen.lastKey) {
				case -1:
					return;
				case 0:
					screen.lastKey = -1;
					return;
				case 1:
					// In dialog 135 this stashes the value and closes the dialog. handleBack
					// can reopen it with that value.
					if (openDialog != 135) {
						break;
					}

					stashedValue = heldValue;
					screen.lastKey = -1;

					if (screen.animateMenus) {
						activeAnimation = 271;
						animFrame = 0;
					}

					openDialog = -1;
					return;

				case 2:
					// In text dialogs key 2 scrolls the text up. In dialog 135 it also raises the
					// selected row's amount, up to the limit in dataTable table 125.
					if (!textRenderer.atTop) {
						textRenderer.firstLine--;
					}

					if (openDialog == 135) {
						if (counts[selectedIndex] < dataTable[offsets[125]]) {
							++counts[selectedIndex];
						}
					}

					// Restarts timer 12, which the row drawers read to animate their part for this
					// key.
					cooldowns[12] = 0;
					return;

				case 3:
				case 7:
				case 9:
					break;

				case 4:
					// In dialog 137, left moves only while row 68 holds no choice for heldValue,
					// and only to the slot findFreeSlot returns. Other dialogs step the selection
					// down to 0.
					if (openDialog == 137) {
						if (stateTable[6868 - heldValue] < 0 && findFreeSlot(selectedIndex, -1) >= 0) {
							selectedIndex = findFreeSlot(selectedIndex, -1);
							redrawNeeded = true;
						}
					} else if (selectedIndex > 0) {
						selectedIndex--;
					}
					cooldowns[10] = 0;
					return;

				case 5:
					if (openDialog == 144) {
						executeMenuItem();
					}
					// далее как при подтверждении

				case 10: {
					// Confirming dialog 135 first releases the cells this number already owns.
					// Starting at the cell stored in row 67, occupancy cells equal to -heldValue
					// are cleared until another value appears or cell 60 is reached.
					if (openDialog == 135) {
						if (stateTable[6767 - heldValue] >= 0) {
							for (int cell = stateTable[6767 - heldValue]; cell < 60
									&& map.occupancy[cell] == -heldValue; ++cell) {
								map.occupancy[cell] = 0;
							}

							stateTable[6767 - heldValue] = -1;
						}

						// Each row with a non-zero amount takes one consecutive cell. With counts
						// 2, 0, 5, used is 2, and cells s and s + 1 get rows 0 and 2 with amounts
						// 2 and 5, where s is the start from findFreeCell.
						int used = 0;
						for (int k = 0; k < listSize; ++k) {
							if (counts[k] > 0) {
								++used;
							}
						}

						if (used > 0) {
							byte iFirst;
							if ((iFirst = map.findFreeCell(used)) >= 0) {
								int shift = 0;
								for (byte k = 0; k < listSize; ++k) {
									if (counts[k] > 0) {
										map.occupancy[iFirst + shift] = (byte) (-heldValue);
										map.slotsA[iFirst + shift] = k;
										map.slotsB[iFirst + shift] = counts[k];
										++shift;
									}
								}
								// Row 67 keeps the first cell so the next confirm can release the
								// block.
								stateTable[6767 - heldValue] = iFirst;
							}
						} else {
							byte iCell;
							// With no amounts, a choice stored in row 68 still takes one cell,
							// with amount 0.
							if (stateTable[6868 - heldValue] >= 0 && (iCell = map.findFreeCell(1)) >= 0) {
								map.occupancy[iCell] = (byte) (-heldValue);
								map.slotsA[iCell] = stateTable[6868 - heldValue];
								map.slotsB[iCell] = 0;

								stateTable[6767 - heldValue] = iCell;
							}
						}
					}

					// stop ends the key without closing the dialog; otherwise control falls
					// through into the close path.
					boolean stop;
					if (openDialog == 137) {
						if ((map.tickCounter & 1L << selectedIndex) != 0L
								|| (0L & 1L << selectedIndex) == 0L) {
							stop = true;
						} else if (screen.counters[0][4] < itemValues[valueOffsets[7] + selectedIndex]) {
							cooldowns[5] = 0;
							stop = true;
						} else {
							stateTable[6868 - heldValue] = (byte) selectedIndex;
							stateTable[6767 - heldValue] = 100;
							stateTable[6565 - heldValue] = 0;

							map.tickCounter |= 1L << selectedIndex;

							screen.counters[0][4] -= itemValues[valueOffsets[7] + selectedIndex];
							stop = false;
						}
					} else {
						stop = false;
					}
					if (stop) {
						return;
					}
				}
				// далее как при выходе

				case 11:
					// Closing dialog 137 with no choice keeps the current selection in row 65.
					if (openDialog == 137 && stateTable[6868 - heldValue] < 0) {
						stateTable[6565 - heldValue] = (byte) selectedIndex;
					}

					// A queued dialog replaces the closing one instead of returning to the editor.
					if (queuedDialog >= 0) {
						openDialog = queuedDialog;
						queuedDialog = -1;
						redrawNeeded = true;
						screen.lastKey = -1;
					} else {
						// Dialog 144 closes without the closing animation.
						if (openDialog != 144 && screen.animateMenus) {
							activeAnimation = 271;
							animFrame = 0;
						}
						openDialog = -1;
					}

					screen.lastKey = -1;
					return;

				case 6:
					if(openDialog == 137) {
						// Mirrors key 4. In dialog 137 it moves to the next free slot; other
						// dialogs step the selection up to listSize - 1.
						if(stateTable[6868 - heldValue] < 0 && findFreeSlot(selectedIndex, 1) >= 0) {
							selectedIndex = findFreeSlot(selectedIndex, 1);
							redrawNeeded = true;
						}
					} else if(selectedIndex < listSize - 1) {
						selectedIndex++;
					}
					cooldowns[11] = 0;
					return;

				case 8:
					// Key 8 scrolls text down, and in dialog 135 lowers the selected amount, never
					// below 0.
					if (!textRenderer.atBottom) {
						textRenderer.firstLine++;
					}

					if (openDialog == 135) {
						if (counts[selectedIndex] > 0) {
							counts[selectedIndex]--;
						}
					}

					cooldowns[13] = 0;
					return;

				default:
					return;
			}

			/* Быстрый выбор пункта меню клавишей */
			if (openDialog == 144 && dataTable[offsets[67] + screen.lastKey] <= listSize) {
				// dataTable table 67 maps a key to a 1-based item number: a value of 2 selects
				// item 1 and runs it at once.
				selectedIndex = dataTable[offsets[67] + screen.lastKey] - 1;
				executeMenuItem();
				openDialog = -1;
			}
			screen.lastKey = -1;
		}
	}

	/**
	 * Overview keys. 1 and 3 set the zoom. 2, 4, 6 and 8 move the cursor one cell on the first
	 * tick and two while held. 5 and 10 move the editor to the cursor. 11 returns without moving
	 * it.
	 */
	private void handleScroll() {
		switch (screen.lastKey) {
			case -1:
				return;
			case 1:
			case 3:
				// (key + 1) / 2 gives zoom 1 for key 1 and zoom 2 for key 3.
				zoom = (screen.lastKey + 1) / 2;
				scrollState = 4;
				screen.lastKey = -1;
				return;
			case 2:
				if (cameraRow > 0) {
					// Within 5 cells of the window edge the window scrolls by 20 cells.
					// scrollState records the direction for a strip redraw; a step that
					// passes the map's edge redraws in full, which clamps the window again.
					cameraRow = Math.max(cameraRow - (screen.keyHoldTicks == 0 ? 1 : 2), 0);
					if (scrollY > 0 && cameraRow - scrollY < 5) {
						scrollY -= 20;
						scrollState = (byte) (scrollY < 0 ? 4 : 2);
						return;
					}
				}
				break;
			case 4:
				if (cameraCol > 0) {
					cameraCol = Math.max(cameraCol - (screen.keyHoldTicks == 0 ? 1 : 2), 0);
					// Same scheme as key 2, applied to columns.
					if (scrollX > 0 && cameraCol - scrollX < 5) {
						scrollX -= 20;
						scrollState = (byte) (scrollX < 0 ? 4 : 0);
						return;
					}
				}
				break;
			case 5:
			case 10: {
				cursorX = (byte)cameraCol;
				cursorY = (byte)cameraRow;
				byte iPrevX = map.viewCol;
				byte iPrevY = map.viewRow;
				// Centres the editor view on the chosen cell and shifts the effects by the same
				// offset, then falls through to return to the editor.
				map.viewCol = (byte) ActorSimulator.clampValue(cursorX - 3, 0, map.mapWidth - 6);
				map.viewRow = (byte) ActorSimulator.clampValue(cursorY - map.viewRows / 2, 0, map.mapHeight - map.viewRows);
				shiftEffects(map.viewCol - iPrevX, map.viewRow - iPrevY);
			}
			// Returning to the editor always redraws in full and sets centerPending, so the
			// overview recentres next time.
			case 11:
				scrollState = 4;
				screen.currentScreen = 1;
				centerPending = true;
				screen.lastKey = -1;
				break;
			case 6:
				if (cameraCol < map.mapWidth - 1) {
					cameraCol = Math.min(cameraCol + (screen.keyHoldTicks == 0 ? 1 : 2), map.mapWidth - 1);
					// Scrolls right when fewer than 5 visible cells remain on the right. On a
					// 100-wide map, zoom 2 and viewWidth 160 show 80 cells, so with scrollX 0 and
					// cameraCol 76 the window moves to scrollX 20.
					if (scrollX < map.mapWidth - viewWidth / zoom
							&& scrollX + viewWidth / zoom - cameraCol < 5) {
						scrollX += 20;
						scrollState = (byte) (scrollX > map.mapWidth - viewWidth / zoom ? 4 : 1);
						return;
					}
				}
				break;
			case 8:
				if (cameraRow < map.mapHeight - 1) {
					cameraRow = Math.min(cameraRow + (screen.keyHoldTicks == 0 ? 1 : 2), map.mapHeight - 1);
					// Same scheme as key 6, applied to rows.
					if (scrollY < map.mapHeight - viewHeight / zoom
							&& scrollY + viewHeight / zoom - cameraRow < 5) {
						scrollY += 20;
						scrollState = (byte) (scrollY > map.mapHeight - viewHeight / zoom ? 4 : 3);
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	private void handleInputState() {
		boolean busy;
		// A list slide lasts one tick: the pending delta is cleared and the key waits for the next
		// tick. A running animation drops the key.
		if (this.scrollDelta != 0) { this.scrollDelta = 0; busy = true; }
		else if (this.activeAnimation >= 0) { screen.lastKey = -1; busy = true; }
		else { busy = false; }
		if (busy) {
			return;
		}

		if (screen.keyHoldTicks < 1 || screen.keyHoldTicks > 2) {
			// displayMode is the action code of the selected item: table 81 gives the first item
			// of the current screen and table 80 holds the item codes. listEnabled is true when
			// the screen has items. listVisible is true on screens 5 to 9 (mask 0x3E0), where up
			// and down scroll text.
			byte displayMode = dataTable[offsets[80] + dataTable[offsets[81] + screenId] + selectedIndex];
			boolean listEnabled = dataTable[offsets[81] + screenId + 1] - dataTable[offsets[81] + screenId] > 0;
			boolean listVisible = (0x3E0L & 1L << screenId) != 0L;

			switch (screen.lastKey) {
				case -1:
					return;

				case 2:
					if (!listVisible) {
						if (selectedIndex > 0) {
							selectedIndex--;
							// Keeps the selection in view and asks for a one-tick slide when
							// animateLists is on.
							if (selectedIndex < scrollOffset) {
								scrollOffset = selectedIndex;
							}
							scrollDelta = screen.animateLists ? 1 : 0;
						}
					} else if (!textRenderer.atTop) {
						textRenderer.firstLine--;
					}
					cooldowns[12] = 0;
					return;

				case 3:
					screen.lastKey = -1;
					return;

				case 5:
				case 10:
					cooldowns[14] = 0;
					if (listEnabled) {
						// Table 83 turns an item code into a target screen when the entry is 0 or
						// more; negative entries are the editor actions below.
						if (dataTable[offsets[83] + displayMode] >= 0) {
							setScreen(dataTable[offsets[83] + displayMode], true);
						} else {
							byte use = dataTable[offsets[80] + dataTable[offsets[81] + screenId] + selectedIndex];
							switch (dataTable[offsets[83] + use]) {
								case -13:
									// Action -13 erases the copied area from the current layer,
									// clears both marks and returns to the editor.
									for (int x = 0; x <= Math.abs(selStartX - selEndX); ++x) {
										for (int y = 0; y <= Math.abs(selStartY - selEndY); ++y) {
											if (mapMode == 0) {
												tileMap[Math.min(selStartY, selEndY) + y][Math.min(selStartX,
														selEndX) + x] = 0;
											} else {
												unitMap[Math.min(selStartY, selEndY) + y][Math.min(selStartX,
														selEndX) + x] = 0;
											}
										}
									}

									selStartX = -1;
									cornerX = -1;

									screen.currentScreen = 1;
									scrollState = 4;
									break;

								case -12:
									showUnits ^= 1;
									break;

								case -11:
									// Action -11 switches layers. The index restarts at 0 because
									// the two layers have different ranges.
									mapMode = (byte) ((mapMode + 1) % 2);
									cursorIndex = 0;
									break;

								case -10:
									// Action -10 cycles the height through 40, 60, 80, 100 and
									// back to 40; action -9 does the same for the width.
									heightStep = (byte) ((heightStep + 1) % 4);
									map.mapHeight = (byte) (40 + heightStep * 20);
									break;

								case -9:
									widthStep = (byte) ((widthStep + 1) % 4);
									map.mapWidth = (byte) (40 + widthStep * 20);
									break;

								case -8:
									// Action -8 flips the theme between 0 and 1; the sprite tables
									// follow on the next new map or load.
									themeIndex ^= 1;
									break;

								case -7:
									// Action -7 shows the report form and leaves the menu on
									// screen 9.
									screen.midlet.display.setCurrent(reportForm);
									screenId = -1;
									setScreen(9, true);
									break;

								case -6:
									// Action -6 closes the menu. With animations on, update
									// finishes the switch when animation 271 ends.
									lastSelect = -1;
									redrawNeeded = true;
									if (screen.animateMenus) {
										activeAnimation = 271;
										animFrame = 0;
										break;
									}
									screen.currentScreen = 1;
									scrollState = 4;

									if (queuedDialog >= 0) {
										openDialog = queuedDialog;
										queuedDialog = -1;
										heldValue = (short)savedHeld;
										selectedIndex = savedSelected;
									}
									break;

								case -5:
									// Action -5 starts a new empty map.
									selectedItem = -1;
									resetState();
									screen.currentScreen = 1;
									scrollState = 4;
									break;

								case -4:
									screen.exitApp();
									break;

								case -3:
									// Action -3 saves the map before the settings, so the slot bit
									// set by saveMap is stored too, then shows screen 7.
									saveMap();
									saveSettings();
									setScreen(7, true);
									break;

								case -2:
									// Action -2 empties the editor before loading, so cells
									// outside the loaded size stay 0.
									resetState();
									loadMap();
									screen.currentScreen = 1;
									scrollState = 4;
									break;

								default:
									break;
							}
						}
					}
					screen.lastKey = -1;
					return;

				case 7:
					screen.lastKey = -1;
					return;

				case 8:
					if (!listVisible) {
						if (selectedIndex < listSize - 1) {
							selectedIndex++;
							// Keeps the selection in view by moving scrollOffset: with visibleRows
							// 8, selecting item 8 gives scrollOffset 1.
							if (selectedIndex >= scrollOffset + visibleRows) {
								scrollOffset = selectedIndex - visibleRows + 1;
							}
							scrollDelta = screen.animateLists ? -1 : 0;
						}
					} else if (!textRenderer.atBottom) {
						textRenderer.firstLine++;
					}
					cooldowns[13] = 0;
					return;

				case 9:
					screen.lastKey = -1;
					return;

				case 11:
					cooldowns[15] = 0;
					// Back: table 85 gives this screen's parent. When the parent is -2 or more, a
					// saved return point is used first. Otherwise -2 closes the menu back to the
					// editor, and a value of 0 or more goes to that screen.
					if (dataTable[offsets[85] + screenId] >= -2 && savedScreen >= 0) {
						setScreen(savedScreen, false);
					} else if (dataTable[offsets[85] + screenId] == -2) {
						if (screen.animateMenus) {
							activeAnimation = 271;
							animFrame = 0;
						} else {
							screen.currentScreen = 1;
							scrollState = 4;

							if (queuedDialog >= 0) {
								openDialog = queuedDialog;
								queuedDialog = -1;
								heldValue = (short)savedHeld;
								selectedIndex = savedSelected;
							}
						}

						lastSelect = -1;
						selectStep = 0;
						redrawNeeded = true;
					} else if (dataTable[offsets[85] + screenId] >= 0) {
						setScreen(dataTable[offsets[85] + screenId], false);
					}
					screen.lastKey = -1;
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Fire works in stages in the editor. Without a mark it paints the cursor cell, and holding it
	 * until the fourth hold tick marks a corner. With a corner marked, the next press copies the
	 * rectangle, and the press after that pastes it at the cursor.
	 */
	private void toggleMark() {
		if (cornerX == -1 && !screen.keyIdle) {
			/* Долгое нажатие начинает выделение области */
			if (screen.keyHoldTicks == 4) {
				selStartX = -1;
				cornerX = cursorX;
				cornerY = cursorY;
				screen.lastKey = -1;
			}
			return;
		}

		if (cornerX != -1) {
			if (selStartX < 0) {
				selStartX = cornerX;
				selStartY = cornerY;
				selEndX = cursorX;
				selEndY = cursorY;

				// Copies in absolute coordinates, so clipboard cells line up with their source
				// cells.
				for (int x = Math.min(selStartX, selEndX); x <= Math.max(selStartX, selEndX); ++x) {
					for (int y = Math.min(selStartY, selEndY); y <= Math.max(selStartY, selEndY); ++y) {
						clipboard[y][x] = mapMode == 0 ? (short) tileMap[y][x] : unitMap[y][x];
					}
				}

				// The corners are sorted so cursorX/cursorY hold the minimum and cornerX/cornerY
				// the maximum.
				if (cornerX < cursorX) {
					byte iTemp = cursorX;
					cursorX = cornerX;
					cornerX = iTemp;
				}

				if (cornerY < cursorY) {
					byte iTemp = cursorY;
					cursorY = cornerY;
					cornerY = iTemp;
				}

				centerView();
			} else {
				// Pasting writes the copied size from the sorted corner. A 2 by 3 area copied from
				// (5,5) to (6,7), with the cursor moved to (10,2), fills columns 10 to 11 and rows
				// 2 to 4. Units are written only where the clipboard holds one, so empty copied
				// cells keep what is there; tiles are always written.
				for (int x = 0; x <= Math.abs(selStartX - selEndX); ++x) {
					for (int y = 0; y <= Math.abs(selStartY - selEndY); ++y) {
						if (mapMode == 0) {
							tileMap[Math.min(cursorY, cornerY) + y][Math.min(cursorX, cornerX) + x]
									= (byte)clipboard[Math.min(selStartY, selEndY) + y][Math.min(selStartX,
									selEndX) + x];
						} else if (clipboard[Math.min(selStartY, selEndY) + y][Math.min(selStartX,
								selEndX) + x] >= 128) {
							unitMap[Math.min(cursorY, cornerY) + y][Math.min(cursorX, cornerX)
									+ x] = clipboard[Math.min(selStartY, selEndY) + y][Math.min(selStartX,
									selEndX) + x];
						}
					}
				}

				// Both marks are cleared, so the next press paints a single cell again.
				selStartX = -1;
				cornerX = -1;
			}
			screen.pendingAction = 0;
		} else if (mapMode == 0) {
			tileMap[cursorY][cursorX] = (byte) cursorIndex;
		} else {
			// A unit value is 128 plus its spriteIds entry: with spriteRanges[14] = 20 and
			// cursorIndex 3, the cell gets 151.
			unitMap[cursorY][cursorX] = (short) (128 + spriteRanges[14] + cursorIndex);
		}

		if (screen.pendingAction == 4) {
			screen.pendingAction = 0;
		}
		screen.lastKey = -1;
	}

	/**
	 * Runs the item chosen in dialog 144 on the units listed in unitLists[0].
	 */
	private void executeMenuItem() {
		switch (selectedIndex) {
			case 0:
				// Item 0 sets the corner on the cursor, so the rectangle is the cursor cell alone,
				// and counts the units 1 to 50 there whose row 16 entry is above 0.
				clearReachable(0);
				cornerX = cursorX;
				cornerY = cursorY;
				if (cornerX >= 0) {
					unitCount = 0;
					for (int x = Math.min(cursorX, cornerX); x <= Math.max(cursorX, cornerX); ++x) {
						for (int y = Math.min(cursorY, cornerY); y <= Math.max(cursorY, cornerY); ++y) {
							if (unitMap[y][x] > 0 && unitMap[y][x] <= 50
									&& stateTable[1616 + unitMap[y][x]] > 0) {
								++unitCount;
							}
						}
					}
				}
				break;

			case 1:
				// Item 1 adds the cursor as the next waypoint for each listed unit whose row 29
				// bits 1 and 2 are clear and that has fewer than 5 points. Point n goes to rows 35
				// + 2n and 36 + 2n, so point 1 goes to rows 37 and 38. The first point also sets
				// row 46 to -1.
				for (int k = 0; k < unitLists[0][50]; ++k) {
					byte step;
					if ((stateTable[2929 + unitLists[0][k]] & 6) == 0
							&& (step = stateTable[4545 + unitLists[0][k]]) < 5) {
						if (step == 0) { stateTable[4646 + unitLists[0][k]] = -1; }
						stateTable[3535 + (step * 101 << 1) + unitLists[0][k]] = cursorX;
						stateTable[3636 + (step * 101 << 1) + unitLists[0][k]] = cursorY;
						++stateTable[4545 + unitLists[0][k]];
					}
				}
				setTargetIndex((short)246);
				break;

			case 2:
				// Item 2 sets bit 0x20 in row 29 for units with bits 0x20 and 0x40 clear whose row
				// 23 value maps, through dataTable table 52, to a higher value.
				for (int k = 0; k < unitLists[0][50]; ++k) {
					if ((stateTable[2929 + unitLists[0][k]] & 0x60) == 0
							&& dataTable[offsets[52] + stateTable[2323 + unitLists[0][k]]] >= 0
							&& dataTable[offsets[52] + stateTable[2323
							+ unitLists[0][k]]] > stateTable[2323 + unitLists[0][k]]) {
						stateTable[2929 + unitLists[0][k]] |= 0x20;
					}
				}
				break;

			case 3:
				// Item 3 sends each unit with bits 0x20 and 0x40 clear and a table 58 entry of at
				// least 2 to the cursor. The target goes into rows 17 and 18, rows 11 and 45 are
				// reset, row 19 is set to 127, row 7 is copied from row 4 and row 15 is set to 1.
				for (int k = 0; k < unitLists[0][50]; ++k) {
					if ((stateTable[2929 + unitLists[0][k]] & 0x60) == 0
							&& dataTable[offsets[58] + stateTable[2323 + unitLists[0][k]]] >= 2) {
						stateTable[1717 + unitLists[0][k]] = cursorX;
						stateTable[1818 + unitLists[0][k]] = cursorY;
						stateTable[1111 + unitLists[0][k]] = 0;
						stateTable[4545 + unitLists[0][k]] = 0;
						stateTable[1919 + unitLists[0][k]] = 127;
						stateTable[707 + unitLists[0][k]] = stateTable[404 + unitLists[0][k]];
						stateTable[1515 + unitLists[0][k]] = 1;
						setTargetIndex((short)248);
					}
				}
				break;
		}

		screen.lastKey = -1;
	}

	private int findFreeSlot(int index, int step) {
		// Walks from index + step in the step's direction and returns the first k in 0 to 23 that
		// passes the bit test, or -1 once the walk leaves that range. Index 0 with step -1 gives
		// -1.
		for (int k = index + step; k >= 0 && k < 24; k += step) {
			if ((0L & 1L << k) == 0L) {
				return k; }
		}
		return -1;
	}

	final boolean setScreen(int screen, boolean changing) {
		// Leaving screen 0 fixes the save slot as the selected item.
		if (this.screenId == 0) { slot = (byte)selectedIndex; }

		// Screen 2 needs a saved map in the slot. An empty slot goes to screen 3 instead, which
		// resets the map to 40 by 40 and theme 0.
		if (screen == 2 && (unlockedSlots & 1 << slot) == 0) { screen = 3; }

		if (screen == 3) {
			map.mapWidth = 40;
			map.mapHeight = 40;
			heightStep = 0;
			widthStep = 0;
			themeIndex = 0;
		}

		if (changing) {
			// With changing true, a return point is recorded only when leaving screens below 5,
			// and the new screen opens at its top. With false, the saved selection (or the default
			// from table 86) is restored and the return point is cleared.
			if (screenId >= 5) { savedScreen = -1; }
			else {
				savedScreen = screenId;
				savedIndex = selectedIndex;
				savedScroll = scrollOffset;
			}

			selectedIndex = 0;
			scrollOffset = 0;
		} else {
			selectedIndex = savedIndex >= 0 ? savedIndex : (int) dataTable[offsets[86] + screenId];
			scrollOffset = savedScroll;
			savedIndex = -1;
			savedScreen = -1;
			savedScroll = 0;
		}

		if (screenId < 0 || (0L >> screen & 1L) == 0L) { scrollState = 4; }
		screenId = screen;
		dirty = true;

		// Table 84 gives the text page for the screen; a negative entry keeps the current page.
		if (dataTable[offsets[84] + screenId] >= 0) {
			pageId = dataTable[offsets[84] + screenId];
			redrawNeeded = true;
		}

		return true;
	}

	private void clearReachable(int unit) {
		// Clears bit 0 of row 29 for each listed unit, then empties the list and the encounter
		// count.
		for (int k = 0; k < unitLists[0][50]; ++k) {
			stateTable[2929 + unitLists[0][k]] = (byte)(stateTable[2929 + unitLists[0][k]] & 0xFE);
		}

		unitLists[0][50] = 0;
		encounterCount = 0;
	}

	/**
	 * Centres the view on the cursor: 3 columns to the left and half the view height above,
	 * clamped to the map. cursorX 10 on a 40-wide map gives viewCol 7, and cursorX 38 gives 34.
	 */
	private void centerView() {
		byte iPrevX = map.viewCol;
		byte iPrevY = map.viewRow;
		map.viewCol = (byte)ActorSimulator.clampValue(cursorX - 3, 0, map.mapWidth - 6);
		map.viewRow = (byte)ActorSimulator.clampValue(cursorY - map.viewRows / 2, 0, map.mapHeight - map.viewRows);
		shiftEffects(map.viewCol - iPrevX, map.viewRow - iPrevY);
		scrollState = 4;
	}

	/**
	 * Copies in place, so each axis is walked from the side the data comes from. For a positive
	 * offset the loop goes up, for a negative one down, so every source cell is read before it is
	 * overwritten. Cells whose source falls outside the 9 by 13 window become -1. Effect positions
	 * move by the same offset and entries leaving the window are cleared.
	 */
	private void shiftEffects(int dx, int dy) {
		// With dx 1, column 0 takes column 1, column 7 takes column 8 and column 8 becomes -1; an
		// effect at column 4 moves to column 3.
		for (int col = !(dx >= 0) ? 8 : 0; dx >= 0 && col < 9 || dx < 0 && col >= 0; col += (dx >= 0 ? 1 : -1)) {
			for (int row = !(dy >= 0) ? 12 : 0; dy >= 0 && row < 13 || dy < 0 && row >= 0; row += (dy >= 0 ? 1 : -1)) {
				if (col + dx >= 0 && row + dy >= 0 && col + dx < 9 && row + dy < 13) {
					effectGrid[row][col] = effectGrid[row + dy][col + dx];
				} else { effectGrid[row][col] = -1; }
			}
		}

		for (int k = 0; k < 50; ++k) {
			if (effectSlots[1][k] != -1) {
				effectSlots[2][k] = (byte)(effectSlots[2][k] - dx);
				effectSlots[3][k] = (byte)(effectSlots[3][k] - dy);
				if (effectSlots[2][k] < 0 || effectSlots[3][k] < 0 || effectSlots[2][k] >= 9 || effectSlots[3][k] >= 13) {
					effectSlots[6][k] = effectSlots[1][k] = -1;
				}
			}
		}
	}

	/**
	 * Starts the given animation with its timer at 0; update clears it after the animation's frame
	 * span.
	 */
	private void setTargetIndex(short index) {
		targetIndex = index;
		cooldownTimer = 0;
	}

	/**
	 * Redraws the editor in full: tiles with a one-cell margin, unit pass 0, frameImages[1] into
	 * buffer 0, unit pass 1, selection marks, the top bar, the sidebar and the toolbar.
	 * scrollState is forced to 4 so the tile loops cover the whole view, then set to -1 once the
	 * view is drawn.
	 */
	final void render(boolean clearBackground) {
		drawing = true;
		scrollState = 4;

		// At the right or bottom map edge the view shifts by 4 or 12 pixels. Outside fast mode
		// everything moves 40 pixels down, below the top bar.
		offsetX = -(map.viewCol + 6 == map.mapWidth ? 4 : 0);

		offsetY = -(map.viewRow + map.viewRows == map.mapHeight ? 12 : 0) + (screen.fastMode ? 0 : 40);

		// Cells are 30 by 20 pixels, and tiles are drawn one cell past each side of the view.
		for (int row = scrollState == 3 ? map.viewRow + map.viewRows - 2 : map.viewRow - 1;
			 row < (scrollState == 2 ? map.viewRow + 1 : map.viewRow + map.viewRows + 1); ++row) {
			if (row < 0 || row >= map.mapHeight) {
				continue;
			}

			for (int col = scrollState == 1 ? map.viewCol + 6 - 2 : map.viewCol - 1;
				 col < (scrollState == 0 ? map.viewCol + 1 : map.viewCol + 6 + 1); ++col) {

				if (col < 0 || col >= map.mapWidth) {
					continue;
				}

				drawLayer(spriteIds[tileMap[row][col] & 0xFF], (col - map.viewCol) * 30,
						(row - map.viewRow) * 20);

				// In tile mode the selected tile is drawn over the cursor cell as a preview.
				if (cursorX == col && cursorY == row && mapMode == 0 && cursorVisible) {
					drawLayer(spriteIds[cursorIndex], (col - map.viewCol) * 30,
							(row - map.viewRow) * 20);
				}
			}
		}

		// Unit passes start 4 cells above and left of the view, so large units whose footprint
		// reaches into it are still drawn; drawOverlay drops the rest.
		for (int row = map.viewRow - 4;
			 row < map.viewRow + map.viewRows + 2; ++row) {
			if (row < 0 || row >= map.mapHeight) {
				continue;
			}

			for (int col = map.viewCol - 4;
				 col < map.viewCol + 6 + 1; ++col) {
				if (col < 0 || col >= map.mapWidth) {
					continue;
				}

				drawOverlay(col, row, 0);
			}
		}

		scrollState = -1;
		// Without clearBackground, drawing moves to buffer 0, which first receives frameImages[1].
		if (!clearBackground) {
			bufferIndex = 0;
			buffers[bufferIndex].drawImage(screen.frameImages[1], 0, 0, 0);
		}

		for (int row = map.viewRow - 4; row < map.viewRow + map.viewRows + 2; ++row) {
			if (row < 0 || row >= map.mapHeight) {
				continue;
			}

			for (int col = map.viewCol - 4; col < map.viewCol + 6 + 1; ++col) {
				if (col < 0 || col >= map.mapWidth) {
					continue;
				}

				drawOverlay(col, row, 1);
			}
		}

		drawSelection();
		drawing = false;
		offsetY = 0;
		offsetX = 0;

		// Top bar on a blue (255) background: labels 28 to 30 with the cursor column, row and
		// index, then labels 31 and 32 with the mode texts.
		buffers[bufferIndex].setColor(255);
		fillRectangle(buffers[bufferIndex], 15, 10, 176, 40);

		textRenderer.addLine(20, 2, 2, 28);
		textRenderer.addLine(24, 2, 0, String.valueOf(cursorX), -1);
		textRenderer.addLine(55, 2, 2, 29);
		textRenderer.addLine(59, 2, 0, String.valueOf(cursorY), -1);
		textRenderer.addLine(112, 2, 2, 30);
		textRenderer.addLine(116, 2, 0, String.valueOf(cursorIndex), -1);

		textRenderer.addLine(41, 22, 2, 31);
		// Text ids 33 + mapMode and 35 + showUnits pick one of two texts each.
		textRenderer.addLine(45, 22, 0, 33 + mapMode);
		textRenderer.addLine(138, 22, 2, 32);
		textRenderer.addLine(142, 22, 0, 35 + showUnits);

		textRenderer.drawLines(buffers[bufferIndex]);

		drawSidebar();

		if (!clearBackground) {
			drawLayer(2179, 0, 0);
		}

		// Draws composite 143, whose parts drawToolbarRow handles.
		drawObjects(143, 0, 208, 1, 0);
	}

	private void drawSidebar() {
		// Bottom strip on white showing the previous, current and next entries of the current
		// layer. Indexes wrap with (cursorIndex + count + k) % count, so index 0 of 20 shows 19, 0
		// and 1. A red frame marks the middle entry.
		buffers[bufferIndex].setColor(16777215);
		fillRectangle(buffers[bufferIndex], 15, 178, 176, 40);

		int count = mapMode == 0 ? (int)spriteRanges[14] : spriteRanges[16] - spriteRanges[14];
		for (int k = -1; k <= 1; ++k) {
			if (mapMode == 0) {
				drawLayer(spriteIds[(cursorIndex + count + k) % count], 73 + k * 40, 178);
			} else {
				// Units are clipped to a 40 by 30 box so large ones do not spill over their
				// neighbours; the clip is reset afterwards.
				buffers[bufferIndex].setClip(68 + k * 45 + 15, 183, 40, 30);
				drawObjects(spriteIds[(cursorIndex + count + k) % count + spriteRanges[14]], 68 + k * 45, 173, 0, 0);
				drawObjects(spriteIds[(cursorIndex + count + k) % count + spriteRanges[14]], 68 + k * 45, 173, 1, 0);
				buffers[bufferIndex].setClip(0, 0, 500, 500);
			}
		}

		buffers[bufferIndex].setColor(16711680);
		if (mapMode == 0) {
			drawRectangle(buffers[bufferIndex], 87, 187, 31, 21);
			return;
		}
		drawRectangle(buffers[bufferIndex], 82, 182, 41, 31);
	}

	/**
	 * Units are hidden in the tile layer while showUnits is 0. Cells outside the one-cell margin
	 * are drawn only when their unit's footprint reaches into the view.
	 */
	private void drawOverlay(int col, int row, int pass) {
		if (mapMode == 0 && showUnits == 0) {
			return;
		}

		// Only cells of 128 or more hold units, and only entries past spriteRanges[14] have a
		// sprite; other entries leave spriteIx at -1.
		boolean hasUnit = unitMap[row][col] >= 128;
		short spriteIx = hasUnit && unitMap[row][col] - 128 >= spriteRanges[14]
				? spriteIds[unitMap[row][col] - 128] : (short) -1;

		// In unit mode the selected unit is previewed at the cursor.
		if (cursorX == col && cursorY == row && mapMode == 1 && cursorVisible) {
			hasUnit = true;
			spriteIx = spriteIds[spriteRanges[14] + cursorIndex];
		}

		if (col < map.viewCol - 1 || row < map.viewRow - 1
				|| row >= map.viewRow + map.viewRows + 1) {
			// Outside the margin, a cell is drawn only if its unit reaches into the view. A unit
			// two columns left of the view is drawn when it is at least 2 wide and skipped when it
			// is 1 wide.
			if (spriteIx < 0 || col < map.viewCol - screen.tableA[18][spriteIx]
					|| row <= map.viewRow - screen.tableA[19][spriteIx]) {
				return;
			}
		}

		if (hasUnit) {
			drawObjects(spriteIx, (col - map.viewCol) * 30,
					(row - map.viewRow) * 20, pass, 0);
		}
	}

	private void drawSelection() {
		// Positions here add the fixed 15 by 10 origin and the 40-pixel top bar directly, matching
		// render outside fast mode.
		buffers[bufferIndex].setColor(255);
		if (mapMode == 1) {
			int minX, maxX, minY, maxY;
			// In unit mode every unit within one cell of the cursor gets a small blue box, and a
			// unit under the cursor gets a frame over its whole footprint.
			minX = Math.max(cursorX - 1, 0);
			maxX = Math.min(cursorX + 1, map.mapWidth - 1);
			minY = Math.max(cursorY - 1, 0);
			maxY = Math.min(cursorY + 1, map.mapHeight - 1);

			for (int col = minX; col <= maxX; ++col) {
				for (int row = minY; row <= maxY; ++row) {
					if (unitMap[row][col] >= 128) {
						drawRectangle(buffers[bufferIndex], (col - map.viewCol) * 30 + 2 + 15,
								(row - map.viewRow) * 20 + 40 + 2 + 10, 25, 15);
					}
				}
			}

			if (unitMap[cursorY][cursorX] >= 128) {
				drawRectangle(buffers[bufferIndex], (cursorX - map.viewCol) * 30 + 15,
						(cursorY - map.viewRow) * 20 + 40 + 10,
						30 * screen.tableA[18][spriteIds[unitMap[cursorY][cursorX] - 128]] - 1,
						20 * screen.tableA[19][spriteIds[unitMap[cursorY][cursorX] - 128]] - 1);
			}}

		// Blue frame around the copied area.
		if (selStartX >= 0) { drawRectangle(buffers[bufferIndex], (Math.min(selStartX, selEndX) - map.viewCol) * 30 + 15, (Math.min(selStartY, selEndY) - map.viewRow) * 20 + 40 + 10, 30 * (Math.abs(selStartX - selEndX) + 1) - 1, 20 * (Math.abs(selStartY - selEndY) + 1) - 1); }

		// Red (16711680) cursor frame. In unit mode a second frame shows the footprint of the
		// selected unit.
		buffers[bufferIndex].setColor(16711680);
		drawRectangle(buffers[bufferIndex], (cursorX - map.viewCol) * 30 - 1 + 15,
				(cursorY - map.viewRow) * 20 - 1 + 40 + 10, 31, 21);

		if (mapMode == 1) {
			drawRectangle(buffers[bufferIndex], (cursorX - map.viewCol) * 30 - 1 + 15,
					(cursorY - map.viewRow) * 20 - 1 + 40 + 10,
					30 * screen.tableA[18][spriteIds[spriteRanges[14] + cursorIndex]] + 1,
					20 * screen.tableA[19][spriteIds[spriteRanges[14] + cursorIndex]] + 1);
		}

		if (!cursorVisible) {
			drawSprite(250, (cursorX - map.viewCol) * 30, (cursorY - map.viewRow) * 20, screen.tickCount, -1);
		}

		// While marking or holding a copy, the area is framed with edge pieces 2085 to 2088 and
		// corner pieces 2061 to 2064. The frame is limited to one cell around the view, and the
		// unit count is drawn beside the cursor.
		if (cornerX >= 0 || selStartX >= 0) {
			int minX, maxX, minY, maxY;
			minX = Math.max(map.viewCol - 1, Math.min(cursorX, cornerX));
			maxX = Math.min(map.viewCol + 6, Math.max(cursorX, cornerX));
			minY = Math.max(map.viewRow - 1, Math.min(cursorY, cornerY));
			maxY = Math.min(map.viewRow + map.viewRows, Math.max(cursorY, cornerY));

			if (screen.wasPaused) {
				for (int col = minX; col <= maxX; ++col) {
					for (int row = minY; row <= maxY; ++row) {
						drawLayer(2089, (col - map.viewCol) * 30,
								(row - map.viewRow) * 20);
					}
				}}

			for (int col = minX; col <= maxX; ++col) {
				drawLayer(2085, (col - map.viewCol) * 30,
						(Math.min(cursorY, cornerY) - map.viewRow) * 20);

				drawLayer(2086, (col - map.viewCol) * 30,
						(Math.max(cursorY, cornerY) - map.viewRow) * 20);
			}

			for (int row = minY; row <= maxY; ++row) {
				drawLayer(2087, (Math.min(cursorX, cornerX) - map.viewCol) * 30,
						(row - map.viewRow) * 20);

				drawLayer(2088, (Math.max(cursorX, cornerX) - map.viewCol) * 30,
						(row - map.viewRow) * 20);
			}

			drawLayer(2061, (Math.min(cursorX, cornerX) - map.viewCol) * 30,
					(Math.min(cursorY, cornerY) - map.viewRow) * 20);

			drawLayer(2062, (Math.max(cursorX, cornerX) - map.viewCol) * 30,
					(Math.min(cursorY, cornerY) - map.viewRow) * 20);

			drawLayer(2063, (Math.min(cursorX, cornerX) - map.viewCol) * 30,
					(Math.max(cursorY, cornerY) - map.viewRow) * 20);

			drawLayer(2064, (Math.max(cursorX, cornerX) - map.viewCol) * 30,
					(Math.max(cursorY, cornerY) - map.viewRow) * 20);

			textRenderer.addLine((cursorX + 1 - map.viewCol) * 30 - 7, (cursorY + 1 - map.viewRow) * 20 + 4,
					0, String.valueOf(unitCount), -1);

			textRenderer.drawLines(buffers[bufferIndex]);
		}
	}

	/**
	 * Parts of composite 133: type picks the widget, and active is the part's index inside its
	 * group. Most widgets use parts 0 and 1 for timer animations and part 2 for a number.
	 */
	private void drawWidget(int type, int active, int sprite, int x, int y) {
		switch (type) {
			case 0:
				if (active == 0) {
					if (cooldowns[4] >= 0) {
						drawSprite(sprite, x, y, cooldowns[4], -1); }
				} else if (active == 1) {
					if (cooldowns[6] >= 0) {
						drawSprite(sprite, x, y, cooldowns[6], -1); }
				} else {
					textRenderer.addLine(x, y, 0, String.valueOf(screen.counters[0][0]), -1);
				}break;

			case 1:
				if (active == 0) {
					if (screen.counters[0][2] > screen.counters[0][3]) {
						drawLayer(sprite, x, y); }
				} else if (active == 1) {
					if (cooldowns[8] >= 0) {
						drawSprite(sprite, x, y, cooldowns[8], -1); }
				} else {
					textRenderer.addLine(x, y, 0, screen.counters[0][2] + "/" + screen.counters[0][3], -1);
				}break;

			case 2:
				if (active == 0) {
					if (cooldowns[5] >= 0) {
						drawSprite(sprite, x, y, cooldowns[5], -1); }
				} else if (active == 1) {
					if (cooldowns[7] >= 0) {
						drawSprite(sprite, x, y, cooldowns[7], -1); }
				} else {
					textRenderer.addLine(x, y, 0, String.valueOf(screen.counters[0][4]), cooldowns[5] >= 0 && cooldowns[5] <= 1 ? 0 : -1);
				}break;

			case 3:
				if (active == 0) {
					// Part 0 of type 3 only records the radar size used by the radar part and by
					// drawUnitLayer.
					radarHalfWidth = x;
					radarHalfHeight = y;
				} else if (active == 2) {
					if (cooldowns[9] >= 0) {
						drawSprite(sprite, x, y, cooldowns[9], -1); }
				} else if (screen.radarOn) {
					/* Объекты на радаре */
					int startX = map.viewCol + 3 - radarHalfWidth;
					int startY = map.viewRow + map.viewRows / 2 - radarHalfHeight;
					if(screen.fastMode){buffers[bufferIndex].setClip(15 + offsetX-screen.shakeX, 10 + offsetY-screen.shakeY, x, y);}else{buffers[bufferIndex].setClip(15 + offsetX, 10 + offsetY, x, y);}
					for (int row = 0; row < radarHalfHeight << 1; ++row) {
						if (startY + row < 0 || startY + row >= map.mapHeight) {
							continue;
						}
						for (int col = 0; col < radarHalfWidth << 1; ++col) {
							if (startX + col >= 0 && startX + col < map.mapWidth
									&& (screen.screenMode >= 2 || (screen.tileLayers[0][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0)
									&& (screen.screenMode != 2 || (((int[])null)[startY + row] >> (startX + col & 0x1F) & 1) != 0)) {
								short spriteId;
								if ((spriteId = unitMap[startY + row][startX + col]) >= 1 && spriteId <= 100) {
									if (screen.screenMode >= 2 || (screen.tileLayers[1][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
										// Markers use sprite 2093 plus a table 57 value, plus 4
										// for units 51 to 100, since (id - 1) / 50 is 0 for units
										// 1 to 50.
										drawLayer(2093 + dataTable[offsets[57] + stateTable[spriteId + 2323]] + ((spriteId - 1) / 50 << 2), col - 90, row - 60);

										if (stateTable[spriteId + 5151] >= 0 && stateTable[spriteId + 5151] <= screen.tableB[6][284] - screen.tableB[5][284]) {
											drawSprite(284, col, row, stateTable[spriteId + 5151], -1);
										}
									}
								} else if (-spriteId >= 1 && -spriteId <= 100 && (stateTable[6060 - spriteId] >> 1 & 1) != 0
										&& stateTable[5252 - spriteId] == startX + col && stateTable[5353 - spriteId] == startY + row) {
									drawLayer(2093 + ((-spriteId - 1) / 50 << 2), col - 90, row - 60);
								}
							}
						}}
					buffers[bufferIndex].setClip(0, 0, 500, 500); }
				break;

			case 4:
				if (screen.radarOn) { drawLayer(sprite, x, y); } else {
					// Without the radar, the unit layer is redrawn into buffer 2 at most once
					// every 10 ticks, and frameImages[2] is then drawn in place.
					if (screen.tickCount - lastTurn >= 10) { drawUnitLayer(sprite + 1); }
					if(screen.fastMode){buffers[bufferIndex].drawImage(screen.frameImages[2], 15 + offsetX-screen.shakeX, 10 + offsetY-screen.shakeY, 0);}else{buffers[bufferIndex].drawImage(screen.frameImages[2], 15 + offsetX, 10 + offsetY, 0);}}break;

			case 5:
				drawLayer(sprite + (screen.keysLocked ? 0 : 1), x, y);
				break;
		}
	}

	/**
	 * Draws the base layer and the unit markers into buffer 2, walking cells as the radar does.
	 * Then it stores the tick and switches drawing to buffer 1.
	 */
	private void drawUnitLayer(int type) {
		bufferIndex = 2;
		drawLayer(type, -15 + (screen.fastMode ? screen.shakeX : 0), -10 + (screen.fastMode ? screen.shakeY : 0));
		int startX = map.viewCol + 3 - radarHalfWidth;
		int startY = map.viewRow + map.viewRows / 2 - radarHalfHeight;

		for (int row = 0; row < radarHalfHeight << 1; ++row) {
			if (startY + row < 0 || startY + row >= map.mapHeight) {
				continue; }

			for (int col = 0; col < radarHalfWidth << 1; ++col) {
				if (startX + col >= 0 && startX + col < map.mapWidth
						&& (screen.screenMode >= 2 || (screen.tileLayers[0][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0)
						&& (screen.screenMode != 2 || (((int[])null)[startY + row] >> (startX + col & 0x1F) & 1) != 0)) {
					short spriteId;
					if ((spriteId = unitMap[startY + row][startX + col]) >= 1 && spriteId <= 100) {
						if (screen.screenMode >= 2 || (screen.tileLayers[1][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 1) != 0) {
							drawLayer(2093 + dataTable[offsets[57] + stateTable[spriteId + 2323]] + ((spriteId - 1) / 50 << 2), col - 90 - 15 + (screen.fastMode ? screen.shakeX : 0), row - 60 - 10 + (screen.fastMode ? screen.shakeY : 0)); }}

					else if (-spriteId >= 1 && -spriteId <= 100 && (stateTable[6060 - spriteId] >> 1 & 1) != 0
							&& stateTable[5252 - spriteId] == startX + col
							&& stateTable[5353 - spriteId] == startY + row) { drawLayer(2093 + ((-spriteId - 1) / 50 << 2), col - 90 - 15 + (screen.fastMode ? screen.shakeX : 0), row - 60 - 10 + (screen.fastMode ? screen.shakeY : 0)); }
				}
			}}

		lastTurn = screen.tickCount;
		bufferIndex = 1;
	}

	/**
	 * Parts of composite 135, the panel for dialog 135. subIndex is the selected row's entry from
	 * tables 91 and 90, and itemIndex is its unit entry.
	 */
	private void drawInventoryRow(int type, int active, int sprite, int x, int y) {
		byte subIndex = dataTable[offsets[90] + dataTable[offsets[91] + cursorCell[0]] + selectedIndex];
		byte itemIndex = unitCosts[subIndex];

		switch (type) {
			case 0:
				if (selectedIndex > 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[10] >= 0) drawSprite(sprite, x, y, cooldowns[10], -1); }
				} break;

			case 1:
				if (selectedIndex < listSize - 1 ) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[11] >= 0) drawSprite(sprite, x, y, cooldowns[11], -1); }
				} break;

			case 2:
				if (counts[selectedIndex] < 50) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[12] >= 0) drawSprite(sprite, x, y, cooldowns[12], -1); }
				} break;

			case 3:
				if (counts[selectedIndex] > 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[13] >= 0) drawSprite(sprite, x, y, cooldowns[13], -1); }
				} break;

			case 4:
				textRenderer.addLine(x, y, 1, subIndex + 47);
				break;

			case 5:
				drawLayer(sprite + offsetTable[dataTable[offsets[90] + dataTable[offsets[91] + cursorCell[0]] + selectedIndex]], x, y);
				break;

			case 6:
				textRenderer.addLine(x, y, 1, String.valueOf(counts[selectedIndex]), -1);
				break;

			case 7:
				textRenderer.addLine(x, y, 1, String.valueOf(unitStats[4][itemIndex]), -1);
				break;

			case 8:
				textRenderer.addLine(x, y, 1, String.valueOf(unitStats[2][itemIndex]), -1);
				break;

			case 9:
				textRenderer.addLine(x, y, 1, String.valueOf(10 - unitStats[0][itemIndex]), -1);
				break;

			case 10:
				textRenderer.addLine(x, y, 1, String.valueOf(itemValues[valueOffsets[5] + itemIndex] * map.pairBuffer[0] / 10), -1);
				break;

			case 11:
				// The progress bar appears only for the row chosen in row 68.
				if (selectedIndex == stateTable[6868 - heldValue]) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else {
						/* Полоса прогресса из сегментов */
						int segment = 0;
						int total = dataTable[offsets[42] + itemIndex] * map.stepBuffer[dataTable[offsets[89]
								+ stateTable[5656 - heldValue]]] / 10;
						// total is the table 42 value scaled by map.stepBuffer over 10. filled is
						// the part of 52 pixels reached by row 65: progress 15 of a total of 26
						// gives 30.
						int filled = 52 * stateTable[6565 - heldValue] / total;

						// filled is in pixels out of 52. With filled 30 and a segment width of 8,
						// three full segments are drawn, then a 6-pixel piece whose width goes
						// through clipWidth.
						for (; segment < filled / (screen.tableA[3][1532] & 0xFF); ++segment) {
							clipWidth = screen.tableA[3][1532] & 0xFF;
							drawSpriteAt(sprite, x + segment * clipWidth, y);
							}

						clipWidth = filled % (screen.tableA[3][1532] & 0xFF);

						drawSpriteAt(sprite, x + segment * (screen.tableA[3][1532] & 0xFF), y);}
				} break;
		}
	}

	/**
	 * Parts of composite 136: the row text (ids 61 and up), its picture, and two values read
	 * through textId.
	 */
	private void drawShopRow(int type, int active, int sprite, int x, int y) {
		byte subIndex = dataTable[offsets[90] + dataTable[offsets[91] + cursorCell[0]] + selectedIndex];
		byte textId = dataTable[offsets[88] + subIndex];

		switch (type) {
			case 0:
				if (selectedIndex > 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[10] >= 0) drawSprite(sprite, x, y, cooldowns[10], -1); }
				} break;

			case 1:
				if (selectedIndex < listSize - 1) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[11] >= 0) drawSprite(sprite, x, y, cooldowns[11], -1); }
				} break;

			case 2:
				textRenderer.addLine(x, y, 1, subIndex + 61);
				break;

			case 3:
				drawLayer(sprite + unitCosts[subIndex], x, y);
				break;

			case 4:
				textRenderer.addLine(x, y, 1, String.valueOf(itemValues[valueOffsets[6] + textId]), -1);
				break;

			case 5:
				textRenderer.addLine(x, y, 1, String.valueOf(dataTable[offsets[61] + textId]), -1);
				break;
		}
	}

	/**
	 * Parts of composite 137 for dialog 137. The arrows show only while row 68 holds no choice and
	 * findFreeSlot finds a slot on that side.
	 */
	private void drawActionRow(int type, int active, int sprite, int x, int y) {
		switch (type) {
			case 0:
				if (stateTable[6868 - heldValue] < 0 && findFreeSlot(selectedIndex, -1) >= 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[10] >= 0) drawSprite(sprite, x, y, cooldowns[10], -1); }
				} break;

			case 1:
				if (stateTable[6868 - heldValue] < 0 && findFreeSlot(selectedIndex, 1) >= 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else { if (cooldowns[11] >= 0) drawSprite(sprite, x, y, cooldowns[11], -1); }
				} break;

			case 2:
				// Text box: part 0 stores the corner, and part 1 sets the size and wraps text 42 +
				// selectedIndex once per change. The page itself is drawn every frame.
				if (redrawNeeded) {
					if (active == 0) { boxX = x; boxY = y; }
					else {
						boxWidth = x - boxX;
						boxHeight = y - boxY;
						textRenderer.wrapText(boxX, boxY, boxWidth, boxHeight, 1, 42 + selectedIndex, 1);
						redrawNeeded = false;
					}}

				if (active == 1) {
					textRenderer.drawPage(buffers[bufferIndex]);
				} break;

			case 3:
				if (active == 0) { drawLayer(sprite + selectedIndex, x, y); }
				else {
					if ((0L & 1L << selectedIndex) == 0L) {
						drawLayer(sprite, x, y);
					} else {
						if ((map.tickCounter & 1L << selectedIndex) != 0L
								&& stateTable[6868 - heldValue] < 0) {
							drawLayer(sprite + 1, x, y);
						}
					}}
				break;

			case 4:
				textRenderer.addLine(x, y, 1, String.valueOf(itemValues[valueOffsets[7] + selectedIndex]), -1);
				break;

			case 5:
				if (stateTable[6868 - heldValue] >= 0) {
					if (active == 0) { drawLayer(sprite, x, y); }
					else {
						// Same scheme on a 34-pixel bar, drawn as one piece cut to clipWidth.
						clipWidth = 34 * stateTable[6565 - heldValue] / stateTable[6767 - heldValue];
						drawSpriteAt(sprite, x, y);
					}} break;
		}
	}

	private void drawAnimation(int type, int sprite, int x, int y) {
		switch (type) {
			case 0:
				if (System.currentTimeMillis() > 1000L) {
					lastPress = 0L;
				}
				textRenderer.addLine(x, y, 1, 46);
				break;

			case 1: {
				/* Строка ввода с мигающим курсором */
				TextLayout layout = textRenderer;
				int length = 0;
				layout.iterator = 0;
				while (layout.iterator < length) {
					int code = sendBuffer[layout.iterator] & 0xFF;
					layout.charCodes[layout.lineStarts[layout.segmentCount] + layout.iterator] = layout.dataTable[layout.offsets[128] + code];
					layout.charGlyphs[layout.lineStarts[layout.segmentCount] + layout.iterator] = layout.dataTable[layout.offsets[129] + code];
					layout.iterator++;
				}
				layout.lineStarts[layout.segmentCount + 1] = (short) (layout.lineStarts[layout.segmentCount] + length);
				layout.addLine(x, y + 2, 1, layout.segmentCount);
				// (time / 500) & 1 flips every 500 ms, so the sprite blinks half a second on and
				// half a second off.
				if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
					drawSpriteAt(sprite, 0, y);
				}
				break;
			}
		}
	}

	/**
	 * Parts of composite 139 when showsText is set: a title from table 82, a text box whose corner
	 * depends on whether there is a title, and arrows shown while the text can scroll.
	 */
	private void drawItemRow(int type, int active, int sprite, int x, int y) {
		int counter = 0;
		byte itemId = dataTable[offsets[82] + screenId];

		switch (type) {
			case 0:
				if (itemId >= 0) {
					switch (active) {
						case 0:
							textRenderer.addLine(x, y, 1, itemId);
							break;
						case 1:
							drawLayer(sprite, x, y);
							break;
					}
				} break;

			case 1:
				if ((itemId >= 0 && active == 1 || itemId < 0 && active == 0) && redrawNeeded) {
					boxX = x;
					boxY = y;
				}

				break;

			case 2:
				// The page is wrapped only when redrawNeeded is set, but drawn every frame.
				if (redrawNeeded) {
					boxWidth = x - boxX;
					boxHeight = y - boxY;
					textRenderer.wrapText(boxX, boxY, boxWidth, boxHeight, 1, pageId, 3);
					redrawNeeded = false;
				}
				textRenderer.drawPage(buffers[bufferIndex]);
				break;

			case 3:
				if (!textRenderer.atBottom) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else { if (cooldowns[13] >= 0) drawSprite(sprite, x, y, cooldowns[13], -1); }
				} break;

			case 4:
				if (!textRenderer.atTop) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else {
						if (cooldowns[12] >= 0) drawSprite(sprite, x, y, cooldowns[12], -1); }
				} break;
		}
	}

	/**
	 * Parts of composite 139 in list mode: title, list box, rows and scroll arrows.
	 */
	private void drawListRow(int type, int active, int sprite, int x, int y) {
		switch (type) {
			case 0:
				if (dataTable[offsets[82] + screenId] >= 0) {
					switch (active) {
						case 0:
							textRenderer.addLine(x, y, 1, dataTable[offsets[82] + screenId]);
							break;
						case 1:
							drawLayer(sprite, x, y);
							break;
					}
				} break;

			case 1:
				if (dirty) {
					if ((dataTable[offsets[82] + screenId] >= 0 && active == 1) || (dataTable[offsets[82] + screenId] < 0 && active == 0)) {
						boxY = y;
					}}

				break;

			case 2:
				if (dirty) {
					boxHeight = y - boxY;
					// Rows are 12 pixels apart. 5 rows need 55 pixels, so in a 100-pixel area they
					// are centred with listY = boxY + 22 + 2. With 12 rows (139 pixels) the list
					// starts at the top and shows 100 / 12 = 8 rows.
					listSize = dataTable[offsets[81] + screenId + 1] - dataTable[offsets[81] + screenId];
					listY = listSize * 12 - 5;
					if (listY > boxHeight) {
						listY = boxY + 2;
						visibleRows = boxHeight / 12;
					} else {
						listY = boxY + (boxHeight - listY) / 2 + 2;
						visibleRows = listSize;
					}

					dirty = false;
				}

				// layerOffset is 4 above the selection, 2 on it and 0 below it, which opens a gap
				// around the selected row. With selectedIndex 2 and scrollOffset 0, rows 0 and 1
				// move up 4 pixels, row 2 moves up 2, and rows 3 onward stay.
				byte layerOffset = 4;

				// On screens 3 and 1, the first rows show their current setting by adding it to
				// the text id: screen 3 row 1 with widthStep 2 shows text id + 2.
				for (int line = 0; line < visibleRows; ++line) {
					if (selectedIndex == line + scrollOffset || selectedIndex == line + scrollOffset - 1) {
						layerOffset = (byte)(layerOffset - 2);
					}

					/* К пунктам настроек карты добавляется текущее значение */
					textRenderer.addLine(88, listY + line * 12 - layerOffset - (scrollDelta != 0 && (selectedIndex == line + scrollOffset || selectedIndex + scrollDelta == line + scrollOffset) ? scrollDelta : 0), 1, dataTable[offsets[80] + dataTable[offsets[81] + screenId]
							+ line + scrollOffset] + (screenId == 3 ? (line == 0 ? themeIndex : line == 1 ? widthStep : line == 2 ? heightStep : (byte) 0) : screenId == 1 && line < 2 ? (line == 0 ? mapMode : showUnits) : (byte) 0));

					if (line + scrollOffset == selectedIndex) {
						// While the list slides, the highlight width moves halfway toward the new
						// row's text width each frame.
						if (scrollDelta != 0) { highlightWidth = (textRenderer.lineWidths[textRenderer.currentLine] + highlightWidth) / 2; }
						else { highlightWidth = textRenderer.lineWidths[textRenderer.currentLine]; }
					}}
				break;

			case 3:
				// The down arrow shows while rows remain below the visible ones, and the up arrow
				// while scrollOffset is above 0.
				if (scrollOffset + visibleRows < listSize) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else { if (cooldowns[13] >= 0) drawSprite(sprite, x, y, cooldowns[13], -1); }
				} break;

			case 4:
				if (scrollOffset > 0) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else { if (cooldowns[12] >= 0) drawSprite(sprite, x, y, cooldowns[12], -1); }
				} break;
		}
	}

	private void drawIconRow(int type, int active, int sprite, int x, int y) {
		// Parts of composite 140. iconFrame comes from tables 132 and 134 for lastSelect and picks
		// the picture and the texts 95, 99 and 103 plus the frame.
		byte iconFrame = dataTable[offsets[134] + dataTable[offsets[132] + lastSelect]];
		switch (type) {
			case 0:
				if (active == 0) { drawLayer(sprite + iconFrame, x, y); }
				break;

			case 1:
				if (redrawNeeded) { boxX = x; boxY = y; }
				break;

			case 2:
				if (redrawNeeded) {
					boxWidth = x - boxX;
					boxHeight = y - boxY;
					textRenderer.wrapText(boxX, boxY, boxWidth, boxHeight, 2, pageId, 0);
					redrawNeeded = false;
				}
				textRenderer.drawPage(buffers[bufferIndex]);
				break;

			case 3:
				if (!textRenderer.atBottom) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else { if (cooldowns[13] >= 0) drawSprite(sprite, x, y, cooldowns[13], -1); }
				} break;

			case 4:
				if (!textRenderer.atTop) {
					if (active == 0) { drawSpriteAt(sprite, x, y); }
					else { if (cooldowns[12] >= 0) drawSprite(sprite, x, y, cooldowns[12], -1); }
				} break;

			case 5:
				textRenderer.addLine(x, y, 0, iconFrame + 95);
				break;

			case 6:
				textRenderer.addLine(x, y, 0, iconFrame + 99);
				break;

			case 7:
				textRenderer.addLine(x, y, 0, iconFrame + 103);
				break;
		}
	}

	/**
	 * Parts of composite 143. Type 0 draws on the editor and the overview, on menu screens whose
	 * bit is set in flagMask, or for parts 0 and below while not blocked. Type 1 does the same
	 * with mask 0x17E (screens 1 to 6 and 8) and is lit only when back would open the menu. Part 2
	 * plays the key timer.
	 */
	private void drawToolbarRow(int type, int active, int sprite, int x, int y) {
		int widgetId = 0;

		switch (type) {
			case 0:
				if (screen.currentScreen != 0 || (flagMask & 1L << screenId) != 0L || !blocked && active <= 0) {
					widgetId = openDialog == -1 && screen.currentScreen == 1 ? 1 : 0;

					if (active == 2) { if (cooldowns[14] >= 0) drawSprite(sprite, x, y, cooldowns[14], -1); }
					else { drawLayer(sprite + (active == 1 ? widgetId : 0), x, y); }
				} break;

			case 1:
				if (screen.currentScreen != 0 || (0x17EL & 1L << screenId) != 0L || !blocked && active <= 0) {
					widgetId = activeUnit < 0 && stashedValue == 0 && openDialog == -1 && screen.currentScreen == 1 && unitLists[0][50] == 0 ? 1 : 0;

					if (active == 2) { if (cooldowns[15] >= 0) drawSprite(sprite, x, y, cooldowns[15], -1); }
					else { drawLayer(sprite + (active == 1 ? widgetId : 0), x, y); }
				} break;
		}
	}

	/**
	 * Parts of composite 144. Types 1 and 2 are the items: part 0 draws the highlight of the
	 * selected one, and part 2 its number from table 66, in a different style when selected.
	 */
	private void drawMenuRow(int type, int active, int sprite, int x, int y) {
		switch (type) {
			case 0:
				drawLayer(sprite, x, y);
				break;

			case 15:
				break;

			default:
				if (type > 2) {
					break;
				}
				switch (active) {
					case 0:
						if (type - 1 == selectedIndex) { drawLayer(sprite, x, y); }
						break;
					case 1:
						drawSpriteAt(sprite, x, y);
						break;
					case 2:
						textRenderer.addLine(x, y, 0, String.valueOf(dataTable[offsets[66] + type - 1]), type - 1 == selectedIndex ? 2 : 1);
						break;
				} break;
		}
	}

	/**
	 * Parts of composite 134. Type 6 shows the key lock state. On the overview, types 3 and 4
	 * write - and + with their table 66 values. Elsewhere a part plays timer type - 2 and writes
	 * the list count of row type - 1 with its table 66 value.
	 */
	private void drawCounterRow(int type, int active, int sprite, int x, int y) {
		switch (type) {
			case 6:
				drawLayer(sprite + (screen.keysLocked ? 0 : 1), x, y);
				return;

			case 15:
				return;

			default:
				if (screen.currentScreen == 2) {
					if (type > 2 && type < 5 && active > 1) {
						textRenderer.addLine(x, y, active == 2 ? 1 : 0,
								active == 2 ? type == 3 ? "-" : "+"
										: String.valueOf(dataTable[offsets[66] + type - 3]),
								active == 2 ? -1 : 1);
					}
					return;
				}

				if (active == 1 && cooldowns[type - 2] >= 0) {
					drawSprite(sprite, x, y, cooldowns[type - 2], -1);
				}

				if (type - 1 == 0) {
					if (active == 0) {
						drawLayer(sprite, x, y);
						return;
					}
					if (active > 1) {
						textRenderer.addLine(x, y, active == 2 ? 1 : 0,
								String.valueOf(active == 2 ? (int) unitLists[type - 1][50]
										: (int) dataTable[offsets[66] + type - 2]),
								active == 2 ? -1 : 2);
					}
					return;
				}

				if (active > 1) {
					textRenderer.addLine(x, y, active == 2 ? 1 : 0,
							String.valueOf(active == 2 ? (int) unitLists[type - 1][50]
									: (int) dataTable[offsets[66] + type - 2]),
							active == 2 ? -1 : 1);
				}
				return;
		}
	}

	/**
	 * Draws the overview map. A full draw (scrollState 4) first renders the editor, then sizes and
	 * centres the window and draws its frame; otherwise the old content is shifted. Then the cells
	 * in the window, or only the new strip, are painted from reachMap, and the grid is laid over
	 * them.
	 */
	final void paint() {
		// After a single step, the window's previous content is redrawn shifted by the per-direction
		// pair at offsets[12] (in 20-pixel units), so only the uncovered strip is painted.
		if (scrollState != 4) {
			buffers[1].setClip(15 + offsetX + viewX, 10 + offsetY + viewY, viewWidth, viewHeight);
			buffers[1].drawImage(screen.frameImages[0], dataTable[offsets[12] + (scrollState << 1)] * 20, dataTable[offsets[12]
							+ (scrollState << 1) + 1] * 20, 0);
			buffers[1].setClip(0, 0, 500, 500);
			buffers[0].drawImage(screen.frameImages[1], 0, 0, 0);
		} else {
			render(false);
			scrollState = 4;

			// The overview cursor starts at the centre of the editor view: viewCol 10 gives
			// cameraCol 13.
			if (centerPending) {
				cameraCol = map.viewCol + 3;
				cameraRow = map.viewRow + map.viewRows / 2;
				centerPending = false;
			}

			// A map smaller than the largest window is shown whole. Otherwise the window is 160 by
			// 200 pixels and follows the cursor: a 100-wide map at zoom 2 needs 200 pixels, so 80
			// cells show and cameraCol 50 gives scrollX 10.
			if (map.mapWidth * zoom < 160) {
				viewWidth = map.mapWidth * zoom;
				scrollX = 0;
			} else {
				viewWidth = 160;
				scrollX = ActorSimulator.clampValue(cameraCol - viewWidth / 2 / zoom, 0, map.mapWidth - viewWidth / zoom);
			}

			if (map.mapHeight * zoom < 200) {
				viewHeight = map.mapHeight * zoom;
				scrollY = 0;
			} else {
				viewHeight = 200;
				scrollY = ActorSimulator.clampValue(cameraRow - viewHeight / 2 / zoom, 0, map.mapHeight - viewHeight / zoom);
			}

			// Centres the window in the 176 by 208 area.
			viewX = (176 - viewWidth) / 2;
			viewY = (208 - viewHeight) / 2;

			// Frame: four corner pieces, then edge pieces every 20 pixels.
			drawLayer(2109, viewX - 90, viewY - 60);
			drawLayer(2110, viewX + viewWidth - 90, viewY - 60);
			drawLayer(2111, viewX + viewWidth - 90, viewY + viewHeight - 60);
			drawLayer(2112, viewX - 90, viewY + viewHeight - 60);

			for (int step = 0; step < viewWidth; step += 20) {
				drawLayer(2113, viewX + step - 90, viewY - 60);
			}
			for (int step = 0; step < viewHeight; step += 20) {
				drawLayer(2114, viewX + viewWidth - 90, viewY + step - 60);
			}
			for (int step = 0; step < viewWidth; step += 20) {
				drawLayer(2115, viewX + step - 90, viewY + viewHeight - 60);
			}
			for (int step = 0; step < viewHeight; step += 20) {
				drawLayer(2116, viewX - 90, viewY + step - 60);
			}
			buffers[bufferIndex].setColor(1825);
			fillRectangle(buffers[bufferIndex], 15 + offsetX + viewX, 10 + offsetY + viewY,
					viewWidth, viewHeight);
		}

		buffers[bufferIndex].setClip(15 + offsetX + viewX, 10 + offsetY + viewY, viewWidth, viewHeight);

		// For a strip redraw only the band of one step (20 cells) on the side that came into view
		// is painted.
		int left = scrollState == 1 ? viewX + viewWidth - 20 * zoom : viewX,
				right  = scrollState == 0 ? viewX + 20 * zoom : viewX + viewWidth,
				top    = scrollState == 3 ? viewY + viewHeight - 20 * zoom : viewY,
				bottom = scrollState == 2 ? viewY + 20 * zoom : viewY + viewHeight,
				lastX = 0, stripe = 0;

		byte prevColorIndex = -1;
		int inStripe = -1;

		/* Отрезки одного цвета закрашиваются одним прямоугольником */
		for (int py = top; py < bottom; py += zoom) {
			for (int px = left; px < right; px += zoom) {

				// Maps a screen pixel back to its cell: cell = scroll + (pixel - window origin) /
				// zoom.
				short reachCost = reachMap[scrollY + (py - viewY) / zoom][scrollX + (px - viewX) / zoom];

				// The colour level is the first of 15 whose threshold in itemValues table 3 is at
				// least the cell value; a cell above all thresholds draws nothing.
				for (int level = 0; level < 15; ++level) {
					if (reachCost > itemValues[valueOffsets[3] + level]) {
						continue;
					}

					// At the last cell of a row the open run is closed. If the colour matches, the
					// run is extended and filled; otherwise it is filled and the cell is drawn
					// alone in the new colour. The run then resets.
					if (px >= right - zoom) {
						if (prevColorIndex == dataTable[offsets[79] + level] && inStripe == 0) {
							++stripe;
							fillRectangle(buffers[bufferIndex], 15 + offsetX + lastX, 10 + offsetY
									+ py, stripe * zoom, zoom);
						} else {
							fillRectangle(buffers[bufferIndex], 15 + offsetX + lastX, 10 + offsetY
									+ py, stripe * zoom, zoom);

							buffers[bufferIndex].setColor(dataTable[offsets[73] + level] & 255,
									dataTable[offsets[74] + level] & 255,
									dataTable[offsets[75] + level] & 255);

							fillRectangle(buffers[bufferIndex], 15 + offsetX + px, 10 + offsetY + py, zoom, zoom);
						}
						stripe = 0;
						prevColorIndex = -1;
					} else if (prevColorIndex == dataTable[offsets[79] + level] && inStripe == 0) {
						++stripe;
					} else {
						if (stripe > 0) {
							fillRectangle(buffers[bufferIndex], 15 + offsetX + lastX, 10 + offsetY
									+ py, stripe * zoom, zoom);
						}
						stripe = 1;
						prevColorIndex = dataTable[offsets[79] + level];
						lastX = px;
						inStripe = 0;

						buffers[bufferIndex].setColor(dataTable[offsets[73] + level] & 255, dataTable[offsets[74] + level] & 255,
								dataTable[offsets[75] + level] & 255);
					} break;
				}
			}
		}

		// Grid tiles are placed every 20 pixels and shifted by the scroll so they stay fixed to
		// the map: scrollY 10 at zoom 1 starts them 10 pixels above the window.
		for (int py = top - (scrollY * zoom) % 20; py < bottom; py += 20) {
			for (int px = left - (scrollX * zoom) % 20; px < right; px += 20) {
				drawLayer(2117, px, py);
			}
		}

		buffers[bufferIndex].setClip(0, 0, 500, 500);
		// Marks the overview as drawn, so the next scroll can redraw only a strip.
		scrollState = -1;
	}

	/**
	 * Deleting first leaves the store with a single record: the tick int and an int 0. Any failure
	 * is ignored and nothing is stored.
	 */
	private void saveProgress() {
		try {
			try {RecordStore.deleteRecordStore("aow213"); } catch(Exception noRecordStore) {}
			store = RecordStore.openRecordStore("aow213",true); ByteArrayOutputStream buffer = new ByteArrayOutputStream(); outStream = new DataOutputStream(buffer); outStream.writeInt(recordValue); outStream.writeInt(0);byte[]data=buffer.toByteArray();outStream.close();store.addRecord(data,0,data.length);store.closeRecordStore();}catch(Exception ex){}
	}

	/**
	 * Rewrites the settings store with one record, the int profileId and one byte of
	 * unlockedSlots; errors are ignored.
	 */
	private void saveSettings() {
		try {
			try {RecordStore.deleteRecordStore("aowme211"); } catch (Exception noRecordStore) {}
			this.store = RecordStore.openRecordStore("aowme211", true);
			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			this.outStream = new DataOutputStream(byteout);
			this.outStream.writeInt(this.profileId);
			this.outStream.writeByte(this.unlockedSlots);

			byte[] data = byteout.toByteArray();
			this.outStream.close();
			this.store.addRecord(data, 0, data.length);
			this.store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void saveMap() {
		try {
			try {
				// Each slot has its own store, named with 2 + slot appended. The store is deleted
				// before writing, so it holds one record.
				RecordStore.deleteRecordStore("aowme21" + (2 + slot));
			} catch (Exception noRecordStore) {
			}

			this.store = RecordStore.openRecordStore("aowme21" + (2 + slot), true);

			ByteArrayOutputStream byteout = new ByteArrayOutputStream();
			this.outStream = new DataOutputStream(byteout);

			// Units are counted first because the count is written before the unit entries.
			short count = 0;
			for (int y = 0; y < map.mapHeight; ++y) {
				for (int x = 0; x < map.mapWidth; ++x) {
					if (unitMap[y][x] >= 128) {
						++count;
					}
				}
			}

			// Record layout: eleven one-byte fields, the unit count as a short, width times height
			// tile bytes row by row, then a short value, an x and a y per unit. A 40 by 40 map
			// with 3 units takes 11 + 2 + 1600 + 12 = 1625 bytes. loadMap reads in the same order.
			this.outStream.writeByte(map.mapWidth);
			this.outStream.writeByte(map.mapHeight);
			this.outStream.writeByte(themeIndex);
			this.outStream.writeByte(mapMode);
			this.outStream.writeByte(showUnits);
			this.outStream.writeBoolean(cursorVisible);
			this.outStream.writeByte(map.viewCol);
			this.outStream.writeByte(map.viewRow);
			this.outStream.writeByte(cursorX);
			this.outStream.writeByte(cursorY);
			this.outStream.writeByte(zoom);
			this.outStream.writeShort(count);

			for (int y = 0; y < map.mapHeight; ++y) {
				for (int x = 0; x < map.mapWidth; ++x) {
					this.outStream.writeByte(tileMap[y][x]);
				}
			}

			for (int y = 0; y < map.mapHeight; ++y) {
				for (int x = 0; x < map.mapWidth; ++x) {
					if (unitMap[y][x] >= 128) {
						this.outStream.writeShort(unitMap[y][x]);
						this.outStream.writeByte(x);
						this.outStream.writeByte(y);
					}
				}
			}

			byte[] data = byteout.toByteArray();
			this.outStream.close();
			this.store.addRecord(data, 0, data.length);
			// Once the record is stored, marks this slot as holding a map. setScreen checks this
			// bit before opening screen 2, and saveSettings stores the mask.
			unlockedSlots |= 1 << slot;
			this.store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private void loadMap() {
		try {
			// Opening with create set to true gives an empty store for an unused slot; nothing is
			// read, and the map stays as resetState left it.
			this.store = RecordStore.openRecordStore("aowme21" + (2 + slot), true);

			if (this.store.getNumRecords() > 0) {
				byte[] data = this.store.getRecord(1);

				try {
					ByteArrayInputStream bytein = new ByteArrayInputStream(data);
					this.inStream = new DataInputStream(bytein);

					// Clears the area of the old size before the new size is read.
					for (int y = 0; y < map.mapHeight; ++y) {
						for (int x = 0; x < map.mapWidth; ++x) {
							tileMap[y][x] = 0;
							unitMap[y][x] = 0;
						}
					}

					map.mapWidth = this.inStream.readByte();
					map.mapHeight = this.inStream.readByte();

					themeIndex = this.inStream.readByte();
					mapMode = this.inStream.readByte();
					showUnits = this.inStream.readByte();
					cursorVisible = this.inStream.readBoolean();
					map.viewCol = this.inStream.readByte();
					map.viewRow = this.inStream.readByte();
					cursorX = this.inStream.readByte();
					cursorY = this.inStream.readByte();
					zoom = this.inStream.readByte();
					// The sprite tables follow the loaded theme, so they are set before any cell
					// is drawn.
					spriteIds = screen.themeSpriteIds[themeIndex];
					spriteRanges = screen.themeSpriteRanges[themeIndex];

					short count = this.inStream.readShort();

					for (int y = 0; y < map.mapHeight; ++y) {
						for (int x = 0; x < map.mapWidth; ++x) {
							tileMap[y][x] = this.inStream.readByte();
						}
					}

					// If the record ends early, reading stops at the failing read. Fields read
					// before it keep their values, and the rest stay cleared.
					for (int i = 0; i < count; ++i) {
						short unit = this.inStream.readShort();
						byte uX = this.inStream.readByte();
						byte uY = this.inStream.readByte();
						unitMap[uY][uX] = unit;
					}
				} catch (Exception ex) {
				}

				if (this.inStream != null) {
					this.inStream.close();
				}
			}

			this.store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the bug report in reportBuffer. Bytes 0 and 1 stay as they are. Everything from index 2
	 * on is checksummed, then encoded and written back from index 2. The send task is started at
	 * the end. In order the report holds: a fixed three-byte head, the profile id, the slot number
	 * plus 1, the version code, the phone model with a one-byte length, the description with a
	 * two-byte length, the map block, and a closing length field.
	 */
	private void sendReport() {
		// The buffer is rebuilt from the start on every send.
		this.bufferPos = 0;
		this.reportBuffer[0] = 100;
		this.reportBuffer[1] = 61;
		this.reportBuffer[2] = 3;

		this.reportBuffer[3] = 0;
		this.reportBuffer[4] = 1;
		this.reportBuffer[5] = (byte) (this.profileId >> 24);
		this.reportBuffer[6] = (byte) (this.profileId >> 16);
		this.reportBuffer[7] = (byte) (this.profileId >> 8);
		this.reportBuffer[8] = (byte) this.profileId;
		this.reportBuffer[9] = (byte) (this.slot + 1);
		this.reportBuffer[10] = (byte) (this.screen.versionCode >> 24);
		this.reportBuffer[11] = (byte) (this.screen.versionCode >> 16);
		this.reportBuffer[12] = (byte) (this.screen.versionCode >> 8);
		this.reportBuffer[13] = (byte) this.screen.versionCode;

		// The model length fits in one byte, since the field takes at most 30 characters.
		this.reportBuffer[14] = ((byte) this.phoneModel.length());
		this.bufferPos = 15;
		/* Кириллица переводится в однобайтовую кодировку */
		for (int i = 0; i < this.phoneModel.length(); ++i) {
			// Characters above 127 move down by 848 to fit in a byte: U+0410 (1040) becomes 192.
			short c = (short) this.phoneModel.charAt(i);
			if (c > 127) {
				c -= 848;
			}
			this.reportBuffer[(this.bufferPos + i)] = ((byte) c);
		}

		this.bufferPos += this.phoneModel.length();
		// The description length is stored high byte first in two bytes.
		this.reportBuffer[this.bufferPos] = ((byte) (this.bugDescription.length() >> 8));
		this.reportBuffer[(this.bufferPos + 1)] = ((byte) this.bugDescription.length());
		this.bufferPos += 2;
		for (int i = 0; i < this.bugDescription.length(); ++i) {
			short c = (short) this.bugDescription.charAt(i);
			if (c > 127) {
				c -= 848;
			}
			this.reportBuffer[(this.bufferPos + i)] = ((byte) c);
		}

		this.bufferPos += this.bugDescription.length();

		// Four bytes are left for the map block length, filled in once the block is written.
		int submitPos = this.bufferPos;
		this.bufferPos += 4;

		// Map block: width, height, theme, all tile bytes, a two-byte unit count, then 4 bytes per
		// unit (value high byte, value low byte, x, y).
		this.reportBuffer[this.bufferPos++] = map.mapWidth;
		this.reportBuffer[this.bufferPos++] = map.mapHeight;
		this.reportBuffer[this.bufferPos++] = themeIndex;

		for (int i = 0; i < map.mapHeight; ++i) {
			for (int j = 0; j < map.mapWidth; ++j) {
				this.reportBuffer[(this.bufferPos++)] = tileMap[i][j];
			}
		}

		// Two bytes are left for the unit count, which is known only after the loop.
		int submitSize = this.bufferPos;
		this.bufferPos += 2;

		int k = 0;
		for (int i = 0; i < map.mapHeight; ++i) {
			for (int j = 0; j < map.mapWidth; ++j) {
				if (unitMap[i][j] >= 128) {
					this.reportBuffer[this.bufferPos] = ((byte) (unitMap[i][j] >> 8));
					this.reportBuffer[(this.bufferPos + 1)] = ((byte) unitMap[i][j]);
					this.reportBuffer[(this.bufferPos + 2)] = ((byte) j);
					this.reportBuffer[(this.bufferPos + 3)] = ((byte) i);

					this.bufferPos += 4;
					++k;
				}

			}

		}

		this.reportBuffer[submitSize] = ((byte) (k >> 8));
		this.reportBuffer[(submitSize + 1)] = ((byte) k);

		// The length counts the bytes after the field: a 40 by 40 map with 2 units gives 3 + 1600
		// + 2 + 8 = 1613.
		this.reportBuffer[submitPos] = ((byte) (this.bufferPos - submitPos - 4 >> 24));
		this.reportBuffer[(submitPos + 1)] = ((byte) (this.bufferPos - submitPos - 4 >> 16));
		this.reportBuffer[(submitPos + 2)] = ((byte) (this.bufferPos - submitPos - 4 >> 8));
		this.reportBuffer[(submitPos + 3)] = ((byte) (this.bufferPos - submitPos - 4));

		// The closing length is the current position minus the two head bytes.
		this.reportBuffer[this.bufferPos] = ((byte) (this.bufferPos - 2 >> 24));
		this.reportBuffer[(this.bufferPos + 1)] = ((byte) (this.bufferPos - 2 >> 16));
		this.reportBuffer[(this.bufferPos + 2)] = ((byte) (this.bufferPos - 2 >> 8));
		this.reportBuffer[(this.bufferPos + 3)] = ((byte) (this.bufferPos - 2));
		this.bufferPos += 4;

		/* Контрольная сумма */
		this.reportBuffer[this.bufferPos] = 0;
		for (int i = 2; i < this.bufferPos; i++) {
			this.reportBuffer[this.bufferPos] ^= this.reportBuffer[i];
		}

		this.bufferPos += 1;

		byte[] dataBytes = this.reportBuffer;
		// Bytes 0 and 1 are left out of the encoding.
		int dataLen = this.bufferPos - 2;

		byte charSet[] = {72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73,
				87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52,
				108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84,
				57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};

		/* Кодирование данных по 3 байта в 4 символа */
		int encodedLen;
		if (dataLen <= 0) {
			encodedLen = 0;
		} else {
			int outPos = 0;
			byte[] encoded = new byte[70000];
			// Each group of up to 3 bytes yields groupLen + 1 characters, with no padding: 4 bytes
			// form groups of 3 and 1, giving 4 + 2 = 6 characters.
			for (int group = 0; group <= (dataLen - 1) / 3; group++) {
				int groupLen = ActorSimulator.clampValue(dataLen - group * 3, 1, 3);
				int bits = 0;
				for (int b = 0; b < groupLen; b++) {
					// Byte b goes to bits 16 - 8b of a 24-bit value, and character b is taken from
					// charSet using the six bits starting at 18 - 6b.
					bits += (dataBytes[group * 3 + b + 2] & 0xFF) << 16 - b * 8;
				}
				for (int b = 0; b <= groupLen; b++) {
					encoded[outPos] = charSet[bits >> 18 - b * 6 & 0x3F];
					outPos++;
				}
			}
			// The encoded text replaces the data from index 2, after the two head bytes.
			for (int i = 0; i < outPos; i++) {
				dataBytes[i + 2] = encoded[i];
			}
			encodedLen = outPos + 2;
		}

		this.bufferPos = encodedLen;

		// Status 2 blocks further commands in commandAction while the thread runs.
		this.task.mode = 0;
		this.task.status = 2;
		new Thread(this.task).start();
	}

	/**
	 * Draws a region of the image without transform, anchored top-left. Returns false instead of
	 * throwing when the call fails, for example for a region outside the image.
	 */
	static boolean drawRegionSafe(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int unused)
	{try {graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);	return true;} catch (Exception ex) {return false;}}

	private static void fillRectangle(Graphics g, int x, int y, int w, int h) {g.fillRect(x, y, w, h);}

	private static void drawRectangle(Graphics g, int x, int y, int w, int h) {g.drawRect(x, y, w, h);}

	/**
	 * Draws composite spriteId from its parts tableB[14] to tableB[15]. Parts with tableA[24]
	 * equal to 2 are dynamic: for ids below 15 they show state, and for ids 133 to 144 they go to
	 * the matching row drawer with their group (tableA[25]) and their index in the group. Other
	 * parts draw only in the matching pass, as a sprite (kind 0), a composite (kind 1) or an
	 * animation (kind 2). Queued text is flushed at the end.
	 */
	final void drawObjects(int spriteId, int x, int y, int pass, int index) {
		byte use = 0;

		int partIndex = -1;
		for (int part = screen.tableB[14][spriteId]; part <= screen.tableB[15][spriteId]; ++part) {
			short sprite = screen.tableB[16][part];
			if (screen.tableA[24][part] == 2) {
				if (spriteId < 15) {
					switch (screen.tableA[25][part]) {
						case 1:
							if (pass == 1 && screen.tableA[23][part] == 2 && stateTable[6969] >= 0
									&& stateTable[6969] < dataTable[offsets[46]
									+ dataTable[offsets[60] + spriteId]]) {
								this.drawSprite(sprite + stateTable[7070], x + screen.tableB[17][part], y + screen.tableA[20][part], stateTable[6969], -1);
							}
							break;

						case 2:
							if (pass == 1 && screen.tableA[23][part] == 1) {
								this.drawLayer(sprite + stateTable[7070], x + screen.tableB[17][part], y + screen.tableA[20][part]);
							}
							break;

						case 10:
							if (pass == 1 && ((stateTable[6060] & 1) != 0 || stateTable[7171] == 0
									|| (dataTable[offsets[89] + spriteId] % 3 > 0 || spriteId == 4
									|| spriteId == 12) && stateTable[6868] < 0)
									&& screen.tableA[23][part] == 1) {
								this.drawLayer(sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							}
							break;
					}
				} else {
					// The index restarts at 0 whenever the group changes: groups 0, 0, 1, 1, 1
					// give indices 0, 1, 0, 1, 2.
					if (screen.tableA[25][part] != use) {
						use = screen.tableA[25][part]; partIndex = 0; }
					else { ++partIndex; }

					switch (spriteId) {
						case 133:
							drawWidget(use, partIndex, sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							break;

						case 134:
							drawCounterRow(use, partIndex, sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							break;

						case 135:
							this.drawInventoryRow(use, partIndex, sprite, x + screen.tableB[17][part],
									y + screen.tableA[20][part]);
							break;

						case 136:
							this.drawShopRow(use, partIndex, sprite, x + screen.tableB[17][part],
									y + screen.tableA[20][part]);
							break;

						case 137:
							drawActionRow(use, partIndex, sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							break;

						case 138:
							this.drawAnimation(use, sprite, x + screen.tableB[17][part],
									y + screen.tableA[20][part]);
							break;

						case 139:
							if (showsText)
								this.drawItemRow(use, partIndex, sprite, x + screen.tableB[17][part],
										y + screen.tableA[20][part]);
							else
								this.drawListRow(use, partIndex, sprite, x + screen.tableB[17][part],
										y + screen.tableA[20][part]);
							break;

						case 140:
							this.drawIconRow(use, partIndex, sprite, x + screen.tableB[17][part],
									y + screen.tableA[20][part]);
							break;

						case 142:
							break;

						case 143:
							drawToolbarRow(use, partIndex, sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							break;

						case 144:
							drawMenuRow(use, partIndex, sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
							break;
					}
				}
			} else if ((screen.tableA[24][part] == pass || spriteId >= 133)
					&& (screen.tableA[25][part] <= 0
					|| (pass != 0 || screen.tableA[25][part] == 0)
					&& (pass != 1 || screen.tableA[25][part] <= 0))) {
				if (screen.tableA[23][part] == 0) {
					drawSpriteAt(sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
				} else if (screen.tableA[23][part] == 1) {
					drawLayer(sprite, x + screen.tableB[17][part], y + screen.tableA[20][part]);
				} else if (screen.tableA[23][part] == 2 && stateTable[7171] != 0 && (stateTable[6060] & 1) == 0
						&& (dataTable[offsets[89] + spriteId] % 3 <= 0 && spriteId != 4
						&& spriteId != 12 || stateTable[6868] >= 0)) {
					drawSprite(sprite, x + screen.tableB[17][part], y + screen.tableA[20][part],
							screen.tickCount + spriteId, -1);
				}
			}
		}

		if (textRenderer.lineCount > 0) {
			textRenderer.drawLines(buffers[bufferIndex]); }
	}

	//!< Отрисовка кадра анимации
	final void drawSprite(int spriteId, int x, int y, int frame, int extra) {
		// Picks the frame modulo the frame count: for frames 5 to 8, frame 6 gives 5 + 6 % 4 = 7.
		// tableA[9] chooses between a single sprite and a composite, and any exception skips the
		// draw.
		try {
			int idx = this.screen.tableB[5][spriteId] + frame % (this.screen.tableB[6][spriteId] - this.screen.tableB[5][spriteId] + 1);

			if (spriteId == 59) {
				this.highlightPos = x;
				this.highlightSlot = this.map.actorTimer[-1];
			}
			if (this.screen.tableA[9][idx] == 0) {
				this.drawSpriteAt(this.screen.tableB[7][idx], x + this.screen.tableA[7][idx], y + this.screen.tableA[8][idx]);
			} else {
				this.drawLayer(this.screen.tableB[7][idx], x + this.screen.tableA[7][idx], y + this.screen.tableA[8][idx]);
			}

			this.highlightPos = -1000;
		} catch (Exception ex) {
		}
	}

	//!< Отрисовка составного изображения
	final void drawLayer(int animIndex, int x, int y) {
		// Composite layers can nest, so this recurses through tableB[0] to tableB[1]. Ids of 2273
		// and above are skipped while drawing is false.
		if (!this.drawing && animIndex >= 2273) {
			return;
		}

		// tableA[6] is 0 for plain sprites; other entries are composites, drawn recursively with
		// the offsets added up.
		for (int idx = this.screen.tableB[0][animIndex]; idx <= this.screen.tableB[1][animIndex]; ++idx) {
			short sprite = this.screen.tableB[2][idx];
			if (this.screen.tableA[6][idx] == 0) {
				this.drawSpriteAt(sprite, x + this.screen.tableB[3][idx], y + this.screen.tableB[4][idx]);
			} else {
				this.drawLayer(sprite, x + this.screen.tableB[3][idx], y + this.screen.tableB[4][idx]);
			}
		}
	}

	//!< Отрисовка спрайта или примитива
	private void drawSpriteAt(int spriteId, int x, int y) {
		// Ids 2025 and up are drawn only while render is running.
		if (!this.drawing && spriteId >= 2025) {
			return;
		}

		// imgIndex values 44 to 47 are drawn primitives in a Palette colour: a line, a rectangle,
		// a filled rectangle, and a rectangle at 4x scale. Any other value names an image in
		// imageBanks[0].
		int imgIndex = this.screen.tableA[0][spriteId] & 0xFF;

		try {
			// Scaling around highlightPos: y moves by the distance times one table 14 percentage,
			// and x is scaled about the sprite centre by another.
			if (this.highlightPos > -1000) {
				/* Увеличение/уменьшение спрайта */
				y += (x - this.highlightPos)
						* this.dataTable[this.offsets[14] + 32 + this.highlightSlot] / 100;
				x = this.highlightPos + (x - this.highlightPos - 15
						+ (this.screen.tableA[3][spriteId] & 0xFF) / 2)
						* this.dataTable[this.offsets[14] + this.highlightSlot] / 100 - (this.screen.tableA[3][spriteId] & 0xFF)
						/ 2 + 15;
			}

			// The screen origin is 15 by 10 pixels plus the current offsets.
			int offX = x + (15 + this.offsetX);
			int offY = y + (10 + this.offsetY);

			// In fast mode, outside render, the shake offset is subtracted.
			if(this.screen.fastMode&&!drawing){offX-= this.screen.shakeX;offY-= this.screen.shakeY;}
			switch (imgIndex) {
				case 44:
					buffers[bufferIndex].setColor(Palette.colors[screen.tableA[5][spriteId] & 0xFF]);
					buffers[bufferIndex].drawLine(offX + (this.screen.tableA[1][spriteId] & 0xFF), offY + (this.screen.tableA[2][spriteId] & 0xFF), offX + (this.screen.tableA[3][spriteId] & 0xFF), offY + (this.screen.tableA[4][spriteId] & 0xFF));
					return;
				case 45:
					buffers[bufferIndex].setColor(Palette.colors[screen.tableA[5][spriteId] & 0xFF]);
					drawRectangle(this.buffers[bufferIndex], offX + (this.screen.tableA[1][spriteId] & 0xFF), offY + (this.screen.tableA[2][spriteId] & 0xFF), this.screen.tableA[3][spriteId] & 0xFF, this.screen.tableA[4][spriteId] & 0xFF);
					return;
				case 46:
					buffers[bufferIndex].setColor(Palette.colors[this.screen.tableA[5][spriteId] & 0xFF]);
					fillRectangle(buffers[bufferIndex], offX + (this.screen.tableA[1][spriteId] & 0xFF), offY + (this.screen.tableA[2][spriteId] & 0xFF), this.screen.tableA[3][spriteId] & 0xFF, this.screen.tableA[4][spriteId] & 0xFF);
					return;
				case 47:
					this.buffers[bufferIndex].setColor(Palette.colors[this.screen.tableA[5][spriteId] & 0xFF]);
					drawRectangle(this.buffers[bufferIndex], offX + ((this.screen.tableA[1][spriteId] & 0xFF) << 2), offY + ((this.screen.tableA[2][spriteId] & 0xFF) << 2), (this.screen.tableA[3][spriteId] & 0xFF) << 2, (this.screen.tableA[4][spriteId] & 0xFF) << 2);
					return;
				default:
					/* Спрайты полос прогресса обрезаются по ширине */
					drawRegionSafe(buffers[bufferIndex], screen.imageBanks[0][imgIndex],
							this.screen.tableA[1][spriteId] & 0xFF,
							this.screen.tableA[2][spriteId] & 0xFF,
							spriteId >= 1527 && spriteId <= 1532 ? clipWidth : this.screen.tableA[3][spriteId] & 0xFF,
							this.screen.tableA[4][spriteId] & 0xFF, offX, offY, Graphics.TOP | Graphics.LEFT);
					break;
			}
		} catch (Exception ex) {
		}
	}
}
